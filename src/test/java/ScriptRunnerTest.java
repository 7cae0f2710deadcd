import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ScriptRunnerTest {
    // The interpreter's rules, run on the started game with its thread stopped

    private int[] g;

    @Before
    public void start() throws Exception {
        // Each test runs on fresh globals with the game thread ended, so only the test's own ticks
        // run scripts.
        this.g = Game.startStopped();
    }

    @Test
    public void variablesAndArithmetic() {
        Game.run(0x00, 0, 7, // g0 = 7
                0x03, 1, 0xE8, 0x03, // g1 = 1000
                0x0A, 0, 3, 0x0B, 0, 0x0C, 0, 1, 0x14, 0, // g0 + 3 + 1 - 1 - 1 = 9
                0x17, 0, 4, 0x18, 0, 5, 0x18, 0, 0, // g0 * 4 / 5, / 0 left out = 7
                0x1E, 0, 2, 0x1F, 0, 1, // g0 << 2 >> 1 = 14
                0x00, 60, 5, 0x4A, 0, 60, // local 0 = 5, g0 += local 0
                0x3F, 0x61, 1, 7, 0x11); // g1 %= 7
        // 14 + 5 = 19, and 1000 % 7 = 6.
        assertEquals(19, this.g[0]);
        assertEquals(6, this.g[1]);
    }

    @Test
    public void compareAndBranch() {
        Game.run(0x00, 0, 5, // g0 = 5
                0x06, 0, 5, 0x01, 1, 3, 0x0B, 1, // g0 == 5: skips g1++
                0x0E, 0, 3, 0x02, 1, 3, 0x0B, 2, // g0 < 3 is 0: skips g2++
                0x10, 0, 3, 0x02, 1, 3, 0x0B, 3, // g0 > 3 is 1: g3++
                0x11);
        assertEquals(0, this.g[1]);
        assertEquals(0, this.g[2]);
        assertEquals(1, this.g[3]);
    }

    @Test
    public void jumpTablesCallsAndReturns() {
        Game.run(0x25, 2, 1, 0, 3, 0, 0x0F, 0, 0x08, 0, 0x0C, 0, 0x08, 0, // 2 in 1..3: to 6 + 0x0C
                0x00, 0, 1, 0x11, // 0E: g0 = 1
                0x00, 0, 2, // 12: g0 = 2
                0x07, 0x1C, 0, 0x0B, 1, 0x11, 0, // call 1C, then g1++
                0x0B, 2, 0x0F); // 1C: g2++, return
        // g0 = 2 shows the jump went to 12, not 0E. callSp 0 shows the return took back what the
        // call pushed.
        assertEquals(2, this.g[0]);
        assertEquals(1, this.g[1]);
        assertEquals(1, this.g[2]);
        assertEquals(0, ScriptUtil.callSp);
    }

    @Test
    public void dataTablesAreWrittenAndRead() {
        Game.run(0x26, 7, 0x15, 0, 1, // table byte 1 = 7
                0x27, 0xFE, 0x15, 0, 1, // table word 1 = -2
                0x1D, 0, 0x15, 0, 1, // g0 = byte 1
                0x1C, 1, 0x15, 0, 1, // g1 = word 1
                0x11, 0, 0, 0, 0); // 15: the table
        assertEquals(7, this.g[0]);
        assertEquals(-2, this.g[1]);
    }

    @Test
    public void randomNumbersStayUnderTheirBound() {
        for (int i = 0; i < 20; ++i) {
            // Twenty draws, each of which must fall in 0..2.
            Game.run(0x3F, 9, 0, 3, 0x11);
            assertTrue(this.g[0] >= 0 && this.g[0] < 3);
        }
    }

    @Test
    public void spawnedActorsRunInDepthOrderAndAreRemoved() {
        Game.run(0x31, 2, 0x0E, 0, // spawn 0E at depth 2
                0x31, 1, 0x18, 0, // spawn 18 at depth 1
                0x35, 0x22, 0, 0x3F, 0x1B, // spawn 22, remove it
                0x32, // the end of actor 0
                0x17, 0, 10, 0x0A, 0, 1, 0x11, 0x05, 0x0E, 0, // 0E: g0 = g0 * 10 + 1
                0x17, 0, 10, 0x0A, 0, 2, 0x11, 0x05, 0x18, 0, // 18: g0 = g0 * 10 + 2
                0x0B, 1, 0x11); // 22: g1++
        // In the tick that spawns them, actors run in spawn order: 1, then 12.
        assertEquals(12, this.g[0]);
        ScriptRunner.tick();
        // From the next tick on they run in depth order: 18 at depth 1 gives 122, then 0E gives
        // 1221.
        assertEquals(1221, this.g[0]);
        // Actor 22 was removed before it ran.
        assertEquals(0, this.g[1]);
        assertNull(ScriptRunner.actors[0]);
        assertNull(ScriptRunner.actors[3]);
    }

    @Test
    public void overlapTestsFindOtherActors() {
        Game.run(0x22, 3, 0, 3, 0, 0x35, 0x25, 0, 0x11, // on tile (3, 3), spawn 25
                0x3F, 0x0C, 0, 0x15, 0, 0x3F, 0x24, 1, // 09: g0 = overlaps with frame 0, g1 = which
                0x00, 0x80, 9, // that actor's local 0 = 9
                0x3F, 0x9C, 0xC0, 0x40, 0xC0, 0x40, 0x15, 2, // g2 = someone within 16 pixels
                0x3F, 0x9C, 0x64, 0x7F, 0x64, 0x7F, 0x15, 3, 0x11, // g3 = someone 25 pixels off
                0x22, 3, 0, 3, 0, 0x19, 0, 0x11, // 25: on tile (3, 3) with frame 0
                0x3F, 0x41, 0, 0x15, 4, 0x40, 5, 60, 0x11); // g4 = overlaps its parent, g5 = local 0
        ScriptRunner.tick();
        assertEquals(1, this.g[0]);
        assertEquals(1, this.g[1]);
        assertEquals(1, this.g[2]);
        // A target 25 pixels off is out of reach, while one within 16 pixels is found.
        assertEquals(0, this.g[3]);
        assertEquals(1, this.g[4]);
        assertEquals(9, this.g[5]);

        // a phone taller than wide: screen-sized tiles of 22 x 26 pixels, the area's height in tile heights
        ScriptUtil.screenH = 208;
        Game.run(0x22, 3, 0, 3, 0, 0x35, 0x15, 0, 0x11, // on tile (3, 3), spawn 15
                0x3F, 0x01, 1, 0x3F, 0x9C, 0, 0, 24, 24, 0x15, 6, 0x11, // g6 = someone 9 pixels below
                0x22, 3, 0, 3, 0, 0x19, 0, 0x11); // 15: on tile (3, 3) with frame 0
        ScriptRunner.tick();
        assertEquals(0, this.g[6]);
    }

    @Test
    public void eventsTimersAndSwitchesAreTestedAsWritten() {
        GameState.events[8] = 1;
        GameState.timers[5] = 1;
        GameState.switches[3] = 1;
        Game.run(0x13, 8, 0x06, 0, 0x11, 0x11, 0x0B, 0, // FIRE: to 06, g0++
                0x2E, 5, 0x0E, 0, 0x11, 0x11, 0x0B, 1, // timer 5: to 0E, g1++
                0x2F, 3, 0x16, 0, 0x11, 0x11, 0x0B, 2, // switch 3 on: to 16, g2++
                0x2F, 0xFD, 0x1E, 0, 0x0B, 3, 0x11); // switch 3 off: no jump, g3++
        // All four branches reached their increments.
        assertEquals(1, this.g[0] & this.g[1] & this.g[2] & this.g[3]);
        // Testing an event or timer as true clears it.
        assertEquals(0, GameState.events[8]);
        assertEquals(0, GameState.timers[5]);
    }

    @Test
    public void scriptErrorEndsTheGame() {
        // With no models the draw fails, and the failure ends the game instead of throwing out of
        // tick.
        ScriptRunner.models = null;
        Game.run(0x3F, 0x8A, 0, 0, 0x11);
        assertFalse(CGame.running);
    }

    @Test
    public void loadGivesZeroWithNoSaveAndOneAfterASave() throws Exception {
        try {
            // No store exists, so the first load has nothing to read.
            RecordStore.deleteRecordStore("Elocom");
        } catch (Exception ex) {
        }
        Game.run(0x00, 0, 5, 0x3F, 0x27, 0x15, 0, 0x3F, 0x26, 0x15, 1, 0x3F, 0x27, 0x15, 2, 0x11);
        // The load without a save gives 0 and overwrites the 5; the save and the load after it
        // both give 1.
        assertEquals(0, this.g[0]);
        assertEquals(1, this.g[1]);
        assertEquals(1, this.g[2]);
        // A load that finds nothing does not end the game.
        assertTrue(CGame.running);
    }

    @Test
    public void musicFollowsItsSettings() {
        Game.run(0x3F, 0xAC, 0, 0x3F, 0x31, 50, 0x3F, 0x29, 0, 0x3F, 0x05, 1, 0x11);
        // Setting 0 gives loopMode 1, and setting 2 gives -1 below.
        assertEquals(1, Music.loopMode);
        assertEquals(50, ScriptUtil.volume);
        assertFalse(CGame.musicOn);
        // With no music loaded, turning music on loads it.
        CGame.music = null;
        Game.run(0x3F, 0xAC, 2, 0x3F, 0x29, 1, 0x3F, 0x05, 1, 0x11);
        assertEquals(-1, Music.loopMode);
        assertTrue(CGame.musicOn);
        assertNotNull(CGame.music);
    }

    @Test
    public void vibrationAsksThePhoneWhenOn() {
        Game.run(0x00, 0, 5, 0x3F, 0x2B, 1, 100, 0, 0x15, 0, 0x3F, 0x2A, 0, 0x11);
        // Vibration is off, so the request gives 0 and the flag stays off.
        assertEquals(0, this.g[0]);
        assertFalse(CGame.vibrateOn);
    }
}
