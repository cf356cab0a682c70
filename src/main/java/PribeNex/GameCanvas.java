/*
 * Full-screen canvas that records touch support and whether the screen is 4:3 in Config, makes
 * itself current, and starts one loop thread unless PageController is already busy. Key and
 * pointer presses only store the latest key code under the canvas lock. Every 100 ms the loop
 * takes and clears that code, passes it to networkManager, then updates and renders it. The loop
 * keeps running while PageController.busy is true.
 */
package PribeNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * 0 means no key is waiting; if several presses arrive within one tick, only the last one is
     * kept.
     */
    private int pendingKey;

    public GameCanvas() {
        setFullScreenMode(true);
        Config.touchSupported = hasPointerEvents();
        // For example 320×240 gives 960 on both sides, so it counts as 4:3.
        if (getWidth() * 3 == getHeight() * 4) {
            Config.screen4x3 = true;
        } else {
            Config.screen4x3 = false;
        }
        new StringBuffer().append("==== is Support Touch = ").append(Config.touchSupported).toString();

        PageController.display.setCurrent(this);
        if (!PageController.busy) {
            PageController.busy = true;
            Thread th = new Thread(this);
            th.start();
        }
    }

    public final void run() {
        while (PageController.busy == true) {
            try {
                int key;
                // The code is read and cleared under the same lock that keyPressed uses, so a
                // press that arrives during handling stays pending for the next tick.
                synchronized (this) {
                    key = pendingKey;
                    pendingKey = 0;
                }
                if (key != 0 && PageController.networkManager != null) {
                    PageController.networkManager.handleKey(key);
                }
                if (PageController.networkManager != null) {
                    PageController.networkManager.update();
                    PageController.networkManager.render();
                    Config.frameCount++;
                }
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    protected final synchronized void pointerPressed(int x, int y) {
        int kc;
        if ((kc = hitTestButton(x, y)) == -100) {
            return;
        }
        pendingKey = kc;
    }

    protected final void pointerReleased(int x, int y) {
        int kc;
        if ((kc = hitTestButton(x, y)) == -100) {
            return;
        }
        keyReleased(kc);
    }

    /**
     * Returns -100 when the touch misses both 24-pixel-wide soft-key areas in the bottom corners,
     * whose height is the menu bar height.
     */
    private int hitTestButton(int x, int y) {
        int gsh = Config.screenHeight;
        int gsw = Config.screenWidth;
        int bar = Config.menuBarHeight;
        int keyCode = -100;
        if (isInside(x, y, 0, gsh - bar, 24, bar)) {
            keyCode = PageController.leftSoftKey;
        } else if (isInside(x, y, gsw - 24, gsh - bar, 24, bar)) {
            keyCode = PageController.rightSoftKey;
        }
        return keyCode;
    }

    private static boolean isInside(int tx, int ty, int rx, int ry, int rw, int rh) {
        if (tx > rx && tx < (rx + 24) && ty > ry && ty < (ry + rh)) {
            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics g) {
        PageController.networkManager.paint(g);
    }
}
