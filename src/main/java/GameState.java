/**
 * Holds game-wide flags and counters and three 128-entry int tables. redraw does nothing without a
 * layer; otherwise it renders the layer through the script runner and repaints the canvas
 * synchronously before it returns.
 */
class GameState {
    // Game-wide state

    public static boolean started;
    public static boolean skipGc;
    public static Layer layer;
    public static int state;
    public static int frameCount;
    public static int lastChoice;
    public static int[] events;
    public static int[] timers;
    public static int[] switches;

    static {
        GameState.events = new int[128];
        GameState.timers = new int[128];
        GameState.switches = new int[128];
    }

    public static void redraw(final boolean keepBuffers) {
        if (GameState.layer == null) {
            return;
        }
        ScriptRunner.render(GameState.layer, keepBuffers);
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
    }
}
