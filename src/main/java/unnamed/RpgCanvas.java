/*
 * Runs the in-game side of a tile-based RPG on a 240×320 MIDP canvas. A dedicated thread polls
 * held-key flags set by keyPressed and keyReleased, moves the hero over a collision grid and
 * requests a repaint about every 40 ms. paint switches on screenState to draw the map, loading
 * steps, status, shop, system menu, help or game-over screen. Stepping onto a non-zero collision
 * cell calls onEvent, which starts battles, shows '~'-delimited dialogue, advances story flags or
 * calls loadMap to swap in another map's ground, upper and collision layers. Progress is saved to
 * and restored from one RecordStore record with a fixed byte layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import src.RpgMidlet;

/**
 * Holds all hero, map and story state. BattleScreen and ShopMenu are handed this instance. paint
 * and moveHero both synchronize on it, so the hero position cannot change while a frame is being
 * drawn.
 */
public final class RpgCanvas extends Canvas implements Runnable {

    /**
     * Advanced once per drawEvents call and wrapped at 9. Values 0–4 show the upper half of the
     * NPC strip and 5–8 the lower half.
     */
    public byte animFrame; //NPC动画帧
    public byte shopChoice; //交易选项0:买入道具1:卖出道具
    public Random random; //随机数
    public byte exp; //经验值
    public byte maxExp; //经验上限
    public int gold; //金钱
    public byte level; //英雄等级
    public byte attack; //英雄攻击力
    public byte defense; //防御力
    public int hp; //血量
    public int maxHp; //血量上限
    public int mp;
    public int maxMp;

    //装备
    public byte weapon;
    public byte armor;

    /**
     * Value 51 shows the game-over image. run only moves the hero while this is 1.
     */
    public byte screenState; //1:map / 2:loading 3:战斗界面（及菜单） 4:主人公信息 5:道具查看 6:补给品界面 7:系统主菜单 9:游戏说明
    public byte menuCursor; //系统界面选项
    public byte mapWidth;
    public byte mapHeight;
    public byte heroDirection; //主人公方向
    public byte heroFrame; //主人公动画帧，方向1:6-8 方向2:0-2 方向3:3-5 方向4:9-11
    /**
     * Counts run-loop ticks between walk frames; updateHeroFrame advances heroFrame each time it
     * passes 1, that is every second tick.
     */
    public byte frameSub; //帧分割

    /**
     * Counts paint calls on the loading screen. Values 0–2 each load one batch of images, and 3
     * starts or resumes the game.
     */
    public long loadStep; //读图步骤
    public Image heroImage;
    public Image npcImage;
    public Image mapImage;
    /**
     * Tiles cut from the current tile set. A map cell value v draws tileImages[v - 1], so 0 means
     * an empty cell.
     */
    public Image tileImages[]; //地图贴图
    public Image backImage;
    public Image headImage; //对话框内头像
    public Image talkFrame;
    public Image systemChoice;
    public Image indexImage;
    public Image gameOverImage;
    public Image armIcon; //装备图标
    /**
     * Hero top-left in map pixels. saveGame stores it divided by 16, so a reload snaps it to the
     * tile grid.
     */
    public int posX; //主角位置
    public int posY;
    /**
     * lastMapId tags where the hero came from, and the door cases in onEvent read it to choose an
     * entry point. Value 4 is set only by door code 33, and marks an entry into map 2 through that
     * door.
     */
    public byte mapId;
    public byte lastMapId;
    /**
     * Scratch cell value reused by both tile loops in drawMap.
     */
    public byte tileTemp;
    public int tileX = 0;
    public int tileY = 0;
    /**
     * Start (inclusive) and end (exclusive) tile indexes of the visible window, recomputed on each
     * drawMap.
     */
    public int viewTileX1 = 0;
    public int viewTileY1 = 0;
    public int viewTileX2 = 0;
    public int viewTileY2 = 0;
    /**
     * Sub-tile pixel shift handed to Graphics.translate, so the first visible tile can sit partly
     * off screen. On maps 1, 5 and 6 offsetY also carries an extra 40.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * View top-left in map pixels, centred on the hero and clamped to the map edges.
     */
    public int cameraX; //镜头位置
    public int cameraY;

    /**
     * Ground layer, row-major, so cell (x, y) is at x + y * mapWidth. It is static and replaced on
     * each loadMap.
     */
    public static byte map[]; //地图贴图数据
    /**
     * Upper layer in the same layout, drawn after the hero and NPCs so it covers them.
     */
    public byte map2[]; //上层贴图数据
    /**
     * Indexed [x][y]. 0 is walkable; 9–16 are NPC talk cells, 30–35 doors and 50–54 battle
     * triggers. Any other non-zero value only blocks movement.
     */
    public static byte collision[][]; //碰撞图
    /**
     * One row per NPC: tile x, tile y and column in the NPC strip. It is null when the current map
     * has no NPCs.
     */
    public byte events[][]; //地图事件表
    /**
     * Door 34 sets quest[0] to 1 and door 35 sets it to 2; at 2 setupMapEvents leaves maps 5 and 6
     * without NPCs outside the stage-6 window.
     */
    public byte quest[]; //任务
    /**
     * Raised only by onEvent, in steps from 0 to 6. NPCs and doors compare it to choose dialogue
     * and to decide whether a passage opens.
     */
    public byte storyStage; //任务进展标志
    /**
     * Set to 1 by a later talk with the NPC on code 12. When that dialogue closes, openShop sees
     * the 1, resets it to 0 and opens the shop.
     */
    public byte shopReady; //购物标志
    /**
     * Set on the first talk with the NPCs on codes 9, 10 and 11 respectively. Doors 32 and 33 from
     * map 1 stay closed until all three are true.
     */
    public boolean talkedA; //地图内对话标志a
    public boolean talkedB;
    public boolean talkedC;
    public boolean dialogueActive; //对话框状态
    public String dialogueText; //对话内容
    /**
     * Number of '~' characters in dialogueText; drawDialogue closes the dialogue once dialoguePage
     * reaches it.
     */
    public byte dialogueLineCount;
    /**
     * Index of the '~' that starts the current box. Each box shows two lines, so it runs 1, 3, 5
     * and so on.
     */
    public byte dialoguePage;
    /**
     * Drawn at the top right while storyStage is 6. Door 34 sets it to 50, and maps 5 and 6 place
     * a different set of NPCs while it is below 20.
     */
    public int turnCounter; //剧情回合数

    /**
     * Level-triggered: set in keyPressed, cleared in keyReleased and polled by run each tick, so
     * the hero keeps walking while a key is held.
     */
    public boolean keyLeft; //四方向键判定
    public boolean keyRight;
    public boolean keyUp;
    public boolean keyDown;
    /**
     * Also read by drawDialogue, which clears it after turning a page, so one press turns exactly
     * one page.
     */
    public boolean keyConfirm; //确认键判定
    public boolean keyMenu; //菜单键判定
    /**
     * True while the buy/sell chooser is shown on screen 6. Confirming sets it false, and the
     * ShopMenu buy or sell list is painted instead.
     */
    public boolean shopOpen;

    public Thread loopThread; //线程
    /**
     * Time taken by the last repaint request; run pads each tick to 40 ms with it.
     */
    public long frameTime; //帧耗时

    public BattleScreen battleScreen; //战斗界面
    public ShopMenu itemScreen; //道具界面

    /**
     * Scroll step of the help screen, 0 to 13; each step moves every line up 20 pixels.
     */
    public int scrollOffset = 0; //字符串滚动进度
    public RpgMidlet midlet;

    /**
     * The thread starts before screenState becomes 2. Until then run sees state 0, does no
     * movement and only requests repaints, which paint draws nothing for.
     */
    public RpgCanvas(RpgMidlet midlet) {
        this.setFullScreenMode(true);

        loopThread = new Thread(this); //创建主渲染同步主线程
        random = new Random(System.currentTimeMillis()); //随机数
        battleScreen = new BattleScreen(this);
        itemScreen = new ShopMenu(this);

        this.midlet = midlet;

        loopThread.start(); //启动线程

        screenState = 2;

        // A one-slot array, so the clearing loop in loadMapTiles has something to walk on the
        // first map load.
        tileImages = new Image[1];
    }

    private void initNewGame() { //游戏初始数据
        if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic(); //游戏音乐

        heroDirection = 2;
        heroFrame = 3;
        gold = 100;
        weapon = 1;
        armor = 1;
        level = 1;
        mp = 60;
        maxMp = 60;
        hp = 100;
        maxHp = 100;
        defense = 3;
        attack = 5;

        // Only slot 0 of each count row is touched. All four weapon and armour counts are zeroed,
        // and the first two potion kinds start at 3.
        for (int i = 0; i < 4; i++) { //清空物品
            itemScreen.weaponCounts[i][0] = 0;
            itemScreen.armorCounts[i][0] = 0;
            if (i < 2) itemScreen.potionCounts[i][0] = 3;
        }

        quest = new byte[5]; //任务
        for (int i = 0; i < quest.length; i++) {
            quest[i] = 0;
        }

        storyStage = 0; //剧情进展
        screenState = 1; //游戏画面状态为地图

        // Exceptions from loadMap are ignored; lastMapId is set only when it returns normally.
        try { //加载初始地图
            loadMap(1);
            lastMapId = 1;
        } catch (Exception ex) {
        }

        // Start at pixel (208, 80), which is tile (13, 5).
        posX = (208); //玩家初始位置
        posY = (80);
        // Intro dialogue. '~' breaks lines, and a digit at the start of a line picks the speaker
        // portrait (see drawDialogue).
        showDialogue("~6莱克：呼叫主脑。~~主脑进入未知程序错~误中，请输入主脑名~以重启动。~~6莱克：(欲望女神...)~~1欲望女神：莱克中校~你好，谢谢你重新启~1动我。~~6莱克：请计算幸运号~破损情况。~1欲望女神：计算开始，~请稍等...~1欲望女神：计算完毕，~机体结构损坏百分之~1五十七，能源系统损~坏百分之八十九。~6莱克：报告修复可能~性，搜索生存者。~1欲望女神：修复可能~性为百分之一点七三，~1一公里范围内生存者~为蒂娜中尉、露丝少~1尉、霍恩少校，能量~不足，不能搜索一公~1里以外的地区。~~6莱克\t：谢谢，你先休~息吧，我会找到所有~6物资回来的。~~1欲望女神：莱克中校，~再见。~休眠系统启动。~~6莱克：算了，先去看~看蒂纳他们怎么样了。~");
    }

    /**
     * Falls back to a new game when loadGame returns false, that is when there is no record or the
     * read throws.
     */
    private void resumeOrStart() { //接续游戏
        if (loadGame())
        {
            if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic(); //游戏音乐
            screenState = 1; //游戏画面状态为地图
        }
        else initNewGame();
    }

    /**
     * Packs state into a 50-byte array of which indexes 0–40 are written: stats, split values,
     * equipment, map ids, item counts at 21–30, quest at 31–35 and story flags at 36–40. Values
     * that can pass 99 are split into hundreds and remainder; for example gold 1234 stores 12 and
     * 34, which loadGame rebuilds as 12 * 100 + 34.
     */
    private void saveGame() {
        byte[] sites = new byte[50];
        RecordStore rs = null; 
        try {
            rs = RecordStore.openRecordStore("wbddGame", true);
            sites[0] = level;
            // Stored in tiles: posX 212 saves as 13 and reloads as 208.
            sites[1] = (byte) (posX / 16);
            sites[2] = (byte) (posY / 16);
            sites[3] = exp > 127 ? 127 : exp;
            sites[4] = maxExp > 127 ? 127 : maxExp;
            sites[5] = (byte) (gold / 100);
            sites[6] = (byte) (gold % 100);
            sites[7] = attack;
            sites[8] = defense;
            sites[9] = (byte) (hp / 100);
            sites[10] = (byte) (hp % 100);
            sites[11] = (byte) (maxHp / 100);
            sites[12] = (byte) (maxHp % 100);
            sites[13] = (byte) (mp / 100);
            sites[14] = (byte) (mp % 100);
            sites[15] = (byte) (maxMp / 100);
            sites[16] = (byte) (maxMp % 100);
            sites[17] = weapon;
            sites[18] = armor;
            sites[19] = mapId;
            sites[20] = lastMapId;

            for (int i = 0; i < 4; i++) { //存储物品
                sites[21 + i] = itemScreen.weaponCounts[i][0];
                sites[25 + i] = itemScreen.armorCounts[i][0];
                if (i < 2) sites[29 + i] = itemScreen.potionCounts[i][0];
            }

            for (int i = 0; i < 5; i++) {
                sites[31 + i] = quest[i];
            }

            sites[36] = storyStage;
            // Inverted encoding: 0 means the NPC has been talked to. loadGame tests == 0 to match.
            sites[37] = talkedA ? (byte) 0 : (byte) 1;
            sites[38] = talkedB ? (byte) 0 : (byte) 1;
            sites[39] = talkedC ? (byte) 0 : (byte) 1; 
            sites[40] = (byte) turnCounter;

            // In an empty store addRecord creates record id 1, and later saves overwrite that
            // record with setRecord.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(sites, 0, sites.length);
            }
            else {
                rs.setRecord(1, sites, 0, sites.length);
            }

            rs.closeRecordStore();

        } catch (Exception ex) {
            System.out.println("write save is Error:");
            ex.printStackTrace();
            // Close the store after a failure so it is not left open; errors from the close itself
            // are dropped.
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns false when the store has no record or any read throws. It still returns true when
     * only the map load fails, because that error is caught on its own.
     */
    private boolean loadGame() {
        RecordStore rs = null;
        byte[] sites;
        try {
            // create=true turns a missing store into an empty one rather than an error; the next
            // check then returns false.
            rs = RecordStore.openRecordStore("wbddGame", true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }

            // Fields are read at the indexes saveGame wrote. A shorter record throws and is
            // reported as a failed load.
            sites = rs.getRecord(1); //地图坐标

            level = sites[0];
            posX = (sites[1] * 16);
            posY = (sites[2] * 16);
            exp = sites[3];
            maxExp = sites[4];
            gold = sites[5] * 100 + sites[6];
            attack = sites[7];
            defense = sites[8];
            hp = sites[9] * 100 + sites[10];
            maxHp = sites[11] * 100 + sites[12];
            mp = sites[13] * 100 + sites[14];
            maxMp = sites[15] * 100 + sites[16];
            weapon = sites[17];
            armor = sites[18];
            mapId = sites[19];
            lastMapId = sites[20];

            for (int i = 0; i < 4; i++) {
                itemScreen.weaponCounts[i][0] = sites[21 + i];
                itemScreen.armorCounts[i][0] = sites[25 + i];
                if (i < 2) itemScreen.potionCounts[i][0] = sites[29 + i];
            }

            // quest may still be null when resuming straight from the loading screen, since
            // initNewGame is what normally allocates it.
            if (quest == null) quest = new byte[5];

            for (int i = 0; i < 5; i++) {
                quest[i] = sites[31 + i];
            }

            storyStage = sites[36];
            this.talkedA = sites[37] == 0;
            this.talkedB = sites[38] == 0;
            this.talkedC = sites[39] == 0;
            turnCounter = sites[40];

            // Runs after storyStage, turnCounter and quest are restored, because loadMap calls
            // setupMapEvents, which reads them to place the NPCs on maps 5 and 6.
            try { //加载地图
                loadMap(mapId);

            } catch (Exception ex) {
                System.out.println("load Map is Error");
            }

            rs.closeRecordStore();
            System.gc();

            return true;
        } catch (Exception exception) {
            System.out.println("load save is Error:");
            exception.printStackTrace();
        }
        return false;
    }

    public final void showNotify() {
    }

    /**
     * If the canvas is hidden during map play, it switches to the system menu and stops the music.
     * The player comes back to a paused game instead of live movement.
     */
    public final void hideNotify() {
        if (screenState == 1) {
            screenState = 7;
            if (RpgMidlet.musicOn) RpgMidlet.menuScreen.stopMusic();
        }
    }

    /**
     * Loads /res/<name>.png. On failure it logs and returns null, so callers that draw the result
     * can get null.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/res/" + name + ".png");
        } catch (Exception exception) {
            System.out.println("load Image Error. names:" + name);
            System.out.println(exception);
        }
        return image;
    }

    /**
     * Clips to the panel, fills it and outlines its four edges, all in the same dark grey. The
     * clip is left set for the caller's drawing.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) { //绘制UI窗口
        g.setClip(x, y, w, h);
        g.setColor(0x222222);
        g.fillRect(0, 0, w, h);

        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w - 1, y, x + w - 1, y + h);
        g.drawLine(x, y + h - 1, x + w , y + h - 1);
    }

    /**
     * Cuts the strip m<tileSet>.png into 16×16 images from left to right, so a 160-pixel-wide
     * strip gives 10 tiles. The source image is dropped afterwards to free memory.
     */
    private void loadMapTiles(int tileSet) {
        //载入map
        for (int i = 0; i < tileImages.length; i++)
            tileImages[i] = null;
        mapImage = loadImage("m" + tileSet);
        tileImages = new Image[mapImage.getWidth() >> 4];
        for (int i = 0; i < mapImage.getWidth() >> 4; i++)
            tileImages[i] = Image.createImage(mapImage, (i << 4), 0, 16, 16, Sprite.TRANS_NONE);
        mapImage = null;

        System.gc();
    }

    /**
     * Places NPCs for the current map and writes each NPC's talk code into its own tile and the
     * tile below it. Walking into either cell then calls onEvent with that code. This must run
     * after the collision grid is rebuilt. Maps other than 1, 5 and 6 end with events null.
     */
    private void setupMapEvents() { //地图NPC角色及事件更新
        if (events != null) events = null;

        switch (mapId) {
            case 1:
                events = new byte[3][3]; //x，y坐标，NPC图像列
                events[0][0] = 15;
                events[0][1] = 3;
                events[0][2] = 5;
                collision[15][3] = 9; //事件触发点
                collision[15][4] = 9;
                events[1][0] = 17;
                events[1][1] = 4;
                events[1][2] = 4;
                collision[17][4] = 10;
                collision[17][5] = 10;
                events[2][0] = 12;
                events[2][1] = 1;
                events[2][2] = 2;
                collision[12][1] = 11;
                collision[12][2] = 11;
                break;
            case 5:
                // While storyStage is 6 and turnCounter is below 20, map 5 has two NPCs, including
                // code 13, which onEvent ignores. Once quest[0] is 2 it has none; otherwise it has
                // only the code-12 NPC.
                if (storyStage == 6 && turnCounter < 20) {
                    events = new byte[2][3];
                    events[0][0] = 7;
                    events[0][1] = 6;
                    events[0][2] = 3;
                    collision[7][6] = 12;
                    collision[7][7] = 12;
                    events[1][0] = 5;
                    events[1][1] = 7;
                    events[1][2] = 2;
                    collision[5][7] = 13;
                    collision[5][8] = 13;
                } else if(quest[0] == 2){
                    events = null;
                } else {
                    events = new byte[1][3];
                    events[0][0] = 7;
                    events[0][1] = 6;
                    events[0][2] = 3;
                    collision[7][6] = 12;
                    collision[7][7] = 12;
                }
                break;
            case 6:
                // Same conditions as map 5: two NPCs during the stage-6 window, none once quest[0]
                // is 2, otherwise three.
                if (storyStage == 6 && turnCounter < 20) {
                    events = new byte[2][3];
                    events[0][0] = 5;
                    events[0][1] = 5;
                    events[0][2] = 5;
                    collision[5][5] = 14;
                    collision[5][6] = 14;
                    events[1][0] = 9;
                    events[1][1] = 7;
                    events[1][2] = 4;
                    collision[9][7] = 15;
                    collision[9][8] = 15;
                } else if(quest[0] == 2){
                    events = null;
                } else {
                    events = new byte[3][3];
                    events[0][0] = 5;
                    events[0][1] = 5;
                    events[0][2] = 5;
                    collision[5][5] = 14;
                    collision[5][6] = 14;
                    events[1][0] = 9;
                    events[1][1] = 7;
                    events[1][2] = 4;
                    collision[9][7] = 15;
                    collision[9][8] = 15;
                    events[2][0] = 13;
                    events[2][1] = 10;
                    events[2][2] = 2;
                    collision[13][10] = 16;
                    collision[13][11] = 16;
                }
                break;
        }
    }

    /**
     * Reads /res/map<i>.map: two size bytes, then width*height bytes each of ground, upper and
     * collision data, all row-major. A 20×15 map is 2 + 3 * 300 bytes, and collision cell (3, 2)
     * comes from byte 3 + 2 * 20 = 43 of its block.
     */
    private void loadMap(int i) throws IOException { //加载地图坐标 并生成碰撞数据
        mapId = (byte) i;

        // Maps 1–3 share tile set 1; map 5 uses set 2 and map 6 set 3. Any other id keeps the
        // tiles already loaded.
        switch (i) {
            case 1:
                loadMapTiles(1);
                break;
            case 2:
                loadMapTiles(1);
                break;
            case 3:
                loadMapTiles(1);
                break;
            case 5:
                loadMapTiles(2);
                break;
            case 6:
                loadMapTiles(3);
                break;
        }

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/map" + i + ".map"));

        mapWidth = dis.readByte();
        mapHeight = dis.readByte();

        if (map != null) map = null;
        if (map2 != null) map2 = null;
        if (collision != null) collision = null;
        map = new byte[mapWidth * mapHeight];
        map2 = new byte[mapWidth * mapHeight];
        // The collision grid is transposed into [x][y] so it can be indexed by column first.
        collision = new byte[mapWidth][mapHeight];

        byte[] collisionData = new byte[mapWidth * mapHeight];

        dis.read(map, 0, map.length); //读取地形
        dis.read(map2, 0, map2.length); //上层地形
        dis.read(collisionData, 0, collisionData.length); //碰撞
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                collision[x][y] = collisionData[x + y * mapWidth];
            }
        }

        dis.close();

        // NPC and battle codes are written after the file data, so they replace whatever the
        // collision block held in those cells.
        setupMapEvents();

        // Battle trigger cells: map 1 uses code 50, map 2 code 51 and map 3 code 52. onEvent turns
        // code 50 + n into encounter n.
        switch (i) {
            case 1:
                collision[8][2] = 50; //战斗触发点
                collision[10][5] = 50;
                collision[6][4] = 50;
                collision[10][8] = 50;
                collision[15][10] = 50;
                collision[11][12] = 50;
                collision[7][12] = 50;
                collision[5][11] = 50;
                collision[2][12] = 50;
                collision[3][10] = 50;
                collision[2][8] = 50;
                break;
            case 2:
                collision[26][2] = 51;
                collision[22][1] = 51;
                collision[20][3] = 51;
                collision[24][4] = 51;
                collision[26][5] = 51;
                collision[22][6] = 51;
                collision[22][9] = 51;
                collision[27][12] = 51;
                collision[19][12] = 51;
                collision[15][13] = 51;
                collision[11][11] = 51;
                collision[3][3] = 51;
                collision[4][6] = 51;
                collision[2][9] = 51;
                collision[4][11] = 51;
                collision[2][14] = 51;
                collision[6][14] = 51;
                collision[10][17] = 51;
                collision[15][19] = 51;
                collision[20][17] = 51;
                collision[18][23] = 51;
                collision[21][25] = 51;
                collision[24][27] = 51;
                collision[16][27] = 51;
                collision[11][24] = 51;
                collision[7][21] = 51;
                collision[4][20] = 51;
                break;
            case 3:
                collision[3][3] = 52;
                collision[7][2] = 52;
                collision[3][6] = 52;
                collision[4][10] = 52;
                collision[8][9] = 52;
                collision[14][7] = 52;
                collision[19][3] = 52;
                collision[19][10] = 52;
                collision[22][13] = 52;
                collision[13][13] = 52;
                collision[10][15] = 52;
                collision[6][17] = 52;
                collision[21][15] = 52;
                break;
        }

        System.gc();

        repaint();
    }

    /**
     * Draws, for the visible tiles only, the ground, then the NPCs and hero, then the upper layer.
     * Example: posX 208 gives cameraX 88, so tile columns 5 to 20 are drawn, offsetX is 88 - 80 =
     * 8, and the translate shifts them 8 pixels left.
     */
    private void drawMap(Graphics g) { //绘制地图
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        cameraX = posX - 120;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = posY - 160;
        cameraY = cameraY < 0 ? 0 : cameraY;
        // The upper clamp runs last. On a map narrower or shorter than the screen the camera
        // therefore ends negative, and the tile range below is clamped back to 0.
        if (cameraX > (mapWidth << 4) - 240) cameraX = (mapWidth << 4) - 240;
        if (cameraY > (mapHeight << 4) - 320) cameraY = (mapHeight << 4) - 320;

        viewTileX1 = cameraX >> 4;
        viewTileY1 = cameraY >> 4;
        // One extra tile on each axis covers the partial tile exposed by a non-zero offset.
        viewTileX2 = viewTileX1 + (240 >> 4) + 1;
        viewTileY2 =  viewTileY1 + (320 >> 4) + 1;

        viewTileX1 = viewTileX1 < 0 ? 0 : viewTileX1;
        viewTileY1 = viewTileY1 < 0 ? 0 : viewTileY1;
        viewTileX2 = viewTileX2 > mapWidth ? mapWidth : viewTileX2;
        viewTileY2 = viewTileY2 > mapHeight ? mapHeight : viewTileY2;
        int drawTileX = 0;

        if (mapId == 1 || mapId == 5 || mapId == 6) {//地图1、5、6纵向偏移40绘制
            offsetX = cameraX - (viewTileX1 << 4);
            // Adding 40 to the translate moves the whole tile layer 40 pixels up on screen.
            offsetY = cameraY - (viewTileY1 << 4) + 40;
        } else {
            offsetX = cameraX - (viewTileX1 << 4);
            offsetY = cameraY - (viewTileY1 << 4);
        }

        // After this translate, the tile drawn at (16 * drawTileX, 16 * drawTileY) lands at its
        // map position minus the camera.
        g.translate(-offsetX, -offsetY);

        for (int tileX = viewTileX1; tileX < viewTileX2; tileX++) {
            int drawTileY = 0;
            for (int tileY = viewTileY1; tileY < viewTileY2; tileY++) {
                tileTemp = map[(tileX) + (tileY) * mapWidth];
                if (tileTemp != 0) g.drawImage(tileImages[tileTemp - 1], (drawTileX) << 4, (drawTileY) << 4, Graphics.LEFT | Graphics.TOP);
                drawTileY++;
            }
            drawTileX++;
        }

        if (mapId == 1 || mapId == 5 || mapId == 6) {//绘制事件角色与主角
            // Passing offsetY - 40 puts sprites at map y - cameraY - 40 on screen, the same
            // 40-pixel shift the tiles got, so the two stay aligned.
            drawEvents(g, offsetX, offsetY - 40);
            drawHero(g, offsetX, offsetY - 40);
        } else {
            drawEvents(g, offsetX, offsetY);
            drawHero(g, offsetX, offsetY);
        }

        drawTileX = 0;

        for (int tileX = viewTileX1; tileX < viewTileX2; tileX++) {
            int drawTileY = 0;
            for (int tileY = viewTileY1; tileY < viewTileY2; tileY++) {
                tileTemp = map2[(tileX) + (tileY) * mapWidth];
                if (tileTemp != 0) {
                    // Each upper tile resets the clip to its own cell, because drawHero and
                    // drawEvents leave a narrow sprite clip behind.
                    g.setClip(drawTileX << 4, drawTileY << 4, 16, 16);
                    g.drawImage(tileImages[tileTemp - 1], (drawTileX) << 4, (drawTileY) << 4, Graphics.LEFT | Graphics.TOP);
                }
                drawTileY++;
            }
            drawTileX++;
        }

        // Undo the translate so later screen-space drawing, such as the dialogue box and the turn
        // counter, is not shifted.
        g.translate(offsetX, offsetY);
    }

    /**
     * Draws the width×height region at (fromX, fromY) of img onto (toX, toY). It clips to the
     * target box and shifts the whole image left and up by the source offset. The old clip's size
     * is then restored with its origin at (0, 0).
     */
    public static final void drawImageClipped(Graphics g, Image img, int toX, int toY, int fromX, int fromY, int width, int height) {
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(toX, toY, width, height);
        g.drawImage(img, (toX - fromX), (toY - fromY), Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * The icon strip is cut into square cells as wide as the image is tall, and index n starts at
     * n * height. Weapons use their id, armour its id plus 3.
     */
    public final void drawArmIcon(Graphics g, int index, int x, int y) {
        drawImageClipped(g, armIcon, x, y, index * armIcon.getHeight(),  0, armIcon.getHeight(), armIcon.getHeight());
    }

    /**
     * Only NPCs whose 16×32 box overlaps the 240×320 view are drawn. The clip is one 16-pixel
     * column, half the strip's height tall. The strip is shifted left by column * 16, and in the
     * second half of the cycle also up by half its height to show the lower frame row.
     */
    private void drawEvents(Graphics g, int offsetX, int offsetY) { //绘制人物事件
        if (events == null) return;

        if (++animFrame >= 9) animFrame = 0;

        for (int i = 0; i < events.length; i ++) {
            // A null row ends drawing for all remaining NPCs.
            if (events[i] == null) return;
            if ((events[i][0] << 4) + 16 > cameraX && (events[i][0] << 4) < cameraX + 240
                    && (events[i][1] << 4) + 32 > cameraY && (events[i][1] << 4) < cameraY + 320

                    ) {
                if (animFrame < 5) {
                    g.setClip((events[i][0] << 4) - cameraX + offsetX, (events[i][1] << 4) - cameraY + offsetY, 16, npcImage.getHeight() >> 1);
                    g.drawImage(npcImage, (events[i][0] << 4) - (events[i][2] << 4) - cameraX + offsetX, (events[i][1] << 4) - cameraY + offsetY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setClip((events[i][0] << 4) - cameraX + offsetX, (events[i][1] << 4) - cameraY + offsetY, 16, npcImage.getHeight() >> 1);
                    g.drawImage(npcImage, (events[i][0] << 4) - events[i][2] * 16 - cameraX + offsetX, (events[i][1] << 4) - cameraY + offsetY - (npcImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Clips a 16-pixel column at the hero's screen position and shifts the strip left by heroFrame
     * * 16; frame 4 shows strip pixels 64–79.
     */
    private void drawHero(Graphics g, int offsetX, int offsetY) { //绘制主角Hero
        g.setClip(posX - cameraX + offsetX, posY - cameraY + offsetY, 16, heroImage.getHeight());
        g.drawImage(heroImage, posX - cameraX - (heroFrame * 16) + offsetX, posY - cameraY + offsetY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Synchronised with moveHero, so the hero position holds still during a frame. Each case draws
     * one screenState, and case 2 also drives loading.
     */
    public final synchronized void paint(Graphics g) { //程序绘图程序函数
        g.setFont(MenuCanvas.font);

        switch (screenState) {
            case 1: //游戏地图
                drawMap(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(0xff0000);
                // The turn counter is shown only during storyStage 6.
                if (storyStage == 6 ) g.drawString("" + turnCounter, 237, 3, Graphics.RIGHT | Graphics.TOP);
                if (dialogueActive) drawDialogue(g); //存在对话
                break;
            case 2: //读图步骤
                // Each paint loads one image batch and increments loadStep, so loading spreads
                // over three frames while the message stays up. On the fourth frame the game
                // starts or resumes.
                if (loadStep < 3) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);

                    g.setClip(0, 0, 240, 320);
                    g.setColor(0xFFFFFF);
                    g.drawString("载入中...", 120 - MenuCanvas.charWidth*2, 160, Graphics.TOP | Graphics.LEFT);
                    if (loadStep == 0) {
                        if (backImage == null) backImage = loadImage("back"); //载入图形到内存
                        if (npcImage == null) npcImage = loadImage("npc");
                        if (heroImage == null) heroImage = loadImage("hero");
                    } else if (loadStep == 1) {
                        if (headImage == null) headImage = loadImage("head");
                        if (talkFrame == null) talkFrame = loadImage("talkform");
                    } else if (loadStep == 2) {
                        if (systemChoice == null) systemChoice = loadImage("systemchoice");
                        if (armIcon == null) armIcon = loadImage("armicon");
                        if (indexImage == null) indexImage = loadImage("index");
                    }

                    loadStep++;

                } else {
                    // When RpgMidlet.hardMode is true the saved record is tried first; otherwise a
                    // new game starts.
                    if (RpgMidlet.hardMode) resumeOrStart();
                    else initNewGame();
                }
                break;
            case 3: //战斗界面
                battleScreen.paint(g);
                break;
            case 4: //主人公状况界面
                drawPanel(g, 0, 0, 240, 320);

                g.setColor(0xFFFFFF);
                StringBuffer s = new StringBuffer();
                g.setFont(MenuCanvas.font);
                g.drawString("主角：莱克", 79, 10, Graphics.LEFT | Graphics.TOP);
                g.drawString("等级: " + level, 79, 30, Graphics.LEFT | Graphics.TOP);
                g.drawString("经验: " + exp + "/" + maxExp, 15 + MenuCanvas.charWidth * 5 + 64, 30, Graphics.LEFT | Graphics.TOP);
                g.drawString("攻击: " + " " + attack, 79, 50, Graphics.LEFT | Graphics.TOP);
                g.drawString("防御:" + defense, 15 + MenuCanvas.charWidth * 5 + 64, 50, Graphics.LEFT | Graphics.TOP);
                g.drawString("体力: " + hp + "/" + maxHp, 79, 70, Graphics.LEFT | Graphics.TOP);
                g.drawString("魔力: " + mp + "/" + maxMp, 79, 90, Graphics.LEFT | Graphics.TOP);
                g.drawString("金钱: " + gold, 79, 110, Graphics.LEFT | Graphics.TOP);
                g.drawString("武器: ", 79, 130, Graphics.LEFT | Graphics.TOP);
                g.drawString("防具: ", 79, 165, Graphics.LEFT | Graphics.TOP);
                switch (weapon) {
                    case 0x00:
                        s.append("无");
                        break;
                    case 0x01:
                        s.append("木杖");
                        break;
                    case 0x02:
                        s.append("白金杖");
                        break;
                    case 0x03:
                        s.append("火焰杖");
                        break;
                    case 0x04:
                        s.append("圣杖");
                        break;
                }

                // Weapon 0 has a name but no icon.
                if (weapon > 0) drawArmIcon(g, weapon, 15 + MenuCanvas.charWidth * 3 + 64, 130);

                g.drawString(s.toString(), 50 + MenuCanvas.charWidth * 3 + 64, 130, Graphics.LEFT | Graphics.TOP);
                s.delete(0, s.length());

                switch (armor) {
                    case 0x00:
                        s.append("无");
                        break;
                    case 0x01:
                        s.append("布袍");
                        break;
                    case 0x02:
                        s.append("镶银袍");
                        break;
                    case 0x03:
                        s.append("法师之袍");
                        break;
                    case 0x04:
                        s.append("圣袍");
                        break;
                }

                if (armor > 0) drawArmIcon(g, armor + 3, 15 + MenuCanvas.charWidth * 3 + 64, 165);
                g.drawString(s.toString(), 50 + MenuCanvas.charWidth * 3 + 64, 165, Graphics.LEFT | Graphics.TOP);
                // Soft-key label taken from ShopMenu, drawn at the bottom left.
                g.drawString(ShopMenu.buttonLabels[0], 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 5: //游戏道具查看界面
                itemScreen.paintInventory(g);
                break;
            case 6: //游戏道具买卖界面
                // While shopOpen is true, the centred buy/sell chooser is drawn with the selected
                // option in red. After confirmation the ShopMenu list for that choice is painted
                // instead.
                if (shopOpen) {
                    g.setColor(0xF8E870);
                    g.drawRect(120 - MenuCanvas.charWidth -4, 160 - MenuCanvas.charHeight - 4, MenuCanvas.charWidth * 2 + 8, MenuCanvas.charHeight*2 + 8);
                    g.setColor(0x757575);
                    g.fillRect(120 - MenuCanvas.charWidth -3, 160 - MenuCanvas.charHeight - 3, MenuCanvas.charWidth * 2 + 6, MenuCanvas.charHeight*2 + 6);

                    if (shopChoice == 0) {
                        g.setColor(255, 0, 0);
                        g.drawString("购买", 120 - MenuCanvas.charWidth, 160 - MenuCanvas.charHeight, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xFFFFFF);
                        g.drawString("出售", 120 - MenuCanvas.charWidth, 160, Graphics.TOP | Graphics.LEFT);
                    } else if (shopChoice == 1) {
                        g.setColor(255, 0, 0);
                        g.drawString("出售", 120 - MenuCanvas.charWidth, 160, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xFFFFFF);
                        g.drawString("购买", 120 - MenuCanvas.charWidth, 160 - MenuCanvas.charHeight, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (shopChoice == 0) {
                        itemScreen.paintBuy(g);
                    } else if (shopChoice == 1) {
                        itemScreen.paintSell(g);
                    }
                }

                break;
            case 7: //系统设定界面
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(backImage, 120 , 160, Graphics.HCENTER | Graphics.VCENTER);

                g.drawImage(systemChoice, 87 , 112, Graphics.LEFT | Graphics.TOP);

                for (int i = 0; i < 6; i++) {
                    // Cursor beside option i at y = 117 + 19 * i: 117 for option 0 and 212 for
                    // option 5.
                    if (menuCursor == i) g.drawImage(indexImage, 69 , (53 + 19 * i) + 32 + 32, Graphics.LEFT | Graphics.TOP);
                }

                g.setColor(0x00FF43);

                g.drawString(RpgMidlet.musicOn ? "开" : "关", 127, 171, Graphics.LEFT | Graphics.TOP);

                g.setColor(0x000000);
 
                // The left label reads "change" while the cursor is on the music toggle, option 3.
                g.drawString(menuCursor == 3 ? "更改" : "确定", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 9: //游戏说明
                g.drawImage(backImage, 0 , 0, Graphics.LEFT | Graphics.TOP);

                drawPanel(g, 0, 0, 240, 320);

                g.setColor(0xffffff);
                g.setClip(0, 25, 240, 320 - 25);
                g.drawString(MenuCanvas.introLines[0], (240 - MenuCanvas.charWidth * 9) / 2, 25 - (scrollOffset * 20), 0);
                g.drawString(MenuCanvas.introLines[1], (240 - MenuCanvas.charWidth * 9) / 2,  45 - (scrollOffset * 20), 0);
                g.drawString(MenuCanvas.introLines[2], (240 - MenuCanvas.charWidth * 9) / 2, 65 - (scrollOffset * 20), 0);
                g.drawString(MenuCanvas.introLines[3], (240 - MenuCanvas.charWidth * 9) / 2, 85 - (scrollOffset * 20), 0);
                g.drawString(MenuCanvas.introLines[4], (240 - MenuCanvas.charWidth * 9) / 2, 105 - (scrollOffset * 20), 0);
                g.drawString(MenuCanvas.introLines[5], (240 - MenuCanvas.charWidth * 9) / 2, 125 - (scrollOffset * 20), 0);
                g.drawString(MenuCanvas.introLines[6], (240 - MenuCanvas.charWidth * 9) / 2, 145 - (scrollOffset * 20), 0);
                if (scrollOffset > 0) g.drawString(MenuCanvas.introLines[7], (240 - MenuCanvas.charWidth * 9) / 2, 165 - (scrollOffset * 20), 0);
                if (scrollOffset > 1) g.drawString(MenuCanvas.introLines[8], (240 - MenuCanvas.charWidth * 9) / 2, 185 - (scrollOffset * 20), 0);
                if (scrollOffset > 2) g.drawString(MenuCanvas.introLines[9], (240 - MenuCanvas.charWidth * 9) / 2, 205 - (scrollOffset * 20), 0);
                if (scrollOffset > 3) g.drawString(MenuCanvas.introLines[10], (240 - MenuCanvas.charWidth * 9) / 2, 225 - (scrollOffset * 20), 0);
                if (scrollOffset > 4) g.drawString(MenuCanvas.introLines[11], (240 - MenuCanvas.charWidth * 9) / 2, 245 - (scrollOffset * 20), 0);
                if (scrollOffset > 5) g.drawString(MenuCanvas.introLines[12], (240 - MenuCanvas.charWidth * 9) / 2, 265 - (scrollOffset * 20), 0);
                if (scrollOffset > 6) g.drawString(MenuCanvas.introLines[13], (240 - MenuCanvas.charWidth * 9) / 2, 285 - (scrollOffset * 20), 0);
                if (scrollOffset > 7) g.drawString(MenuCanvas.introLines[14], (240 - MenuCanvas.charWidth * 9) / 2, 305 - (scrollOffset * 20), 0);
                if (scrollOffset > 8) g.drawString(MenuCanvas.introLines[15], (240 - MenuCanvas.charWidth * 9) / 2, 325 - (scrollOffset * 20), 0);
                if (scrollOffset > 9) g.drawString(MenuCanvas.introLines[16], (240 - MenuCanvas.charWidth * 9) / 2, 345 - (scrollOffset * 20), 0);
                if (scrollOffset > 10) g.drawString(MenuCanvas.introLines[17], (240 - MenuCanvas.charWidth * 9) / 2, 365 - (scrollOffset * 20), 0);
                if (scrollOffset > 11) g.drawString(MenuCanvas.introLines[18], (240 - MenuCanvas.charWidth * 9) / 2, 385 - (scrollOffset * 20), 0);
                if (scrollOffset > 12) g.drawString(MenuCanvas.introLines[19], (240 - MenuCanvas.charWidth * 9) / 2, 405 - (scrollOffset * 20), 0);
                // A down arrow shows while the step is below its maximum of 13, and an up arrow
                // once the text has scrolled.
                if (scrollOffset < 13) {
                    g.drawLine(17, 170, 19, 178);
                    g.drawLine(21, 170, 19, 178);
                    g.drawLine(17, 170, 21, 170);
                }
                if (scrollOffset > 0) {
                    g.drawLine(23, 178, 27, 178);
                    g.drawLine(23, 178, 25, 170);
                    g.drawLine(25, 170, 27, 178);
                }
                g.drawString("返回", 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 51:
                g.drawImage(gameOverImage, 0 , 0, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 300, 240, 20);
                g.setColor(0xffffff);
                g.drawString("确定", 3, 317 , Graphics.BOTTOM | Graphics.LEFT);
                break;
        }

    }

    /**
     * Handles the raw codes -7 and -6 first, then the game action of the same key, so one press
     * can run both switches. Movement keys only set flags for run.
     */
    public final void keyPressed(int keyCode) {
        switch(keyCode) {
            // -7 steps forward from map to status to inventory, and backs out of the system menu
            // or help. On the map it does nothing while dialogue is shown.
            case -7:
                keyMenu = true;
                switch (screenState) {
                    case 1:
                        if ( !dialogueActive ) screenState = 4;
                        break;
                    case 4:
                        screenState = 5;
                        keyMenu = false;
                        break;
                    case 7:
                        screenState = 1;
                        if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic();
                        break;
                    case 9:
                        screenState = 7;
                        break;
                }
                break;
            // -6 opens the system menu from the map (not during dialogue), returns from status, or
            // confirms the shop chooser or a menu option.
            case -6:
                keyConfirm = true;
                switch (screenState) {
                    case 1:
                        if (!dialogueActive) {
                            screenState = 7;
                            if (RpgMidlet.musicOn) RpgMidlet.menuScreen.stopMusic();
                        }
                        break;
                    case 4:
                        screenState = 1;
                        break;
                    case 6:
                        if (shopOpen) {
                            shopOpen = false;
                            // Clearing keyConfirm stops this press from counting again as a
                            // confirm in code that polls the flag.
                            keyConfirm = false;
                        }
                        break;
                    case 7:
                        // Options: 0 resume, 1 save and resume, 2 help, 3 toggle music, 4
                        // switchScreen(1), 5 exit the MIDlet.
                        switch (menuCursor) {
                            case 0:
                                screenState = 1;
                                if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic();
                                break;
                            case 1:
                                saveGame();
                                // Saving also resets the cursor to option 0 for the next time the
                                // menu opens.
                                screenState = 1;
                                menuCursor = 0;
                                if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic();
                                break;
                            case 2:
                                screenState = 9;
                                scrollOffset = 0;
                                break;
                            case 3:
                                RpgMidlet.musicOn = !RpgMidlet.musicOn;
                                break;
                            case 4:
                                RpgMidlet.switchScreen(1);
                                break;
                            case 5:
                                midlet.destroyApp(true);
                                break;
                        }
                        break;
                    case 51:
                        RpgMidlet.switchScreen(1);
                        break;
                }
                break;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                keyUp = true;
                switch (screenState) {
                    case 6:
                        // UP and DOWN both flip between the chooser's two options.
                        if (!shopOpen) return;
                        if (shopChoice == 0) shopChoice = 1;
                        else shopChoice = 0;
                        break;
                    case 7:
                        // Wraps: up from option 0 goes to option 5.
                        if (menuCursor > 0) menuCursor--;
                        else menuCursor = 5;
                        break;
                    case 9:
                        scrollOffset--;
                        if (scrollOffset < 0) scrollOffset = 0;
                        break;
                }
                break;
            case DOWN:
                keyDown = true;
                switch (screenState) {
                    case 6:
                        if (!shopOpen) return;
                        if (shopChoice == 0) shopChoice = 1;
                        else shopChoice = 0;
                        break;
                    case 7:
                        menuCursor = menuCursor < 5 ? (byte) (menuCursor + 1) : 0;
                        // 无break，继续执行case 9
                    case 9:
                        scrollOffset++;
                        if (scrollOffset > 13) scrollOffset = 13;
                        break;
                }
                break;
            case LEFT:
                keyLeft = true;
                break;
            case RIGHT:
                keyRight = true;
                break;
            // FIRE repeats the -6 actions, except on the map, where it only sets keyConfirm so it
            // can advance dialogue.
            case FIRE:
                keyConfirm = true;
                switch (screenState) {
                    case 4:
                        screenState = 1;
                        break;
                    case 6:
                        if (shopOpen) {
                            shopOpen = false;
                            keyConfirm = false;
                        }
                        break;
                    case 7:
                        switch (menuCursor) {
                            case 0:
                                screenState = 1;
                                if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic();
                                break;
                            case 1:
                                saveGame();
                                screenState = 1;
                                menuCursor = 0;
                                if (RpgMidlet.musicOn) RpgMidlet.menuScreen.startMusic();
                                break;
                            case 2:
                                screenState = 9;
                                scrollOffset = 0;
                                break;
                            case 3:
                                RpgMidlet.musicOn = !RpgMidlet.musicOn;
                                break;
                            case 4:
                                RpgMidlet.switchScreen(1);
                                break;
                            case 5:
                                midlet.destroyApp(true);
                                break;
                        }
                        break;
                    case 51:
                        RpgMidlet.switchScreen(1);
                        break;
                }
                break;
        }
    }

    /**
     * Clears the flags keyPressed set; both FIRE and -6 clear keyConfirm.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                keyMenu = false;
                break;
            case -6:
                keyConfirm = false;
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyUp = false;
                break;
            case DOWN:
                keyDown = false;
                break;
            case LEFT:
                keyLeft = false;
                break;
            case RIGHT:
                keyRight = false;
                break;
            case FIRE:
                keyConfirm = false;
                break;
        }
    }

    /**
     * Advances the walk frame every second call and wraps it into the current direction's
     * three-frame range. Facing right at frame 11, two calls give 12, which is reset to 9.
     * Changing direction snaps the frame into the new range; down needs only the high bound
     * because its range starts at 0.
     */
    private void updateHeroFrame() {
        frameSub++;
        if (frameSub > 1) {
            heroFrame++;
            frameSub = 0;
        }

        switch (heroDirection) {
            case 1:
                // If this direction's key is no longer held, the frame is left as is. run resets
                // it to the standing frame on the next tick with no key held.
                if (!keyUp) return;
                if (heroFrame > 8) heroFrame = 6;
                if (heroFrame < 6) heroFrame = 6;
                break;
            case 2:
                if (!keyDown) return;
                if (heroFrame > 2) heroFrame = 0;
                break;
            case 3:
                if (!keyLeft) return;
                if (heroFrame > 5) heroFrame = 3;
                if (heroFrame < 3) heroFrame = 3;
                break;
            case 4:
                if (!keyRight) return;
                if (heroFrame > 11) heroFrame = 9;
                if (heroFrame < 9) heroFrame = 9;

                break;
        }
    }

    /**
     * Moves diagonally by 4 pixels across and 2 down or up per tick. Up goes right and up, down
     * goes left and down, left goes left and up, right goes right and down. First it reads the
     * collision cell under a probe point ahead of the hero: 0 lets the step happen, anything else
     * goes to onEvent instead. At (208, 80) facing up the probe is (216, 92), which is cell (13,
     * 5).
     */
    private synchronized void moveHero() { //移动角色方法
        switch (heroDirection) {
            case 1:
                tileX = (posX + 8) >> 4;
                tileY = (posY + 12) >> 4;
                if (getTile(tileX, tileY, 3) == 0) {
                    posX += 4;
                    posY -= 2;
                } else onEvent(getTile(tileX, tileY, 3));
                break;
            case 2:
                tileX = (posX) >> 4;
                tileY = (posY + 24) >> 4;
                if (getTile(tileX, tileY, 3) == 0) {
                    posX -= 4;
                    posY += 2;
                } else onEvent(getTile(tileX, tileY, 3));
                break;
            case 3:
                tileX = (posX) >> 4;
                tileY = (posY + 12) >> 4;
                if ( getTile(tileX, tileY, 3) == 0 ) {
                    posX -= 4;
                    posY -= 2;
                } else onEvent(getTile(tileX, tileY, 3));
                break;
            case 4:
                tileX = (posX + 8) >> 4;
                tileY = (posY + 24) >> 4;
                if ( getTile(tileX, tileY, 3) == 0 ) {
                    posX += 4;
                    posY += 2;
                } else onEvent(getTile(tileX, tileY, 3));
                break;
        }
    }

    /**
     * Layers 1 and 2 treat x as a flat array index, and layer 3 reads collision[x][y]. Indexes
     * past the end are clamped to the last cell. Any other layer returns -1.
     */
    private byte getTile(int x, int y, int mapLayer) {
        //获取地图tile
        switch (mapLayer) {
            case 1:
                x = x > map.length - 1 ? map.length - 1 : x;
                return map[x];
            case 2:
                x = x > map2.length - 1 ? map2.length - 1 : x;
                return map2[x];
            case 3:
                x = x > collision.length - 1 ? collision.length - 1 : x;
                y = y > collision[x].length - 1 ? collision[x].length - 1 : y;
                return collision[x][y];
            default:
                return (byte) -1;
        }
    }

    /**
     * Sets up a dialogue for drawDialogue: counts the '~' separators and starts at page 1, the
     * text after the first '~'. Anything before the first '~' is never shown. ~a~b~c~ counts 4.
     */
    public final void showDialogue(String s) {
        dialogueText = s;
        dialogueLineCount = 0;
        dialoguePage = 1;
        for (int i = 0; i < dialogueText.length(); i++) {
            char temp = dialogueText.charAt(i);
            if (temp == '~') dialogueLineCount++;
        }
        dialogueActive = true;
    }

    /**
     * Finds the '~' numbered dialoguePage and draws the next two '~'-terminated lines at y 278 and
     * 296. Inside those lines the digits 0–7 are not drawn; each picks a 32×40 portrait from
     * headImage, and 7 draws three portraits over each other. With ~a~b~c~, page 1 shows a and b,
     * page 3 shows c, and page 5 closes the dialogue.
     */
    private void drawDialogue(Graphics g) {
        byte index = 0;
        char temp;
        StringBuffer tempBuf = new StringBuffer();

        g.setColor(0xff0000);
        g.setClip(0, 270, 240, 320);

        g.drawImage(talkFrame, 0, 270, Graphics.LEFT|Graphics.TOP);
        g.setColor(0);
        //绘制对话文字
        for (int i = 0; i < (dialogueText.length()); i++) {
            temp = dialogueText.charAt(i);
            if ( temp == '~' ) {//换行
                index++;
            }

            // index is reused here: after the match it counts the lines drawn in this box.
            if ( index == dialoguePage ) {
                index = 0;
                int j = 0;
                for ( j = i + 1; j < dialogueText.length(); j++ ) {
                    temp = dialogueText.charAt(j);
                    if (temp == '~') {
                        //绘制当前行
                        g.drawString(tempBuf.toString(), (240 - MenuCanvas.charWidth * 9) / 2, 278 + index * 18, Graphics.LEFT | Graphics.TOP);
                        index++;
                        tempBuf.delete(0,tempBuf.length());
                        // Two lines fill the box. Setting i to the length also ends the outer
                        // loop.
                        if ( index >= 2) {
                            tempBuf = null;
                            //退出循环
                            i = dialogueText.length();
                            break;
                        }
                    } else if (temp == '0') {
                            drawImageClipped(g, headImage, 0, 230, 0, 0, 32, 40);
                    } else if (temp == '1') {
                            drawImageClipped(g, headImage, 0, 230, 32, 0, 32, 40);
                    } else if (temp == '2') {
                            drawImageClipped(g, headImage, 0, 230, 64, 0, 32, 40);
                    } else if (temp == '3') {
                            drawImageClipped(g, headImage, 0, 230, 96, 0, 32, 40);
                    } else if (temp == '4') {
                            drawImageClipped(g, headImage, 0, 230, 128, 0, 32, 40);
                    } else if (temp == '5') {
                            drawImageClipped(g, headImage, 0, 230, 160, 0, 32, 40);
                    } else if (temp == '6') {
                            drawImageClipped(g, headImage, 0, 230, 192, 0, 32, 40);
                    } else if (temp == '7') {
                            drawImageClipped(g, headImage, 0, 230, 64, 0, 32, 40);
                            drawImageClipped(g, headImage, 0, 230, 128, 0, 32, 40);
                            drawImageClipped(g, headImage, 0, 230, 160, 0, 32, 40);
                    } else {
                        tempBuf.append(temp);
                    }
                }
            }

        }

        if (keyConfirm) {
            keyConfirm = false;
            dialoguePage += 2;
            if (dialoguePage >= dialogueLineCount) {
                dialogueActive = false;
                dialoguePage = 1;
                // Runs after every dialogue, but it only opens the shop when the code-12 NPC has
                // set shopReady.
                openShop();
            }
        }
    }

    /**
     * Game loop. On the map, with no dialogue open, one held direction key per tick moves and
     * animates the hero, checked in the order left, right, up, down. With no key held the hero
     * shows the standing frame of its direction. Each tick ends with a repaint request and a sleep
     * so the tick lasts about 40 ms, roughly 25 per second.
     */
    public final void run() { //运行主函数
        for (;;) {

            switch (screenState) {
                case 1:
                    if (!dialogueActive) {
                        if (keyLeft) {
                            heroDirection = 3;
                            moveHero();
                            updateHeroFrame();
                        } else if (keyRight) {
                            heroDirection = 4;
                            moveHero();
                            updateHeroFrame();
                        } else if (keyUp) {
                            heroDirection = 1;
                            moveHero();
                            updateHeroFrame();
                        } else if (keyDown) {
                            heroDirection = 2;
                            moveHero();
                            updateHeroFrame();
                        } else {
                            switch (heroDirection) {
                                case 1:
                                    heroFrame = 6;
                                    break;
                                case 2:
                                    heroFrame = 0;
                                    break;
                                case 3:
                                    heroFrame = 3;
                                    break;
                                case 4:
                                    heroFrame = 9;
                                    break;
                            }
                        }
                    }
                    break;
            }
            //判定游戏速率
            frameTime = System.currentTimeMillis();

            // In MIDP repaint only queues a paint, so frameTime mostly measures this call and the
            // sleep is usually close to 40 ms.
            repaint();

            frameTime = System.currentTimeMillis() - frameTime;

            if (frameTime < 40) {
                sleepMs( 40 - (int) frameTime);
            }
        }
    }

    public static void sleepMs(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception ex) {
            System.out.println("sleep Thread is Error.");
        }
    }

    /**
     * Acts on the collision code the hero walked into. Codes 50–54 start encounter code - 50.
     * Codes 9–16 are NPC talks that may advance storyStage or quest. Codes 30–35 are doors that
     * choose an entry point from lastMapId and load another map. Only the battle cases reach
     * startBattle at the end; every other case returns.
     */
    private void onEvent(int tileType) { //触发战斗/事件
        int encounterIndex;

        switch(tileType) {
            case 50:
                screenState = 3;
                encounterIndex = 0;
                break;
            case 51:
                screenState = 3;
                encounterIndex = 1;
                break;
            case 52:
                screenState = 3;
                encounterIndex = 2;
                break;
            case 53:
                screenState = 3;
                encounterIndex = 3;
                break;
            case 54:
                screenState = 3;
                encounterIndex = 4;
                break;
            case 9:
                if (!talkedA) {
                    // Dialogue is shown only when none is open, but the flag below changes either
                    // way.
                    if (!dialogueActive) showDialogue("~6莱克：露丝少尉，蒂~娜中尉你们怎么样没~事吧。~~5露丝：报告中校，我~跟蒂娜中尉都没有受~5伤，正在搜索伤员。~~6莱克：很好，原地休~息！~");
                    talkedA = true;
                    return;
                }
                // At storyStage 1 any of the three NPCs gives the gather order and raises the
                // stage to 2.
                if (storyStage == 1) {
                    if (!dialogueActive) showDialogue("~6莱克：蒂娜、露丝、~霍恩跟我走，立刻。~7霍恩、蒂娜、露丝：~是，长官。~");
                    storyStage = 2;
                    return;
                }
                if (!dialogueActive) showDialogue("~6莱克：露丝，休息好~以后，尽快搜集可用~6物资。~~5露丝：是，长官！~");
                return;
            case 10:
                if (!talkedB) {
                    if (!dialogueActive) showDialogue("~6莱克：蒂娜中尉，露~丝少尉你们怎么样没~事吧。~~4蒂娜：报告中校，我~跟露丝少尉都没有受~4伤，正在搜索伤员。~~6莱克：很好，原地休~息！~");
                    talkedB = true;
                    return;
                }
                if (storyStage == 1) {
                    if (!dialogueActive) showDialogue("~6莱克：蒂娜、露丝、~霍恩跟我走，立刻。~7霍恩、蒂娜、露丝：~是，长官。~");
                    storyStage = 2;
                    return;
                }
                if (!dialogueActive) showDialogue("~6莱克：蒂娜，休息好~以后，尽快搜集可用~6物资。~~4蒂娜：是，长官！~");
                return;
            case 11:
                if (!talkedC) {
                    if (!dialogueActive) showDialogue("~6莱克：霍恩少校，你~的伤势怎么样？~2霍恩：报告中校，只~受了点外伤。~6莱克：恩，你去与蒂~娜她们汇合，我去其~6他区域搜索幸存者。~2霍恩：是！~");
                    talkedC = true;
                    return;
                }
                if (storyStage == 1) {
                    if (!dialogueActive) showDialogue("~6莱克：蒂娜、露丝、~霍恩跟我走，立刻。~7霍恩、蒂娜、露丝：~是，长官。~");
                    storyStage = 2;
                    return;
                }
                if (!dialogueActive) showDialogue("~6莱克：霍恩，你负责~警戒保卫。~2霍恩：是，长官！~");
                return;
            case 12:
                // The visit at stage 3 grants lodging and raises the stage to 4. After that each
                // talk shows the greeting and sets shopReady to 1; openShop then opens the shop
                // when the dialogue closes and resets the flag.
                if (storyStage == 3) {
                    if (!dialogueActive) showDialogue("~6莱克：尊敬的村长，~我们是流浪者，同伴~6受伤了，请问能允许~我们住在这里一段时~6间么。~~3村长：尊敬的法师先~生，房子有，请您带~3着您的同伴住到我旁~边的褐色房间吧。~6莱克：谢谢了，村长。~");
                    storyStage = 4;
                    return;
                }
                if (shopReady == 0) {
                    if (!dialogueActive) showDialogue("~6莱克：村长先生，非~常感谢您给予我们的~6帮助。~~3村长：尊敬的法师先~生，为您服务是我的~3荣幸。~");
                    shopReady = 1;
                    return;
                }
                return;
            // Code 13 belongs to the second NPC on map 5 and does nothing.
            case 13:
                return;
            case 14:
                // Any of the three NPCs on map 6 gives the stage-4 group talk and raises the stage
                // to 5.
                if (storyStage == 4) {
                    if (!dialogueActive) showDialogue("~6莱克：大家对当前的~状况有什么看法？~2霍恩：报告长官，经~分析。幸运号可能进~2入一个大能量的黑洞，~造成能阶跳跃，直接~2穿越了大范围的虫洞，~造成了时间和空间的~2无序转移。~~4蒂娜：报告长官，经~过小范围探测无可能~4能源类型，申请扩大~搜索范围。~5露丝：报告长官，除~已确认的四人外，没~5有发现任何其他船员~的痕迹，生存几率为~5百分之五十点二三。~~6莱克：很好，现在大~家先原地休整，为了~6方便在这个时空生活，~我们由现在开始兄妹~6相称。我是老大，霍~恩第二，蒂娜第三，~6露丝第四。~~2霍恩：是，长官。~~4蒂娜：是，长官。~~5露丝：是，长官。~~6莱克：好了，这是最~后一次以现代称谓称~6呼。我得到了一些新~的能力，但现在不便~6于跟你们说，你们在~这里休整，我去四处~6看看。~");
                    storyStage = 5;
                    return;
                }
                if (!dialogueActive) showDialogue("~5露丝：大哥，小心点。~~");
                return;
            case 15:
                if (storyStage == 4) {
                    if (!dialogueActive) showDialogue("~6莱克：大家对当前的~状况有什么看法？~2霍恩：报告长官，经~分析。幸运号可能进~2入一个大能量的黑洞，~造成能阶跳跃，直接~2穿越了大范围的虫洞，~造成了时间和空间的~2无序转移。~~4蒂娜：报告长官，经~过小范围探测无可能~4能源类型，申请扩大~搜索范围。~5露丝：报告长官，除~已确认的四人外，没~5有发现任何其他船员~的痕迹，生存几率为~5百分之五十点二三。~~6莱克：很好，现在大~家先原地休整，为了~6方便在这个时空生活，~我们由现在开始兄妹~6相称。我是老大，霍~恩第二，蒂娜第三，~6露丝第四。~~2霍恩：是，长官。~~4蒂娜：是，长官。~~5露丝：是，长官。~~6莱克：好了，这是最~后一次以现代称谓称~6呼。我得到了一些新~的能力，但现在不便~6于跟你们说，你们在~这里休整，我去四处~6看看。~");
                    storyStage = 5;
                    return;
                }
                if (!dialogueActive) showDialogue("~4蒂娜：大哥，小心点。~~");
                return;
            case 16:
                if (storyStage == 4) {
                    if (!dialogueActive) showDialogue("~6莱克：大家对当前的~状况有什么看法？~2霍恩：报告长官，经~分析。幸运号可能进~2入一个大能量的黑洞，~造成能阶跳跃，直接~2穿越了大范围的虫洞，~造成了时间和空间的~2无序转移。~~4蒂娜：报告长官，经~过小范围探测无可能~4能源类型，申请扩大~搜索范围。~5露丝：报告长官，除~已确认的四人外，没~5有发现任何其他船员~的痕迹，生存几率为~5百分之五十点二三。~~6莱克：很好，现在大~家先原地休整，为了~6方便在这个时空生活，~我们由现在开始兄妹~6相称。我是老大，霍~恩第二，蒂娜第三，~6露丝第四。~~2霍恩：是，长官。~~4蒂娜：是，长官。~~5露丝：是，长官。~~6莱克：好了，这是最~后一次以现代称谓称~6呼。我得到了一些新~的能力，但现在不便~6于跟你们说，你们在~这里休整，我去四处~6看看。~");
                    storyStage = 5;
                    return;
                }
                if (!dialogueActive) showDialogue("~2霍恩：大哥，小心点。~~");
                return;
            // Door to map 1. The entry point is (208, 208) when coming from map 2 or tag 4, and
            // (16, 112) from map 3; otherwise posX and posY are kept.
            case 30:
                if (this.lastMapId == 4 || this.lastMapId == 2) {
                    posX = 208;
                    posY = 208;
                } else if (this.lastMapId == 3) {
                    posX = 16;
                    posY = 112;
                }
                try { //加载地图
                    this.loadMap(1);
                    lastMapId = mapId;
                } catch (Exception ex) {
                }
                return;
            // Door to map 2. The entry point is (16, 336) from map 5 and (432, 448) from map 3.
            case 31:
                if (this.lastMapId == 5) {
                    posX = 16;
                    posY = 336;
                } else if (this.lastMapId == 3) {
                    posX = 432;
                    posY = 448;
                }
                try { //加载地图
                    this.loadMap(2);
                    lastMapId = mapId;
                } catch (Exception ex) {
                }
                return;
            // Door to map 3. From map 1 it is gated on all three first talks. At stage 0 it plays
            // the story scene and sets stage 1 without leaving. At stage 1 nothing happens. From
            // stage 2 on it leaves, and the first time it also moves to stage 3.
            case 32:
                if (this.lastMapId == 4) {
                    posX = 352;
                    posY = 288;
                    try { //加载地图
                        this.loadMap(3);
                        lastMapId = mapId;
                    } catch (Exception ex) {
                    }
                    return;
                } else if (this.lastMapId == 1) {
                    if(talkedA && talkedB && talkedC){
                        if(storyStage == 0) {
                            if ( !dialogueActive) showDialogue("~XX：主人，不要走。~~6莱克：你是谁，你在~哪里？~XX：主人，我是创造~天使亚纳尔。~6莱克：天使？对不起，~我是无神论者，你到~6底通过什么手段干扰~到我的思维。~1亚纳尔：主人，我在~你的身体内，你闭上~眼睛就能看到我了。~~6莱克：真的有天使，~天，这是哪里？~1亚纳尔：主人，没有~时间说了，这里本来~1是地狱七君主封印我~的地方，由于主人突~1破的时间屏障，所以~破坏了封印的一部分，~1所以我苏醒了过来，~但是也启动了毁灭能~1量，必须尽快离开这~里，否则一切生命体~1都将被消灭。~~6莱克：谢谢你天使，~我要去救我的下属，~6再见。~~1亚纳尔：等等，我的~主人，虽然封印解除~1了一部分，但我还是~出不去，难道您忍心~1看到我被毁灭么。~~6莱克：好吧，告诉我~怎么做。~1亚纳尔：请跟着我念~……~6莱克：以创世神的名~义，灵魂锁链，契。~1亚纳尔：谢谢，我的~主人。我跟您签订了~1灵魂契约，所以您得~到了我的部分力量和~1记忆，还可以召唤我~的身体作战，我的意~1识将沉睡，等我苏醒~的时候，我将实现您~1回家的愿望。~~6莱克：等等……~~");
                            storyStage = 1;
                            return;
                        } else if(storyStage >= 2) {
                            posX = 352;
                            posY = 32;
                            if (storyStage == 2) {
                                showDialogue("~6莱克：总算逃出那片~危险区域了，先找找~6村镇再说吧。~");
                                storyStage = 3;
                            }
                            try { //加载地图
                                this.loadMap(3);
                                lastMapId = mapId;
                            } catch (Exception ex) {
                            }
                            return;
                        }
                    }else {
                        if (!dialogueActive) showDialogue("~6莱克：先去看看他们~几个怎么样了，再搜~索更远的地区吧。~~");
                    }
                } else if (this.lastMapId == 2) {
                    posX = 32;
                    posY = 32;
                    try { //加载地图
                        this.loadMap(3);
                        lastMapId = mapId;
                    } catch (Exception ex) {
                    }
                    return;
                }

                return;
            // Second exit from map 1, with the same gating as code 32, leading to map 2. It tags
            // lastMapId as 4, so door 32 later uses the (352, 288) entry into map 3 instead of
            // (32, 32).
            case 33:
                if (this.lastMapId == 1) {
                    if(talkedA && talkedB && talkedC){
                        if(storyStage == 0) {
                            if ( !dialogueActive) showDialogue("~XX：主人，不要走。~~6莱克：你是谁，你在~哪里？~XX：主人，我是创造~天使亚纳尔。~6莱克：天使？对不起，~我是无神论者，你到~6底通过什么手段干扰~到我的思维。~1亚纳尔：主人，我在~你的身体内，你闭上~眼睛就能看到我了。~~6莱克：真的有天使，~天，这是哪里？~1亚纳尔：主人，没有~时间说了，这里本来~1是地狱七君主封印我~的地方，由于主人突~1破的时间屏障，所以~破坏了封印的一部分，~1所以我苏醒了过来，~但是也启动了毁灭能~1量，必须尽快离开这~里，否则一切生命体~1都将被消灭。~~6莱克：谢谢你天使，~我要去救我的下属，~6再见。~~1亚纳尔：等等，我的~主人，虽然封印解除~1了一部分，但我还是~出不去，难道您忍心~1看到我被毁灭么。~~6莱克：好吧，告诉我~怎么做。~1亚纳尔：请跟着我念~……~6莱克：以创世神的名~义，灵魂锁链，契。~1亚纳尔：谢谢，我的~主人。我跟您签订了~1灵魂契约，所以您得~到了我的部分力量和~1记忆，还可以召唤我~的身体作战，我的意~1识将沉睡，等我苏醒~的时候，我将实现您~1回家的愿望。~~6莱克：等等……~~………………~~6莱克：这怎么回事，~算了，先把蒂娜他们~6三个救出来吧。~~");
                            storyStage = 1;
                            return;
                        } else if(storyStage >= 2) {
                            posX = 448;
                            posY = 32;
                            if (storyStage == 2) {
                                showDialogue("~6莱克：总算逃出那片~危险区域了，先找找~6村镇再说吧。~");
                                storyStage = 3;
                            }
                            try { //加载地图
                                this.loadMap(2);
                                lastMapId = 4;
                            } catch (Exception ex) {
                            }
                            return;
                        }
                    }else {
                        if (!dialogueActive) showDialogue("~6莱克：先去看看他们~几个怎么样了，再搜~索更远的地区吧。~~");
                    }
                } else if (this.lastMapId == 3) {
                    posX = 16;
                    posY = 32;
                    try { //加载地图
                        this.loadMap(2);
                        lastMapId = 4;
                    } catch (Exception ex) {
                    }
                    return;
                }
                return;
            // Door to map 5. From map 2 during the stage-6 window it plays a scene and sets
            // quest[0] to 1. From map 6 at stage 5 it plays a scene, sets turnCounter to 50 and
            // moves to stage 6. The hero is then placed at (208, 160), and loadMap runs after
            // these changes so setupMapEvents sees them.
            case 34:
                if (this.lastMapId == 2) {
                    posX = 272;
                    posY = 192;
                    if (storyStage == 6 && turnCounter < 20) {
                        if ( !dialogueActive) showDialogue("~3村长：这个不好吧。~~2霍恩：那有什么，我~那两个妹妹年轻漂亮，~2您难道还看不上？~~3村长：只是你的哥哥~那里？~2霍恩：您尽管放心，~我哥哥听我的。~3村长：嘿嘿。~~2霍恩：那以后就托您~照顾了。~3村长：那当然。~");
                        quest[0] = 1;
                    }
                } else if (this.lastMapId == 6) {
                    posX = 176;
                    posY = 112;
                    if (storyStage == 5) {
                        if ( !dialogueActive) showDialogue("~1亚纳尔：主人。~~6莱克：亚纳尔，你醒~了。~1亚纳尔：恩，不过是~暂时的。我来告诉您，~1我发现这附近的怪物~如果您打败他们的话~1可以增加能量积累。~使我尽早恢复全部能~1力。~~6莱克：那需要多少个~呢。~1亚纳尔：大概五十个~就够了，主人我要去~1睡了，期望您尽快地~唤醒我。~6莱克：哎，又睡了，~这个天使还真难伺候。~");
                        turnCounter = 50;
                        storyStage = 6;
                    }
                }

                try { //加载地图
                    posX = 208;
                    posY = 160;
                    this.loadMap(5);
                    lastMapId = 5;
                } catch (Exception ex) {
                }
                return;
            // Door to map 6, open from storyStage 4. With quest[0] at 1 it plays the rescue scene
            // and sets quest[0] to 2.
            case 35:
                if (storyStage >= 4) {
                    posX = 16;
                    posY = 192;
                    if (quest[0] == 1) {
                        if ( !dialogueActive) showDialogue("~6莱克：蒂娜，露丝。~赶快跟我走，霍恩那~6小子已经疯了，他准~备把你们卖给村长做~6小老婆。~~4蒂娜：什么？我去杀~了他。~5露丝：他怎么能这么~做。~6莱克：算了，我们离~开这个是非之地就好~6了。而且，我也找到~回去的方法了。~");
                        quest[0] = 2;
                    }

                    try { //加载地图
                        this.loadMap(6);
                        lastMapId = 6;
                    } catch (Exception ex) {
                    }
                }
                return;
            // Other non-zero codes only block movement.
            default:
                return;
        }

        battleScreen.startBattle(encounterIndex);

        // Up and down flags are cleared, so a held up or down key does not resume walking after
        // the battle without a new press.
        keyDown = false;
        keyUp= false;
    }

    /**
     * Opens the buy/sell chooser only from the map when shopReady is 1. It resets the flag so the
     * next dialogue does not reopen the shop.
     */
    private void openShop() { //游戏购物界面
        if (screenState == 1 && shopReady == 1) {
            shopReady = 0;
            screenState = 6;
            shopOpen = true;
            shopChoice = 0;
        }
    }
}
