/*
 * Drives the main menu through the shared phone: the selection wraps around six items, the music
 * item toggles and keeps the selection on leaving, and the two text screens stop scrolling at
 * fixed bounds.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MenuCanvas;

public class MenuTest {

    @BeforeClass
    public static void start() {
        // There is one MIDlet per JVM, so the tests share menu state and each one leaves its
        // sub-screens before ending.
        Phone.start();
    }

    /**
     * Pressing DOWN until the index matches relies on the selection wrapping, so this works from
     * any start.
     */
    private static void open(int item) {
        while (RpgMidlet.menuScreen.selection != item) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertTrue(RpgMidlet.menuScreen.inSubScreen);
    }

    @Test
    public void selectionWrapsAndMusicToggles() {
        MenuCanvas menu = RpgMidlet.menuScreen;
        while (menu.selection != 0) Phone.key(Phone.UP);
        // UP from item 0 wraps to item 5, which shows there are six items.
        Phone.key(Phone.UP);
        assertEquals(5, menu.selection);
        Phone.key(Phone.DOWN);
        assertEquals(0, menu.selection);

        open(2);
        boolean music = RpgMidlet.musicOn;
        // Inside the music item, SOFT1 and SELECT each turn the setting over, so two presses
        // restore it.
        Phone.key(Phone.SOFT1);
        assertEquals(!music, RpgMidlet.musicOn);
        Phone.key(Phone.SELECT);
        assertEquals(music, RpgMidlet.musicOn);
        Phone.key(Phone.SOFT2);
        assertFalse(menu.inSubScreen);
        assertEquals(2, menu.selection);
    }

    @Test
    public void introAndAboutScrollWithinTheirBounds() {
        MenuCanvas menu = RpgMidlet.menuScreen;
        open(3);
        // At the top, UP does not move the text below offset 0.
        Phone.key(Phone.UP);
        assertEquals(0, menu.scrollOffset);
        // Fifteen presses stop at 13, the last offset for this text; the about text stops at 7.
        for (int i = 0; i < 15; i++) Phone.key(Phone.DOWN);
        assertEquals(13, menu.scrollOffset);
        assertEquals(3, menu.selection);
        Phone.key(Phone.SOFT2);
        assertFalse(menu.inSubScreen);
        // Leaving resets the offset, so the next text opens at its top.
        assertEquals(0, menu.scrollOffset);

        open(4);
        for (int i = 0; i < 9; i++) Phone.key(Phone.DOWN);
        assertEquals(7, menu.scrollOffset);
        Phone.key(Phone.UP);
        assertEquals(6, menu.scrollOffset);
        Phone.key(Phone.SOFT2);
        assertFalse(menu.inSubScreen);
    }
}
