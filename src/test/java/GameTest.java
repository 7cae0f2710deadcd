/*
 * Starts the sample game headless before each test and stops its thread after it. Each test then
 * checks what a player would see: the state loaded for scene one, screen pixels, the actor and
 * camera after key presses, the saved record and its load, the loading bar, and the end of the
 * game. Expected colours and positions come from the sample game's own data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {
    // The sample game, started as the phone starts it and played with its keys

    private static final int GRASS = 0x30A030;
    /**
     * Compared with the low 24 bits that Game.pixel returns.
     */
    private static final int WALL = 0x808080;
    private static final int RED = 0xE02020;

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @After
    public void stop() throws Exception {
        Game.stop();
    }

    @Test
    public void startLoadsSceneOneWhoseActorsRunTickAfterTick() throws Exception {
        // After start, scene one is fully loaded: progress at 100, a 20-column map, four cached
        // tiles and HELLO as string 0.
        assertEquals(1, ScriptRunner.cache[7]);
        assertEquals(100, ScriptUtil.progress);
        assertFalse(ScriptUtil.loading);
        assertEquals(20, ScriptUtil.mapCols);
        assertEquals(4, ScriptUtil.tileCache.length);
        assertEquals(16, ScriptRunner.frames.width(0));
        assertEquals("HELLO", ScriptUtil.getString(0));
        assertNotNull(CGame.music);
        final int frame = GameState.frameCount;
        Game.ticks(3);
        assertTrue(GameState.frameCount >= frame + 3);
        assertEquals(2, ScriptRunner.actorCount);
    }

    @Test
    public void screenShowsMapActorAndText() {
        // At the starting camera, column 4 shows wall and column 30 grass, and (56, 56) lies
        // inside the red actor.
        assertEquals(WALL, Game.pixel(4, 80));
        assertEquals(GRASS, Game.pixel(30, 80));
        assertEquals(RED, Game.pixel(56, 56));
        assertEquals(0xFFE0C0, Game.pixel(55, 51));
        assertEquals(0x202020, Game.pixel(52, 63));
        int white = 0;
        for (int x = 60; x < 116; ++x) {
            for (int y = 4; y < 16; ++y) {
                white += Game.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(white > 20);
    }

    @Test
    public void arrowKeysMoveTheActorAndTheCameraFollows() throws Exception {
        Game.press(Canvas.RIGHT, 20);
        final ScriptRunner actor = ScriptRunner.actors[0];
        // Twenty ticks of RIGHT carry the actor more than 60 pixels from its start at x 56, while
        // y stays at 56.
        assertTrue(actor.x > 56 + 60);
        assertEquals(56, actor.y);
        Game.ticks(20);
        // After twenty more ticks the easing camera has the actor within 4 pixels of the view's
        // centre, and column 4 now shows grass.
        assertEquals(actor.x - ScriptUtil.viewW / 2, ScriptUtil.cameraX, 4);
        assertEquals(GRASS, Game.pixel(4, 80));
        assertEquals(RED, Game.pixel(actor.x - ScriptUtil.cameraX, 56));
    }

    @Test
    public void fireSavesTheTileAndTheLineThatGameALoads() throws Exception {
        Game.press(Canvas.FIRE, 2);
        final RecordStore store = RecordStore.openRecordStore("Elocom", false);
        final byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The save record is 110 bytes; the saved line starts at byte 100 and its length is in
        // byte 109.
        assertEquals(110, record.length);
        assertEquals(3, record[0]);
        assertEquals(3, record[2]);
        assertEquals("HELLO", new String(record, 100, record[109]));

        Game.press(Canvas.DOWN, 10);
        // The line is changed and the actor moved down, so the load on GAME_A can be seen
        // restoring both.
        ScriptUtil.setString(0, "BYE");
        assertTrue(ScriptRunner.actors[0].y > 56 + 30);
        Game.press(Canvas.GAME_A, 2);
        assertEquals(56, ScriptRunner.actors[0].y);
        assertEquals("HELLO", ScriptUtil.getString(0));
    }

    @Test
    public void canvasShowsTheProgressBarWhileLoading() {
        // The canvas paints into an offscreen image so that its pixels can be read.
        final Image screen = Image.createImage(ScriptUtil.screenW, ScriptUtil.screenH);
        ScriptUtil.loading = true;
        ScriptUtil.progress = 50;
        CGame.canvas.paint(screen.getGraphics());
        ScriptUtil.loading = false;
        final int[] rgb = new int[2];
        // At half progress, a point 40 pixels from the left lies inside the white bar and one 40
        // pixels from the right is still black.
        screen.getRGB(rgb, 0, 1, 40, ScriptUtil.screenH / 2, 1, 1);
        screen.getRGB(rgb, 1, 1, ScriptUtil.screenW - 40, ScriptUtil.screenH / 2, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void gameBEndsTheGame() throws Exception {
        Game.press(Canvas.GAME_B, 1);
        assertFalse(CGame.running);
        // Once the game thread has ended, the emulator's current MIDlet is no longer the game.
        Game.stop();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CGame);
    }
}
