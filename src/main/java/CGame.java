/*
 * Sets the game up once: the first startApp creates the canvas, checks whether the device can
 * vibrate and starts a thread. That thread starts the script runner, then ticks it about every 50
 * ms and redraws the shared layer whenever the scripts ask for it. The canvas paints either a
 * loading bar or the layer image, and it folds key presses into a bitmask of game actions that the
 * scripts read. destroyApp clears the running flag, which ends the loop, stops any music and ends
 * the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements Runnable {
    // The MIDlet: the game thread and the canvas that shows the screen layer

    public static GameCanvas canvas;
    public static Display display;
    public static boolean running;
    public static boolean hasVibrate;
    public static boolean vibrateOn;
    public static boolean musicOn;
    public static Music music;

    static {
        CGame.vibrateOn = true;
        CGame.musicOn = true;
    }

    protected void startApp() {
        // Once GameState.started is set, a resumed MIDlet only shows the canvas again, so no
        // second canvas or thread is made.
        if (GameState.started) {
            CGame.display.setCurrent(CGame.canvas);
            return;
        }
        CGame.display = Display.getDisplay(this);
        CGame.canvas = new GameCanvas();
        CGame.display.setCurrent(CGame.canvas);
        // vibrate(0) starts no vibration and returns false when the device has no vibrator, so it
        // serves only as a support check.
        CGame.hasVibrate = CGame.display.vibrate(0);
        CGame.running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        CGame.running = false;
    }

    public void run() {
        ScriptRunner.start("allscripts");
        while (CGame.running) {
            final long time = System.currentTimeMillis();
            ScriptRunner.tick();
            if (ScriptUtil.needsRedraw) {
                GameState.redraw(false);
            }
            // Keeps each frame near 50 ms. A tick of 20 ms sleeps 30 ms, while a tick of 60 ms
            // gives a wait of -10 and the loop goes straight on.
            final long wait = 50 - (System.currentTimeMillis() - time);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ex) {
                }
            }
        }
        if (CGame.music != null) {
            CGame.music.stop();
        }
        this.notifyDestroyed();
    }

    static class GameCanvas extends Canvas {

        protected void paint(final Graphics g) {
            final int w = this.getWidth();
            final int h = this.getHeight();
            // The screen is cleared to black only while loading or before a layer exists, because
            // the layer image otherwise covers it.
            if (ScriptUtil.loading || GameState.layer == null) {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
            }
            if (ScriptUtil.loading) {
                g.setColor(0xFFFFFF);
                g.drawRect(8, (h >> 1) - 4, w - 17, 8);
                // drawRect spans one pixel more than its width, so the outline and a full bar are
                // both w-16 wide. With w = 176 and progress 50 the fill is 160 * 50 / 100 = 80 px.
                g.fillRect(8, (h >> 1) - 4, (w - 16) * ScriptUtil.progress / 100, 8);
            } else if (GameState.layer != null) {
                g.drawImage(GameState.layer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        protected void keyPressed(final int keyCode) {
            // Each game action owns bit 1 << action. Keys with no game action map to 0 and set bit
            // 0.
            ScriptUtil.inputState |= 1 << this.getGameAction(keyCode);
        }

        protected void keyReleased(final int keyCode) {
            ScriptUtil.inputState &= ~(1 << this.getGameAction(keyCode));
        }
    }
}
