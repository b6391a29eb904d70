/*
 * Draws a start menu with six entries and, for entries 2 to 4, a sub screen: a music toggle, a
 * scrolling intro text and a scrolling about text. Its own thread repaints every 30 ms while key
 * presses change the state. selection (0 to 5) picks the entry. inSubScreen switches paint and the
 * keys between the menu and the chosen entry's sub screen, and scrollOffset moves the text of sub
 * screens 3 and 4 by 20 pixels per step. Entries 0 and 1 set hardMode and switch to the game,
 * dropping the images and the thread so the repaint loop ends. switchScreen(1) reloads them when
 * the menu is shown again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import src.RpgMidlet;

public final class MenuCanvas extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Kept in 0..5 by the wrap-around in the UP and DOWN handling. It also decides which sub
     * screen paint draws while inSubScreen is true.
     */
    public byte selection;
    /**
     * Width of one wide character, used to centre a nine-character column as (240 - 9 * charWidth)
     * / 2; with charWidth 16 the text starts at x = 48.
     */
    public static byte charWidth = (byte) font.stringWidth("新");
    public static byte charHeight = (byte) font.getHeight();
    public InputStream midiStream;
    public Player midiPlayer;
    public boolean inSubScreen;
    /**
     * run keeps looping only while this field refers to the running thread, so setting it to null
     * or to a new Thread ends the old loop after its current sleep.
     */
    public Thread thread;
    public RpgMidlet midlet;

    public Image menuImage;
    public Image choiceImage;
    public Image backImage;

    /**
     * Twenty lines. paint always draws indexes 0 to 9 and draws index i from 10 to 19 only once
     * scrollOffset exceeds i - 9.
     */
    public static String[] introLines = {
            "游戏简介：",
            "2XXX年，莱克带领的",
            "宇宙探险小队，由于",
            "操作失误被卷入了奇",
            "异的双子黑洞，来到",
            "了一个奇异的魔法世",
            "界里，并由此展开了",
            "一场惊心动魄的神魔",
            "对决。",
            "按键帮助：",
            "2键与导航键上：向",
            "上移动",
            "4键与导航键左：向",
            "左移动",
            "6键与导航键右：向",
            "右移动",
            "8键与导航键下：向",
            "下移动",
            "5键与导航键中：确",
            "定选择指令"
    };

    /**
     * Step count for the scrolling sub screens, clamped to 0..13 for the intro and 0..7 for the
     * about text. It is reset to 0 when the right soft key leaves a sub screen.
     */
    public byte scrollOffset = 0;

    /**
     * Loads the three menu images and starts the repaint thread right away. The midlet reference
     * is kept to read and toggle musicOn and hardMode.
     */
    public MenuCanvas(RpgMidlet _midlet) {
        setFullScreenMode(true);
        midiPlayer = null;
        midlet = _midlet;
        menuImage = RpgCanvas.loadImage("menu");
        choiceImage = RpgCanvas.loadImage("menuchoice");
        backImage = RpgCanvas.loadImage("back");
        thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (!inSubScreen) { // 绘制主菜单。
            g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // Only the selected entry draws. The clip is a 98x28 window at y = 110 + 28 * i, while
            // the whole highlight image is drawn at y = 110, so the window shows the image's i-th
            // 28-pixel band. For selection 2 the window covers y 166 to 194, which is band 56 to
            // 84 of the image.
            for (int i = 0; i < 6; i++) {
                if (selection == i) {
                    g.setClip(67, 73 + i * 28 + 37, 98, 28);
                    g.drawImage(choiceImage, 67, 73 + 37, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else { // 绘制子菜单。
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(backImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The label follows midlet.musicOn on every repaint, so a toggle shows up within one
            // 30 ms cycle.
            if (selection == 2) {
                g.setColor(0);
                if (midlet.musicOn)
                    g.drawString("音乐: 开", 92, 154, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawString("音乐: 关", 92, 154, Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString("更改", 3, 317, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (selection == 3) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(backImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0x000000);
                g.setClip(0, 25, 240, 295);
                g.drawString(introLines[0], (240 - 9 * charWidth) / 2, 60 - (scrollOffset * 20), 0);
                g.drawString(introLines[1], (240 - 9 * charWidth) / 2, 80 - (scrollOffset * 20), 0);
                g.drawString(introLines[2], (240 - 9 * charWidth) / 2, 100 - (scrollOffset * 20), 0);
                g.drawString(introLines[3], (240 - 9 * charWidth) / 2, 120 - (scrollOffset * 20), 0);
                g.drawString(introLines[4], (240 - 9 * charWidth) / 2, 140 - (scrollOffset * 20), 0);
                g.drawString(introLines[5], (240 - 9 * charWidth) / 2, 160 - (scrollOffset * 20), 0);
                g.drawString(introLines[6], (240 - 9 * charWidth) / 2, 180 - (scrollOffset * 20), 0);
                g.drawString(introLines[7], (240 - 9 * charWidth) / 2, 200 - (scrollOffset * 20), 0);
                g.drawString(introLines[8], (240 - 9 * charWidth) / 2, 220 - (scrollOffset * 20), 0);
                g.drawString(introLines[9], (240 - 9 * charWidth) / 2, 240 - (scrollOffset * 20), 0);

                if (scrollOffset > 1)
                    g.drawString(introLines[10], (240 - 9 * charWidth) / 2, 260 - (scrollOffset * 20), 0);
                if (scrollOffset > 2)
                    g.drawString(introLines[11], (240 - 9 * charWidth) / 2, 280 - (scrollOffset * 20), 0);
                if (scrollOffset > 3)
                    g.drawString(introLines[12], (240 - 9 * charWidth) / 2, 300 - (scrollOffset * 20), 0);
                if (scrollOffset > 4)
                    g.drawString(introLines[13], (240 - 9 * charWidth) / 2, 320 - (scrollOffset * 20), 0);
                if (scrollOffset > 5)
                    g.drawString(introLines[14], (240 - 9 * charWidth) / 2, 340 - (scrollOffset * 20), 0);
                if (scrollOffset > 6)
                    g.drawString(introLines[15], (240 - 9 * charWidth) / 2, 360 - (scrollOffset * 20), 0);
                if (scrollOffset > 7)
                    g.drawString(introLines[16], (240 - 9 * charWidth) / 2, 380 - (scrollOffset * 20), 0);
                if (scrollOffset > 8)
                    g.drawString(introLines[17], (240 - 9 * charWidth) / 2, 400 - (scrollOffset * 20), 0);
                if (scrollOffset > 9)
                    g.drawString(introLines[18], (240 - 9 * charWidth) / 2, 420 - (scrollOffset * 20), 0);
                if (scrollOffset > 10)
                    g.drawString(introLines[19], (240 - 9 * charWidth) / 2, 440 - (scrollOffset * 20), 0);

                // A small downward triangle shows while more text lies below (offset under 13),
                // and an upward one shows once the text has scrolled (offset above 0).
                if (scrollOffset < 13) {
                    g.drawLine(17, 234, 19, 242);
                    g.drawLine(21, 234, 19, 242);
                    g.drawLine(17, 234, 21, 234);
                }
                if (scrollOffset > 0) {
                    g.drawLine(23, 242, 27, 242);
                    g.drawLine(23, 242, 25, 234);
                    g.drawLine(25, 234, 27, 242);
                }
                g.drawString("返回", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (selection == 4) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(backImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0x000000);
                // Uses the same scheme as the intro, starting at y = 55 with the clip from y = 20;
                // its down arrow stays while the offset is under 7.
                g.setClip(0, 20, 240, 300);
                g.drawString("内容提供:示例互动", (240 - 9 * charWidth) / 2, 55 - (scrollOffset * 20), 0);
                g.drawString("娱乐软件工作室", (240 - 9 * charWidth) / 2, 75 - (scrollOffset * 20), 0);
                g.drawString("客户服务电话:：", (240 - 9 * charWidth) / 2, 95 - (scrollOffset * 20), 0);
                g.drawString("000-00000000", (240 - 9 * charWidth) / 2, 115 - (scrollOffset * 20), 0);
                g.drawString("客服联系人手机:", (240 - 9 * charWidth) / 2, 135 - (scrollOffset * 20), 0);
                g.drawString("00000000000", (240 - 9 * charWidth) / 2, 155 - (scrollOffset * 20), 0);
                g.drawString("客服联系人邮件:", (240 - 9 * charWidth) / 2, 175 - (scrollOffset * 20), 0);
                g.drawString("service@demo-g", (240 - 9 * charWidth) / 2, 195 - (scrollOffset * 20), 0);
                g.drawString("ame.example", (240 - 9 * charWidth) / 2, 215 - (scrollOffset * 20), 0);
                g.drawString("公司网址:", (240 - 9 * charWidth) / 2, 235 - (scrollOffset * 20), 0);
                g.drawString("http://www.demo-g", (240 - 9 * charWidth) / 2, 255 - (scrollOffset * 20), 0);

                if (scrollOffset > 1)
                    g.drawString("ame.example", (240 - 9 * charWidth) / 2, 275 - (scrollOffset * 20), 0);
                if (scrollOffset > 2)
                    g.drawString("", (240 - 9 * charWidth) / 2, 295 - (scrollOffset * 20), 0);
                if (scrollOffset < 7) {
                    g.drawLine(17, 232, 19, 240);
                    g.drawLine(21, 232, 19, 240);
                    g.drawLine(17, 232, 21, 232);
                }
                if (scrollOffset > 0) {
                    g.drawLine(23, 240, 27, 240);
                    g.drawLine(23, 240, 25, 232);
                    g.drawLine(25, 232, 27, 240);
                }
                g.drawString("返回", 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * An InterruptedException or other failure during the sleep is printed and the loop simply
     * goes on.
     */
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

    public final void keyPressed(int keyCode) {
        // The soft keys are matched by raw key code before any game-action mapping.
        if (keyCode == -6) { // 左软键。
            if (inSubScreen) {
                // In a sub screen the left soft key acts only on the music screen; the intro and
                // about screens ignore it.
                if (selection == 2) midlet.musicOn = !midlet.musicOn;
            } else if (selection == 0) {
                // Releasing the images and the thread before the switch ends the repaint loop;
                // switchScreen(1) reloads both on return.
                menuImage = null;
                choiceImage = null;
                backImage = null;
                thread = null;
                System.gc();
                midlet.hardMode = false;
                RpgMidlet.switchScreen(2);
            } else if (selection == 1) {
                menuImage = null;
                choiceImage = null;
                backImage = null;
                thread = null;
                System.gc();
                midlet.hardMode = true;
                RpgMidlet.switchScreen(2);
            } else if (selection == 2) {
                // Entries 2 to 4 only enter the sub screen. selection keeps its value, and paint
                // uses it to pick what to draw.
                inSubScreen = true;
            } else if (selection == 3) {
                inSubScreen = true;
            } else if (selection == 4) {
                inSubScreen = true;
            } else if (selection == 5) {
                midlet.destroyApp(true);
            }
        } else if (keyCode == -7) { // 右软键。
            // The right soft key acts only in a sub screen. Resetting the scroll makes the next
            // sub screen open at the top.
            if (inSubScreen) {
                scrollOffset = 0;
                inSubScreen = false;
            }
        } else {
            switch (getGameAction(keyCode)) {
            case UP:
                if (!inSubScreen) {
                    // Wraps around: moving up from entry 0 gives -1, which becomes 5.
                    selection--;
                    if (selection < 0) {
                        selection = 5;
                    }
                } else {
                    // Only the intro and about screens scroll, and the offset never goes below 0.
                    if (selection == 3) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    } else if (selection == 4) {
                        scrollOffset--;

                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    } else
                        return;
                }
                break;
            case DOWN:
                if (!inSubScreen) {
                    selection++;
                    if (selection > 5) {
                        selection = 0;
                    }
                } else {
                    if (selection == 3) {
                        scrollOffset++;
                        // At the cap of 13 the last intro line sits at y = 440 - 260 = 180.
                        if (scrollOffset > 13) {
                            scrollOffset = 13;
                        }
                    } else if (selection == 4) {
                        scrollOffset++;

                        // Caps the about text at 7 steps, the point where its down arrow
                        // disappears.
                        if (scrollOffset > 7) {
                            scrollOffset = 7;
                        }
                    } else
                        return;
                }
                break;
            // Left and right do nothing on the menu or in any sub screen.
            case LEFT:
                return;
            case RIGHT:
                return;
            // Does the same as the left soft key, except that here the game screen is shown before
            // the menu's images and thread are released.
            case FIRE:
                if (inSubScreen) {
                    if (selection == 2) midlet.musicOn = !midlet.musicOn;
                } else if (selection == 0) {
                    midlet.hardMode = false;
                    RpgMidlet.switchScreen(2);
                    menuImage = null;
                    choiceImage = null;
                    backImage = null;
                    thread = null;
                    System.gc();
                } else if (selection == 1) {
                    midlet.hardMode = true;
                    RpgMidlet.switchScreen(2);
                    menuImage = null;
                    choiceImage = null;
                    backImage = null;
                    thread = null;
                    System.gc();
                } else if (selection == 2) {
                    inSubScreen = true;
                } else if (selection == 3) {
                    inSubScreen = true;
                } else if (selection == 4) {
                    inSubScreen = true;
                } else if (selection == 5) {
                    midlet.destroyApp(true);
                }
                break;
            default:
                return;
            }
        }
    }

    /**
     * The soft keys return at once; for other keys only the game action is looked up, and no state
     * changes.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        getGameAction(keyCode);
    }

    public final void startMusic() {
        try {
            // Plays /res/1.mid, and a loop count of -1 repeats it without end. A MediaException or
            // IOException returns without printing anything.
            midiStream = getClass().getResourceAsStream("/res/1.mid");
            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            midiPlayer.setLoopCount(-1);
            midiPlayer.start();
        } catch (MediaException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final void stopMusic() {
        try {
            // Acts only when both the player and the stream are set. It stops and closes the
            // player before closing its stream, then clears both so a later startMusic builds new
            // ones.
            if (midiPlayer != null && midiStream != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiStream.close();
                midiStream = null;
                midiPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
