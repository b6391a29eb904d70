package src;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

import unnamed.MenuCanvas;
import unnamed.SplashCanvas;

public class StartTest {

    @Test
    public void splashThenMenu() throws Exception {
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
                "--usesystemclassloader", "src.RpgMidlet" });
        long end = System.currentTimeMillis() + 5000;
        while ((RpgMidlet.display == null || RpgMidlet.display.getCurrent() == null) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(RpgMidlet.display.getCurrent() instanceof SplashCanvas);
        end = System.currentTimeMillis() + 20000;
        while (!(RpgMidlet.display.getCurrent() instanceof MenuCanvas) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(RpgMidlet.display.getCurrent() instanceof MenuCanvas);
    }
}
