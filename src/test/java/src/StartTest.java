/*
 * Checks that a fresh boot shows the splash canvas first and then the main menu.
 */
package src;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MenuCanvas;
import unnamed.SplashCanvas;

public class StartTest {

    @Test
    public void splashThenMenu() {
        // boot runs even when a MIDlet already exists, unlike start.
        Phone.boot();
        Phone.waitFor(() -> RpgMidlet.display != null && RpgMidlet.display.getCurrent() != null);
        assertTrue(RpgMidlet.display.getCurrent() instanceof SplashCanvas);
        Phone.waitFor(() -> RpgMidlet.display.getCurrent() instanceof MenuCanvas);
    }
}
