/*
 * Holds the static state the script interpreter shares, and the services built on it. Resources
 * are read whole into memory, and key bits become per-frame press and release edges and event
 * flags. Draw calls are queued as int arrays into one of three vectors and replayed by renderTo. A
 * tile map is loaded, cut into tile images and pre-rendered as a background. The camera eases
 * toward a clamped target in 1/128 pixel, and a text file becomes fixed-room editable strings.
 * resetState must run first, since it creates the call stack and draw buffers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class ScriptUtil {
    // State and services shared by all actors: loading, input, draw lists, map, camera and text

    public static int currentActor;
    /**
     * The next free slot of callStack; resetState sets it to 0.
     */
    public static int callSp;
    /**
     * Created with 240 entries by resetState.
     */
    public static int[] callStack;

    /**
     * Raw key bits, one bit per action; beginFrame turns them into the three fields below.
     */
    public static int inputState;
    public static int inputPressed;
    public static int inputReleased;
    public static int inputHeld;

    public static boolean loading;
    public static boolean pumping;
    public static int progress;

    public static int screenW;
    public static int screenH;
    public static int viewW;
    public static int viewH;

    /**
     * Three draw lists. ScriptRunner.backBuf picks the one addCommand fills, frontBuf the one
     * flushLayer sorts, and renderBuf the one renderTo replays.
     */
    private static Vector[] buffers;
    private static int renderBuf;
    private static int fadePercent;
    private static int fadeColor;
    private static int fillColor;
    public static int tintR;
    public static int tintG;
    public static int tintB;
    public static int fontIndex;
    public static boolean lowDetail;
    public static boolean needsRedraw;
    public static boolean fullRedraw;
    public static int exitCode;
    public static int fillX;
    public static int fillY;
    public static int fillW;
    public static int fillH;
    public static int rectX;
    public static int rectY;
    public static int rectW;
    public static int rectH;
    public static boolean rectActive;

    /**
     * Tile size in pixels, taken from the first two bytes of a map file.
     */
    public static int baseTileW;
    public static int baseTileH;
    public static int mapCols;
    public static int mapRows;
    public static int tileStrideX;
    public static int tileStrideY;
    public static int mapSize;
    /**
     * Row-major with mapCols entries per row, so a cell's index is col + row * mapCols.
     */
    public static int[] tileMap;
    public static boolean noMap;
    public static ImageLoader bgLayer;
    public static ImageLoader overlayLayer;
    public static int overlayFrames;
    public static Image[] tileCache;
    private static Image background;

    /**
     * The world pixel at the view's top-left, derived by refreshCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    /**
     * Camera targets, positions, offsets and bounds are in 1/128 pixel, that is, pixels shifted
     * left by 7.
     */
    public static int camTargetX;
    public static int camTargetY;
    public static int camLastX;
    public static int camLastY;
    public static int camOffX;
    public static int camOffY;
    public static int camVelX;
    public static int camVelY;
    public static int scrollMarginX;
    public static int scrollMarginY;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static int tileOffX;
    public static int tileOffY;
    public static boolean inScene;

    public static byte[] textData;
    public static char[] chars;
    /**
     * The start of each string in chars. It has one more entry than there are strings, so the last
     * entry marks the end of the last string's room.
     */
    public static int[] stringStarts;
    /**
     * The measured text width per string, or -1 when it has not been measured or the string has
     * changed since.
     */
    public static int[] stringCache;
    public static int volume;

    // the resource read whole, so that skip skips all that it is asked
    public static InputStream openResource(final String path) {
        final InputStream stream = ScriptUtil.class.getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        try {
            // Copies until read gives 0 or -1. The result is an in-memory stream whose available()
            // reports every byte left, which loadText relies on.
            for (int n = stream.read(buf); n > 0; n = stream.read(buf)) {
                data.write(buf, 0, n);
            }
            stream.close();
        } catch (IOException ex) {
            return null;
        }
        return new ByteArrayInputStream(data.toByteArray());
    }

    public static int readSize(final InputStream stream) throws IOException {
        // Unsigned 16-bit little-endian: bytes 0x14 then 0x01 give 20 + 256 = 276.
        return stream.read() & 0xFF | (stream.read() & 0xFF) << 8;
    }

    public static void readFully(final InputStream stream, final byte[] buf, final int off, final int len) throws IOException {
        // Throws EOFException when fewer than len bytes remain, rather than returning a short
        // count.
        new DataInputStream(stream).readFully(buf, off, len);
    }

    public static void resetState() {
        // The view starts as the whole canvas.
        ScriptUtil.screenW = CGame.canvas.getWidth();
        ScriptUtil.screenH = CGame.canvas.getHeight();
        ScriptUtil.viewW = ScriptUtil.screenW;
        ScriptUtil.viewH = ScriptUtil.screenH;
        ScriptUtil.callStack = new int[240];
        ScriptUtil.callSp = 0;
        // Three empty draw lists, so any buffer index from 0 to 2 is valid.
        ScriptUtil.buffers = new Vector[] {new Vector(), new Vector(), new Vector()};
        ScriptUtil.cameraX = 0;
        ScriptUtil.cameraY = 0;
        // The tint starts white, so commands queued next carry 0xFFFFFF.
        ScriptUtil.tintR = 255;
        ScriptUtil.tintG = 255;
        ScriptUtil.tintB = 255;
        ScriptUtil.fontIndex = 0;
        ScriptUtil.volume = 100;
        // A zero fill size keeps renderTo from drawing the fill rectangle.
        ScriptUtil.fillW = 0;
        ScriptUtil.fillH = 0;
        ScriptUtil.rectActive = false;
    }

    public static void beginFrame() {
        final int state = ScriptUtil.inputState;
        // Pressed bits are those set now but not held last frame, and released bits the reverse.
        // With held 0110 and state 0011, pressed is 0001 and released is 0100.
        ScriptUtil.inputPressed = state & ~ScriptUtil.inputHeld;
        ScriptUtil.inputReleased = ScriptUtil.inputHeld & ~state;
        ScriptUtil.inputHeld = state;
        // An event goes to 1 on its press and to 0 on its release, and otherwise keeps its value.
        // So an event cleared elsewhere stays clear while its key is still held.
        for (int action = 0; action < 32; ++action) {
            if ((ScriptUtil.inputPressed >> action & 0x1) != 0x0) {
                GameState.events[action] = 1;
            } else if ((ScriptUtil.inputReleased >> action & 0x1) != 0x0) {
                GameState.events[action] = 0;
            }
        }
        ScriptUtil.needsRedraw = false;
    }

    // Draw lists: each command holds what it needs at render time

    private static void addCommand(final boolean screen, final int kind, final int x, final int y, final int a, final int b, final int c, final Object data) {
        // The tint is packed as 0xRRGGBB, so 255, 128, 0 gives 0xFF8000. The command holds the
        // screen flag, kind, x, y, three arguments, tint, fade percent, fade colour and font
        // index, in that order; later changes to these settings don't affect commands already
        // queued.
        final int tint = ScriptUtil.tintR << 16 | ScriptUtil.tintG << 8 | ScriptUtil.tintB;
        final int[] command = {screen ? 1 : 0, kind, x, y, a, b, c, tint, ScriptUtil.fadePercent, ScriptUtil.fadeColor, ScriptUtil.fontIndex};
        ScriptUtil.buffers[ScriptRunner.backBuf].addElement(new Object[] {command, data});
    }

    public static void drawFrameAt(final boolean screen, final int frame, final int x, final int y) {
        // Kind 0 keeps the frame number in the first argument.
        ScriptUtil.addCommand(screen, 0, x, y, frame, 0, 0, null);
    }

    public static void drawModel(final boolean screen, final int model, final int x, final int y) {
        ScriptUtil.addCommand(screen, 1, x, y, 0, 0, 0, ScriptRunner.models[model].image);
    }

    public static void drawItem(final boolean screen, final int kind, final int x, final int y, final int alignX, final int alignY, final int textId, final int color) {
        String text;
        if (kind == 5) {
            // Kind 5 prints the two nibbles of textId as decimal numbers joined together: 0x25
            // gives "25" and 0x3C gives "312".
            text = String.valueOf(textId >> 4 & 0xF) + (textId & 0xF);
        } else {
            text = ScriptUtil.getString(textId);
        }
        ScriptUtil.addCommand(screen, kind, x, y, alignX, alignY, color, text);
    }

    public static void drawRect(final boolean screen, final int kind, final int x, final int y, final int w, final int h) {
        // Kind 8 queues nothing. It replaces the single fill rectangle that renderTo draws under
        // everything on each render, in the tint current at this call.
        if (kind == 8) {
            ScriptUtil.fillX = x;
            ScriptUtil.fillY = y;
            ScriptUtil.fillW = w;
            ScriptUtil.fillH = h;
            ScriptUtil.fillColor = ScriptUtil.tintR << 16 | ScriptUtil.tintG << 8 | ScriptUtil.tintB;
            return;
        }
        // renderTo draws kind 6 as an outline and kind 7 as a filled box.
        ScriptUtil.addCommand(screen, kind, x, y, w, h, 0, null);
    }

    public static void setFade(final int percent, final int color) {
        // Only commands queued after this call use the new fade.
        ScriptUtil.fadePercent = percent;
        ScriptUtil.fadeColor = color;
    }

    public static void prepareBuffer(final int n) {
        ScriptUtil.buffers[n].removeAllElements();
    }

    // orders the finished list by layer, keeping the order within a layer
    public static void flushLayer(final int first, final int last) {
        // The layer is command[0], the screen flag, so flushLayer(0, 1) puts world commands before
        // screen ones. Commands whose layer lies outside first..last are dropped, and the list is
        // scanned once per layer.
        final Vector list = ScriptUtil.buffers[ScriptRunner.frontBuf];
        final Vector sorted = new Vector(list.size());
        for (int layer = first; layer <= last; ++layer) {
            for (int i = 0; i < list.size(); ++i) {
                final Object[] command = (Object[]) list.elementAt(i);
                if (((int[]) command[0])[0] == layer) {
                    sorted.addElement(command);
                }
            }
        }
        ScriptUtil.buffers[ScriptRunner.frontBuf] = sorted;
    }

    public static void useBuffer(final int n) {
        ScriptUtil.renderBuf = n;
    }

    public static void renderTo(final Layer layer, final FrameTable frames) {
        final Graphics g = layer.graphics;
        // Graphics.translate is relative, so subtracting the current translation puts the origin
        // exactly at the area's corner.
        g.translate(layer.areaX - g.getTranslateX(), layer.areaY - g.getTranslateY());
        g.setClip(0, 0, layer.areaW, layer.areaH);
        // Drawing order is fill, then background, then the command list, each over the last.
        if (ScriptUtil.fillW > 0 && ScriptUtil.fillH > 0) {
            g.setColor(ScriptUtil.fillColor);
            g.fillRect(ScriptUtil.fillX, ScriptUtil.fillY, ScriptUtil.fillW, ScriptUtil.fillH);
        }
        if (!ScriptUtil.noMap && ScriptUtil.background != null) {
            g.drawImage(ScriptUtil.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (ScriptUtil.rectActive) {
            // clipRect only narrows the area clip. The fill and background were drawn before it
            // and are not cut.
            g.clipRect(ScriptUtil.rectX, ScriptUtil.rectY, ScriptUtil.rectW, ScriptUtil.rectH);
        }
        final Vector list = ScriptUtil.buffers[ScriptUtil.renderBuf];
        for (int i = 0; i < list.size(); ++i) {
            final Object[] entry = (Object[]) list.elementAt(i);
            final int[] command = (int[]) entry[0];
            final int kind = command[1];
            final int x = command[2];
            final int y = command[3];
            // Each command starts in its own captured tint; text may replace it.
            g.setColor(command[7]);
            if (kind == 0) {
                frames.draw(g, command[4], x, y, command[8], command[9]);
            } else if (kind == 1) {
                g.drawImage((Image) entry[1], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (kind == 6) {
                // MIDP drawRect covers width + 1 by height + 1 pixels, so the - 1 gives an outline
                // exactly w by h.
                g.drawRect(x, y, command[4] - 1, command[5] - 1);
            } else if (kind == 7) {
                g.fillRect(x, y, command[4], command[5]);
            } else {
                // Every kind other than 0, 1, 6 and 7 is drawn as text, with its alignment, colour
                // and font.
                ScriptUtil.drawText(g, (String) entry[1], x, y, command[4], command[5], command[6], command[10]);
            }
        }
    }

    // text broken at '|', aligned left/centre/right and top/middle/bottom at (x, y)
    private static void drawText(final Graphics g, final String text, final int x, final int y, final int alignX, final int alignY, final int color, final int font) {
        // The value -32768 keeps the command's tint; any other value goes through
        // ImageLoader.toRgb.
        if (color != -32768) {
            g.setColor(ImageLoader.toRgb(color));
        }
        g.setFont(ScriptUtil.font(font));
        final Vector lines = ScriptUtil.lines(text);
        final int lineHeight = g.getFont().getHeight();
        // alignY 0 puts the block's top at y, 1 centres it and 2 puts its bottom there; three
        // lines of 12 pixels with alignY 1 start at y - 18. alignX 0, 1 or 2 picks the anchor, and
        // any other value throws.
        final int top = y - alignY * lines.size() * lineHeight / 2;
        final int[] anchors = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), x, top + i * lineHeight, Graphics.TOP | anchors[alignX]);
        }
    }

    // Map, tiles and background

    public static boolean loadMap(final String name, final int col, final int row) {
        // The file holds a tile width byte and a tile height byte, then column and row counts as
        // readSize words, then one byte per cell, row by row. The grid grows by col and row so the
        // map sits at that offset, and cells before it stay 0. Returns false when the resource is
        // missing or reading fails.
        final InputStream stream = ScriptUtil.openResource("/" + name + ".map");
        if (stream == null) {
            return false;
        }
        try {
            ScriptUtil.baseTileW = stream.read();
            ScriptUtil.baseTileH = stream.read();
            final int cols = ScriptUtil.readSize(stream);
            final int rows = ScriptUtil.readSize(stream);
            // With col 2 and 18 columns read, mapCols is 20.
            ScriptUtil.mapCols = col + cols;
            ScriptUtil.mapRows = row + rows;
            ScriptUtil.tileStrideX = ScriptUtil.mapCols;
            ScriptUtil.tileStrideY = ScriptUtil.mapRows;
            ScriptUtil.tileMap = new int[ScriptUtil.mapCols * ScriptUtil.mapRows];
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    ScriptUtil.tileMap[(row + y) * ScriptUtil.mapCols + col + x] = stream.read();
                }
            }
            stream.close();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    public static void setupMap() {
        ScriptUtil.mapSize = ScriptUtil.mapCols * ScriptUtil.mapRows;
        if (ScriptUtil.noMap) {
            // With no map, the grid is all zeros at the same size.
            ScriptUtil.tileMap = new int[ScriptUtil.mapSize];
        }
        // Camera positions name the view's centre, so the bounds keep it half a view from each map
        // edge. The shift binds after the subtraction: with viewW 176 and 20 tiles of 16 pixels,
        // boundLeft is 88 << 7 and boundRight is (320 - 88) << 7.
        ScriptUtil.tileOffX = ScriptUtil.viewW >> 1;
        ScriptUtil.tileOffY = ScriptUtil.viewH >> 1;
        ScriptUtil.camOffX = ScriptUtil.tileOffX << 7;
        ScriptUtil.camOffY = ScriptUtil.tileOffY << 7;
        ScriptUtil.boundLeft = ScriptUtil.tileOffX << 7;
        ScriptUtil.boundRight = ScriptUtil.mapCols * ScriptUtil.baseTileW - ScriptUtil.tileOffX << 7;
        ScriptUtil.boundTop = ScriptUtil.tileOffY << 7;
        ScriptUtil.boundBottom = ScriptUtil.mapRows * ScriptUtil.baseTileH - ScriptUtil.tileOffY << 7;
        ScriptUtil.scrollMarginX = ScriptUtil.baseTileW;
        ScriptUtil.scrollMarginY = ScriptUtil.baseTileH;
    }

    public static void buildTileCache() {
        final int tiles = ScriptUtil.bgLayer == null ? 0 : ScriptUtil.bgLayer.size();
        // One slot per bgLayer tile, then overlayFrames slots; a null bgLayer leaves only the
        // overlay slots.
        ScriptUtil.tileCache = new Image[tiles + ScriptUtil.overlayFrames];
        ScriptUtil.refreshTileCache();
    }

    // the tiles of bgLayer, then those of overlayLayer
    public static void refreshTileCache() {
        final int tiles = ScriptUtil.bgLayer == null ? 0 : ScriptUtil.bgLayer.size();
        for (int i = 0; i < ScriptUtil.tileCache.length; ++i) {
            final ImageLoader layer = i < tiles ? ScriptUtil.bgLayer : ScriptUtil.overlayLayer;
            final int tile = i < tiles ? i : i - tiles;
            // Turns a tile number into a sheet cell. A 64-pixel-wide sheet of 16-pixel tiles has 4
            // columns, so tile 5 is cut at (16, 16).
            final int cols = layer.width / ScriptUtil.baseTileW;
            ScriptUtil.tileCache[i] = layer.image(tile % cols * ScriptUtil.baseTileW, tile / cols * ScriptUtil.baseTileH, ScriptUtil.baseTileW, ScriptUtil.baseTileH);
        }
    }

    public static void redrawBackground() {
        if (ScriptUtil.background == null) {
            // Made once, at the view size current on first use.
            ScriptUtil.background = Image.createImage(ScriptUtil.viewW, ScriptUtil.viewH);
        }
        final Graphics g = ScriptUtil.background.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, ScriptUtil.viewW, ScriptUtil.viewH);
        // Rows and columns start at the tile holding the camera's corner and run until a tile
        // begins past the view's far edge, so edge tiles are drawn partly. With cameraX 20 and
        // 16-pixel tiles, drawing starts at column 1, placed at x -4; cells off the map stay
        // black.
        for (int row = ScriptUtil.cameraY / ScriptUtil.baseTileH; row * ScriptUtil.baseTileH < ScriptUtil.cameraY + ScriptUtil.viewH; ++row) {
            for (int col = ScriptUtil.cameraX / ScriptUtil.baseTileW; col * ScriptUtil.baseTileW < ScriptUtil.cameraX + ScriptUtil.viewW; ++col) {
                if (col >= 0 && col < ScriptUtil.mapCols && row >= 0 && row < ScriptUtil.mapRows) {
                    final int tile = ScriptUtil.tileMap[col + row * ScriptUtil.mapCols];
                    // Tile numbers beyond the cache leave their cell black.
                    if (tile < ScriptUtil.tileCache.length) {
                        g.drawImage(ScriptUtil.tileCache[tile], col * ScriptUtil.baseTileW - ScriptUtil.cameraX, row * ScriptUtil.baseTileH - ScriptUtil.cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        ScriptUtil.fullRedraw = false;
    }

    // Camera

    public static void refreshCamera() {
        // Targets are clamped on every call, even in modes 1 and 5, which then leave the camera
        // where it is.
        ScriptUtil.camTargetX = ScriptUtil.clamp(ScriptUtil.camTargetX, ScriptUtil.boundLeft, ScriptUtil.boundRight);
        ScriptUtil.camTargetY = ScriptUtil.clamp(ScriptUtil.camTargetY, ScriptUtil.boundTop, ScriptUtil.boundBottom);
        if (ScriptUtil.cameraMode == 1 || ScriptUtil.cameraMode == 5) {
            return;
        }
        // Each call covers a quarter of the remaining distance: from 0 toward 1024 the steps are
        // 256, 192, 144. The arithmetic shift rounds toward minus infinity.
        ScriptUtil.camVelX = ScriptUtil.camTargetX - ScriptUtil.camLastX >> 2;
        ScriptUtil.camVelY = ScriptUtil.camTargetY - ScriptUtil.camLastY >> 2;
        ScriptUtil.camLastX += ScriptUtil.camVelX;
        ScriptUtil.camLastY += ScriptUtil.camVelY;
        // Subtracting the centre offset and shifting right by 7 gives the view's top-left pixel.
        // cameraMoved is raised only when that pixel changes.
        final int x = ScriptUtil.camLastX - ScriptUtil.camOffX >> 7;
        final int y = ScriptUtil.camLastY - ScriptUtil.camOffY >> 7;
        if (x != ScriptUtil.cameraX || y != ScriptUtil.cameraY) {
            ScriptUtil.cameraX = x;
            ScriptUtil.cameraY = y;
            ScriptRunner.cameraMoved = true;
        }
    }

    // value inside low..high, their middle when high is below low
    private static int clamp(final int value, final int low, final int high) {
        if (high < low) {
            // For example, clamp(5, 10, 4) gives 7.
            return low + high >> 1;
        }
        if (value < low) {
            return low;
        }
        return value > high ? high : value;
    }

    // Text: one string a line of the text file, each in a room of its own in chars

    public static void loadText(final String file) {
        final InputStream stream = ScriptUtil.openResource("/" + file);
        try {
            // available() covers the whole file here, since openResource returns an in-memory
            // stream.
            ScriptUtil.textData = new byte[stream.available()];
            ScriptUtil.readFully(stream, ScriptUtil.textData, 0, ScriptUtil.textData.length);
            stream.close();
        } catch (IOException ex) {
            return;
        }
        final char[] text = new char[ScriptUtil.textData.length];
        final int[] starts = new int[ScriptUtil.textData.length + 2];
        int length = 0;
        int count = 0;
        for (int i = 0; i < ScriptUtil.textData.length; ++i) {
            // Each byte becomes the char with the same code, from 0 to 255.
            final char c = (char) (ScriptUtil.textData[i] & 0xFF);
            if (c == '\n') {
                // A newline closes one string and starts the next at the current length, and
                // carriage returns are dropped. AB, newline, C gives chars ABC, starts 0, 2, 3 and
                // two strings; AB then a newline gives one string, as nothing follows it.
                starts[++count] = length;
            } else if (c != '\r') {
                text[length++] = c;
            }
        }
        if (length > starts[count]) {
            starts[++count] = length;
        }
        ScriptUtil.chars = text;
        ScriptUtil.stringStarts = new int[count + 1];
        System.arraycopy(starts, 0, ScriptUtil.stringStarts, 0, count + 1);
        // Every width starts unmeasured.
        ScriptUtil.stringCache = new int[count];
        for (int i = 0; i < count; ++i) {
            ScriptUtil.stringCache[i] = -1;
        }
    }

    public static int stringLength(final int id) {
        final int start = ScriptUtil.stringStarts[id];
        int end = start;
        // A string ends at its first '\0' or at the end of its room: a room of 5 holding B, Y, E,
        // '\0', O gives length 3.
        while (end < ScriptUtil.stringStarts[id + 1] && ScriptUtil.chars[end] != '\0') {
            ++end;
        }
        return end - start;
    }

    public static String getString(final int id) {
        return new String(ScriptUtil.chars, ScriptUtil.stringStarts[id], ScriptUtil.stringLength(id));
    }

    public static void setString(final int id, final String s) {
        final int start = ScriptUtil.stringStarts[id];
        // The room is fixed by the text file, so a slot loaded as HELLO holds at most five chars
        // and longer strings are cut. A shorter string is ended with '\0', and the cached width is
        // dropped.
        final int room = ScriptUtil.stringStarts[id + 1] - start;
        final int length = Math.min(s.length(), room);
        s.getChars(0, length, ScriptUtil.chars, start);
        if (length < room) {
            ScriptUtil.chars[start + length] = '\0';
        }
        ScriptUtil.stringCache[id] = -1;
    }

    public static void setChar(final int id, final int pos, final char c) {
        // A pos outside the room is ignored. Writing after the string's '\0' changes nothing
        // visible until that '\0' is overwritten.
        if (pos >= 0 && ScriptUtil.stringStarts[id] + pos < ScriptUtil.stringStarts[id + 1]) {
            ScriptUtil.chars[ScriptUtil.stringStarts[id] + pos] = c;
            ScriptUtil.stringCache[id] = -1;
        }
    }

    private static Font font(final int index) {
        final int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        // Index 0 is small, 1 medium and 2 large; any other index throws.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[index]);
    }

    // the lines of a text, broken at '|'
    private static Vector lines(final String text) {
        // "A|B|" gives A, B and an empty line, and text without '|' gives one line.
        final Vector lines = new Vector();
        int start = 0;
        for (int end = text.indexOf('|'); end >= 0; end = text.indexOf('|', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    // the width of the widest line
    public static int textWidth(final int id) {
        // The width is cached per id and measured in the font current at the first call. It stays
        // until setString or setChar resets it to -1.
        if (ScriptUtil.stringCache[id] == -1) {
            final Font font = ScriptUtil.font(ScriptUtil.fontIndex);
            final Vector lines = ScriptUtil.lines(ScriptUtil.getString(id));
            int width = 0;
            for (int i = 0; i < lines.size(); ++i) {
                width = Math.max(width, font.stringWidth((String) lines.elementAt(i)));
            }
            ScriptUtil.stringCache[id] = width;
        }
        return ScriptUtil.stringCache[id];
    }

    public static int textHeight(final int id) {
        // Not cached: the text is split and counted on each call.
        return ScriptUtil.lines(ScriptUtil.getString(id)).size() * ScriptUtil.font(ScriptUtil.fontIndex).getHeight();
    }

    // breaks src into lines of at most width pixels, at spaces where it can, and puts the lines from
    // first on into dest, joined by '|', as many as its room takes; the number of lines of the whole text
    public static int layoutText(final int first, final int dest, final int src, final int width) {
        final Font font = ScriptUtil.font(ScriptUtil.fontIndex);
        final String text = ScriptUtil.getString(src);
        final int room = ScriptUtil.stringStarts[dest + 1] - ScriptUtil.stringStarts[dest];
        final StringBuffer sb = new StringBuffer();
        boolean full = false;
        int lines = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start + 1;
            int space = -1;
            // end is exclusive. The loop grows it while the text through end still fits width,
            // remembering the last space inside. Each line keeps at least one char, even one wider
            // than width.
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                ++end;
            }
            // A cut inside a word moves back to the last space after start; a word with no such
            // space is cut where it stopped fitting.
            if (end < text.length() && text.charAt(end) != ' ' && space > start) {
                end = space;
            }
            // Lines before first are counted but not stored. Once a line would overflow dest's
            // room, later lines are no longer stored but are still counted: a room of 5 with lines
            // AB, CD, EF stores AB|CD and returns 3.
            if (lines >= first && !full) {
                final String line = (sb.length() > 0 ? "|" : "") + text.substring(start, end);
                if (sb.length() + line.length() > room) {
                    full = true;
                } else {
                    sb.append(line);
                }
            }
            ++lines;
            start = end;
            // Spaces after a break are skipped, so no line starts with one.
            while (start < text.length() && text.charAt(start) == ' ') {
                ++start;
            }
        }
        ScriptUtil.setString(dest, sb.toString());
        return lines;
    }
}
