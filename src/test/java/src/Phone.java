package src;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MenuCanvas;
import unnamed.RpgCanvas;

/** Test helper: RpgMidlet in MicroEmulator's Headless host on the 240x320 device, driven by the phone's keys. */
public final class Phone {
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Phone() {
    }

    /** Starts the MIDlet in the host on the large device; host arguments may be added. */
    public static void boot(String... hostArgs) {
        // The system class loader makes the MIDlet's static fields the same RpgMidlet fields the
        // tests read. Host arguments go before the MIDlet class name, which stays last.
        String[] args = { "--device", "org/microemu/device/large/device.xml", "--usesystemclassloader", "src.RpgMidlet" };
        String[] all = new String[hostArgs.length + args.length];
        System.arraycopy(hostArgs, 0, all, 0, hostArgs.length);
        System.arraycopy(args, 0, all, hostArgs.length, args.length);
        Headless.main(all);
    }

    /** Starts the MIDlet once per JVM and waits for the main menu. */
    public static void start(String... hostArgs) {
        // The MIDlet is booted only once per JVM, so later calls reuse the running one and its
        // state.
        if (RpgMidlet.midlet == null) {
            boot(hostArgs);
            waitFor(() -> RpgMidlet.display != null && RpgMidlet.display.getCurrent() instanceof MenuCanvas);
        }
    }

    /** From wherever the game is: back to the main menu, as the system menu does it. */
    public static void menu() {
        start();
        // Music is forced off here, so tests that toggle it start from off.
        RpgMidlet.musicOn = false; // no sound device here
        if (!(RpgMidlet.display.getCurrent() instanceof MenuCanvas)) {
            RpgCanvas game = RpgMidlet.gameScreen;
            // In play with no dialogue, the soft key opens the system menu (state 7), and item 4
            // leaves it.
            if (game.screenState == 1 && !game.dialogueActive) key(SOFT1);
            if (game.screenState == 7) {
                while (game.menuCursor != 4) key(DOWN);
                key(SELECT);
            } else {
                // Elsewhere the switch is queued on the host's event thread, so it runs in order
                // with the keys already sent.
                RpgMidlet.display.callSerially(() -> RpgMidlet.switchScreen(1));
            }
            waitFor(() -> RpgMidlet.display.getCurrent() instanceof MenuCanvas);
            // Lets events queued behind the switch finish before the caller sends more keys.
            sync();
        }
    }

    /** Main menu, New game, the opening dialogue read to its end. */
    public static RpgCanvas newGame() {
        menu();
        while (RpgMidlet.menuScreen.selection != 0) key(UP);
        key(SELECT);
        // A new game opens on map 1 with the opening dialogue already showing.
        waitFor(() -> RpgMidlet.gameScreen != null && RpgMidlet.gameScreen.screenState == 1 && RpgMidlet.gameScreen.dialogueActive);
        closeDialogue();
        return RpgMidlet.gameScreen;
    }

    /** A new game with the three talks done, walked from map 1 through map 2 to the village, map 5. */
    public static RpgCanvas toVillage() {
        RpgCanvas game = newGame();
        // With the three talks done and stage 3 set, the exit from map 1 is open. (208, 208) leads
        // down into map 2, and (16, 336) on map 2 leads left into map 5.
        game.talkedA = game.talkedB = game.talkedC = true;
        game.storyStage = 3;
        game.posX = 208;
        game.posY = 208;
        hold(DOWN, () -> game.mapId == 2);
        game.posX = 16;
        game.posY = 336;
        hold(LEFT, () -> game.mapId == 5);
        return game;
    }

    /** Pages through the current dialogue with the confirm key until it closes. */
    public static void closeDialogue() {
        // At most 40 pages, so a dialogue that never closes fails the test instead of looping.
        for (int i = 0; i < 40 && RpgMidlet.gameScreen.dialogueActive; i++) key(SOFT1);
        assertTrue("dialogue still open", !RpgMidlet.gameScreen.dialogueActive);
    }

    /** Waits until the host has handled every event sent so far, keys and screen switches included. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        RpgMidlet.display.callSerially(done::countDown);
        try {
            assertTrue("host busy", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the current canvas paint at least n frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            sync();
            // Assumes the current screen is a Canvas, as every screen these tests reach is.
            Canvas current = (Canvas) RpgMidlet.display.getCurrent();
            current.repaint();
            current.serviceRepaints();
        }
    }

    public static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(RpgMidlet.midlet).getDisplayAccess();
    }

    /** Presses a key, lets frames paint while it is down, releases it and lets the next frames paint. */
    public static void key(int code) {
        keys().keyPressed(code);
        // Frames paint while the key is down, so the game sees the press before the release.
        frames(2);
        keys().keyReleased(code);
        frames(2);
    }

    /** Holds a key down until the condition holds. */
    public static void hold(int code, BooleanSupplier until) {
        keys().keyPressed(code);
        try {
            waitFor(until);
        } finally {
            keys().keyReleased(code);
            frames(2);
        }
    }

    /** Waits up to ten seconds for the condition, polling often enough to see a single frame. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(1);
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
