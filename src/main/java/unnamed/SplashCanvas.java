/*
 * Shows a two-image splash and then hands over to the menu. run calls repaint every 30 ms, and
 * paint counts frames: the first image shows for frames 1 to 59, it is replaced at frame 60, and
 * at frame 120 the menu is shown. Nulling thread in paint ends the run loop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.RpgMidlet;

public final class SplashCanvas extends Canvas implements Runnable {

    /**
     * Counted inside paint, so the timing follows actual paint calls; if each repaint leads to one
     * paint, 120 frames take about 120 × 30 ms = 3.6 s.
     */
    public short frame;
    public Image splashImage;
    public Thread thread;

    public SplashCanvas() {
        setFullScreenMode(true);
        splashImage = RpgCanvas.loadImage("logo");
        thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        if (frame < 120) { // 开始启动画面帧循环。
            frame++;
            if (frame == 60) { // 替换启动画面图像。
                splashImage = null;
                splashImage = RpgCanvas.loadImage("sp");
            }
            g.drawImage(splashImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else { // 切换到菜单界面。
            // Once frame reaches 120 it stops counting, and this branch drops the image and ends
            // the repaint loop before switchScreen(1) also clears RpgMidlet's reference to this
            // splash.
            splashImage = null;
            thread = null;
            System.gc();
            RpgMidlet.switchScreen(1);
        }
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            repaint();
            try {
                Thread.sleep(30);
            } catch (Exception e) {
                System.out.println("the Menu Thread sleep is Error.");
            }
        }
    }
}
