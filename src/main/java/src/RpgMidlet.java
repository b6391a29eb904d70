/*
 * Shows the game's three screens in turn and keeps them in static fields, so the canvases can
 * reach each other and switch screens through switchScreen. The constructor reads the music flag
 * and then shows the splash screen. The splash later calls switchScreen(1), and the menu calls
 * switchScreen(2). The music flag is stored as one byte in the first record of the "wbMusic"
 * record store. It is read when the MIDlet is built and written back in destroyApp before
 * notifyDestroyed.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.MenuCanvas;
import unnamed.RpgCanvas;
import unnamed.SplashCanvas;

public class RpgMidlet extends MIDlet {

    public static boolean musicOn; // 音乐开关状态标识。
    public static boolean hardMode; // 由菜单第二项进入游戏时为true。

    /**
     * Both display and midlet are set only in the constructor, and switchScreen uses both, so no
     * screen switch may happen before a RpgMidlet has been constructed.
     */
    public static Display display;
    public static RpgMidlet midlet;
    public static SplashCanvas splashScreen; // 启动画面。
    public static MenuCanvas menuScreen; // 游戏开始菜单。
    public static RpgCanvas gameScreen; // 游戏主界面。

    /**
     * The order matters: midlet and display must be assigned before switchScreen(0), which calls
     * display.setCurrent.
     */
    public RpgMidlet() {
        midlet = this;
        display = Display.getDisplay(this);
        // Loaded before any canvas exists, so the menu's music screen starts from the stored
        // value.
        loadMusicSetting();

        switchScreen(0); // 切换到启动画面。
    }

    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // The setting is written before notifyDestroyed, because after that call the MIDlet may be
        // torn down.
        saveMusicSetting();
        notifyDestroyed();
    }

    /**
     * 游戏界面切换方法。
     * 
     * @param screen
     *            目标界面：0为启动画面，1为菜单，2为游戏。
     */
    public static void switchScreen(int screen) {
        // Values other than 0, 1 and 2 fall through the switch and change nothing.
        switch (screen) {
        case 0: // 启动画面。
            // Each call builds a new SplashCanvas, whose constructor loads its image and starts
            // its own repaint thread.
            splashScreen = new SplashCanvas();
            display.setCurrent(splashScreen);
            break;
        case 1: // 菜单界面。
            // Dropping the splash reference lets its image be collected once the splash has handed
            // over.
            if (splashScreen != null) {
                splashScreen = null;
                System.gc();
            }
            // On the first visit the constructor loads the images and starts the thread. On a
            // return from the game, keyPressed has already nulled the images and the thread, so
            // they are reloaded here and a new thread is started; run loops only while thread is
            // the current thread.
            if (menuScreen == null) {
                menuScreen = new MenuCanvas(midlet);
            } else {
                menuScreen.menuImage = RpgCanvas.loadImage("menu");
                menuScreen.choiceImage = RpgCanvas.loadImage("menuchoice");
                menuScreen.backImage = RpgCanvas.loadImage("back");
                menuScreen.thread = new Thread(menuScreen);
                menuScreen.thread.start();
            }
            display.setCurrent(menuScreen);
            if (gameScreen != null) {
                // 游戏进行中切换到游戏菜单时卸载资源。
                for (int i = 0; i < gameScreen.tileImages.length; i++) {
                    gameScreen.tileImages[i] = null;
                }
                gameScreen.npcImage = null;
                gameScreen.heroImage = null;
                gameScreen.backImage = null;
                gameScreen.systemChoice = null;
                gameScreen.indexImage = null;
                gameScreen.talkFrame = null;
                System.gc();
            }
            break;
        case 2: // 游戏主界面。
            // After the first entry the same game canvas is reused rather than rebuilt, with
            // screenState set to 2 and loadStep set to 0.
            if (gameScreen == null) {
                gameScreen = new RpgCanvas(midlet);
            } else {
                gameScreen.screenState = 2;
                gameScreen.loadStep = 0;
            }
            display.setCurrent(gameScreen);
            break;
        }
    }

    /**
     * 加载音乐设置方法。
     */
    public static void loadMusicSetting() {
        RecordStore musicBox = null;
        byte[] data = new byte[1];

        try {
            // Passing true creates the store on first run. Any exception is printed and leaves
            // musicOn at its current value.
            musicBox = RecordStore.openRecordStore("wbMusic", true);

            // With an empty store, music defaults to on and one byte holding 1 is added. Record
            // IDs start at 1, so getRecord(1) reads this first record on later runs.
            if (musicBox.getNumRecords() == 0) {
                musicOn = true;
                data[0] = 1;
                musicBox.addRecord(data, 0, data.length);
            } else {
                byte[] record = musicBox.getRecord(1);
                // Only a stored 1 means on; any other byte reads as off.
                musicOn = record[0] == 1;
            }
            musicBox.closeRecordStore();
        } catch (Exception e) {
            System.out.println("open set Rms is Error:");
            e.printStackTrace();
        }
    }

    /**
     * 保存音乐设置方法。
     */
    public static void saveMusicSetting() {
        RecordStore musicBox = null;
        byte[] data = new byte[1];

        try {
            musicBox = RecordStore.openRecordStore("wbMusic", true);
            // Uses the same 1/0 encoding that loadMusicSetting reads back.
            data[0] = (byte) (musicOn ? 1 : 0);

            // The first record is added when the store is empty and overwritten otherwise, so the
            // store keeps a single record.
            if (musicBox.getNumRecords() == 0) {
                musicBox.addRecord(data, 0, data.length);
            } else {
                musicBox.setRecord(1, data, 0, data.length);
            }
            musicBox.closeRecordStore();
        } catch (Exception e) {
            System.out.println("write set Rms is Error:");
            e.printStackTrace();
        }
    }
}
