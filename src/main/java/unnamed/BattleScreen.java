/*
 * Runs a turn-based battle on a 240 by 320 screen as a state machine driven by the host canvas.
 * startBattle rolls the enemy group and its stats. After that, each paint call draws the frame for
 * the current state and then reads one key flag through handleInput. The player picks summon,
 * magic, item or flee. Spells and pet strikes play frame-counted animations that lower enemy HP
 * through applyHits, and the enemy turn lowers player HP once per attacker through applyDamage.
 * The one-shot flags hitPending and damagePending stop repeated frames from applying a hit twice.
 * Victory, defeat or flight release the battle images and hand control back by changing the canvas
 * screen state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.RpgMidlet;

public final class BattleScreen
{
    // 每种敌人的经验奖励
    public byte[] EXP_TABLE = {2, 3, 5, 10, 10, 15, 20};

    // ---- 基础字段 ----
    public byte buttonHeight;
    /**
     * Values: 0 command menu, 1 inventory, 2 summon menu, 3 spell animation, 4 pet strike, 5 magic
     * menu, 6 enemy turn, 7 defeat, 8 victory, 9 target selection.
     */
    public byte state;
    /**
     * Spell target: 0 is the first enemy and 1 the second. It is toggled during target selection
     * and forced to the survivor when one enemy is dead.
     */
    public byte targetId;
    /**
     * Command-menu cursor: 0 summon, 1 magic, 2 item, 3 flee, matching the confirm handler. Some
     * rows are skipped while a pet is out or MP is below 5.
     */
    public byte choiceIndex;
    /**
     * Cursor in the summon menu (0 or 1) or the 2-by-3 magic grid (0 to 5). In state 3 it also
     * selects the spell animation and damage rule, so it is reset only when the animation ends.
     */
    private byte skillIndex;
    /**
     * Idle cycle counter from 0 to 20, advanced only by drawPlayerAnim; the enemy and pet sprites
     * read it, so all idle poses stay in step.
     */
    private byte frameIndex;
    /**
     * Step counter for the animated states, reset to 0 when each state's sequence ends.
     */
    public byte frameTick;
    /**
     * HP the player loses per enemy strike, fixed at battle start from the enemy number, level and
     * defense.
     */
    private byte enemyDamage;
    /**
     * Damage of the spell being cast, set when the spell is confirmed and subtracted by applyHits.
     */
    private short attackValue;
    /**
     * Damage of each pet strike, set when the pet is summoned.
     */
    private byte petAttack;
    /**
     * Victory rewards rolled in startBattle; both are doubled for a two-enemy group.
     */
    private byte expReward;
    private byte goldReward;
    /**
     * Player sprite origin. Spell and pet paths are measured from it, and both enemy positions are
     * derived from it.
     */
    private int baseX;
    private int baseY;
    /**
     * First enemy origin, derived from the player origin by layoutEnemy.
     */
    private int enemyX;
    private int enemyY;
    /**
     * Second enemy origin, derived from the two points above by layoutSecondEnemy.
     */
    private int enemy2X;
    private int enemy2Y;
    /**
     * Starting HP shared by both enemies, and the denominator of both enemy HP bars.
     */
    private short maxHp;
    private short enemyHp1;
    private short enemyHp2;
    /**
     * True when the fight has two enemies; only then is the second enemy drawn on the field.
     */
    private boolean isDouble;
    /**
     * Set by the victory payout so the result screen can show the new level.
     */
    private boolean leveledUp;
    /**
     * Per-enemy defeat flags. A single-enemy fight starts with dead2 already true, so the victory
     * test dead1 && dead2 and the targeting rules work the same for either group size.
     */
    private boolean dead1;
    private boolean dead2;
    /**
     * True while the pointer is shown for a single-target spell. Confirm then casts the spell, and
     * menu returns to the magic grid.
     */
    private boolean awaitingTarget;
    /**
     * One-shot flag armed before each enemy strike. applyDamage clears it, so a strike drawn over
     * several frames subtracts HP only once.
     */
    private boolean damagePending;
    /**
     * One-shot flag for the player's spell or pet strike, consumed by applyHits in the same way.
     */
    private boolean hitPending;
    /**
     * True once a pet is summoned this battle. It blocks a second summon, adds the pet's turn
     * after each spell, and is cleared when the battle ends.
     */
    public boolean hasPet;

    // ---- 图片资源 ----
    private Image buttonImg;
    private Image choiceImg;
    private Image backgroundImg;
    private Image skillImg;
    private Image skillBackImg;
    private Image enemyImg;
    private Image playerImg;
    private Image magicImg;
    /**
     * Loaded on summon from pet0 or pet1; its frames are height - 4 pixels wide.
     */
    private Image petImg;
    private Image handImg;

    // 宠物攻击的目标：1 为第一个敌人，2 为第二个敌人
    private int petTarget = 0;
    /**
     * Random 0 or 1 rolled after each spell: 0 sends the pet at the first enemy and 1 at the
     * second, each falling back to the other enemy when the preferred one is dead.
     */
    public int petChoice;
    /**
     * Label text for the summon and magic menus, reused across frames.
     */
    public StringBuffer textBuffer;

    // ---- 游戏引用 ----
    public RpgCanvas game;

    /**
     * Only wires the canvas. Images and stats are set up later by startBattle, which must run
     * before the first paint.
     */
    public BattleScreen(RpgCanvas game)
    {
        enemyDamage = 0;
        this.game = game;
        state = 0;
        textBuffer = new StringBuffer();
    }

    /**
     * Prepares one encounter. enemy must index EXP_TABLE (0 to 6), and the map images are dropped
     * first to free memory for the battle set.
     */
    public final void startBattle(int enemy)
    {
        game.heroImage = null;
        game.npcImage = null;
        game.backImage = null;
        game.headImage = null;
        game.talkFrame = null;
        game.systemChoice = null;
        // Collecting right after dropping the map images frees their memory before the battle
        // images load.
        System.gc();
        
        // Each image loads only if absent. The battle-end paths null them, so every battle loads
        // its own enemy sheet named g plus the enemy number.
        if (choiceImg == null) {
            choiceImg = RpgCanvas.loadImage("choiceform");
        }
        if (buttonImg == null) {
            buttonImg = RpgCanvas.loadImage("fightmenu");
        }
        if (playerImg == null) {
            playerImg = RpgCanvas.loadImage("player");
        }
        if (magicImg == null) {
            magicImg = RpgCanvas.loadImage("magic");
        }
        if (skillImg == null) {
            skillImg = RpgCanvas.loadImage("skill");
        }
        if (enemyImg == null) {
            enemyImg = RpgCanvas.loadImage("g" + enemy);
        }
        if (skillBackImg == null) {
            skillBackImg = RpgCanvas.loadImage("skillback");
        }
        if (handImg == null) {
            handImg = RpgCanvas.loadImage("hand");
        }
        
        // Maps 2, 3 and 5 share one background and map 1 has its own; on any other map the
        // background is left as it was.
        if (backgroundImg == null) {
            if ((game.mapId != 1) && (game.mapId == 2 || game.mapId == 3 || game.mapId == 5)) {
                this.backgroundImg = RpgCanvas.loadImage("fightback1");
            }
            if(game.mapId == 1){
            	this.backgroundImg = RpgCanvas.loadImage("fightback3");
            }
        }
        
        // Enemies 5 and 6 always come alone with HP 40 × enemy + 5 × level; for example, enemy 5
        // at level 4 gets 200 + 20 = 220.
        if ((enemy == 5) || (enemy == 6)) {
            this.isDouble = false;
            this.dead2 = true;
            this.expReward = EXP_TABLE[enemy];
            // The unsigned shift clears the sign bit, so the remainder is a gold amount from 0 to
            // 19.
            this.goldReward = (byte)((game.random.nextInt() >>> 1) % 20);
            this.maxHp = this.enemyHp2 = this.enemyHp1 = (short)(40 * enemy + 5 *
                game.level);
        } else {
            // Other enemies come in a pair half the time. A pair doubles the experience and gold,
            // so the gold is an even amount from 0 to 38.
            if ((game.random.nextInt() >>> 1) % 2 == 0) {
                this.isDouble = false;
                this.dead2 = true;
                this.expReward = EXP_TABLE[enemy];
                this.goldReward = (byte)((game.random.nextInt() >>> 1) % 20);
            } else {
                this.isDouble = true;
                this.dead2 = false;
                this.expReward = (byte)(EXP_TABLE[enemy] << 1);
                this.goldReward = (byte)(((game.random.nextInt() >>> 1) % 20) << 1);
            }
            // Ordinary enemies get HP 40 + 8 × enemy + level; for example, enemy 2 at level 4 gets
            // 60. Both enemies of a pair start with the same value.
            this.maxHp = this.enemyHp2 = this.enemyHp1 = (short)(40 + (enemy << 3) +
                game.level);
        }
        // The order matters: the enemy positions are computed from the player position, and the
        // second enemy's position from the first.
        this.layoutPlayer();
        this.layoutEnemy();
        this.layoutSecondEnemy();
        this.buttonHeight = (byte)this.buttonImg.getHeight();
        // Strike damage is base + enemy + level − defense, where base is 8 for enemy 0, 20 for
        // enemy 1 and 30 otherwise. Enemy 3 at level 4 with defense 2 deals 35. The result is
        // narrowed to a byte.
        switch (enemy) {
        case 0:
            this.enemyDamage = (byte)(8 + enemy + game.level - game.defense);
            break;
        case 1:
            this.enemyDamage = (byte)(20 + enemy + game.level - game.defense);
            break;
        case 2:
        default:
            this.enemyDamage = (byte)(30 + enemy + game.level - game.defense);
            break;
        }
        // Resetting the counters and flags makes a new battle start at the command menu with the
        // first enemy alive.
        this.frameTick = 0;
        this.frameIndex = 0;
        this.targetId = 0;
        this.state = 0;
        this.dead1 = false;
    }

    /**
     * Draws one frame for the current state and then reads input, so the host's repaint rate sets
     * both the animation speed and how often keys are read.
     */
    public final void paint(Graphics graphics)
    {
        // Clears the whole screen to black, then draws the background band from y = 115; anchor 20
        // is the top-left anchor.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.backgroundImg, 0, 115, 20);
        switch (state) {
        // Command menu: idle player, enemies, the optional pet and the four-row menu.
        case 0:
            this.drawPlayerAnim(graphics);
            this.drawBattleField(graphics);
            if (hasPet)
                this.drawPetAnim(graphics);
            this.drawChoiceMenu(graphics);
            break;

        case 1:
            // The inventory is drawn by the item screen while state is 1.
            game.itemScreen.paintInventory(graphics);
            break;

        case 2:
            // 召唤菜单
            this.drawPlayerAnim(graphics);
            this.drawBattleField(graphics);
            graphics.setClip(0, 0, 240, 320);
            // Summon menu: two icons in one row. The selected one shifts 12 pixels outward from
            // its slot, left for the first and right for the second.
            graphics.drawImage(this.skillBackImg, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            this.drawSkillIcon(graphics, 6, skillIndex != 0 ? 78 : 66, 97);
            this.drawSkillIcon(graphics, 7,
                               skillIndex != 1 ? 78 + this.skillImg.getHeight() : 78 + this.skillImg.getHeight() + 12,
                               97);
            graphics.setColor(0xff0000);
            graphics.setClip((240 - MenuCanvas.charWidth * 4) / 2, 184, MenuCanvas.charWidth * 4,
                             MenuCanvas.charHeight);
            graphics.setClip(0, 0, 240, 320);
            // The label is drawn before the buffer is rewritten below, so each frame shows the
            // text chosen on the previous frame.
            graphics.drawString(this.textBuffer.toString(),
                                (240 - MenuCanvas.charWidth * 4) / 2, 50, 20);
            switch (skillIndex) {
            case 0:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("召唤天使");
                break;
            case 1:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append("召唤天马");
                break;
            }
            break;

        case 3:
            // 魔法动画
            if (hasPet)
                this.drawPetAnim(graphics);
            // Each spell is a step sequence keyed on frameTick, and the hit lands through
            // applyHits on its last visible steps. hitPending makes repeated calls on those steps
            // count once.
            switch (skillIndex) {
            case 0:
                // Single fireball. Toward the first enemy it moves 10 left and 4 up per step;
                // toward the second, 6 left and 8 up. The frame advances every 4 steps through
                // columns 0, 1 and 2, so step 5 toward the first enemy draws column 1 at (baseX −
                // 50, baseY − 20).
                switch (targetId) {
                case 0:
                    if (frameTick < 4) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 0, baseX - frameTick * 10, baseY - frameTick * 4, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 8) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 1, baseX - frameTick * 10, baseY - frameTick * 4, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 12) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 2, baseX - frameTick * 10, baseY - frameTick * 4, this.magicImg.getHeight() - 24);
                    } else if (frameTick == 13) {
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 2, baseX - 100, baseY - 48, this.magicImg.getHeight() - 24);
                        this.applyHits();
                    } else {
                        this.drawBattleField(graphics);
                        this.drawPlayerAnim(graphics);
                    }
                    break;
                case 1:
                    if (frameTick < 4) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 0, baseX - frameTick * 6, baseY - frameTick * 8, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 8) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 1, baseX - frameTick * 6, baseY - frameTick * 8, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 12) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 2, baseX - frameTick * 6, baseY - frameTick * 8, this.magicImg.getHeight() - 24);
                    } else if (frameTick == 13) {
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 2, baseX - 60, baseY - 80, this.magicImg.getHeight() - 24);
                        this.applyHits();
                    } else {
                        this.drawBattleField(graphics);
                        this.drawPlayerAnim(graphics);
                    }
                    break;
                }
                break;

            case 1:
                // Five-fireball group spell. The volley jumps up and left every two steps, holds
                // on steps 11 and 12 where the hit is applied to both enemies, and step 13 returns
                // to idle.
                switch (frameTick) {
                case 0:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 40, baseY - 28, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 35, baseY - 16, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 30, baseY - 35, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 25, baseY - 17, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 20, baseY - 21, this.magicImg.getHeight() - 24);
                    break;
                case 1:
                case 2:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 55, baseY - 34, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 50, baseY - 24, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 45, baseY - 43, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 40, baseY - 25, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 35, baseY - 27, this.magicImg.getHeight() - 24);
                    break;
                case 3:
                case 4:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 70, baseY - 40, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 65, baseY - 32, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 60, baseY - 51, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 55, baseY - 33, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 50, baseY - 33, this.magicImg.getHeight() - 24);
                    break;
                case 5:
                case 6:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 85, baseY - 46, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 80, baseY - 40, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 75, baseY - 59, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 70, baseY - 41, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 65, baseY - 39, this.magicImg.getHeight() - 24);
                    break;
                case 7:
                case 8:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 100, baseY - 52, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 95, baseY - 48, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 90, baseY - 67, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 85, baseY - 49, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 80, baseY - 54, this.magicImg.getHeight() - 24);
                    break;
                case 9:
                case 10:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 100, baseY - 58, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 95, baseY - 56, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 90, baseY - 75, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 85, baseY - 57, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 80, baseY - 60, this.magicImg.getHeight() - 24);
                    break;
                case 11:
                case 12:
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 0, baseX - 100, baseY - 58, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 95, baseY - 56, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 2, baseX - 90, baseY - 75, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 1, baseX - 85, baseY - 57, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 0, baseX - 80, baseY - 60, this.magicImg.getHeight() - 24);
                    this.applyHits();
                    break;
                case 13:
                    this.drawBattleField(graphics);
                    this.drawPlayerAnim(graphics);
                    break;
                }
                break;

            case 2:
                // Same paths and timing as the single fireball, using magic columns 3 to 5.
                switch (targetId) {
                case 0:
                    if (frameTick < 4) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 3, baseX - frameTick * 10, baseY - frameTick * 4, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 8) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 4, baseX - frameTick * 10, baseY - frameTick * 4, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 12) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 5, baseX - frameTick * 10, baseY - frameTick * 4, this.magicImg.getHeight() - 24);
                    } else if (frameTick == 13) {
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 5, baseX - 100, baseY - 48, this.magicImg.getHeight() - 24);
                        this.applyHits();
                    } else {
                        this.drawBattleField(graphics);
                        this.drawPlayerAnim(graphics);
                    }
                    break;
                case 1:
                    if (frameTick < 4) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 3, baseX - frameTick * 6, baseY - frameTick * 8, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 8) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 4, baseX - frameTick * 6, baseY - frameTick * 8, this.magicImg.getHeight() - 24);
                    } else if (frameTick < 12) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 5, baseX - frameTick * 6, baseY - frameTick * 8, this.magicImg.getHeight() - 24);
                    } else if (frameTick == 13) {
                        this.drawPlayerCast(graphics);
                        this.drawMagic(graphics, 5, baseX - 60, baseY - 80, this.magicImg.getHeight() - 24);
                        this.applyHits();
                    } else {
                        this.drawBattleField(graphics);
                        this.drawPlayerAnim(graphics);
                    }
                    break;
                }
                break;

            case 3:
                // Group spell drawn as an arc of five flames that sweeps up and left in groups of
                // three steps. The hit lands on steps 9 to 12.
                switch (frameTick) {
                case 0:
                case 1:
                case 2:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 3, baseX + 15, baseY - 37, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 1, baseY - 38, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 5, baseX - 23, baseY - 32, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 34, baseY - 12, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 3, baseX - 20, baseY + 2, this.magicImg.getHeight() - 24);
                    break;
                case 3:
                case 4:
                case 5:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 3, baseX + 5, baseY - 47, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 7, baseY - 41, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 5, baseX - 23, baseY - 33, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 37, baseY - 24, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 3, baseX - 43, baseY - 10, this.magicImg.getHeight() - 24);
                    break;
                case 6:
                case 7:
                case 8:
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    this.drawMagic(graphics, 3, baseX - 11, baseY - 78, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 30, baseY - 75, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 5, baseX - 50, baseY - 67, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 65, baseY - 49, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 3, baseX - 79, baseY - 34, this.magicImg.getHeight() - 24);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    this.drawPlayerCast(graphics);
                    this.applyHits();
                    this.drawMagic(graphics, 3, baseX - 70, baseY - 101, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 82, baseY - 88, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 5, baseX - 97, baseY - 76, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 4, baseX - 109, baseY - 66, this.magicImg.getHeight() - 24);
                    this.drawMagic(graphics, 3, baseX - 120, baseY - 55, this.magicImg.getHeight() - 24);
                    break;
                case 13:
                    this.drawBattleField(graphics);
                    this.drawPlayerAnim(graphics);
                    break;
                }
                break;

            case 4:
                // Wide flame over the chosen enemy. step % 4 picks the frame starting at column 6,
                // 9 or 12, each three columns wide; step 5 gives 5 % 4 = 1, so column 9. From step
                // 13 on, the hit is applied.
                switch (targetId) {
                case 0:
                    if (frameTick < 13) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        if (frameTick % 4 == 0) {
                            this.drawMagic(graphics, 6, enemyX, enemyY - 47, 3 * (this.magicImg.getHeight() - 24));
                        } else if (frameTick % 4 == 1) {
                            this.drawMagic(graphics, 9, enemyX, enemyY - 47, 3 * (this.magicImg.getHeight() - 24));
                        } else {
                            this.drawMagic(graphics, 12, enemyX, enemyY - 47, 3 * (this.magicImg.getHeight() - 24));
                        }
                    } else {
                        this.drawPlayerCast(graphics);
                        this.applyHits();
                    }
                    break;
                case 1:
                    if (frameTick < 13) {
                        this.drawBattleField(graphics);
                        this.drawPlayerCast(graphics);
                        if (frameTick % 4 == 0) {
                            this.drawMagic(graphics, 6, enemy2X, enemy2Y - 47, 3 * (this.magicImg.getHeight() - 24));
                        } else if (frameTick % 4 == 1) {
                            this.drawMagic(graphics, 9, enemy2X, enemy2Y - 47, 3 * (this.magicImg.getHeight() - 24));
                        } else {
                            this.drawMagic(graphics, 12, enemy2X, enemy2Y - 47, 3 * (this.magicImg.getHeight() - 24));
                        }
                    } else {
                        this.drawPlayerCast(graphics);
                        this.applyHits();
                    }
                    break;
                }
                break;

            case 5:
                // Group flame over the first enemy with three small flames beside it, cycling
                // frames as step % 4 changes. The hit applies from step 13.
                if (frameTick < 13) {
                    this.drawBattleField(graphics);
                    this.drawPlayerCast(graphics);
                    if (frameTick % 4 == 0) {
                        this.drawMagic(graphics, 6, enemyX + 15, enemyY - 47, 3 * (this.magicImg.getHeight() - 24));
                        this.drawMagic(graphics, 5, enemyX + 15, enemyY - 17, this.magicImg.getHeight() - 24);
                        this.drawMagic(graphics, 5, enemyX + 31, enemyY - 17, this.magicImg.getHeight() - 24);
                        this.drawMagic(graphics, 5, enemyX + 47, enemyY - 17, this.magicImg.getHeight() - 24);
                    } else if (frameTick % 4 == 1) {
                        this.drawMagic(graphics, 9, enemyX + 15, enemyY - 47, 3 * (this.magicImg.getHeight() - 24));
                        this.drawMagic(graphics, 4, enemyX + 15, enemyY - 17, this.magicImg.getHeight() - 24);
                        this.drawMagic(graphics, 4, enemyX + 31, enemyY - 17, this.magicImg.getHeight() - 24);
                        this.drawMagic(graphics, 4, enemyX + 47, enemyY - 17, this.magicImg.getHeight() - 24);
                    } else {
                        this.drawMagic(graphics, 9, enemyX + 15, enemyY - 47, 3 * (this.magicImg.getHeight() - 24));
                        this.drawMagic(graphics, 3, enemyX + 15, enemyY - 17, this.magicImg.getHeight() - 24);
                        this.drawMagic(graphics, 3, enemyX + 31, enemyY - 17, this.magicImg.getHeight() - 24);
                        this.drawMagic(graphics, 3, enemyX + 47, enemyY - 17, this.magicImg.getHeight() - 24);
                    }
                } else {
                    this.drawPlayerCast(graphics);
                    this.applyHits();
                }
                break;
            }

            // A spell takes 15 paints, steps 0 to 14. After that the turn passes to the pet if one
            // is out, otherwise to the enemies with one strike armed. If applyHits has already
            // declared victory, the state is 8 and only frameTick moves here.
            if (frameTick < 14) {
                frameTick++;
                break;
            }
            skillIndex = 0;
            targetId = 0;
            frameTick = 0;
            if (hasPet) {
                state = 4;
                // Math.abs keeps the remainder at 0 or 1.
                this.petChoice = Math.abs(game.random.nextInt()) % 2;
                return;
            }
            state = 6;
            damagePending = true;
            return;

        case 4:
            // 宠物攻击
            if (frameTick < 14) {
                hitPending = true;
                if (frameTick < 13) {
                    this.drawBattleField(graphics);
                    this.drawPlayerAnim(graphics);
                    // The pet flies along the same two paths as the single fireball, drawn from
                    // pet column 2. petTarget records which enemy it is heading for, for use on
                    // step 13.
                    switch (petChoice) {
                    case 0:
                        if (!dead1) {
                            petTarget = 1;
                            RpgCanvas.drawImageClipped(graphics, this.petImg, this.baseX - frameTick * 10, this.baseY - frameTick * 4, 2 * (this.petImg.getHeight() - 4), 0, this.petImg.getHeight() - 4, this.petImg.getHeight());
                        } else if (!dead2) {
                            petTarget = 2;
                            RpgCanvas.drawImageClipped(graphics, this.petImg, this.baseX - frameTick * 6,this.baseY - frameTick * 8, 2 * (this.petImg.getHeight() - 4), 0, this.petImg.getHeight() - 4, this.petImg.getHeight());
                        }
                        break;

                    case 1:
                        if (!dead2) {
                            petTarget = 2;
                            RpgCanvas.drawImageClipped(graphics, this.petImg, this.baseX - frameTick * 6, this.baseY - frameTick * 8, 2 * (this.petImg.getHeight() - 4), 0, this.petImg.getHeight() - 4, this.petImg.getHeight());
                        } else if (!dead1) {
                            petTarget = 1;
                            RpgCanvas.drawImageClipped(graphics, this.petImg, this.baseX - frameTick * 10,this.baseY - frameTick * 4, 2 * (this.petImg.getHeight() - 4), 0, this.petImg.getHeight() - 4, this.petImg.getHeight());
                        }
                        break;
                    }
                } else {
                    // On step 13 the pet is drawn in column 3 at its path's end point and the
                    // struck enemy in column 4, then the hit is applied.
                    switch (petTarget) {
                    case 1:
                        this.drawFirstEnemyHpBar(graphics, this.enemyX, this.enemyY - 7, 40, 3);
                        RpgCanvas.drawImageClipped(graphics, this
                                                   .enemyImg, this.enemyX, this
                                                   .enemyY, this.enemyImg.getHeight() << 2,
                                                   0, this.enemyImg.getHeight(), this.enemyImg.getHeight());
                        // frameIndex / 8 gives columns 0, 1 or 2 as the idle counter runs from 0
                        // to 20.
                        if (!dead2 && isDouble) {
                            this.drawSecondEnemyHpBar(graphics, this.enemyX + this.enemyImg.getHeight() + 20, this.enemyY - 25, 40, 3);
                            RpgCanvas.drawImageClipped(graphics, this.enemyImg,
                                                       this.enemyX + this.enemyImg.getHeight() + 2, this.enemyY - 27,
                                                       this.enemyImg.getHeight() * (frameIndex / 8), 0,
                                                       this.enemyImg.getHeight(), this.enemyImg.getHeight());
                        }
                        this.drawPlayerAnim(graphics);
                        RpgCanvas.drawImageClipped(graphics, this.petImg, this.baseX-100, this.baseY-48, 3*(this.petImg.getHeight() - 4), 0,
                                                   this.petImg.getHeight() - 4, this.petImg.getHeight());
                        this.applyHits();
                        break;
                    case 2:
                        if (!dead1) {
                            this.drawFirstEnemyHpBar(graphics, this.enemyX, this.enemyY - 7, 40, 3);
                            RpgCanvas.drawImageClipped(graphics, this
    											.enemyImg,this.enemyX, this.enemyY,this.enemyImg.getHeight(),
    											0, this.enemyImg.getHeight(),
    											this.enemyImg.getHeight());
                        }
                        this.drawSecondEnemyHpBar(graphics, this.enemyX + this.enemyImg.getHeight() + 20, this.enemyY - 25, 40, 3);
                        RpgCanvas.drawImageClipped(graphics, this
                                                   .enemyImg, this.enemyX + this.enemyImg.getHeight() + 2, this.enemyY - 27, this.enemyImg.getHeight() << 2, 0,
                                                   this.enemyImg.getHeight(),
                                                   this.enemyImg.getHeight());
                        this.drawPlayerAnim(graphics);
                        RpgCanvas.drawImageClipped(graphics, this.petImg, this.baseX-60, this.baseY - 80, 3*(this.petImg.getHeight() - 4), 0,
                                                   this.petImg.getHeight() - 4, this.petImg.getHeight());
                        this.applyHits();
                        break;
                    }
                }
                frameTick++;
                break;
            }
            // After 15 steps the enemy turn starts with one strike armed.
            targetId = 0;
            frameTick = 0;
            state = 6;
            damagePending = true;
            return;

        case 5:
            // 魔法菜单
            this.drawPlayerAnim(graphics);
            this.drawBattleField(graphics);
            if (hasPet)
                this.drawPetAnim(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.skillBackImg, 55, 83, Graphics.LEFT | Graphics.TOP);
            this.drawSkillIcon(graphics, 0, skillIndex != 0 ? 78 : 66, 97);
            this.drawSkillIcon(graphics, 1,
                               skillIndex != 1 ? 78 + this.skillImg.getHeight() : 78 + this.skillImg.getHeight() + 12,
                               97);
            this.drawSkillIcon(graphics, 2, skillIndex != 2 ? 78 : 66, 97 + this.skillImg.getHeight());
            this.drawSkillIcon(graphics, 3,
                               skillIndex != 3 ? 78 + this.skillImg.getHeight() : 78 + this.skillImg.getHeight() + 12,
                               97 + this.skillImg.getHeight());
            this.drawSkillIcon(graphics, 4, skillIndex != 4 ? 78 : 66, 97 + this.skillImg.getHeight() * 2);
            this.drawSkillIcon(graphics, 5,
                               skillIndex != 5 ? 78 + this.skillImg.getHeight() : 78 + this.skillImg.getHeight() + 12,
                               97 + this.skillImg.getHeight() * 2);
            graphics.setColor(0xff0000);
            graphics.setClip((240 - MenuCanvas.charWidth * 4) / 2, 184, MenuCanvas.charWidth * 5,
                             MenuCanvas.charHeight);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(this.textBuffer.toString(),
                                (240 - MenuCanvas.charWidth * 4) / 2, 50, 20);
            // The labels follow the cost rule used on confirm, 5 + 5 × skillIndex MP: 5, 10, 15,
            // 20, 25 and 30.
            switch (skillIndex) {
            case 0:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(game.mp >= 5 ? "  火球术" : "魔法值不足");
                break;
            case 1:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(game.mp >= 10 ? " 连珠火球" : "魔法值不足");
                break;
            case 2:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(game.mp >= 15 ? "  火墙术" : "魔法值不足");
                break;
            case 3:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(game.mp >= 20 ? " 地狱烈焰" : "魔法值不足");
                break;
            case 4:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(game.mp >= 25 ? "   火雨" : "魔法值不足");
                break;
            case 5:
                this.textBuffer.delete(0, this.textBuffer.length());
                this.textBuffer.append(game.mp >= 30 ? "   炎狱" : "魔法值不足");
                break;
            }
            break;
          
        case 6:
            // 敌人攻击
            if (hasPet) {
                drawPetAnim(graphics);
            }
            // With both enemies alive, the first strikes on steps 1 to 8 while the second stands
            // in place. damagePending is re-armed on step 12, and the second enemy strikes on
            // steps 13 to 21. When the count reaches 22, control returns to the command menu.
            if ((!dead1) && (!dead2)) {
                if (frameTick < 22) {
                    switch (frameTick) {
                    case 0: case 9: case 10: case 11: case 22:
                        drawBattleField(graphics);
                        drawPlayerAnim(graphics);
                        break;
                    case 1: case 2: case 3:
                        drawSecondEnemy(graphics);
                        drawEnemyHit(graphics);
                        drawPlayerAnim(graphics);
                        break;
                    case 4: case 5: case 6: case 7: case 8:
                        drawSecondEnemy(graphics);
                        drawEnemyHitAlt(graphics);
                        drawPlayerAttack(graphics);
                        applyDamage();
                        break;
                    case 12:
                        damagePending = true;
                        drawBattleField(graphics);
                        drawPlayerAnim(graphics);
                        break;
                    case 13: case 14: case 15:
                        drawFirstEnemy(graphics);
                        drawEnemyHit(graphics);
                        drawPlayerAnim(graphics);
                        break;
                    case 16: case 17: case 18: case 19: case 20: case 21:
                        drawFirstEnemy(graphics);
                        drawEnemyHitAlt(graphics);
                        drawPlayerAttack(graphics);
                        applyDamage();
                        break;
                    }
                    frameTick++;
                    RpgCanvas.sleepMs(50);
                } else {
                    frameTick = 0;
                    state = 0;
                }
            } else if ((!dead1) || (!dead2)) {
                // With one enemy left, a single strike runs on steps 1 to 9, and the menu returns
                // when the count reaches 10. If a strike takes HP to 0, applyDamage switches to
                // state 7 and the remaining steps are not drawn.
                if (frameTick < 10) {
                    switch (frameTick) {
                    case 0: case 10:
                        drawBattleField(graphics);
                        drawPlayerAnim(graphics);
                        break;
                    case 1: case 2: case 3:
                        drawEnemyHit(graphics);
                        drawPlayerAnim(graphics);
                        break;
                    case 4: case 5: case 6: case 7: case 8: case 9:
                        drawEnemyHitAlt(graphics);
                        drawPlayerAttack(graphics);
                        applyDamage();
                        break;
                    }
                    frameTick++;
                    RpgCanvas.sleepMs(50);
                } else {
                    frameTick = 0;
                    state = 0;
                }
            }
            break;

        case 7:
            // Defeat screen over a panel; confirm leads to the game-over screen.
            this.isDouble = false;
            this.drawBattleField(graphics);
            RpgCanvas.drawPanel(graphics, 0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("战斗失败!", (240 - 6 * MenuCanvas.charWidth) >> 1, 160, 20);
            break;

        case 8:
            // Victory screen with the rewards already paid in applyHits. The level line appears
            // only when that payout levelled the player.
            this.drawPlayerAnim(graphics);
            if (hasPet)
                this.drawPetAnim(graphics);
            RpgCanvas.drawPanel(graphics, 0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("战斗胜利!", (240 - 5 * MenuCanvas.charWidth) >> 1, 114, 20);
            graphics.drawString("获得经验:" + this.expReward, (240 - 5 * MenuCanvas.charWidth) >> 1, 139, 20);
            graphics.drawString("获得金币:" + this.goldReward, (240 - 5 * MenuCanvas.charWidth) >> 1, 164, 20);
            if (this.leveledUp) {
                graphics.setColor(0xffffff);
                graphics.drawLine(10, 194, 230, 194);
                graphics.setColor(0xff0000);
                graphics.drawString("级别提升至:" + game.level, (240 - 5 * MenuCanvas.charWidth) >> 1, 204, 20);
            }
            break;

        case 9:
            // Target selection; drawBattleField adds the pointer while state is 9.
            this.drawPlayerAnim(graphics);
            this.drawBattleField(graphics);
            if (hasPet)
                this.drawPetAnim(graphics);
            break;
        }

        // No input is read while the canvas screen state is 7.
        if (game.screenState == 7) {
            return;
        }
        handleInput();
    }

    /**
     * Consumes at most one key flag per call, checked in the order up, down, left, right, confirm,
     * menu. Each flag is cleared when read, and a key that means nothing in the current state is
     * dropped.
     */
    private void handleInput() {
        if (game.keyUp) {
            game.keyUp = false;
            switch (state) {
            // Command rows wrap vertically. Below 5 MP, up from item skips magic. With a pet out,
            // the summon row is left out of the cycle, so up from row 1 wraps to row 3.
            case 0:
                if (game.mp < 5 && choiceIndex == 2) {
                    if (!hasPet) {
                        choiceIndex = 0;
                    } else {
                        choiceIndex = 3;
                    }
                } else if (!hasPet) {
                    if (choiceIndex == 0) {
                        choiceIndex = 3;
                    } else {
                        choiceIndex--;
                    }
                } else if (choiceIndex == 1) {
                    choiceIndex = 3;
                } else {
                    choiceIndex--;
                }
                break;
            case 5:
                // Up and down move a whole row in the 2-by-3 grid and wrap: 0 goes to 4, 1 to 5,
                // and any other index moves by 2.
                if (skillIndex == 0) {
                    skillIndex = 4;
                } else if (skillIndex == 1) {
                    skillIndex = 5;
                } else {
                    skillIndex -= 2;
                }
                break;
            case 9:
                targetId = (byte)(targetId == 0 ? 1 : 0);
                break;
            default:
                return;
            }
        } else if (game.keyDown) {
            game.keyDown = false;
            switch (state) {
            case 0:
                // Down mirrors up: below 5 MP it jumps from summon to item, and with a pet out row
                // 3 wraps to row 1.
                if (game.mp < 5 && choiceIndex == 0) {
                    choiceIndex = 2;
                } else if (!hasPet) {
                    if (choiceIndex == 3) {
                        choiceIndex = 0;
                    } else {
                        choiceIndex++;
                    }
                } else if (choiceIndex == 3) {
                    choiceIndex = 1;
                } else {
                    choiceIndex++;
                }
                break;
            case 5:
                if (skillIndex == 4) {
                    skillIndex = 0;
                } else if (skillIndex == 5) {
                    skillIndex = 1;
                } else {
                    skillIndex += 2;
                }
                break;
            case 9:
                targetId = (byte)(targetId == 1 ? 0 : 1);
                break;
            default:
                return;
            }
        } else if (game.keyLeft) {
            game.keyLeft = false;
            switch (state) {
            // Left and right both toggle between the two summons.
            case 2:
                if (skillIndex != 0) {
                    skillIndex = 0;
                    return;
                }
                skillIndex = 1;
                break;
            case 5:
                // Left moves from the right column to the left column of the same row; in the left
                // column it does nothing. Right below works the same way in the other direction.
                if (skillIndex == 1) {
                    skillIndex = 0;
                } else if (skillIndex == 3) {
                    skillIndex = 2;
                } else if (skillIndex == 5) {
                    skillIndex = 4;
                } else {
                    return;
                }
                break;
            default:
                return;
            }
        } else if (game.keyRight) {
            game.keyRight = false;
            switch (state) {
            case 2:
                if (skillIndex != 0) {
                    skillIndex = 0;
                    return;
                }
                skillIndex = 1;
                break;
            case 5:
                if (skillIndex == 0) {
                    skillIndex = 1;
                } else if (skillIndex == 2) {
                    skillIndex = 3;
                } else if (skillIndex == 4) {
                    skillIndex = 5;
                } else {
                    return;
                }
                break;
            default:
                return;
            }
        } else {
            if (game.keyConfirm) {
                game.keyConfirm = false;
                switch (state) {
                case 0:
                    // Confirm on the command menu: 0 opens summon, 1 opens magic, 2 opens the
                    // inventory, 3 flees.
                    switch (choiceIndex) {
                    case 0:
                        state = 2;
                        return;
                    case 1:
                        state = 5;
                        // Presets the command cursor for the next return to state 0: row 0 without
                        // a pet, row 2 when MP is below 5, otherwise row 1.
                        if (!hasPet) {
                            choiceIndex = 0;
                            return;
                        } else if (game.mp < 5) {
                            choiceIndex = 2;
                            return;
                        } else {
                            choiceIndex = 1;
                            return;
                        }
                    case 2:
                        state = 1;
                        if (!hasPet) {
                            choiceIndex = 0;
                            return;
                        } else if (game.mp < 5) {
                            choiceIndex = 2;
                            return;
                        } else {
                            choiceIndex = 1;
                            return;
                        }
                    case 3:
                        // 逃跑
                        state = 0;
                        choiceIndex = 0;
                        skillIndex = 0;
                        targetId = 0;
                        awaitingTarget = false;
                        hasPet = false;
                        consumeTile();
                        reloadAssets();
                        game.screenState = 1;
                        return;
                    default:
                        return;
                    }
                case 2:
                    // A summon is accepted only when no pet is out. It uses up the turn, so the
                    // enemy strikes next with one hit armed.
                    if (!hasPet) {
                        state = 6;
                        frameTick = 0;
                        if (game.mp >= 5) {
                            choiceIndex = 1;
                        } else {
                            choiceIndex = 2;
                        }
                        damagePending = true;
                        hasPet = true;
                        if (skillIndex == 0) {
                            if (petImg != null) {
                                petImg = null;
                            }
                            // pet0 hits for the player's attack. pet1 hits for attack + level, for
                            // example 12 + 5 = 17, and resets the cursor to 0.
                            petImg = RpgCanvas.loadImage("pet0");
                            petAttack = game.attack;
                        } else {
                            if (petImg != null) {
                                petImg = null;
                            }
                            petImg = RpgCanvas.loadImage("pet1");
                            skillIndex = 0;
                            petAttack = (byte)(game.attack + game.level);
                        }
                    }
                    return;
                case 5:
                    // A spell needs 5 + 5 × skillIndex MP; with less, confirm does nothing.
                    if (game.mp >= 5 + 5 * skillIndex) {
                        // 只剩一个敌人或群体魔法时直接施放，否则先选择目标
                        if ((isDouble && dead1) || dead2
                                || skillIndex == 1 || skillIndex == 3 || skillIndex == 5) {
                            // With one enemy left the target is forced to the survivor: targetId 1
                            // if the first is dead, otherwise 0.
                            if (dead1) {
                                targetId = 1;
                            } else if (dead2) {
                                targetId = 0;
                            }
                            state = 3;
                            game.mp -= 5 + 5 * skillIndex;
                            // Casting without a target choice deals (1 + skillIndex) × attack;
                            // skill 3 at attack 10 deals 40, and group spells apply it to both
                            // enemies.
                            this.attackValue = (short)((1 + skillIndex) * game.attack);
                            hitPending = true;
                            return;
                        }
                        // A single-target spell with two living enemies waits for a target; MP is
                        // charged only when the target is confirmed.
                        awaitingTarget = true;
                        state = 9;
                        return;
                    }
                    return;
                case 7:
                    // Leaving defeat drops the battle images, stops the music if it is on, loads
                    // the game-over image and switches the canvas to screen state 51.
                    choiceIndex = 0;
                    skillIndex = 0;
                    targetId = 0;
                    state = 0;
                    awaitingTarget = false;
                    hasPet = false;
                    buttonImg = null;
                    playerImg = null;
                    magicImg = null;
                    handImg = null;
                    enemyImg = null;
                    backgroundImg = null;
                    game.npcImage = null;
                    if (RpgMidlet.musicOn) {
                        RpgMidlet.menuScreen.stopMusic();
                    }
                    game.gameOverImage = RpgCanvas.loadImage("gameover");
                    System.gc();
                    game.screenState = 51;
                    return;
                case 8:
                    // Leaving victory restores the map images, clears the encounter cell and
                    // returns to screen state 1.
                    choiceIndex = 0;
                    skillIndex = 0;
                    targetId = 0;
                    state = 0;
                    awaitingTarget = false;
                    hasPet = false;
                    reloadAssets();
                    consumeTile();
                    game.screenState = 1;
                    // In story stage 6, each won battle lowers turnCounter by the number of
                    // enemies beaten. When it cannot be lowered further, the stage moves to 7 and
                    // the follow-up dialogue is shown unless one is already running. With
                    // turnCounter 1, a pair advances the stage at once, while a single enemy only
                    // lowers the counter to 0.
                    if (game.storyStage == 6) {
                        if (!isDouble) {
                            if (game.turnCounter > 0) {
                                game.turnCounter--;
                            } else {
                                game.storyStage = 7;
                                if (game.dialogueActive) {
                                    return;
                                }
                                game.showDialogue("~6莱克：亚纳尔，醒醒。~1亚纳尔：主人，你干~的好快啊。~6莱克：行啦，我们准~备回家了。~1亚纳尔：好的，去封~印地吧，那里比较适~1合施展法术。~");
                            }
                        } else if (game.turnCounter > 1) {
                            game.turnCounter -= 2;
                        } else {
                            game.turnCounter = 0;
                            game.storyStage = 7;
                            if (game.dialogueActive) {
                                return;
                            }
                            game.showDialogue("~6莱克：亚纳尔，醒醒。~1亚纳尔：主人，你干~的好快啊。~6莱克：行啦，我们准~备回家了。~1亚纳尔：好的，去封~印地吧，那里比较适~1合施展法术。~");
                        }
                    }
                    return;
                case 9:
                    // Casting after choosing a target deals (2 + skillIndex) × attack, one
                    // multiple more than a direct cast; skill 2 at attack 10 deals 40.
                    if (awaitingTarget) {
                        state = 3;
                        awaitingTarget = false;
                        game.mp -= 5 + 5 * skillIndex;
                        this.attackValue = (short)((2 + skillIndex) * game.attack);
                        hitPending = true;
                        return;
                    }
                    return;
                }
                return;
            } else if (!game.keyMenu) {
                return;
            }
            game.keyMenu = false;
            // Menu backs out of the summon or magic menu to the command menu, with the cursor on
            // magic when a pet is out.
            switch (state) {
            case 2:
                state = 0;
                if (hasPet) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
                skillIndex = 0;
                return;
            case 5:
                state = 0;
                if (hasPet) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
                skillIndex = 0;
                return;
            case 9:
                // During target selection, menu returns to the magic grid with its cursor reset to
                // 0.
                if (awaitingTarget) {
                    awaitingTarget = false;
                    skillIndex = 0;
                    state = 5;
                    return;
                }
                skillIndex = 0;
                if (hasPet) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
                state = 0;
                return;
            }
        }
    }

    /**
     * Swaps the battle image set for the map image set. The battle images are nulled and collected
     * first so their memory is freed before the map images load. startBattle reloads all of them
     * next time.
     */
    private void reloadAssets() {
        handImg = null;
        buttonImg = null;
        playerImg = null;
        magicImg = null;
        enemyImg = null;
        backgroundImg = null;
        choiceImg = null;
        skillBackImg = null;
        skillImg = null;
        System.gc();

        game.heroImage = RpgCanvas.loadImage("hero");
        game.npcImage = RpgCanvas.loadImage("npc");
        game.backImage = RpgCanvas.loadImage("back");
        game.headImage = RpgCanvas.loadImage("head");
        game.talkFrame = RpgCanvas.loadImage("talkform");
        game.systemChoice = RpgCanvas.loadImage("systemchoice");
    }

    /**
     * Places the first enemy at x = 57 and raises it by half the horizontal gap to the player,
     * then lowers it by 22. Subtraction binds before >>, so the whole gap is halved. With baseX
     * 160 and baseY 230, enemyY = 230 − 51 + 22 = 201.
     */
    private void layoutEnemy() {
        this.enemyX = 57;
        this.enemyY = this.baseY - (this.baseX - this.enemyX >> 1) + 22;
    }

    /**
     * Continuing that example: enemy2X = 57 + 51 − 10 = 98, and enemy2Y = 2 × 201 − 230 + 8 = 180.
     */
    private void layoutSecondEnemy() {
        this.enemy2X = this.enemyX + (this.baseX - this.enemyX >> 1) - 20 + 10;
        this.enemy2Y = (this.enemyY << 1) - this.baseY + 40 - 32;
    }

    /**
     * Puts the player sprite 30 pixels from the right edge and 40 from the bottom, measured with
     * the sheet height; a 50-pixel sheet gives (160, 230). layoutEnemy and layoutSecondEnemy
     * depend on this running first.
     */
    private void layoutPlayer() {
        this.baseX = 240 - this.playerImg.getHeight() - 30;
        this.baseY = 320 - this.playerImg.getHeight() - 20 - 20;
    }

    /**
     * Player pose from sheet column 3, where frames are height − 14 wide. It is shown while an
     * enemy strikes, with the MP and HP bars just above the sprite.
     */
    private void drawPlayerAttack(Graphics graphics) {
    	this.drawManaBar(graphics, this.baseX, this.baseY + 1, 30, 3);
        this.drawHeroHpBar(graphics, this.baseX, this.baseY-4, 40, 3);
        RpgCanvas.drawImageClipped(graphics, this.playerImg, this.baseX,
                                   this.baseY, 3 * (this.playerImg.getHeight() - 14),
                                   0, this.playerImg.getHeight() - 14,
                                   this.playerImg.getHeight());

    }

    /**
     * Column 2 pose held during spell animations, with the same bars.
     */
    private void drawPlayerCast(Graphics graphics) {
        this.drawManaBar(graphics, this.baseX, this.baseY + 1, 30, 3);
        this.drawHeroHpBar(graphics, this.baseX, this.baseY-4, 40, 3);
        RpgCanvas.drawImageClipped(graphics, this.playerImg, this.baseX, 
                                   this.baseY, 2 * (this.playerImg.getHeight() - 14),
                                   0, this.playerImg.getHeight() - 14,
                                   this.playerImg.getHeight());

    }

    /**
     * Draws the attacking enemy beside the player, 20 left and 5 up, in square enemy column 2.
     */
    private void drawEnemyHit(Graphics graphics) {
        RpgCanvas.drawImageClipped(graphics, this.enemyImg, 
                                   this.baseX - 20, this.baseY - 5, 2 * this
                                   .enemyImg.getHeight(), 0,
                                   this.enemyImg.getHeight(),
                                   this.enemyImg.getHeight());
    }

    /**
     * Same position as drawEnemyHit, in enemy column 3.
     */
    private void drawEnemyHitAlt(Graphics graphics) {
        RpgCanvas.drawImageClipped(graphics, this.enemyImg,
                                   this.baseX - 20, this.baseY - 5, 3
                                   * this.enemyImg.getHeight(), 0,
                                   this.enemyImg.getHeight(),
                                   this.enemyImg.getHeight());
    }

    /**
     * Draws a 60 by 120 region of the menu image at (88, 108), then the highlight over the
     * selected row. Rows are measured from the vertically centred top (320 − buttonHeight) / 2;
     * row 0 is 20 below it, so a 120-pixel menu puts row 0 at y = 120.
     */
    private void drawChoiceMenu(Graphics graphics) {
        RpgCanvas.drawImageClipped(graphics, this.buttonImg, 88, 108, 0, 0, 60,
                                   120);
        if (choiceIndex == 0) {
            graphics.setClip(99, (320 - this.buttonHeight) / 2 + 12 + 8, 39,
                             20);
            graphics.drawImage(this.choiceImg, 99,
                               (320 - this.buttonHeight) / 2 + 12 + 8, 20);
        } else if (choiceIndex == 1) {
            graphics.setClip(99, (320 - this.buttonHeight) / 2 + 40 + 8, 39,
                             20);
            graphics.drawImage(this.choiceImg, 99,
                               (320 - this.buttonHeight) / 2 + 40 + 8, 20);
        } else if (choiceIndex == 2) {
            graphics.setClip(99, (320 - this.buttonHeight) / 2 + 67 + 7, 39,
                             20);
            graphics.drawImage(this.choiceImg, 99,
                               (320 - this.buttonHeight) / 2 + 67 + 7, 20);
        } else if (choiceIndex == 3) {
            graphics.setClip(99, (320 - this.buttonHeight) / 2 + 94, 46, 20);
            graphics.drawImage(this.choiceImg, 99,
                               (320 - this.buttonHeight) / 2 + 94 + 7, 20);
        }
    }

    /**
     * Advances the shared idle counter and draws the player. frameIndex / 13 selects column 0 for
     * counts 0–12 and column 1 for 13–20, so one idle loop lasts 21 calls. Here the bars sit 5
     * pixels left of the sprite.
     */
    private void drawPlayerAnim(Graphics graphics) {
        this.frameIndex = (byte)(this.frameIndex < 20 ? this.frameIndex + 1 : 0);
        this.drawManaBar(graphics, this.baseX-5, this.baseY - 1, 30, 3);
        this.drawHeroHpBar(graphics, this.baseX-5, this.baseY-5, 40, 3);
        RpgCanvas.drawImageClipped(graphics, this.playerImg, this.baseX, this.baseY, (this.playerImg.getHeight() - 14) * (this.frameIndex / 13),
                0, this.playerImg.getHeight() - 14, this.playerImg.getHeight());

    }

    /**
     * The pet idles 10 right and 16 up from the player, following the counter that drawPlayerAnim
     * advances. petImg must already be loaded by a summon.
     */
    private void drawPetAnim(Graphics graphics) {
        RpgCanvas.drawImageClipped(graphics, this.petImg,
                this.baseX + 10, this.baseY - 16,
                (this.petImg.getHeight() - 4) * (this.frameIndex / 13), 0,
                this.petImg.getHeight() - 4, this.petImg.getHeight());
    }

    /**
     * Draws the living enemies, plus the target pointer while a target is being chosen.
     */
    private void drawBattleField(Graphics graphics) {
        // The pointer's x is enemy sheet height × targetId + enemyX + 15, and it bobs by
        // frameIndex >> 1, which is 0 to 10 pixels. The clip limits drawing to the pointer image.
        if (state == 9) {
            // 选择目标时的指示手
            graphics.setClip(this.enemyImg.getHeight() * targetId + this.enemyX + 15,
                             (targetId == 0 ? this.enemyY - 20 + (frameIndex >> 1)
                              - 10
                              : this.enemyY - 38 + (frameIndex >> 1) - 20),
                             this.handImg.getWidth(), this.handImg.getHeight());
            graphics.drawImage(this.handImg,
                               this.enemyImg.getHeight() * targetId
                               + this.enemyX + 15,
                               (targetId == 0 ? this.enemyY - 20 +
                                (frameIndex >> 1) - 10
                                : this.enemyY - 38 + (frameIndex >> 1) - 20), 20);
        }
        if (!dead1) {
            drawFirstEnemy(graphics);
        }
        if ((isDouble) && (!dead2)) {
            drawSecondEnemy(graphics);
        }
    }

    /**
     * Enemy frames are square, height by height. Idle columns 0 and 1 follow the shared counter,
     * and the bar sits 7 pixels above the sprite.
     */
    private void drawFirstEnemy(Graphics graphics) {
        this.drawFirstEnemyHpBar(graphics, this.enemyX, this.enemyY - 7, 40, 3);
        RpgCanvas.drawImageClipped(graphics, this.enemyImg,
                                   this.enemyX, this.enemyY,
                                   this.enemyImg.getHeight() * (frameIndex /
                13), 0, this.enemyImg.getHeight(),
                                   this.enemyImg.getHeight());
        
    }

    /**
     * The second enemy's bar is drawn at the sprite's own origin.
     */
    private void drawSecondEnemy(Graphics graphics) {
        drawSecondEnemyHpBar(graphics, enemy2X, enemy2Y, 40, 3);
        RpgCanvas.drawImageClipped(graphics, enemyImg,
                                   enemy2X, enemy2Y,
                                   enemyImg.getHeight() * (frameIndex /
                13), 0, enemyImg.getHeight(),
                                   enemyImg.getHeight());
        
    }

    /**
     * Icons are square cells in one strip. type picks the cell: 0–5 for spells and 6–7 for
     * summons.
     */
    private void drawSkillIcon(Graphics graphics, int type, int x, int y) {
        RpgCanvas.drawImageClipped(graphics, this.skillImg, x, y, 
                                   type * this.skillImg.getHeight(), 0,
                                   this.skillImg.getHeight(),
                                   this.skillImg.getHeight());
    }

    /**
     * Magic frames are height − 24 wide. type picks the starting column and clipH the drawn width,
     * so a wide effect passes three frame widths starting at column 6, 9 or 12.
     */
    private void drawMagic(Graphics graphics, int type, int x, int y, int clipH) {
        RpgCanvas.drawImageClipped(graphics, this.magicImg, x, y, type *
                                    (this.magicImg.getHeight() - 24), 0,
                                   clipH, this.magicImg.getHeight());
    }

    /**
     * Draws a white outline, a yellow track and a red fill of enemyHp1 × width / maxHp − 1 pixels;
     * 30 of 60 HP on a 40-wide bar fills 19. The clip is one pixel larger than the size because
     * drawRect covers width + 1 by height + 1 pixels.
     */
    private void drawFirstEnemyHpBar(Graphics graphics, int clipX, int clipY, int width,
                           int height) {
        graphics.setColor(0xffffff);
        graphics.setClip(clipX, clipY, width + 1, height + 1);
        graphics.drawRect(clipX, clipY, width, height);
        graphics.setColor(0xfcff21);
        graphics.fillRect(clipX + 1, clipY + 1,
                          width - 1, height - 1);
        graphics.setColor(0xff0000);
        graphics.fillRect(clipX + 1, clipY + 1,
                          this.enemyHp1 * width / this.maxHp -
                          1, height - 1);
    }

    /**
     * Same bar for enemyHp2; both enemies share maxHp as the scale.
     */
    private void drawSecondEnemyHpBar(Graphics graphics, int clipX, int clipY,
                                 int width, int height) {
        graphics.setColor(0xffffff);
        graphics.setClip(clipX, clipY, width + 1, height + 1);
        graphics.drawRect(clipX, clipY, width, height);
        graphics.setColor(0xfcff21);
        graphics.fillRect(clipX + 1, clipY + 1, width - 1, height - 1);
        graphics.setColor(0xff0000);
        graphics.fillRect(clipX + 1, clipY + 1, this.enemyHp2 * width / this.maxHp - 1,
                          height - 1);
    }

    /**
     * Player HP bar scaled against game.maxHp, with the same outline and track.
     */
    private void drawHeroHpBar(Graphics graphics, int clipX, int clipY,
                                int width, int height) {
        graphics.setColor(0xffffff);
        graphics.setClip(clipX, clipY, width + 1, height + 1);
        graphics.drawRect(clipX, clipY, width, height);
        graphics.setColor(0xfcff21);
        graphics.fillRect(clipX + 1, clipY + 1, width - 1, height - 1);
        graphics.setColor(0xff0000);
        graphics.fillRect(clipX + 1, clipY + 1, game.hp * width / game.maxHp - 1,
                          height - 1);
    }

    /**
     * MP bar with a blue fill scaled against game.maxMp.
     */
    private void drawManaBar(Graphics graphics, int clipX, int clipY,int width, int height) {
        graphics.setColor(0xffffff);
        graphics.setClip(clipX, clipY, width + 1, height + 1);
        graphics.drawRect(clipX, clipY, width, height);
        graphics.setColor(0xfcff21);
        graphics.fillRect(clipX + 1, clipY + 1, width - 1, height - 1);
        graphics.setColor(0x0000ff);
        graphics.fillRect(clipX + 1, clipY + 1, game.mp * width / game.maxMp - 1,
                          height - 1);
    }

    /**
     * Subtracts one enemy strike if one is armed. Once HP reaches 0 or below, the state moves to
     * defeat.
     */
    private void applyDamage() {
        if (damagePending) {
            damagePending = false;
            game.hp -= this.enemyDamage;
            if (game.hp <= 0) {
                state = 7;
            }
        }
    }

    /**
     * Applies the pending hit, chosen by state. Spells 1, 3 and 5 hit both enemies, other spells
     * hit only targetId, and in state 4 the pet hits petTarget. An enemy is marked dead at 0 HP or
     * below.
     */
    private void applyHits() {
        if (this.hitPending) {
            this.hitPending = false;
            if (this.state == 3) {
                // In a single-enemy fight the second enemy is already marked dead, so a group
                // spell's change to enemyHp2 does not change the outcome.
                if (this.skillIndex == 1 || this.skillIndex == 3 || this.skillIndex == 5) {
                    this.enemyHp1 -= this.attackValue;
                    if (this.enemyHp1 <= 0) {
                        this.dead1 = true;
                    }
                    this.enemyHp2 -= this.attackValue;
                    if (this.enemyHp2 <= 0) {
                        this.dead2 = true;
                    }
                } else {
                    switch (this.targetId) {
                    case 0:
                        this.enemyHp1 -= this.attackValue;
                        if (this.enemyHp1 <= 0) {
                            this.dead1 = true;
                        }
                        break;
                    case 1:
                        this.enemyHp2 -= this.attackValue;
                        if (this.enemyHp2 <= 0) {
                            this.dead2 = true;
                        }
                        break;
                    }
                }
            } else if (this.state == 4) {
                switch (this.petTarget) {
                case 1:
                    this.enemyHp1 -= this.petAttack;
                    if (this.enemyHp1 <= 0) {
                        this.dead1 = true;
                    }
                    break;
                case 2:
                    this.enemyHp2 -= this.petAttack;
                    if (this.enemyHp2 <= 0) {
                        this.dead2 = true;
                    }
                    break;
                }
            }
            if (this.dead1 && this.dead2) {
                // 战斗胜利，结算奖励
                this.layoutPlayer();
                this.dead2 = false;
                this.dead1 = false;
                this.frameTick = 0;
                game.gold += this.goldReward;
                game.exp += this.expReward;
                this.leveledUp = false;
                if (game.exp >= game.maxExp && game.level <= 20) {
                    game.level++;
                    game.exp = 0;
                    game.maxExp = (byte)(5 * (game.level + 1));
                    game.attack++;
                    game.defense++;
                    game.maxHp += 10;
                    game.maxMp += 5;
                    game.hp = game.maxHp;
                    game.mp = game.maxMp;
                    this.leveledUp = true;
                }
                this.state = 8;
            }
        }
    }

    /**
     * Clears the cell under the player on maps 1, 2, 3 and 5. The cell is set to 0 only if it
     * holds that map's code, 50, 51, 52 or 53 in that order; other maps are left unchanged.
     */
    private void consumeTile() {
        switch (game.mapId) {
        case 1:
            if (RpgCanvas.collision[game.tileX][game.tileY] == 50) {
                RpgCanvas.collision[game.tileX][game.tileY] = 0;
            }
            return;
        case 2:
            if (RpgCanvas.collision[game.tileX][game.tileY] == 51) {
                RpgCanvas.collision[game.tileX][game.tileY] = 0;
            }
            return;
        case 3:
            if (RpgCanvas.collision[game.tileX][game.tileY] == 52) {
                RpgCanvas.collision[game.tileX][game.tileY] = 0;
            }
            return;
        case 5:
            if (RpgCanvas.collision[game.tileX][game.tileY] == 53) {
                RpgCanvas.collision[game.tileX][game.tileY] = 0;
            }
        }
    }

}
