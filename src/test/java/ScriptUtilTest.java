/*
 * Feeds byte-coded scripts to the game through Game.run and checks the effects on levels, drawing,
 * animation, the camera, tiles, strings and text. Each test starts a game with its thread stopped,
 * so state changes only through the test's own run and tick calls. Results are read from static
 * fields of ScriptUtil and ScriptRunner, from the globals array and from screen pixels. The static
 * overlay layer name is reset after each test so that it does not carry into the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScriptUtilTest {
    // Levels, drawing, camera and text, run on the started game with its thread stopped

    private static final int RED = 0xE02020;
    /**
     * Globals array of the started game; scripts write their results here, named g0, g1 and so on
     * in the comments, and the tests read them back.
     */
    private int[] g;

    @Before
    public void start() throws Exception {
        this.g = Game.startStopped();
    }

    @After
    public void stop() {
        // The field is static and outlives a test, so it is nulled here to keep one level's
        // overlay from reaching the next test.
        ScriptRunner.overlayLayerName = null;
    }

    @Test
    public void levelLoadsTheOverlayLayerAndPalette() {
        Game.run(0x33, 't', 'i', 'l', 'e', 's', 0, 0x3F, 0x00, 'a', 'c', 't', 'o', 'r', 0,
                0x3F, 0x98, 'a', 'c', 't', 'o', 'r', 0, 0x3F, 0x0B, 1);
        assertEquals(5, ScriptUtil.tileCache.length);
        assertEquals(RED, ScriptUtil.bgLayer.palette[1]);
        // The level brings in five cached tiles, colour 1 of the background palette set to RED,
        // and a script of 127 entries.
        assertEquals(127, ScriptRunner.script.length);
    }

    @Test
    public void levelWithoutTileLayerGetsTheEmptyMapAndTheFillRegion() {
        Game.run(0x33, '*', 0, 0x3F, 0x0B, 1);
        assertTrue(ScriptUtil.noMap);
        assertEquals(16, ScriptUtil.baseTileW);
        assertEquals(100 * 100, ScriptUtil.mapSize);
        // With no map, the level is a 100 x 100 grid of 10000 cells; index 5050 is row 50, column
        // 50, and it still holds 0.
        assertEquals(0, ScriptUtil.tileMap[5050]);
        Game.run(0x3F, 0x3E, 0, 0, 0x20, 0, 0xFF, 0, 0x3F, 0xE7, 0xC0, 2, 0xC0, 2, 0, 0, 0, 0, 0x11);
        assertEquals(0x00FF00, Game.pixel(100, 100));
    }

    @Test
    public void framesRectanglesAndModelsShow() {
        Game.run(0x22, 6, 0, 2, 0, 0x19, 0, // on tile (6, 2) with frame 0
                0x20, 0, 0, 0xFF, 0x21, 1, 0, 0x40, 0, 0x40, 0, 0, 0, 0, 0, // a blue outline of 16 x 16
                0x3F, 0x86, 1, 0x3F, 0x8B, 0, 0x3F, 0x8C, 4, 4, // model 0 of 4 x 4
                0x20, 0xFF, 0, 0, 0x3F, 0x8D, 1, 1, 0x3F, 0x8A, 2, 2, 0x11); // a red pixel, drawn up left
        // Four pixels around tile (6, 2) check each layer: the actor's red frame, the blue
        // outline, the red model pixel, and the white background just outside.
        assertEquals(RED, Game.pixel(106, 44));
        assertEquals(0x0000FF, Game.pixel(104, 50));
        assertEquals(0xFF0000, Game.pixel(101, 37));
        assertEquals(0xFFFFFF, Game.pixel(100, 36));
        Game.run(0x3F, 0x86, 1, 0x3F, 0x8B, 0, 0x3F, 0x88, 'a', 'c', 't', 'o', 'r', '.', 'b', 'm', 'p', 0, 0x11);
        // Loading actor.bmp as model 0 replaces the 4 x 4 model with one 16 pixels wide.
        assertEquals(16, ScriptRunner.models[0].width());
    }

    @Test
    public void animationsStepThroughTheFrames() {
        ScriptRunner.frames = new FrameTable("anim.frm", false);
        final ScriptRunner actor = Game.run(0x22, 6, 0, 2, 0, 0x2B, 0, 2, 1, 1, 1, 0x05, 5, 0);
        // The bottom edge alternates between y + 8 and y on each tick, so the animation switches
        // frames every tick.
        assertEquals(actor.y + 8, actor.bottom);
        ScriptRunner.tick();
        assertEquals(actor.y, actor.bottom);
        ScriptRunner.tick();
        assertEquals(actor.y + 8, actor.bottom);
    }

    @Test
    public void fadeBlendsTheFrameWithItsColour() {
        Game.run(0x22, 6, 0, 2, 0, 0x24, 50, 0, 0x19, 0, 0x11);
        // Each channel of RED is halved, with 0xE0 becoming 0x70 and 0x20 becoming 0x10.
        assertEquals(0x701010, Game.pixel(106, 44));
    }

    @Test
    public void effectsStandUntilRemoved() {
        Game.run(0x22, 6, 0, 2, 0, 0x3F, 0x7D, 0, 0, 0x11);
        assertEquals(RED, Game.pixel(106, 44));
        Game.run(0x22, 6, 0, 2, 0, 0x3F, 0x7D, 0, 0, 0x3F, 0x7D, 0, 0, 0x3F, 0x1B, 0x3F, 0x7E, 6, 2, 0x11);
        // After the removal, both effect slots are empty again.
        assertNull(ScriptRunner.effects[0]);
        assertNull(ScriptRunner.effects[1]);
    }

    @Test
    public void tilesAreWrittenReadAndCounted() {
        Game.run(0x22, 1, 0, 1, 0, 0x3F, 0x58, 1, 1, 2, // on tile (1, 1), which becomes 2
                0x2C, 0, 0, 0xFF, 5, 0x15, 0, // g0 = the tile under the actor
                0x3F, 0x57, 1, 2, 0x3F, 0x2E, 3, 4, 0x3F, 0x2F, 5, 6, 0x11); // the map's size, rows and columns in view
        // g0 reads back the 2 written to tile (1, 1), and g1 and g2 give a map size of 20 by 15.
        assertEquals(2, this.g[0]);
        assertEquals(20, this.g[1]);
        assertEquals(15, this.g[2]);
        assertEquals(-1, this.g[3]);
        // Rows and columns in view are each 176 / 16 + 1 = 12, with -1 reported alongside each
        // count.
        assertEquals(176 / 16 + 1, this.g[4]);
        assertEquals(-1, this.g[5]);
        assertEquals(176 / 16 + 1, this.g[6]);
    }

    @Test
    public void cameraFollowsInsideItsBounds() {
        Game.run(0x3F, 0x1E, 0, 0x3F, 0x3E, 100, 100, 0x11);
        // Against its bounds the camera stops at 320 - 176 = 144 across and 240 - 176 = 64 down.
        assertEquals(320 - 176, ScriptUtil.cameraX);
        assertEquals(240 - 176, ScriptUtil.cameraY);
        Game.run(0x3F, 0x3E, 0, 0, 0x22, 10, 0, 3, 0, 0x3F, 0x0F, 0x11);
        // Following the actor on tile (10, 3) gives cameraX = (168 - 88) / 4 = 20, while cameraY
        // stays at 0.
        assertEquals((168 - 88) / 4, ScriptUtil.cameraX);
        assertEquals(0, ScriptUtil.cameraY);
        Game.run(0x3F, 0x1E, 1, 0x22, 14, 0, 3, 0, 0x3F, 0x0F, 0x11);
        // After the 0x1E setting changes to 1, moving the actor to tile 14 leaves cameraX at 20.
        assertEquals((168 - 88) / 4, ScriptUtil.cameraX);
        Game.run(0x3F, 0x1E, 0, 0x3F, 0x39, 2, 0x3F, 0x3A, 0, 0x3F, 0x3E, 0, 0, 0x11);
        // The shift binds after the addition, so this is (32 + 88 - 88 >> 1) - 88 = 16 - 88 = -72.
        assertEquals((2 * 16 + 88 - 88 >> 1) - 88, ScriptUtil.cameraX);
    }

    @Test
    public void screenItemsAreDrawnOverTheWorld() {
        Game.run(0x3F, 0x01, 1, 0x12, 0, 0, 0, 0x20, 0, 0, 0xFF, 0x21, 0, 0, 0x40, 0, 0x40, 0, 0, 0, 0, 0,
                0x3F, 0x01, 0, 0x12, 0, 0, 0, 0x20, 0xFF, 0, 0, 0x21, 0, 0, 0x40, 0, 0x40, 0, 0, 0, 0, 0, 0x11);
        // Both 16 x 16 squares cover (4, 4), and the blue one shows there.
        assertEquals(0x0000FF, Game.pixel(4, 4));
    }

    @Test
    public void stringsKeepToTheirRoomAndEnd() {
        Game.run(0x3F, 0x7C, 'w', 'o', 'r', 'd', 's', '.', 't', 'x', 't', 0,
                0x3F, 0x50, 2, 3, 0x3F, 0x0D, 2, 3, // "CD" copied over "AB", then "CD|" appended
                0x3F, 0x35, 'X', 2, 0, 0x3F, 0x34, 0, 2, 1, 0x3F, 0x34, 1, 2, 9, // 'X' at 0, g0 at 1, g1 at 9
                0x3F, 0x4F, 3, 0x3F, 0x0D, 2, 3, 0x3F, 0x0D, 3, 2, 0x11); // clear "CD", append each to the other
        // Strings 0 and 1 are built from the copies, appends and character writes above; string 2
        // is the unchanged text loaded from words.txt.
        assertEquals("XDCD||", ScriptUtil.getString(0));
        assertEquals("|X", ScriptUtil.getString(1));
        assertEquals("AB CD EF GH", ScriptUtil.getString(2));
        assertEquals('D', this.g[0]);
        assertEquals(0, this.g[1]);
    }

    @Test
    public void textIsMeasuredLaidOutAndDrawn() {
        ScriptRunner actor = Game.run(0x3F, 0x7C, 'w', 'o', 'r', 'd', 's', '.', 't', 'x', 't', 0,
                0x3F, 0x53, 2, 4, 0x3F, 0x93, 1, 5, 4, 1, 0x15, 0, // g2 = width of string 2, lay it out 16 pixels wide
                0x3F, 0x01, 1, 0x12, 0, 0, 5, 0x3F, 0x1F, 4, 0xE0, 2, 1, 0x11); // red, left of the middle of the screen
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The script result is the string's pixel width times 64 / 16, that is, times 4.
        assertEquals(font.stringWidth("AB CD EF GH") * 64 / 16, this.g[2]);
        assertEquals(4, this.g[0]);
        assertEquals("CD|EF", ScriptUtil.getString(3));
        int left = 0;
        int right = 0;
        // Red pixels are counted in x 60 to 115 and y 80 to 95, split at column 88, which itself
        // counts on neither side.
        for (int x = 60; x < 116; ++x) {
            for (int y = 80; y < 96; ++y) {
                if (Game.pixel(x, y) == 0xFF0000) {
                    left += x < 88 ? 1 : 0;
                    right += x > 88 ? 1 : 0;
                }
            }
        }
        assertTrue(left > 10);
        assertEquals(0, right);
        // The text box ends at x = 88, so its left edge is 88 less the string width, and its
        // height is one line of the small font.
        assertEquals(88 - font.stringWidth("AB CD EF GH"), actor.left);
        assertEquals(font.getHeight(), actor.bottom - actor.top);
        actor = Game.run(0x3F, 0x75, 2, 0x3F, 0x01, 1, 0x12, 0, 0, 5, 0x3F, 0x1F, 5, 0xE0, 2, 1, 0x11); // "CD|EF" in the large font
        // The laid-out "CD|EF" is two lines tall in the large font.
        assertEquals(2 * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(), actor.bottom - actor.top);
    }
}
