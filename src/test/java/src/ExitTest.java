/*
 * Checks that the exit command ends the whole program with status 0, and that the music setting
 * written in one run is read back by the next. The test starts this class twice as a separate JVM,
 * first in "menu" mode and then in "game" mode. Both runs share one user.home, so the second run
 * sees what the first left in its record stores. main prints markers that the parent reads from
 * the child's log: the music value at start, "exit" before the last key, and "still running" if
 * the program outlives it.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import unnamed.RpgCanvas;

/** Exit ends the program, so each run is a JVM of its own; its record stores are files under one home. */
public class ExitTest {

    /** The child JVM: "menu" turns the music over and exits from the main menu, "game" exits from the system menu. */
    public static void main(String[] args) {
        Phone.start("--rms", "file", "--quit");
        // This is printed right after start, before any key, so it shows the stored value: true on
        // a fresh home, and false after the "menu" run has turned the music over.
        System.out.println("music " + RpgMidlet.musicOn);
        if (args[0].equals("menu")) {
            while (RpgMidlet.menuScreen.selection != 2) Phone.key(Phone.DOWN);
            // SELECT opens the music item, SOFT1 turns the music over and SOFT2 leaves it, so the
            // stored value flips for the next run.
            Phone.key(Phone.SELECT);
            Phone.key(Phone.SOFT1);
            Phone.key(Phone.SOFT2);
            while (RpgMidlet.menuScreen.selection != 5) Phone.key(Phone.DOWN);
        } else {
            RpgCanvas game = Phone.newGame();
            Phone.key(Phone.SOFT1);
            while (game.menuCursor != 5) Phone.key(Phone.DOWN);
        }
        System.out.println("exit");
        // Only the press is sent, with no frames waited on afterwards, because the program is
        // expected to end on it.
        Phone.keys().keyPressed(Phone.SELECT);
        // If exit did not end the JVM within ten seconds, the marker and status 3 both make run()
        // fail.
        Phone.sleep(10000);
        System.out.println("still running");
        System.exit(3);
    }

    private static String run(File home, String mode) throws Exception {
        // Under Maven the test class path is in the surefire property, and outside it the plain
        // JVM class path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-cp", classPath, ExitTest.class.getName(), mode)
                .redirectErrorStream(true).redirectOutput(new File(home, mode + ".log")).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(new File(home, mode + ".log").toPath()), StandardCharsets.UTF_8);
        // The child's log is the assertion message, so a failure shows what the child printed.
        assertEquals(text, 0, child.exitValue());
        assertTrue(text, text.contains("exit\n") && !text.contains("still running"));
        return text;
    }

    @Test
    public void exitEndsTheGameAndTheMusicSettingOutlivesIt() throws Exception {
        File home = new File("target/exit-home");
        deleteAll(home);
        home.mkdirs();
        // Order matters: the "game" run only sees music off because the "menu" run turned it off
        // and stored it.
        assertTrue(run(home, "menu").contains("music true"));
        assertTrue(run(home, "game").contains("music false"));
    }

    /**
     * listFiles returns null for a plain file or a missing path, so the recursion ends there with
     * a single delete.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
