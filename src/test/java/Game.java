import java.util.Map;

import org.microemu.app.Headless;

class Game {
    // Starts the MIDlet headless as the phone does, and plays it as a player would

    static void start() throws Exception {
        // Stops any game left from an earlier start, so only one game thread drives the statics.
        Game.stop();
        GameState.started = false;
        Headless.main(new String[] {"--usesystemclassloader", "CGame"});
        while (!GameState.started) {
            Thread.sleep(10);
        }
        // Waits two frames more so the first screen is drawn before a test looks at it.
        Game.ticks(2);
    }

    // ends the game thread, so that a test can drive the interpreter itself
    static void stop() throws Exception {
        // Asks the loop to end, then waits for every thread inside CGame.run, so no game thread
        // touches the statics after this returns.
        CGame.running = false;
        for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (final StackTraceElement element : entry.getValue()) {
                if (element.getClassName().equals("CGame") && element.getMethodName().equals("run")) {
                    entry.getKey().join();
                }
            }
        }
    }

    // the started game with its thread ended and the globals cleared, for a test to run scripts on
    static int[] startStopped() throws Exception {
        Game.start();
        Game.stop();
        // Fresh and all zero, so each test starts from the same globals.
        ScriptRunner.globals = new int[43];
        return ScriptRunner.globals;
    }

    static void ticks(final int n) throws InterruptedException {
        final int end = GameState.frameCount + n;
        // Returns early once the game stops, rather than waiting forever.
        while (GameState.frameCount < end && CGame.running) {
            Thread.sleep(5);
        }
    }

    static void press(final int action, final int ticks) throws InterruptedException {
        final int key = CGame.canvas.getKeyCode(action);
        // The key is held for the given ticks, then two more ticks follow the release so that
        // beginFrame sees it.
        CGame.canvas.keyPressed(key);
        Game.ticks(ticks);
        CGame.canvas.keyReleased(key);
        Game.ticks(2);
    }

    static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        GameState.layer.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off.
        return rgb[0] & 0xFFFFFF;
    }

    // runs the bytes as the script of a new actor 0 for one tick, and renders the screen layer
    // (the canvas is gone with the game thread)
    static ScriptRunner run(final int... code) {
        ScriptRunner.script = new byte[code.length];
        for (int i = 0; i < code.length; ++i) {
            ScriptRunner.script[i] = (byte) code[i];
        }
        // A script error clears running, so it is set again for each run.
        CGame.running = true;
        ScriptRunner.resetActors();
        ScriptRunner.actors[0].extend = -1;
        final ScriptRunner actor = ScriptRunner.actors[0];
        ScriptRunner.tick();
        ScriptRunner.render(GameState.layer, false);
        return actor;
    }
}
