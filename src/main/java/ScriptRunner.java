/*
 * Runs a byte-coded scene script as a set of cooperating actors that all step through the same
 * shared script bytes, each with its own program counter, and also loads scenes, their graphics
 * and saved data. start and loadLevel read one scene's script out of a single resource file. They
 * reload map, frame and image resources only when the names' hashes differ from those remembered
 * in cache, and they reset the actor, effect and queue tables. Each tick walks the draw queue
 * once: actors run execute until an opcode yields or ends them, and effects update. The queue is
 * then partly bubble-sorted by depth plus y and the screen buffers rotate. Scripts share data
 * through globals, the locals of a chosen target actor and a common call stack, and can save a
 * 100-byte header plus a range of strings to a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Each instance is one actor with its own program counter, result register, 20 locals, position in
 * pixels and in 1/128 pixel, map cell and bounding box. The static fields hold what every actor
 * shares: the script bytes, the actor and effect tables and the draw queue.
 */
class ScriptRunner extends ScriptUtil {
    // Script execution (interpreter)

    public static SpriteSet[] models = null;

    /**
     * Slot of models that extended opcodes 136 to 141 load, clear, create, draw into or draw;
     * chosen by extended opcode 139.
     */
    public static int modelIndex;
    /**
     * Per-actor fade passed to ScriptUtil.setFade at the start of every execute call and by
     * extended opcode 36, and copied into each effect this actor spawns.
     */
    private int fadePercent = 100;
    private int fadeColor = 0;
    /**
     * Current opcode, reused for the second byte of an extended (63) instruction; shared by all
     * actors.
     */
    private static int opcode;
    /**
     * Bit mask telling which operands of the current instruction are variable numbers.
     * readByteOperand and readShortOperand test bit 0 and then shift it away, so bit n governs the
     * n-th operand read through them. The value -1 stays -1 under the arithmetic shift and so
     * marks every operand as a variable. Operands read straight from script only check whether the
     * mask is non-zero.
     */
    private static int operandMode;
    /**
     * Bytecode of the loaded scene, shared by every actor; besides instructions it holds data
     * tables that opcodes 28, 29, 38 and 39 read and overwrite in place.
     */
    public static byte[] script;
    /**
     * Number of actor slots handed out so far; spawnActor reuses null slots below it and otherwise
     * grows it, stopping at 79.
     */
    public static int actorCount;
    public static ScriptRunner[] actors;
    public static int queueSize;
    /**
     * Run and draw order for one frame; tick walks the first queueSize entries. A value of 0 or
     * more is an actor slot and -9999 is a placeholder. Any other negative value n names effect
     * slot ~n, so -1 is effect 0 and -3 is effect 2.
     */
    public static int[] actorQueue;
    /**
     * Cleared at the start of each tick and used after the run loop as the number of depth-sort
     * passes. Opcode 49 sets it to 1000 and extended opcode 73 adds to it; anything above 99
     * becomes 9999.
     */
    public static int waitTicks;
    /**
     * Position of tick's loop in actorQueue; enqueue lowers it when it removes an earlier entry,
     * so the loop neither skips nor repeats an entry.
     */
    public static int queueIndex;

    /**
     * Frame table that supplies offsets and sizes for setFrame; loadLevel rebuilds it only when
     * the frame or text file name changes.
     */
    public static FrameTable frames;

    /**
     * Effect slots, at most 125. effectCount is the number of slots handed out; a freed slot is
     * set to null and later reused by extended opcode 125.
     */
    public static Effect[] effects;
    public static int effectCount;

    /**
     * Set by loadLevel so that the next camera follow (extended opcode 15) in camera mode 1 or 5
     * snaps the camera straight onto its target. Cleared there, or by tick when it redraws the
     * background.
     */
    private static boolean dirty;
    /**
     * Resource names set by script opcodes and consumed by loadLevel. A mapName of null or "*"
     * falls back to tileLayerName, and a tile or overlay layer name of null or "*" means that
     * layer is absent.
     */
    public static String textFile;
    public static String tileLayerName;
    public static String overlayLayerName;
    public static String frameFile;
    public static String mapName;
    public static String overlayName;
    /**
     * Ten remembered values that let loadLevel skip reloads. Index 0 holds the tile layer name
     * hash, 1 the overlay layer hash, 2 the frame file hash, 7 the last scene number, 8 the
     * overlay image hash and 9 the text file hash; start fills all of them with -1.
     */
    public static int[] cache;
    /**
     * Cell size this actor uses for movement units and tile lookups; copied from the base tile
     * size at creation and replaced by extended opcode 1 according to the layout mode.
     */
    public int tileW;
    public int tileH;
    /**
     * Indices of three drawing buffers: tick swaps front and back after each frame, and render
     * swaps draw with front before showing draw.
     */
    public static int frontBuf;
    public static int backBuf;
    public static int drawBuf;
    /**
     * First two bytes of allscripts1.bin, read by loadScript before the scene offset table.
     */
    public static int headerA;
    public static int headerB;
    /**
     * Script-wide variables, reached only through resolveVar and setVar.
     */
    public static int[] globals;
    /**
     * 100-byte block that extended opcodes 2 and 3 treat as little-endian 16-bit words, word n at
     * bytes 2n and 2n+1. saveRecords and loadRecords store it as the start of record 1.
     */
    public static byte[] header;
    public static Random random;
    /**
     * Set when the camera position jumps (extended opcodes 15 and 62); tick then redraws the
     * background if a map is loaded.
     */
    public static boolean cameraMoved;

    /**
     * String ids saved after the header: recordCount strings starting at recordBase, both set by
     * extended opcode 50.
     */
    private static int recordBase;
    private static int recordCount;
    public static int spare;

    /**
     * Set by another actor through extended opcode 27; tick frees the slot the next time it
     * reaches this actor instead of running it.
     */
    public boolean removed;
    /**
     * Offset of the next instruction in script. It persists between ticks, so a yielding opcode
     * resumes right after itself on the next frame.
     */
    public int pc;
    private int lastIndex;
    /**
     * Address saved by opcode 22 and jumped to by opcode 13.
     */
    private int labelPc;
    /**
     * Condition and accumulator register: comparisons store 1 or 0 here, arithmetic opcodes leave
     * their result here, and opcodes 1 and 2 and extended 18 and 19 branch on it.
     */
    private int result;
    /**
     * Frame counter for extended opcode 23, wrapped to 0 when it reaches the cycle length.
     */
    private int cycleIndex;
    /**
     * runFrame state: animOffset is the drawn group's distance from the animation base, and
     * holdCount is the number of calls left before it advances.
     */
    private int animOffset;
    private int holdCount;

    /**
     * 1 when the last isVisible call found the actor drawable, otherwise 0; read by extended
     * opcode 75.
     */
    private int visible;
    /**
     * 0 places the actor in world coordinates relative to the camera, with view culling. Any other
     * value, set by extended opcode 1, uses screen coordinates plus offsetX and offsetY and is
     * never culled.
     */
    private int layoutMode;
    /**
     * Culling margin in tiles for tick. -1 means the actor always runs, 0 means it runs only while
     * its box touches the view, and n > 0 widens the view by n tiles on every side.
     */
    public int extend;
    private int lastAnim;
    /**
     * Destination of the last jump or branch taken; callSub uses it as the subroutine entry.
     */
    private int targetPc;
    /**
     * Frame index last set, -1 when none; tick skips its view test while this is -1.
     */
    private int frame;
    /**
     * Position in pixels; an x of -1 marks a freshly spawned actor, which tick runs without a view
     * test.
     */
    public int x;
    public int y;
    public int depth;
    /**
     * Bounding box in the same pixel space as x and y. It is set by setFrame, the draw helpers,
     * runFrame and extended opcode 154, and is used for culling and overlap tests.
     */
    public int left;
    public int right;
    public int top;
    public int bottom;
    /**
     * Where the last visible draw went: camera-relative in layout 0, otherwise the position plus
     * the layout offset.
     */
    private int drawX;

    private int drawY;
    /**
     * Position in 1/128 pixel; x and y are these shifted right by 7, so moves smaller than a pixel
     * accumulate here.
     */
    public int subX;
    public int subY;
    /**
     * Map value of the actor's cell. floorTile holds the value one row below instead once the
     * actor stands on the last pixel row of its cell; both are set by updateTile.
     */
    private int floorTile;

    private int currentTile;
    /**
     * Pixel offset within the current cell, kept between 0 and tile size - 1 by moveActor.
     */
    private int offsetInTileX;

    private int offsetInTileY;
    /**
     * Cell the actor is in, counted in this actor's tileW and tileH.
     */
    private int tileX;

    private int tileY;
    /**
     * Own variables, numbered from 60 in resolveVar and setVar; variables from 128 up address the
     * target actor's copy.
     */
    private int[] locals = new int[20];
    /**
     * Actor slot (0 or more) or ~effect slot that variables from 128 up and several opcodes refer
     * to; -1 when none. Set by scans, spawns and opcode 45.
     */
    private int targetIndex;
    /**
     * Slot of the actor that spawned this one; checked by extended opcode 65 and changed by
     * extended opcode 71.
     */
    private int parent;
    public int slot;
    /**
     * pingPong is the current direction of a bouncing animation; reverse is the direction used on
     * the previous runFrame call.
     */
    private boolean pingPong;
    private boolean reverse;
    /**
     * Screen offset for non-zero layout modes, which centres the layout grid on screen.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Actor slot where the last overlap scan stopped. The next scan starts after it, so repeated
     * scans move through all overlapping actors in turn.
     */
    private int scanIndex;

    static {
        // Defaults before any script sets them: the text file name, 43 globals, an empty save
        // header and no saved strings.
        ScriptRunner.textFile = "text.txt";
        ScriptRunner.globals = new int[43];
        ScriptRunner.header = new byte[100];
        ScriptRunner.random = new Random();
        ScriptRunner.recordBase = 0;
        ScriptRunner.recordCount = 0;
    }

    /**
     * Boots the interpreter. It builds a temporary actor table and loads scene 0's script, then
     * resetActors supplies the real tables with actor 0 running from address 0. The cache is
     * filled with -1 so the first loadLevel reloads everything, and one tick runs at once.
     */
    public static boolean start(final String name) {
        actors = new ScriptRunner[1];
        actors[0] = new ScriptRunner(0, 0);
        loadScript(0, 0);
        cameraX = 0;
        cameraY = 0;
        resetActors();
        cache = new int[10];
        for (int i = 0; i < 10; ++i) {
            cache[i] = -1;
        }
        ScriptUtil.resetState();
        // Buffer roles start as front 0, back 1 and draw 2 before the first tick swaps them.
        frontBuf = 0;
        backBuf = 1;
        drawBuf = 2;
        tick();
        GameState.started = true;
        return true;
    }

    /**
     * Reads scene number scene's bytecode into script. The file starts with two header bytes and a
     * table of 3-byte little-endian offsets, one per scene, counted from the start of that table.
     * For scene 1 with offset 40: skip 3, read 3 (now at byte 8), skip 40 - 3 - 3 = 34 and land at
     * byte 42, which is 2 + 40. A size, one skipped byte and size bytes of script follow. Returns
     * false on a read error.
     */
    public static boolean loadScript(final int scene, final int mode) {
        // Unless GameState.skipGc is set, garbage collection is requested before and after the
        // read.
        if (!GameState.skipGc) {
            System.gc();
            System.gc();
            System.gc();
        }
        final InputStream stream = ScriptUtil.openResource("/allscripts1.bin");
        try {
            headerA = stream.read();
            headerB = stream.read();
            stream.skip(scene * 3);
            stream.skip(((stream.read() & 0xFF) | (stream.read() & 0xFF) << 8 | (stream.read() & 0xFF) << 16) - 3 - scene * 3);
            final int size = ScriptUtil.readSize(stream);
            stream.skip(1L);
            script = new byte[size];
            ScriptUtil.readFully(stream, script, 0, size);
            stream.close();
        } catch (IOException ex) {
            return false;
        }
        if (!GameState.skipGc) {
            System.gc();
            System.gc();
            System.gc();
        }
        return true;
    }

    /**
     * Starts fresh tables: 80 actor slots, 125 effect slots and a 205-entry queue, which is 80 +
     * 125, so every actor and effect fits at once. Actor 0 runs from address 0 and is the only
     * queue entry.
     */
    public static void resetActors() {
        effectCount = 0;
        effects = new Effect[125];
        actorQueue = new int[205];
        queueSize = 1;
        actorCount = 1;
        actors = new ScriptRunner[80];
        actors[0] = new ScriptRunner(0, 0);
        actorQueue[0] = 0;
    }

    /**
     * Paints a loading progress value synchronously and then sleeps 10 ms, but only while pumping
     * is set; extended opcode 225 sets it and the loaders clear it when done. An interrupt during
     * the sleep is ignored.
     */
    public static void showProgress(final int value) {
        if (!pumping) {
            return;
        }
        progress = value;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Switches to another scene during play. It loads the scene's script, reloads frame, image and
     * map resources whose names changed since the last load, and rebuilds the tile cache. It then
     * resets all actors, so actor 0 of the new script starts at address 0. The resource names must
     * already be set by opcodes such as 48 and 51 and extended 0, 16 and 152.
     */
    public void loadLevel(final int scene, final int caller) {
        // Input state is cleared so key presses from the old scene do not carry into the new one.
        ScriptUtil.inputState = 0;
        ScriptUtil.inputPressed = 0;
        ScriptUtil.inputReleased = 0;
        ScriptUtil.inputHeld = 0;
        noMap = false;
        ScriptUtil.loading = true;
        showProgress(0);
        showProgress(5);
        // If the script cannot be read, returns at once; the old actor table and resources stay as
        // they were.
        if (!loadScript(scene, 0)) {
            return;
        }
        cache[7] = scene;
        showProgress(20);
        GameState.layer = null;
        GameState.state = 2;
        // Until resetActors runs, the table holds one placeholder actor and there is no queue, so
        // old actors and the tile cache can be collected during the reload.
        actorCount = 0;
        actors = new ScriptRunner[1];
        actors[0] = new ScriptRunner(0, 0);
        actorQueue = null;
        ScriptUtil.tileCache = null;
        if (!GameState.skipGc) {
            System.gc();
            System.gc();
        }
        if (frameFile != null) {
            // The frame table is rebuilt when either the frame file name or the text file name
            // differs from its remembered hash. The second constructor argument is true when only
            // the text changed: the same frame file with a new text file gives frameHash ==
            // cache[2].
            final int frameHash = frameFile.hashCode();
            final int textHash = ScriptRunner.textFile.hashCode();
            if (frameHash != cache[2] || textHash != cache[9]) {
                frames = null;
                frames = new FrameTable(frameFile, frameHash == cache[2]);
                showProgress(40);
                // Text is reloaded only when text data already exists.
                if (textData != null && textData.length > 0) {
                    ScriptUtil.loadText(ScriptRunner.textFile);
                }
                cache[2] = frameHash;
                cache[9] = textHash;
            }
        }
        showProgress(80);
        ScriptRunner.dirty = true;
        showProgress(85);
        int tileHash = -1;
        int overlayLayerHash = -1;
        int overlayHash = -1;
        // mapName wins unless it is null or "*", in which case the map takes the tile layer's
        // name.
        String map;
        if (ScriptRunner.mapName != null && !ScriptRunner.mapName.equals("*")) {
            map = ScriptRunner.mapName;
        } else {
            map = ScriptRunner.tileLayerName;
        }
        // A null or "*" tile layer name means no map, and tileHash stays -1.
        if (ScriptRunner.tileLayerName != null && !ScriptRunner.tileLayerName.equals("*")) {
            tileHash = ScriptRunner.tileLayerName.hashCode();
            noMap = false;
        } else {
            noMap = true;
        }
        if (ScriptRunner.overlayLayerName != null) {
            overlayLayerHash = ScriptRunner.overlayLayerName.hashCode();
        }
        if (ScriptRunner.overlayName != null) {
            overlayHash = ScriptRunner.overlayName.hashCode();
        }
        boolean reloaded = false;
        // The background image is reloaded when the tile layer name or the overlay image name
        // differs from its cached hash; an overlay image, when named, is attached to the
        // background.
        if (tileHash != cache[0] || overlayHash != cache[8]) {
            bgLayer = null;
            if (!noMap) {
                bgLayer = ImageLoader.load("/" + ScriptRunner.tileLayerName + ".bmp", true);
                if (ScriptRunner.overlayName != null) {
                    bgLayer.attach(0, ImageLoader.load("/" + ScriptRunner.overlayName + ".bmp", false));
                }
            }
            cache[0] = tileHash;
            cache[8] = overlayHash;
            reloaded = true;
        }
        showProgress(90);
        // With a map, setupMap runs only if loadMap succeeds; without one, a 100 by 100 grid of
        // 16-pixel tiles is used.
        if (!noMap) {
            if (loadMap(map, 0, 0)) {
                setupMap();
            }
        } else {
            baseTileW = 16;
            baseTileH = 16;
            mapCols = 100;
            mapRows = 100;
            tileStrideX = 100;
            tileStrideY = 100;
            setupMap();
        }
        // The overlay layer is reloaded when its own name changed or the background was just
        // reloaded. It gets the overlay image when one is named, and otherwise the background
        // layer itself; overlayFrames counts its frames and is 0 when there is no overlay layer.
        if (ScriptRunner.overlayLayerName != null && !ScriptRunner.overlayLayerName.equals("*")) {
            if (overlayLayerHash != cache[1] || reloaded) {
                overlayLayer = ImageLoader.load("/" + ScriptRunner.overlayLayerName + ".bmp", true);
                if (ScriptRunner.overlayName == null) {
                    if (bgLayer != null) {
                        overlayLayer.attach(0, bgLayer);
                    }
                } else {
                    overlayLayer.attach(0, ImageLoader.load("/" + ScriptRunner.overlayName + ".bmp", false));
                }
                overlayFrames = overlayLayer.size();
            }
        } else {
            overlayFrames = 0;
        }
        // Remembered even when no overlay layer is loaded, as -1 for a null name.
        cache[1] = overlayLayerHash;
        // A background that loaded no frames is dropped.
        if (bgLayer != null && bgLayer.size() == 0) {
            bgLayer = null;
        }
        showProgress(95);
        if (ScriptUtil.tileCache == null) {
            ScriptUtil.buildTileCache();
        } else {
            ScriptUtil.refreshTileCache();
        }
        showProgress(97);
        // Fresh actor tables. Actor 0 gets extend -1 so it is never culled, and drawing waits for
        // inScene, which the camera opcodes set.
        resetActors();
        actors[0].extend = -1;
        inScene = false;
        needsRedraw = false;
        if (GameState.layer == null) {
            GameState.layer = new Layer(ScriptUtil.screenW, ScriptUtil.screenH);
            GameState.layer.clear(0, 0, 0);
            ImageLoader.setAlpha(100, 0);
            GameState.layer.resize(0, 0, ScriptUtil.screenW, ScriptUtil.screenH);
        }
        showProgress(100);
        // The tile layer and overlay image names are consumed. A later load that does not set the
        // tile layer again runs with no map, and one that names no overlay image reloads the
        // background without it.
        tileLayerName = null;
        overlayName = null;
        ScriptUtil.loading = false;
        pumping = false;
    }

    /**
     * Creates an actor in slot slot that starts at address pc, uses the base tile size and has no
     * target.
     */
    ScriptRunner(final int pc, final int slot) {
        this.pc = pc;
        tileW = baseTileW;
        tileH = baseTileH;
        targetIndex = -1;
        lastIndex = -1;
        this.slot = slot;
    }

    /**
     * Runs one frame. Each queue entry in turn runs an actor, updates an effect or is skipped, so
     * the queue order is also the order things are drawn in. An actor runs through execute until
     * it yields; callSub and returnFromCall may pass control to another actor through
     * currentActor, which keeps the inner loop going. Afterwards the queue is depth-sorted and the
     * buffers swap. If CGame.running is cleared mid-frame, it returns without sorting or swapping.
     */
    public static void tick() {
        int first = 0;
        int second = 0;
        ScriptUtil.beginFrame();
        waitTicks = 0;
        cameraMoved = false;
        GameState.frameCount++;
        queueIndex = 0;
        while (queueIndex < queueSize) {
            final int entry = actorQueue[queueIndex];
            skipEntry:
            {
                // Placeholder entries (-9999) are passed over here.
                if (entry != -9999) {
                    if (!CGame.running) {
                        return;
                    }
                    if (entry >= 0) {
                        if (actors[entry] != null) {
                            // Removal is completed here: a removed actor's slot is freed and the
                            // actor is not run.
                            if (actors[entry].removed) {
                                actors[entry] = null;
                            } else {
                                final int extend = actors[entry].extend;
                                // Actors with extend -1, with x still -1 or with no frame always
                                // run; the others run only when their box meets the view grown by
                                // extend tiles. For example, extend 2 with 16-pixel tiles adds 32
                                // pixels on each side.
                                if (extend != -1 && actors[entry].x != -1 && actors[entry].frame != -1) {
                                    int marginY = 0;
                                    int marginX = 0;
                                    if (actors[entry].extend > 0) {
                                        marginX = extend * baseTileW;
                                        marginY = extend * baseTileH;
                                    }
                                    // actors outside the view (plus margin) are not run
                                    if (actors[entry].right < cameraX - marginX || actors[entry].left > cameraX + viewW + marginX || actors[entry].top > cameraY + viewH + marginY || actors[entry].bottom < cameraY - marginY) {
                                        break skipEntry;
                                    }
                                }
                                // execute resets currentActor to -1 on entry, so this loop ends
                                // unless a call or return passed control to another actor.
                                currentActor = entry;
                                do {
                                    final boolean finished = actors[currentActor].execute(currentActor);
                                    if (!CGame.running) {
                                        return;
                                    }
                                    // A finished actor frees the slot of this queue entry, even
                                    // when the call chain had moved to a different actor.
                                    if (finished) {
                                        actors[entry] = null;
                                    }
                                } while (currentActor != -1);
                                // The call stack is emptied after each entry, so no call stays
                                // pending from one entry to the next.
                                callSp = 0;
                            }
                        }
                    } else {
                        // Negative entries name effect ~entry. An effect that enqueue marked
                        // deferred skips exactly one update; either way the frame needs redrawing.
                        final int effect = ~entry;
                        if (effects[effect] != null) {
                            needsRedraw = true;
                            if (effects[effect].deferred) {
                                effects[effect].deferred = false;
                            } else {
                                effects[effect].update();
                            }
                        }
                    }
                }
            }
            ++queueIndex;
        }
        // Anything over 99 passes means a full sort: 9999 passes is more than a 205-entry queue
        // can need.
        if (waitTicks > 99) {
            waitTicks = 9999;
        }
        // bubble sort of the queue by depth, skipping freed entries
        boolean sorted = false;
        // Sorting stops early once a pass makes no swap. Without opcode 49 or extended opcode 73
        // this frame, waitTicks is 0 and no pass runs.
        for (int pass = 0; pass < waitTicks && !sorted; ++pass) {
            sorted = true;
            final int last = queueSize - 1;
            for (int pos = 0; pos < last; ++pos) {
                // Find the first live entry at or after pos. Freed actors and effects are jumped
                // over, and pos moves with them so the outer loop does not revisit them.
                int firstPos = pos;
                boolean skipped;
                do {
                    skipped = false;
                    if (firstPos > last) {
                        break;
                    }
                    first = actorQueue[firstPos];
                    if (first >= 0) {
                        if (actors[first] == null) {
                            skipped = true;
                            firstPos++;
                            pos++;
                        }
                    } else if (effects[~first] == null) {
                        skipped = true;
                        firstPos++;
                        pos++;
                    }
                } while (skipped);
                if (firstPos > last) {
                    break;
                }
                // Then find the next live entry after it; the pair is compared even if freed
                // entries lie between them.
                int secondPos = firstPos + 1;
                do {
                    skipped = false;
                    if (secondPos > last) {
                        break;
                    }
                    second = actorQueue[secondPos];
                    if (second >= 0) {
                        if (actors[second] == null) {
                            skipped = true;
                            secondPos++;
                            pos++;
                        }
                    } else if (effects[~second] == null) {
                        skipped = true;
                        secondPos++;
                        pos++;
                    }
                } while (skipped);
                if (secondPos > last) {
                    break;
                }
                // The sort key is depth + y. Depths from opcodes 49 and 86 and from effects are
                // shifted left by 16, so depth decides first and y only orders equal depths. Depth
                // 1 at y 100 gives 65636 while depth 0 at y 500 gives 500, so the second one comes
                // earlier in the queue.
                int firstDepth;
                if (first >= 0) {
                    firstDepth = actors[first].depth + actors[first].y;
                } else {
                    firstDepth = effects[~first].depth + effects[~first].posY;
                }
                int secondDepth;
                if (second >= 0) {
                    secondDepth = actors[second].depth + actors[second].y;
                } else {
                    secondDepth = effects[~second].depth + effects[~second].posY;
                }
                // Ascending order: the larger key moves toward the end of the queue.
                if (firstDepth > secondDepth) {
                    actorQueue[firstPos] = second;
                    actorQueue[secondPos] = first;
                    sorted = false;
                }
            }
        }
        // The background is redrawn only when the camera jumped this frame and a map exists.
        if (!noMap && ScriptRunner.cameraMoved) {
            ScriptRunner.dirty = false;
            ScriptUtil.redrawBackground();
        }
        // The finished back buffer becomes the front one, and the new back buffer is prepared for
        // the next frame.
        final int swap = ScriptRunner.frontBuf;
        ScriptRunner.frontBuf = ScriptRunner.backBuf;
        ScriptRunner.backBuf = swap;
        ScriptUtil.flushLayer(0, 31);
        ScriptUtil.flushLayer(0, 31);
        ScriptUtil.prepareBuffer(ScriptRunner.backBuf);
    }

    /**
     * Reads a zero-terminated string starting at pc and leaves pc after the terminator. Each byte
     * becomes one char with sign extension, so only bytes 0 to 127 keep their own code; byte 0x41
     * gives 'A'.
     */
    public String readString() {
        final StringBuffer sb = new StringBuffer();
        while (script[pc] != 0) {
            sb.append((char) script[pc++]);
        }
        ++pc;
        return sb.toString();
    }

    /**
     * Reads one signed byte operand. If bit 0 of operandMode is set, the byte is a variable number
     * and that variable's value is returned instead. The bit is then shifted away so the next
     * operand tests the next bit; mode 0b101 makes the first and third operands variables.
     */
    private int readByteOperand() {
        int n = script[pc++];
        if ((ScriptRunner.operandMode & 0x1) != 0x0) {
            n = resolveVar(n);
        }
        ScriptRunner.operandMode >>= 1;
        return n;
    }

    /**
     * Reads a little-endian 16-bit operand with a signed high byte: bytes 0x34, 0x12 give 0x1234,
     * and 0xFF, 0xFF give -1. As a variable, only the low byte picks the variable, because
     * resolveVar masks with 0xFF.
     */
    private int readShortOperand() {
        int n = script[pc + 1] << 8 | (script[pc] & 0xFF);
        pc += 2;
        if ((ScriptRunner.operandMode & 0x1) != 0x0) {
            n = resolveVar(n);
        }
        ScriptRunner.operandMode >>= 1;
        return n;
    }

    /**
     * Same operand as an unsigned value from 0 to 65535, used for script addresses; a resolved
     * variable value is masked too, so -1 becomes 65535.
     */
    private int readUnsignedShort() {
        return this.readShortOperand() & 0xFFFF;
    }

    // 0-59: globals, 60-119: own locals, 120-127: globals 35-42, 128+: locals of the target actor
    private int resolveVar(final int var) {
        // The variable number is masked to 0-255, so a negative byte such as -1 means variable
        // 255.
        final int index = var & 0xFF;
        if (index < 60) {
            return ScriptRunner.globals[index];
        }
        if (index < 120) {
            return locals[index - 60];
        }
        if (index < 128) {
            return ScriptRunner.globals[index - 120 + 35];
        }
        // Any failure reading the target actor's locals, such as having no target, yields 0.
        try {
            return actors[targetIndex].locals[index - 128];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Writes a variable using the same numbering as resolveVar; a write to the target actor's
     * locals that fails is dropped.
     */
    private void setVar(final int var, final int value) {
        final int index = var & 0xFF;
        if (index < 60) {
            ScriptRunner.globals[index] = value;
            return;
        }
        if (index < 120) {
            locals[index - 60] = value;
            return;
        }
        if (index < 128) {
            ScriptRunner.globals[index - 120 + 35] = value;
            return;
        }
        try {
            actors[targetIndex].locals[index - 128] = value;
        } catch (Exception ex) {
        }
    }

    /**
     * Converts script distance units to 1/128 pixel. One unit is 1/64 of a tile, so the result is
     * n * tileW * 2; with 16-pixel tiles, 4 units give 128, which is one pixel.
     */
    public int toPixelX(final int n) {
        return n * this.tileW << 1;
    }

    /**
     * Same conversion vertically, with tileH.
     */
    public int toPixelY(final int n) {
        return n * this.tileH << 1;
    }

    /**
     * Inverse of toPixelY: turns a 1/128-pixel value back into 1/64-tile units. With tileH 16,
     * subY 2048 (y 16) gives 1024 / 16 = 64, one whole tile.
     */
    public int toTileY(final int n) {
        return (n >> 1) / this.tileH;
    }

    /**
     * Inverse of toPixelX, with tileW.
     */
    public int toTileX(final int n) {
        return (n >> 1) / this.tileW;
    }

    /**
     * Selects a frame and recomputes the bounding box from the frame table's offset and size
     * around x and y; it does not draw.
     */
    private void setFrame(final int frame) {
        this.frame = frame;
        this.left = this.x + ScriptRunner.frames.offsetX(this.frame);
        this.top = this.y + ScriptRunner.frames.offsetY(this.frame);
        this.right = this.left + ScriptRunner.frames.width(this.frame);
        this.bottom = this.top + ScriptRunner.frames.height(this.frame);
    }

    /**
     * Computes drawX and drawY and reports whether to draw. Nothing is drawn before a camera
     * opcode sets inScene. In layout 0 the box is tested against the view and rejected only when
     * it lies wholly to one side; other layouts are always drawn.
     */
    private boolean isVisible() {
        visible = 0;
        if (!inScene) {
            return false;
        }
        if (layoutMode == 0) {
            drawX = this.x - cameraX;
            drawY = this.y - cameraY;
            if (this.left > cameraX + viewW) {
                return false;
            }
            if (this.top > cameraY + viewH) {
                return false;
            }
            if (this.left < cameraX && this.right < cameraX) {
                return false;
            }
            if (this.top < cameraY && this.bottom < cameraY) {
                return false;
            }
        } else {
            drawX = this.x + offsetX;
            drawY = this.y + offsetY;
        }
        visible = 1;
        return true;
    }

    /**
     * Draws the current frame when visible and flags the screen for redrawing.
     */
    private void drawFrame() {
        if (!this.isVisible()) {
            return;
        }
        ScriptUtil.drawFrameAt(layoutMode != 0, this.frame, drawX, drawY);
        needsRedraw = true;
    }

    /**
     * Draws an item of the given kind at x and y. For kind 4, the box is first widened by the
     * text's size so the visibility test covers the whole text. alignX 1 centres it and 2 ends it
     * at x; alignY 1 centres it and 2 ends it at y. For other kinds the box is the single point x,
     * y.
     */
    private void drawRegion(final int kind, final int alignX, final int alignY, final int textId, final int color) {
        this.right = (this.left = this.x);
        this.bottom = (this.top = this.y);
        if (kind == 4) {
            final int width = ScriptUtil.textWidth(textId);
            switch (alignX) {
                case 0: {
                    this.right += width;
                }
                case 1: {
                    this.left -= width >> 1;
                    this.right += width >> 1;
                    break;
                }
                case 2: {
                    this.left -= width;
                    break;
                }
            }
            final int textHeight = ScriptUtil.textHeight(textId);
            switch (alignY) {
                case 0: {
                    this.bottom += textHeight;
                    this.top -= textHeight >> 1;
                    this.bottom += textHeight >> 1;
                    break;
                }
                case 1: {
                    this.top -= textHeight >> 1;
                    this.bottom += textHeight >> 1;
                    break;
                }
                case 2: {
                    this.top -= textHeight;
                    break;
                }
            }
        }
        if (!this.isVisible()) {
            return;
        }
        ScriptUtil.drawItem(layoutMode != 0, kind, drawX, drawY, alignX, alignY, textId, color);
        needsRedraw = true;
    }

    /**
     * Draws a width by boxHeight rectangle anchored at x and y; alignX and alignY of 1 centre it
     * and 2 put its right or bottom edge at the position. Kind -1 is skipped in low detail. Kind 8
     * with both sizes 0 clears ScriptUtil's fill area instead of drawing.
     */
    private void drawBox(final int kind, final int width, final int boxHeight, final int alignX, final int alignY) {
        if (kind == -1 && ScriptUtil.lowDetail) {
            return;
        }
        if (kind == 8 && width == 0 && boxHeight == 0) {
            ScriptUtil.fillX = 0;
            ScriptUtil.fillY = 0;
            ScriptUtil.fillW = 0;
            ScriptUtil.fillH = 0;
            return;
        }
        final int x = this.x;
        final int y = this.y;
        this.right = (this.left = this.x);
        this.bottom = (this.top = this.y);
        if (alignX == 1) {
            this.left -= width >> 1;
        } else if (alignX == 2) {
            this.left -= width;
        }
        this.right = this.left + width;
        if (alignY == 1) {
            this.top -= boxHeight >> 1;
        } else if (alignY == 2) {
            this.top -= boxHeight;
        }
        this.bottom = this.top + boxHeight;
        // x and y move to the box's top-left corner only for isVisible, so drawX and drawY locate
        // that corner, and are then restored.
        this.x = this.left;
        this.y = this.top;
        final boolean shown = this.isVisible();
        this.x = x;
        this.y = y;
        if (!shown) {
            return;
        }
        ScriptUtil.drawRect(layoutMode != 0, kind, drawX, drawY, width, boxHeight);
        needsRedraw = true;
    }

    /**
     * Draws models[model] aligned as in drawBox, with the same temporary move of x and y so the
     * draw position is the model's top-left corner.
     */
    private void drawModel(final int model, final int alignX, final int alignY) {
        final int x = this.x;
        final int y = this.y;
        final int width = ScriptRunner.models[model].width();
        final int modelHeight = ScriptRunner.models[model].height();
        if (alignX == 1) {
            this.x -= width >> 1;
        } else if (alignX == 2) {
            this.x -= width;
        }
        if (alignY == 1) {
            this.y -= modelHeight >> 1;
        } else if (alignY == 2) {
            this.y -= modelHeight;
        }
        this.left = this.x;
        this.top = this.y;
        this.right = this.left + width;
        this.bottom = this.top + modelHeight;
        final boolean shown = this.isVisible();
        this.x = x;
        this.y = y;
        if (!shown) {
            return;
        }
        ScriptUtil.drawModel(layoutMode != 0, model, drawX, drawY);
        needsRedraw = true;
    }

    /**
     * Shows a frame. Unless keepBuffers is set, the draw buffer swaps with the latest finished
     * front buffer, so the newest completed frame is shown.
     */
    public static void render(final Layer layer, final boolean keepBuffers) {
        if (!keepBuffers) {
            final int swap = ScriptRunner.drawBuf;
            ScriptRunner.drawBuf = ScriptRunner.frontBuf;
            ScriptRunner.frontBuf = swap;
        }
        ScriptUtil.useBuffer(ScriptRunner.drawBuf);
        ScriptUtil.renderTo(layer, ScriptRunner.frames);
    }

    /**
     * Moves the actor by dx and dy in 1/64-tile units (see toPixelX), keeping sub-pixel precision
     * in subX and subY. The whole-pixel change moves the bounding box and the in-cell offset, and
     * crossing cells carries into tileX and tileY. With 16-pixel tiles, offsetInTileX 15 and a
     * 3-pixel move right make the offset 18, which wraps to 2 with tileX one higher.
     */
    void moveActor(final int dx, final int dy) {
        if (dx != 0) {
            this.subX += this.toPixelX(dx);
        }
        if (dy != 0) {
            this.subY += this.toPixelY(dy);
        }
        final int x = this.x;
        this.x = this.subX >> 7;
        // shiftX is old minus new, so subtracting it shifts the box by the actual move.
        final int shiftX = x - this.x;
        this.left -= shiftX;
        this.right -= shiftX;
        final int y = this.y;
        this.y = this.subY >> 7;
        final int shiftY = y - this.y;
        this.top -= shiftY;
        this.bottom -= shiftY;
        offsetInTileX -= shiftX;
        while (offsetInTileX < 0) {
            offsetInTileX += this.tileW;
            tileX--;
        }
        while (offsetInTileX >= this.tileW) {
            offsetInTileX -= this.tileW;
            tileX++;
        }
        offsetInTileY -= shiftY;
        while (offsetInTileY < 0) {
            offsetInTileY += this.tileH;
            tileY--;
        }
        while (offsetInTileY >= this.tileH) {
            offsetInTileY -= this.tileH;
            tileY++;
        }
        this.updateTile();
    }

    /**
     * Refreshes currentTile and floorTile from tileMap; skipped in screen layouts and when there
     * is no map. A cell index outside the map, or an out-of-range cell below it, is read as cell
     * 0.
     */
    void updateTile() {
        if (layoutMode != 0) {
            return;
        }
        if (noMap) {
            return;
        }
        int cell = tileX + tileY * mapCols;
        if (cell >= mapSize || cell < 0) {
            cell = 0;
        }
        this.currentTile = (floorTile = tileMap[cell]);
        if (offsetInTileY >= this.tileH - 1) {
            int below = cell + tileStrideX;
            if (below >= mapSize || below < 0) {
                below = 0;
            }
            this.floorTile = tileMap[below];
        }
    }

    /**
     * Restores saved data from record 1 of the record store. The first 100 bytes become header,
     * and each of recordCount 10-byte blocks becomes one string from id recordBase on. The store
     * is not created when missing. Returns false if it cannot be opened, is empty or cannot be
     * read.
     */
    public static boolean loadRecords() {
        ScriptUtil.loading = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        RecordStore store;
        int numRecords;
        try {
            store = RecordStore.openRecordStore("Elocom", false);
            numRecords = store.getNumRecords();
        } catch (Exception ex) {
            ScriptUtil.loading = false;
            return false;
        }
        if (numRecords == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            ScriptUtil.loading = false;
            return false;
        }
        try {
            final byte[] record = store.getRecord(1);
            for (int i = 0; i < 100; ++i) {
                ScriptRunner.header[i] = record[i];
                if (i % 21 == 0) {
                    showProgress(15 + 15 * i / 100);
                }
            }
            // recordBase and recordCount must match the values used when saving. If they ask for
            // more blocks than the record holds, the array read fails and false is returned.
            for (int j = 0; j < ScriptRunner.recordCount; ++j) {
                // Block j occupies bytes 100 + 10j to 109 + 10j, and its last byte holds the
                // length; block 2 is bytes 120 to 129, with the length at 129.
                final int length = record[100 + j * 10 + 10 - 1] & 0xFF;
                final StringBuffer sb = new StringBuffer();
                sb.setLength(length);
                for (int k = 0; k < length; ++k) {
                    sb.setCharAt(k, (char) record[100 + j * 10 + k]);
                }
                ScriptUtil.setString(ScriptRunner.recordBase + j, sb.toString());
                if (j % (ScriptRunner.recordCount / 5 + 1) == 0) {
                    showProgress(50 + 0 * j / ScriptRunner.recordCount);
                }
            }
            showProgress(80);
        } catch (Exception ex) {
            ScriptUtil.loading = false;
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ScriptUtil.loading = false;
            return false;
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        ScriptUtil.loading = false;
        ScriptUtil.pumping = false;
        return true;
    }

    /**
     * Writes header and the chosen strings as one record in the layout loadRecords reads. The old
     * store is deleted first, ignoring failure, and then opened with creation. Returns true when
     * the record was written; the store is closed either way.
     */
    public static boolean saveRecords() {
        RecordStore store = null;
        ScriptUtil.loading = true;
        showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        boolean saved;
        try {
            try {
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception ex) {
            }
            store = RecordStore.openRecordStore("Elocom", true);
            final int numRecords = store.getNumRecords();
            // 100 bytes of save data followed by 10 bytes per saved string (last byte holds the length)
            final byte[] record = new byte[100 + ScriptRunner.recordCount * 10];
            for (int i = 0; i < 100; ++i) {
                record[i] = ScriptRunner.header[i];
                if (i % 21 == 0) {
                    showProgress(15 + 15 * i / 100);
                }
            }
            for (int j = 0; j < ScriptRunner.recordCount; ++j) {
                // Strings longer than 9 characters are cut to 9, leaving the last byte for the
                // length; each char keeps only its low 8 bits.
                int length = ScriptUtil.stringLength(ScriptRunner.recordBase + j);
                if (length >= 10) {
                    length = 9;
                }
                for (int l = 0; l < length; ++l) {
                    record[100 + j * 10 + l] = (byte) ScriptUtil.chars[ScriptUtil.stringStarts[ScriptRunner.recordBase + j] + l];
                }
                record[100 + j * 10 + 10 - 1] = (byte) length;
                if (j % (ScriptRunner.recordCount / 5 + 1) == 0) {
                    showProgress(50 + 0 * j / ScriptRunner.recordCount);
                }
            }
            // If the store survived the delete and still has records, record 1 is overwritten;
            // otherwise a new record is added.
            if (numRecords > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            System.err.println("rmssize: " + ScriptRunner.header.length);
            saved = true;
            showProgress(80);
        } catch (Exception ex) {
            saved = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        showProgress(85);
        showProgress(90);
        showProgress(95);
        ScriptUtil.loading = false;
        ScriptUtil.pumping = false;
        return saved;
    }

    /**
     * Vibrates for duration milliseconds when the device supports it and the player allows it,
     * returning the display's answer; otherwise returns false.
     */
    public boolean vibrate(final int mode, final int duration) {
        if (!CGame.hasVibrate) {
            return false;
        }
        if (!CGame.vibrateOn) {
            return false;
        }
        return CGame.display.vibrate(duration);
    }

    /**
     * Puts the actor at the horizontal centre of cell tileX and clears the frame. With tileW 16
     * and tileX 3: offset 8, x 56, subX 7168.
     */
    private void resetX() {
        this.frame = -1;
        this.offsetInTileX = this.tileW >> 1;
        this.x = this.tileX * this.tileW + this.offsetInTileX;
        this.subX = this.x << 7;
    }

    /**
     * Same for the vertical axis, with tileY and tileH.
     */
    private void resetY() {
        this.frame = -1;
        this.offsetInTileY = this.tileH >> 1;
        this.y = this.tileY * this.tileH + this.offsetInTileY;
        this.subY = this.y << 7;
    }

    /**
     * Pops the three-entry frame pushed by callSub (caller slot, return address high byte, low
     * byte), restores this actor's pc and leaves callSp at the frame's base. Returns false when
     * the caller is this same actor, so execution continues here. Otherwise currentActor becomes
     * the caller and true makes execute yield, so tick's loop resumes the caller.
     */
    boolean returnFromCall() {
        --callSp;
        // callSp points one past the top. The pre-decrement reaches the low byte, and
        // left-to-right evaluation reads it before the high byte.
        final int address = callStack[callSp--] & 0xFF | (callStack[callSp--] & 0xFF) << 8;
        final int caller = callStack[callSp];
        actors[slot].pc = (address & 0xFFFF);
        if (caller == slot) {
            return false;
        }
        currentActor = caller;
        return true;
    }

    /**
     * Pushes the running actor's slot, then the given actor's current pc as high and low byte, and
     * points that actor at targetPc. A call into the running actor itself returns false; otherwise
     * currentActor names the other actor and true is returned. Opcode 7 passes its own slot, so
     * the return address is the pc just after the call's operand.
     */
    boolean callSub(final int actor) {
        callStack[callSp++] = slot;
        final int address = actors[actor].pc;
        callStack[callSp++] = address >> 8;
        callStack[callSp++] = address;
        actors[actor].pc = targetPc;
        if (actor == slot) {
            return false;
        }
        currentActor = actor;
        return true;
    }

    /**
     * Starts a new actor at address pc with the given depth and this actor as parent. The highest
     * null slot below actorCount is reused; otherwise a new slot is added, and nothing happens
     * once actorCount reaches 79. targetIndex is left on the child, so variables from 128 up then
     * address its locals.
     */
    public void spawnActor(final int pc, final int depth) {
        targetIndex = -1;
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] == null) {
                targetIndex = i;
            }
        }
        if (targetIndex == -1) {
            if (actorCount >= 79) {
                return;
            }
            targetIndex = actorCount;
            // A new slot also writes its index at queue position actorCount + effectCount before
            // enqueue appends the actor.
            ScriptRunner.actorQueue[actorCount + ScriptRunner.effectCount] = targetIndex;
            actorCount++;
        }
        actors[targetIndex] = new ScriptRunner(pc, targetIndex);
        // An x of -1 keeps tick from culling the child until the script positions it.
        actors[targetIndex].x = -1;
        actors[targetIndex].parent = slot;
        actors[targetIndex].depth = depth;
        this.enqueue(targetIndex);
    }

    /**
     * Moves an entry to the end of the queue. The queue is first compacted: any earlier copy of
     * the entry and any entry whose actor or effect slot is null are removed, and later entries
     * shift down. If tick is at index 5 and index 2 is removed, queueIndex drops to 4, so tick's
     * increment still lands on the entry after the current one.
     */
    void enqueue(final int entry) {
        for (int i = 0; i < ScriptRunner.queueSize; ++i) {
            final int queued = ScriptRunner.actorQueue[i];
            if (queued == entry || (queued >= 0 && actors[queued] == null) || (queued < 0 && effects[~queued] == null)) {
                System.arraycopy(ScriptRunner.actorQueue, i + 1, ScriptRunner.actorQueue, i, ScriptRunner.queueSize - i - 1);
                ScriptRunner.actorQueue[--ScriptRunner.queueSize] = 0;
                if (ScriptRunner.queueIndex > i) {
                    --ScriptRunner.queueIndex;
                }
                // Check index i again, since it now holds the entry that slid down.
                --i;
            }
        }
        ScriptRunner.actorQueue[ScriptRunner.queueSize++] = entry;
        // An effect whose key is below this actor's depth + y is marked deferred, so tick skips
        // its update when it reaches the effect this frame.
        if (entry < 0) {
            final int actorDepth = this.depth + this.y;
            if (effects[~entry].depth + effects[~entry].posY < actorDepth) {
                effects[~entry].deferred = true;
            }
        }
    }

    /**
     * Places the actor at px, py measured from an anchor chosen by align. Bits 0-1 pick the left
     * (0), centre (1) or right edge (2, 3); bits 2-3 pick the top (0), centre (4) or bottom edge
     * (8, 12). The anchor is taken from the view in layout 0, where the camera position is added,
     * or from the whole screen. For align 5, layout 0, a 176 by 160 view and px, py of 0: cameraX
     * + 88, cameraY + 80.
     */
    private void setPosition(int px, int py, final int align) {
        switch (align & 0x3) {
            case 1: {
                if (layoutMode == 0) {
                    px += viewW >> 1;
                    break;
                }
                px += screenW >> 1;
                break;
            }
            case 2:
            case 3: {
                if (layoutMode == 0) {
                    px += viewW;
                    break;
                }
                px += screenW;
                break;
            }
        }
        switch (align & 0xC) {
            case 4: {
                if (layoutMode == 0) {
                    py += viewH >> 1;
                    break;
                }
                py += screenH >> 1;
                break;
            }
            case 8:
            case 12: {
                if (layoutMode == 0) {
                    py += viewH;
                    break;
                }
                py += screenH;
                break;
            }
        }
        if (layoutMode == 0) {
            px += cameraX;
            py += cameraY;
        }
        // The layout offset is subtracted here because isVisible adds it back in non-zero layouts;
        // the sub-pixel position and cell follow from the result.
        this.x = px - offsetX;
        this.y = py - offsetY;
        this.subX = this.x << 7;
        this.subY = this.y << 7;
        // Cell values are left unchanged when the tile size is not positive.
        if (tileW > 0 && tileH > 0) {
            tileX = this.x / tileW;
            tileY = this.y / tileH;
            offsetInTileX = this.x % tileW;
            offsetInTileY = this.y % tileH;
        }
    }

    /**
     * Frees every effect whose position lies in the tile-sized area starting at px, py, and counts
     * them in result. Their queue entries stay and are skipped once the slot is null.
     */
    void removeEffectsIn(final int px, final int py) {
        result = 0;
        for (int i = 0; i < ScriptRunner.effectCount; ++i) {
            if (effects[i] != null && effects[i].posX >= px && effects[i].posX < px + tileW && effects[i].posY >= py && effects[i].posY < py + tileH) {
                effects[i] = null;
                ++result;
            }
        }
    }

    /**
     * Plays one step of a frame animation, reading base frame, frame count, step, hold and mask.
     * Each call draws the group of step frames at base + animOffset, and animOffset advances by
     * step after hold calls; a negative hold plays backwards, and bounce reverses at each end.
     * With base 10, count 4, step 2, hold 3 and mask 3, frames 10 and 11 show for three calls,
     * then 12 and 13, and after 16 and 17 it wraps to 10.
     */
    void runFrame(final boolean bounce) {
        int minLeft = 0;
        int maxRight = 0;
        int minTop = 0;
        int maxBottom = 0;
        final int anim = readByteOperand();
        final int frameCount = readByteOperand();
        final int step = readByteOperand();
        boolean found = false;
        boolean backwards = false;
        int hold = readByteOperand();
        if (hold < 0) {
            backwards = true;
            hold = -hold;
        }
        if (bounce) {
            backwards = this.pingPong;
        }
        // Restart the hold count when the animation or direction changed or the count ran out. A
        // change also restarts at the first group, or at the last when going backwards.
        if (anim != this.lastAnim || this.reverse != backwards || this.holdCount <= 0) {
            this.holdCount = hold;
            if (anim != this.lastAnim || this.reverse != backwards) {
                this.animOffset = (backwards ? ((short) ((frameCount - 1) * step)) : 0);
            }
        }
        this.reverse = backwards;
        int mask = readByteOperand();
        this.lastAnim = anim;
        // The group drawn on this call is chosen before the advance below.
        int current = this.animOffset + anim;
        --this.holdCount;
        if (this.holdCount == 0) {
            if (backwards) {
                this.animOffset -= step;
            } else {
                this.animOffset += step;
            }
        }
        // Past the end: wrap to the start, or with bounce reverse direction and stay on the last
        // group.
        if (this.animOffset >= frameCount * step) {
            if (bounce) {
                this.pingPong = !this.pingPong;
                this.animOffset = (frameCount - 1) * step;
            } else {
                this.animOffset = 0;
            }
        }
        // Before the start when going backwards: wrap to the last group, or with bounce reverse
        // direction and move to the second group.
        if (this.animOffset < 0) {
            if (bounce) {
                this.pingPong = !this.pingPong;
                this.animOffset = step;
            } else {
                this.animOffset = (frameCount - 1) * step;
            }
        }
        // draw every frame selected by the mask and keep the union of their bounds
        for (int i = 0; i < step; ++i) {
            // Bit i of mask selects frame current + i, and a mask of -1 selects them all. If no
            // bit is set, the box becomes all zeros.
            if ((mask & 0x1) == 0x1) {
                this.setFrame(current);
                this.drawFrame();
                if (!found) {
                    minLeft = this.left;
                    maxRight = this.right;
                    minTop = this.top;
                    maxBottom = this.bottom;
                    found = true;
                } else {
                    if (minLeft > this.left) {
                        minLeft = this.left;
                    }
                    if (maxRight < this.right) {
                        maxRight = this.right;
                    }
                    if (minTop > this.top) {
                        minTop = this.top;
                    }
                    if (maxBottom < this.bottom) {
                        maxBottom = this.bottom;
                    }
                }
            }
            ++current;
            mask >>>= 1;
        }
        this.left = minLeft;
        this.right = maxRight;
        this.top = minTop;
        this.bottom = maxBottom;
    }

    /**
     * Runs this actor's script from pc until an opcode yields or ends it. Returns false to keep
     * the actor for later ticks. Returns true when it is finished (opcode 50, extended 24 or any
     * exception), which makes tick free its slot.
     */
    public boolean execute(final int self) {
        try {
            // Local copies of the cell size used by some opcodes; extended opcode 1 refreshes them
            // after changing the layout.
            int tileW = this.tileW;
            int tileH = this.tileH;
            int cellX = 0;
            int cellY = 0;
            currentActor = -1;
            // The actor's own fade applies from the start of its run.
            ScriptUtil.setFade(fadePercent, fadeColor);
            while (true) {
                // the top two bits select which operands are variables, the low six the opcode
                ScriptRunner.opcode = ScriptRunner.script[pc++];
                ScriptRunner.operandMode = (ScriptRunner.opcode & 0xC0) >> 6;
                ScriptRunner.opcode &= 0x3F;
                // Mode 0 makes all operands literal, mode 1 makes all of them variables (-1 keeps
                // every bit through the shifts), mode 2 takes the next byte as a per-operand mask,
                // and mode 3 makes the first two operands variables.
                if (ScriptRunner.operandMode == 1) {
                    ScriptRunner.operandMode = -1;
                } else if (ScriptRunner.operandMode == 2) {
                    ScriptRunner.operandMode = (ScriptRunner.script[pc++] & 0xFF);
                }
                switch (ScriptRunner.opcode) {
                    // Assign: variable = literal byte or another variable's value.
                    case 0: {
                        this.setVar(ScriptRunner.script[pc++], (ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                        continue;
                    }
                    // Branch if result equals the operand. The signed offset counts from the
                    // offset byte itself, so offset 5 at address 100 jumps to 105; otherwise the
                    // offset byte is skipped.
                    case 1: {
                        int value = ScriptRunner.script[pc++];
                        if (ScriptRunner.operandMode != 0) {
                            value = this.resolveVar(value);
                        }
                        final byte offset = ScriptRunner.script[pc];
                        if (result == value) {
                            pc += offset;
                            targetPc = pc;
                            continue;
                        }
                        ++pc;
                        continue;
                    }
                    // Same, but branches when result differs.
                    case 2: {
                        int value = ScriptRunner.script[pc++];
                        if (ScriptRunner.operandMode != 0) {
                            value = this.resolveVar(value);
                        }
                        final byte offset = ScriptRunner.script[pc];
                        if (result != value) {
                            pc += offset;
                            targetPc = pc;
                            continue;
                        }
                        ++pc;
                        continue;
                    }
                    // Assign a 16-bit operand to a variable.
                    case 3: {
                        this.setVar(ScriptRunner.script[pc++], this.readShortOperand());
                        continue;
                    }
                    // Unconditional relative jump by an unsigned byte from the offset byte's own
                    // address, forward in mode 0 and backward otherwise.
                    case 4: {
                        int offset = ScriptRunner.script[pc] & 0xFF;
                        if (ScriptRunner.operandMode != 0) {
                            offset = -offset;
                        }
                        pc += offset;
                        targetPc = pc;
                        continue;
                    }
                    // Jump to an absolute address.
                    case 5: {
                        targetPc = this.readUnsignedShort();
                        pc = targetPc;
                        continue;
                    }
                    // result = 1 when the variable equals the operand, else 0; the first operand
                    // is always a variable number.
                    case 6: {
                        if (this.resolveVar(ScriptRunner.script[pc++]) == ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++])) {
                            result = 1;
                            continue;
                        }
                        result = 0;
                        continue;
                    }
                    // Call a subroutine at an absolute address in this same actor; opcode 15
                    // returns from it.
                    case 7: {
                        targetPc = this.readUnsignedShort();
                        this.callSub(slot);
                        continue;
                    }
                    // Load result with an operand.
                    case 8: {
                        result = ScriptRunner.script[pc++];
                        if (ScriptRunner.operandMode != 0) {
                            result = this.resolveVar(result);
                        }
                        continue;
                    }
                    // Move by two byte operands in 1/64-tile units.
                    case 9: {
                        this.moveActor(this.readByteOperand(), this.readByteOperand());
                        continue;
                    }
                    // Add into a variable; the sum also goes to result, as with opcodes 11, 12 and
                    // 20.
                    case 10: {
                        final byte index = ScriptRunner.script[pc++];
                        result = this.resolveVar(index) + ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                        this.setVar(index, result);
                        continue;
                    }
                    case 11: {
                        final byte index = ScriptRunner.script[pc++];
                        result = this.resolveVar(index) + 1;
                        this.setVar(index, result);
                        continue;
                    }
                    case 12: {
                        final byte index = ScriptRunner.script[pc++];
                        result = this.resolveVar(index) - ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                        this.setVar(index, result);
                        continue;
                    }
                    // Jump back to the address saved by opcode 22, which starts as 0.
                    case 13: {
                        pc = labelPc;
                        continue;
                    }
                    // result = 1 when the variable is less than the operand, else 0.
                    case 14: {
                        if (this.resolveVar(ScriptRunner.script[pc++]) < ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++])) {
                            result = 1;
                            continue;
                        }
                        result = 0;
                        continue;
                    }
                    // Return from a call; when control passes to the calling actor, this one
                    // yields.
                    case 15: {
                        if (this.returnFromCall()) {
                            return false;
                        }
                        continue;
                    }
                    // result = 1 when the variable is greater than the operand, else 0.
                    case 16: {
                        if (this.resolveVar(ScriptRunner.script[pc++]) > ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++])) {
                            result = 1;
                            continue;
                        }
                        result = 0;
                        continue;
                    }
                    // Yield until the next tick; pc already points at the following instruction.
                    case 17: {
                        return false;
                    }
                    // Place the actor using x, y and an align byte read as 0 to 255.
                    case 18: {
                        this.setPosition(this.readByteOperand(), this.readByteOperand(), this.readByteOperand() & 0xFF);
                        continue;
                    }
                    // Event test. A positive id branches when the event flag is set and clears it.
                    // A negative id branches while event -id is clear and leaves it untouched, so
                    // operand -3 branches as long as GameState.events[3] is 0.
                    case 19: {
                        final int eventId = this.readByteOperand();
                        targetPc = this.readUnsignedShort();
                        if (eventId < 0) {
                            if (GameState.events[-eventId] == 0) {
                                pc = targetPc;
                            }
                            continue;
                        }
                        if (GameState.events[eventId] != 0) {
                            pc = targetPc;
                            GameState.events[eventId] = 0;
                        }
                        continue;
                    }
                    case 20: {
                        final byte index = ScriptRunner.script[pc++];
                        result = this.resolveVar(index) - 1;
                        this.setVar(index, result);
                        continue;
                    }
                    // Store result into a variable.
                    case 21: {
                        this.setVar(ScriptRunner.script[pc++], result);
                        continue;
                    }
                    // Remember the next instruction's address for opcode 13.
                    case 22: {
                        labelPc = pc;
                        continue;
                    }
                    case 23: {
                        final byte index = ScriptRunner.script[pc++];
                        this.setVar(index, this.resolveVar(index) * ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]));
                        continue;
                    }
                    // Divide a variable by the operand, truncating toward zero; a zero divisor
                    // leaves the variable unchanged.
                    case 24: {
                        final byte index = ScriptRunner.script[pc++];
                        int divisor = ScriptRunner.script[pc++];
                        if (ScriptRunner.operandMode != 0) {
                            divisor = this.resolveVar(divisor);
                        }
                        if (divisor == 0) {
                            continue;
                        }
                        this.setVar(index, this.resolveVar(index) / divisor);
                        continue;
                    }
                    // Set and draw a frame, then go on.
                    case 25: {
                        this.setFrame((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                        this.drawFrame();
                        continue;
                    }
                    // Set and draw a frame, then yield.
                    case 26: {
                        this.setFrame((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                        this.drawFrame();
                        return false;
                    }
                    // Draw string operand - 2 as kind 3 with the given alignment; every text
                    // opcode subtracts 2 from its string operands.
                    case 27: {
                        final int textId = this.readByteOperand() - 2;
                        this.drawRegion(3, this.readByteOperand(), this.readByteOperand(), textId, -32768);
                        continue;
                    }
                    // Read a signed 16-bit little-endian entry from a table in script; entry n is
                    // at table + 2n. Bytes 0x10, 0xFF give 16 + (-1 << 8) = -240.
                    case 28: {
                        final byte index = ScriptRunner.script[pc++];
                        final int table = this.readUnsignedShort();
                        final int offset = this.readByteOperand() << 1;
                        this.setVar(index, (ScriptRunner.script[table + offset] & 0xFF) + (ScriptRunner.script[table + offset + 1] << 8));
                        continue;
                    }
                    // Read a signed byte entry from a table in script.
                    case 29: {
                        final byte index = ScriptRunner.script[pc++];
                        final int table = this.readUnsignedShort();
                        final int offset = this.readByteOperand();
                        this.setVar(index, ScriptRunner.script[table + offset]);
                        continue;
                    }
                    case 30: {
                        final byte index = ScriptRunner.script[pc++];
                        this.setVar(index, this.resolveVar(index) << ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]));
                        continue;
                    }
                    // Arithmetic right shift, which keeps the sign.
                    case 31: {
                        final byte index = ScriptRunner.script[pc++];
                        this.setVar(index, this.resolveVar(index) >> ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]));
                        continue;
                    }
                    // Tint used by extended opcode 141, each channel 0 to 255.
                    case 32: {
                        ScriptUtil.tintR = this.readByteOperand() & 0xFF;
                        ScriptUtil.tintG = this.readByteOperand() & 0xFF;
                        ScriptUtil.tintB = this.readByteOperand() & 0xFF;
                        continue;
                    }
                    // Draw a box sized in 1/64-tile units. A positive size that scales below one
                    // pixel is drawn 1 pixel wide: 2 units at 16-pixel tiles give 64 >> 7 = 0,
                    // which is raised to 1. Style 0 selects kind 7 and any other style kind 6;
                    // nothing is drawn when either side is 0.
                    case 33: {
                        final int style = this.readShortOperand();
                        final int rawW = this.readShortOperand();
                        final int scaledW = this.toPixelX(rawW) >> 7;
                        final int boxW = scaledW == 0 && rawW > 0 ? 1 : scaledW;
                        final int rawH = this.readShortOperand();
                        final int scaledH = this.toPixelY(rawH) >> 7;
                        final int boxH = scaledH == 0 && rawH > 0 ? 1 : scaledH;
                        final int alignX = this.readShortOperand();
                        final int alignY = this.readShortOperand();
                        int kind;
                        if (style == 0) {
                            kind = 7;
                        } else {
                            kind = 6;
                        }
                        if (boxH != 0 && boxW != 0) {
                            this.drawBox(kind, boxW, boxH, alignX, alignY);
                        }
                        continue;
                    }
                    // Place the actor at the centre of a cell; the frame is cleared.
                    case 34: {
                        tileX = this.readShortOperand();
                        tileY = this.readShortOperand();
                        this.resetX();
                        this.resetY();
                        continue;
                    }
                    // Place the actor at a position in 1/64-tile units and derive its cell and
                    // in-cell offset. With 16-pixel tiles, operands 96 and 64 give x 24 and y 16,
                    // so cell 1, 1 with offsets 8 and 0.
                    case 35: {
                        this.frame = -1;
                        this.subX = this.toPixelX(this.readShortOperand());
                        this.subY = this.toPixelY(this.readShortOperand());
                        this.x = this.subX >> 7;
                        this.y = this.subY >> 7;
                        tileX = this.x / tileW;
                        tileY = this.y / tileH;
                        offsetInTileX = this.x - tileX * tileW;
                        offsetInTileY = this.y - tileY * tileH;
                        this.updateTile();
                        continue;
                    }
                    case 36: {
                        this.fadePercent = this.readByteOperand();
                        this.fadeColor = this.readByteOperand();
                        ScriptUtil.setFade(fadePercent, fadeColor);
                        continue;
                    }
                    // Range switch. After value, low and high comes a table of 16-bit offsets
                    // measured from the table's start. The first entry is the default; entry value
                    // - low + 1 is used when low <= value <= high. With low 3, high 5 and value 4,
                    // the offset is read at table start + 4.
                    case 37: {
                        final int value = this.readByteOperand();
                        final int low = this.readShortOperand();
                        final int high = this.readShortOperand();
                        final int base = pc;
                        if (value >= low && value <= high) {
                            pc += (value - low) * 2 + 2;
                            pc = base + this.readShortOperand();
                            targetPc = pc;
                            continue;
                        }
                        pc = base + this.readShortOperand();
                        continue;
                    }
                    // Write a byte into a script table; the change stays in memory until the
                    // script is reloaded.
                    case 38: {
                        final int value = this.readByteOperand();
                        final int table = this.readUnsignedShort();
                        final int offset = this.readByteOperand();
                        ScriptRunner.script[table + offset] = (byte) value;
                        continue;
                    }
                    // Write a 16-bit little-endian entry at table + 2n.
                    case 39: {
                        final int value = this.readByteOperand();
                        final int table = this.readUnsignedShort();
                        final int offset = this.readByteOperand() << 1;
                        ScriptRunner.script[table + offset] = (byte) (value & 0xFF);
                        ScriptRunner.script[table + offset + 1] = (byte) (value >> 8);
                        continue;
                    }
                    // Play one animation step (see runFrame), then yield.
                    case 43: {
                        this.runFrame(false);
                        return false;
                    }
                    // Probe the map at a point tied to the actor. dx and dy are in 1/64-tile
                    // units, and probeFrame, unless -1 or used with anchor 5, replaces the frame
                    // and so the box. The anchor picks the point: 0 box centre, 1 bottom-left, 2
                    // bottom-right, 3 top centre, 4 bottom centre, 5 the position, and any other
                    // value the position without dx and dy.
                    case 44: {
                        final int dx = this.toPixelX(this.readByteOperand()) >> 7;
                        final int dy = this.toPixelY(this.readByteOperand()) >> 7;
                        final int probeFrame = this.readByteOperand();
                        final int anchor = this.readByteOperand();
                        if (probeFrame != -1 && anchor != 5) {
                            this.setFrame(probeFrame);
                        }
                        int px;
                        int py;
                        switch (anchor) {
                            case 0: {
                                px = (this.left + this.right >> 1) + dx;
                                py = (this.top + this.bottom >> 1) + dy;
                                break;
                            }
                            case 1: {
                                px = dx + this.left;
                                py = dy + this.bottom;
                                break;
                            }
                            case 2: {
                                px = dx + this.right;
                                py = dy + this.bottom;
                                break;
                            }
                            case 3: {
                                px = (this.left + this.right >> 1) + dx;
                                py = dy + this.top;
                                break;
                            }
                            case 4: {
                                px = (this.left + this.right >> 1) + dx;
                                py = dy + this.bottom;
                                break;
                            }
                            case 5: {
                                px = dx + this.x;
                                py = dy + this.y;
                                break;
                            }
                            default: {
                                px = this.x;
                                py = this.y;
                                break;
                            }
                        }
                        // In screen layouts the point is turned into world pixels by adding the
                        // camera position and the layout offset.
                        if (layoutMode != 0) {
                            px += cameraX + offsetX;
                            py += cameraY + offsetY;
                        }
                        // The cell is kept in cellX and cellY for extended opcode 149 later in the
                        // same run. result gets the tile value, or 64 outside the map.
                        cellX = px / tileW;
                        cellY = py / tileH;
                        final int cell = cellX + cellY * mapCols;
                        if (cell < mapSize && cell >= 0) {
                            result = tileMap[cell];
                            continue;
                        }
                        result = 64;
                        continue;
                    }
                    // Select the target from a variable's value.
                    case 45: {
                        targetIndex = this.resolveVar(ScriptRunner.script[pc++]);
                        continue;
                    }
                    // Timer test. A positive id branches when the timer is non-zero and clears it.
                    // A negative id branches unless timer -id is set and GameState.frameCount has
                    // reached it, so the branching stops once that frame passes.
                    case 46: {
                        final int timer = this.readByteOperand();
                        targetPc = this.readUnsignedShort();
                        if (timer < 0) {
                            if (GameState.timers[-timer] != 0 && GameState.timers[-timer] <= GameState.frameCount) {
                                continue;
                            }
                            pc = targetPc;
                            continue;
                        }
                        if (GameState.timers[timer] != 0) {
                            pc = targetPc;
                            GameState.timers[timer] = 0;
                        }
                        continue;
                    }
                    // Switch test: branch when switch id is 1, or, for a negative id, when switch
                    // -id is 0.
                    case 47: {
                        int switchId = this.readByteOperand();
                        targetPc = this.readUnsignedShort();
                        int expected = 1;
                        if (switchId < 0) {
                            expected = 0;
                            switchId = -switchId;
                        }
                        if (GameState.switches[switchId] == expected) {
                            pc = targetPc;
                        }
                        continue;
                    }
                    // Map name for the next loadLevel.
                    case 48: {
                        ScriptRunner.mapName = this.readString();
                        continue;
                    }
                    // Spawn a child actor at an address with depth << 16 and ask for a full depth
                    // sort this tick.
                    case 49: {
                        final int depth = this.readByteOperand();
                        this.spawnActor(this.readUnsignedShort(), depth << 16);
                        ScriptRunner.waitTicks = 1000;
                        continue;
                    }
                    // End this actor; tick frees its slot.
                    case 50: {
                        if (!GameState.skipGc) {
                            System.gc();
                            System.gc();
                        }
                        return true;
                    }
                    // Tile layer for the next loadLevel; also requests a full redraw.
                    case 51: {
                        ScriptRunner.tileLayerName = this.readString();
                        fullRedraw = true;
                        continue;
                    }
                    case 52: {
                        GameState.redraw(false);
                        continue;
                    }
                    // Spawn a child at depth 0 without forcing a sort.
                    case 53: {
                        this.spawnActor(this.readUnsignedShort(), 0);
                        continue;
                    }
                    case 63: {
                        // extended opcodes
                        ScriptRunner.opcode = (ScriptRunner.script[pc++] & 0xFF);
                        switch (ScriptRunner.opcode) {
                            // Overlay layer for the next loadLevel; also requests a full redraw.
                            case 0: {
                                ScriptRunner.overlayLayerName = this.readString();
                                fullRedraw = true;
                                continue;
                            }
                            // Choose a layout; non-zero layouts use screen coordinates and disable
                            // culling. Layouts 1, 2 and 3 split the screen into 8, 16 or 15 cells
                            // per side and centre the grid, while 4 to 6 keep the base tile and
                            // offset by it. Layout 1 on a 180-pixel-wide screen gives tileW 22 and
                            // offsetX (180 - 176) / 2 = 2.
                            case 1: {
                                layoutMode = this.readByteOperand();
                                if (layoutMode != 0) {
                                    this.extend = -1;
                                }
                                switch (layoutMode) {
                                    case 0: {
                                        this.tileW = baseTileW;
                                        this.tileH = baseTileH;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    }
                                    case 1: {
                                        this.tileW = screenW >> 3;
                                        this.tileH = screenH >> 3;
                                        offsetX = screenW - (this.tileW << 3) >> 1;
                                        offsetY = screenH - (this.tileH << 3) >> 1;
                                        break;
                                    }
                                    case 2: {
                                        this.tileW = screenW >> 4;
                                        this.tileH = screenH >> 4;
                                        offsetX = screenW - (this.tileW << 4) >> 1;
                                        offsetY = screenH - (this.tileH << 4) >> 1;
                                        break;
                                    }
                                    case 3: {
                                        this.tileW = screenW / 15;
                                        this.tileH = screenH / 15;
                                        offsetX = screenW - this.tileW * 15 >> 1;
                                        offsetY = screenH - this.tileH * 15 >> 1;
                                        break;
                                    }
                                    case 4: {
                                        this.tileW = baseTileW;
                                        this.tileH = baseTileH;
                                        offsetX = screenW - baseTileW >> 1;
                                        offsetY = -baseTileH >> 1;
                                        break;
                                    }
                                    case 5: {
                                        this.tileW = baseTileW;
                                        this.tileH = baseTileH;
                                        offsetX = screenW - baseTileW >> 1;
                                        offsetY = screenH - baseTileH >> 1;
                                        break;
                                    }
                                    case 6: {
                                        this.tileW = baseTileW;
                                        this.tileH = baseTileH;
                                        offsetX = screenW - baseTileW >> 1;
                                        offsetY = screenH - (baseTileH >> 1);
                                        break;
                                    }
                                }
                                // Refresh the local copies so later opcodes in this run use the
                                // new size.
                                tileW = this.tileW;
                                tileH = this.tileH;
                                continue;
                            }
                            // Write a 16-bit value into header word n, at bytes 2n and 2n+1.
                            case 2: {
                                final int value = this.readByteOperand();
                                int offset = this.readByteOperand() * 2;
                                ScriptRunner.header[offset++] = (byte) value;
                                ScriptRunner.header[offset] = (byte) (value >> 8);
                                continue;
                            }
                            // Read header word n as a signed 16-bit value.
                            case 3: {
                                final byte index = ScriptRunner.script[pc++];
                                final int offset = this.readByteOperand() * 2;
                                this.setVar(index, (ScriptRunner.header[offset] & 0xFF) + (ScriptRunner.header[offset + 1] << 8));
                                continue;
                            }
                            case 4: {
                                this.extend = this.readByteOperand();
                                continue;
                            }
                            // Play a music track only while music is on, creating the player on
                            // first use.
                            case 5: {
                                final int track = this.readByteOperand();
                                if (!CGame.musicOn) {
                                    continue;
                                }
                                if (CGame.music == null) {
                                    CGame.music = new Music();
                                }
                                CGame.music.play(track);
                                continue;
                            }
                            // Random value from 0 to operand - 1: the sign bit is cleared before
                            // the remainder is taken.
                            case 9: {
                                this.setVar(ScriptRunner.script[pc++], (ScriptRunner.random.nextInt() & 0x7fffffff) % this.readByteOperand());
                                continue;
                            }
                            // Load another scene, which replaces the actor table, then yield.
                            case 11: {
                                this.loadLevel(this.readByteOperand(), slot);
                                return false;
                            }
                            // Find one other live actor whose box overlaps this one's, edges
                            // touching included, optionally after switching frame. Scanning starts
                            // after the last hit, so repeated calls cycle through all overlapping
                            // actors. Sets result 1 and targetIndex to that actor, or 0 and -1.
                            case 12: {
                                final int probeFrame = this.readByteOperand();
                                if (probeFrame != -1) {
                                    this.setFrame(probeFrame);
                                }
                                result = 0;
                                targetIndex = -1;
                                for (int i = 0; i < actorCount; ++i) {
                                    ++scanIndex;
                                    if (scanIndex >= actorCount) {
                                        scanIndex = 0;
                                    }
                                    if (actors[scanIndex] != null && actors[scanIndex] != this && !actors[scanIndex].removed && actors[scanIndex].left <= this.right && actors[scanIndex].right >= this.left && actors[scanIndex].top <= this.bottom && actors[scanIndex].bottom >= this.top) {
                                        result = 1;
                                        targetIndex = scanIndex;
                                        break;
                                    }
                                }
                                continue;
                            }
                            // Append string src to dest, followed by '|' unless src is exactly
                            // "|".
                            case 13: {
                                final int destId = this.readByteOperand() - 2;
                                final int srcId = this.readByteOperand() - 2;
                                final StringBuffer sb = new StringBuffer(ScriptUtil.getString(destId));
                                String s = ScriptUtil.getString(srcId);
                                if (!s.equals("|")) {
                                    s = s + "|";
                                }
                                sb.append(s);
                                ScriptUtil.setString(destId, sb.toString());
                                continue;
                            }
                            // Camera follow: aim 12 pixels above the actor, in 1/128 pixel. In
                            // camera modes 1 and 5, a target beyond the scroll margins from the
                            // last one requests a full redraw, and right after a level load the
                            // camera jumps straight to the target. Drawing is enabled from here
                            // on.
                            case 15: {
                                camTargetX = this.x << 7;
                                camTargetY = this.y - 12 << 7;
                                refreshCamera();
                                if (cameraMode == 1 || cameraMode == 5) {
                                    if (Math.abs(camLastX - camTargetX) > scrollMarginX << 7 || Math.abs(camLastY - camTargetY) > scrollMarginY << 7 || fullRedraw) {
                                        fullRedraw = true;
                                    }
                                    if (ScriptRunner.dirty) {
                                        cameraX = camTargetX - camOffX >> 7;
                                        cameraY = camTargetY - camOffY >> 7;
                                        ScriptRunner.cameraMoved = true;
                                        ScriptRunner.dirty = false;
                                    }
                                    camLastX = camTargetX;
                                    camLastY = camTargetY;
                                }
                                inScene = true;
                                continue;
                            }
                            // Frame file for the next loadLevel.
                            case 16: {
                                ScriptRunner.frameFile = this.readString();
                                continue;
                            }
                            // Branch to an absolute address when result equals the operand; opcode
                            // 19 branches when it differs.
                            case 18: {
                                final int value = this.readByteOperand();
                                final int address = this.readUnsignedShort();
                                if (result == value) {
                                    pc = address;
                                    targetPc = pc;
                                }
                                continue;
                            }
                            case 19: {
                                final int value = this.readByteOperand();
                                final int address = this.readUnsignedShort();
                                if (result != value) {
                                    pc = address;
                                    targetPc = pc;
                                }
                                continue;
                            }
                            // Lookup switch: value is compared with count pairs of a 16-bit key
                            // and an offset, and a match jumps to table start + offset. Without a
                            // match, pc ends just past the table; with keys 7 and 9, value 9 reads
                            // the second pair's offset.
                            case 20: {
                                final int value = this.readByteOperand();
                                final int count = this.readShortOperand();
                                final int base = pc;
                                for (int i = 0; i < count; ++i) {
                                    if (value == this.readShortOperand()) {
                                        pc = base + this.readShortOperand();
                                        targetPc = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                continue;
                            }
                            // Relative 16-bit jump; the signed offset counts from the address of
                            // its high byte, so a low byte at 200 with offset 10 jumps to 211.
                            case 22: {
                                final int offset = ScriptRunner.script[pc++] & 0xFF | ScriptRunner.script[pc] << 8;
                                pc += offset;
                                targetPc = pc;
                                continue;
                            }
                            // Show frames base to base + length - 1 in turn, one per call, without
                            // yielding.
                            case 23: {
                                final int baseFrame = this.readByteOperand();
                                final int cycleLength = this.readByteOperand();
                                if (cycleIndex >= cycleLength) {
                                    cycleIndex = 0;
                                }
                                this.setFrame(cycleIndex + baseFrame);
                                this.drawFrame();
                                ++cycleIndex;
                                continue;
                            }
                            // Stop the whole game and end this actor.
                            case 24: {
                                CGame.running = false;
                                return true;
                            }
                            // Remove the target: a negative target frees effect ~target at once,
                            // while an actor in range is marked removed and freed when tick
                            // reaches it.
                            case 27: {
                                if (targetIndex < 0) {
                                    effects[~targetIndex] = null;
                                    continue;
                                }
                                if (targetIndex < actorCount + ScriptRunner.effectCount && actors[targetIndex] != null) {
                                    actors[targetIndex].removed = true;
                                }
                                continue;
                            }
                            // Own x in 1/64-tile units (see toTileX); opcode 29 does the same for
                            // y.
                            case 28: {
                                this.setVar(ScriptRunner.script[pc++], this.toTileX(subX));
                                continue;
                            }
                            case 29: {
                                this.setVar(ScriptRunner.script[pc++], this.toTileY(subY));
                                continue;
                            }
                            // Camera mode from a raw byte; camera follow acts on modes 1 and 5.
                            case 30: {
                                cameraMode = ScriptRunner.script[pc++];
                                continue;
                            }
                            // Draw text string operand - 2 in a colour with alignment, as kind 4
                            // so its box covers the text.
                            case 31: {
                                final int textId = this.readByteOperand() - 2;
                                final int color = this.readByteOperand();
                                this.drawRegion(4, this.readByteOperand(), this.readByteOperand(), textId, color);
                                continue;
                            }
                            // Draw kind 5 with two operands packed as low + high << 4, so 3 and 2
                            // give 35.
                            case 32: {
                                final int color = this.readByteOperand();
                                final int packed = this.readByteOperand() | this.readByteOperand() << 4;
                                this.drawRegion(5, this.readByteOperand(), this.readByteOperand(), packed, color);
                                continue;
                            }
                            // Store the cell column in a variable and in result; opcode 34 does
                            // the same for the row.
                            case 33: {
                                this.setVar(ScriptRunner.script[pc++], result = tileX);
                                continue;
                            }
                            case 34: {
                                this.setVar(ScriptRunner.script[pc++], result = tileY);
                                continue;
                            }
                            case 36: {
                                this.setVar(ScriptRunner.script[pc++], targetIndex);
                                continue;
                            }
                            // Save (38) or load (39); result is 1 on success.
                            case 38: {
                                result = saveRecords() ? 1 : 0;
                                continue;
                            }
                            case 39: {
                                result = loadRecords() ? 1 : 0;
                                continue;
                            }
                            // Music on or off; turning it off also stops the player.
                            case 41: {
                                if (this.readByteOperand() == 0) {
                                    if (CGame.music != null) {
                                        CGame.music.stop();
                                    }
                                    CGame.musicOn = false;
                                    continue;
                                }
                                CGame.musicOn = true;
                                continue;
                            }
                            case 42: {
                                if (this.readByteOperand() == 0) {
                                    CGame.vibrateOn = false;
                                    continue;
                                }
                                CGame.vibrateOn = true;
                                continue;
                            }
                            // Vibrate for a duration; result is 1 when vibrate succeeds.
                            case 43: {
                                if (this.vibrate(this.readByteOperand(), this.readShortOperand())) {
                                    result = 1;
                                    continue;
                                }
                                result = 0;
                                continue;
                            }
                            // Range of map rows the camera covers, with one extra row on each
                            // side, in base tiles. cameraY 40, base height 16 and view height 160
                            // give rows 1 to 13.
                            case 46: {
                                final byte firstRowVar = ScriptRunner.script[pc++];
                                final byte lastRowVar = ScriptRunner.script[pc++];
                                this.setVar(firstRowVar, cameraY / baseTileH - 1);
                                if (layoutMode == 0) {
                                    this.setVar(lastRowVar, (cameraY + viewH) / baseTileH + 1);
                                    continue;
                                }
                                this.setVar(lastRowVar, (cameraY + screenH) / baseTileH + 1);
                                continue;
                            }
                            // Same for columns.
                            case 47: {
                                final byte firstColVar = ScriptRunner.script[pc++];
                                final byte lastColVar = ScriptRunner.script[pc++];
                                this.setVar(firstColVar, cameraX / baseTileW - 1);
                                if (layoutMode == 0) {
                                    this.setVar(lastColVar, (cameraX + viewW) / baseTileW + 1);
                                    continue;
                                }
                                this.setVar(lastColVar, (cameraX + screenW) / baseTileW + 1);
                                continue;
                            }
                            case 49: {
                                ScriptUtil.volume = this.readByteOperand();
                                continue;
                            }
                            // Choose the strings saved with the header: recordCount strings
                            // starting at operand - 2.
                            case 50: {
                                ScriptRunner.recordBase = this.readByteOperand() - 2;
                                ScriptRunner.recordCount = this.readByteOperand();
                                continue;
                            }
                            // Character at a position in a string, or 0 when the position lies
                            // outside it.
                            case 52: {
                                final byte index = ScriptRunner.script[pc++];
                                final int stringId = this.readByteOperand() - 2;
                                final int position = this.readByteOperand();
                                if (ScriptUtil.stringLength(stringId) > position && position >= 0) {
                                    this.setVar(index, ScriptUtil.chars[ScriptUtil.stringStarts[stringId] + position]);
                                    continue;
                                }
                                this.setVar(index, 0);
                                continue;
                            }
                            // Set one character; the operands are the char, then the string, then
                            // the position.
                            case 53: {
                                final char c = (char) this.readByteOperand();
                                ScriptUtil.setChar(this.readByteOperand() - 2, this.readByteOperand(), c);
                                continue;
                            }
                            // Scroll bound in 1/128 pixel from a tile number, inset by the tile
                            // offset; opcodes 58, 59 and 60 set right, top and bottom the same
                            // way.
                            case 57: {
                                boundLeft = this.readByteOperand() * baseTileW + tileOffX << 7;
                                continue;
                            }
                            case 58: {
                                boundRight = this.readByteOperand() * baseTileW - tileOffX << 7;
                                continue;
                            }
                            case 59: {
                                boundTop = this.readByteOperand() * baseTileH + tileOffY << 7;
                                continue;
                            }
                            case 60: {
                                boundBottom = this.readByteOperand() * baseTileH - tileOffY << 7;
                                continue;
                            }
                            // Jump the camera to a tile position at once, stopping any camera
                            // motion and enabling drawing.
                            case 62: {
                                final int col = this.readByteOperand();
                                final int row = this.readByteOperand();
                                camTargetX = col * baseTileW << 7;
                                camTargetY = row * baseTileH << 7;
                                refreshCamera();
                                camLastX = camTargetX;
                                camLastY = camTargetY;
                                camVelX = 0;
                                camVelY = 0;
                                cameraX = camLastX - camOffX >> 7;
                                cameraY = camLastY - camOffY >> 7;
                                inScene = true;
                                ScriptRunner.cameraMoved = true;
                                continue;
                            }
                            // Overlap test against the parent actor only, with the same result and
                            // targetIndex rules as extended opcode 12.
                            case 65: {
                                final int probeFrame = this.readByteOperand();
                                if (probeFrame != -1) {
                                    this.setFrame(probeFrame);
                                }
                                result = 0;
                                targetIndex = -1;
                                if (actors[parent] != null && !actors[parent].removed && actors[parent].left <= this.right && actors[parent].right >= this.left && actors[parent].top <= this.bottom && actors[parent].bottom >= this.top) {
                                    result = 1;
                                    targetIndex = parent;
                                }
                                continue;
                            }
                            // Bitwise AND into a variable and result; opcode 69 does the same with
                            // OR.
                            case 68: {
                                final byte index = ScriptRunner.script[pc++];
                                result = this.resolveVar(index) & ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                                this.setVar(index, result);
                                continue;
                            }
                            case 69: {
                                final byte index = ScriptRunner.script[pc++];
                                result = this.resolveVar(index) | ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]);
                                this.setVar(index, result);
                                continue;
                            }
                            // Change parent to a variable's value.
                            case 71: {
                                parent = this.resolveVar(ScriptRunner.script[pc++]);
                                continue;
                            }
                            // Add passes to this tick's depth sort.
                            case 73: {
                                waitTicks += ScriptRunner.script[pc++] & 0xFF;
                                continue;
                            }
                            // result = 1 if the last draw attempt was visible.
                            case 75: {
                                result = visible;
                                continue;
                            }
                            case 76: {
                                final byte index = ScriptRunner.script[pc++];
                                this.setVar(index, Math.abs(this.resolveVar(index)));
                                continue;
                            }
                            // Reset a string to "|". It writes '|' at the string's start and a
                            // terminator after it when the slot has room, then marks its cached
                            // form stale with -1.
                            case 79: {
                                final int stringId = this.readByteOperand() - 2;
                                int position = ScriptUtil.stringStarts[stringId];
                                ScriptUtil.chars[position] = '|';
                                position++;
                                if (position < ScriptUtil.stringStarts[stringId + 1]) {
                                    ScriptUtil.chars[position] = '\0';
                                }
                                ScriptUtil.stringCache[stringId] = -1;
                                continue;
                            }
                            // Copy string src over dest up to src's terminator or the end of its
                            // slot, terminate dest when there is room, and mark dest's cache
                            // stale.
                            case 80: {
                                final int destId = this.readByteOperand() - 2;
                                final int srcId = this.readByteOperand() - 2;
                                final int srcEnd = ScriptUtil.stringStarts[srcId + 1];
                                int dest = ScriptUtil.stringStarts[destId];
                                for (int src = ScriptUtil.stringStarts[srcId]; src < srcEnd && ScriptUtil.chars[src] != '\0'; src++) {
                                    ScriptUtil.chars[dest] = ScriptUtil.chars[src];
                                    dest++;
                                }
                                if (dest < ScriptUtil.stringStarts[destId + 1]) {
                                    ScriptUtil.chars[dest] = '\0';
                                }
                                ScriptUtil.stringCache[destId] = -1;
                                continue;
                            }
                            // Width of a string in 1/64-tile units, computed as width << 7 and
                            // then toTileX; 32 pixels at 16-pixel tiles give 128.
                            case 83: {
                                this.setVar(ScriptRunner.script[pc++], this.toTileX(ScriptUtil.textWidth(this.readByteOperand() - 2) << 7));
                                continue;
                            }
                            case 84: {
                                result = GameState.lastChoice;
                                this.setVar(ScriptRunner.script[pc++], result);
                                continue;
                            }
                            // Set the draw depth, shifted left by 16 so it ranks above y in the
                            // sort.
                            case 86: {
                                this.depth = this.readByteOperand() << 16;
                                continue;
                            }
                            case 87: {
                                final byte strideXVar = ScriptRunner.script[pc++];
                                final byte strideYVar = ScriptRunner.script[pc++];
                                this.setVar(strideXVar, tileStrideX);
                                this.setVar(strideYVar, tileStrideY);
                                continue;
                            }
                            // Write a tile value into the map. In screen layouts col and row count
                            // from the camera, converted with half-tile rounding: cameraX 40,
                            // offset 0 and tileW 16 give halfCols 5, so 2 + 1 = 3 columns are
                            // added. Cells outside the map are ignored.
                            case 88: {
                                int col = this.readByteOperand();
                                int row = this.readByteOperand();
                                final int tile = this.readByteOperand();
                                if (layoutMode != 0) {
                                    final int halfCols = (cameraX + offsetX << 1) / tileW;
                                    col += halfCols >> 1;
                                    if ((halfCols & 0x1) == 0x1) {
                                        ++col;
                                    }
                                    final int halfRows = (cameraY + offsetY << 1) / tileH;
                                    row += halfRows >> 1;
                                    if ((halfRows & 0x1) == 0x1) {
                                        ++row;
                                    }
                                }
                                final int cell = col + row * mapCols;
                                if (cell < mapSize && cell >= 0) {
                                    tileMap[cell] = tile;
                                }
                                continue;
                            }
                            // Target actor's x in 1/64-tile units. With no valid target the
                            // variable is left alone, and pc is already past its byte.
                            case 89: {
                                try {
                                    this.setVar(ScriptRunner.script[pc++], this.toTileX(actors[targetIndex].subX));
                                    continue;
                                } catch (Exception ex) {
                                    continue;
                                }
                            }
                            // Store the slot that tick passed in.
                            case 91: {
                                this.setVar(ScriptRunner.script[pc++], self);
                                continue;
                            }
                            case 95: {
                                final byte widthVar = ScriptRunner.script[pc++];
                                final byte heightVar = ScriptRunner.script[pc++];
                                this.setVar(widthVar, screenW);
                                this.setVar(heightVar, screenH);
                                continue;
                            }
                            case 97: {
                                final byte index = ScriptRunner.script[pc++];
                                // Remainder of a variable divided by the operand; zero leaves the
                                // variable unchanged.
                                final int divisor = this.readByteOperand();
                                if (divisor == 0) {
                                    continue;
                                }
                                this.setVar(index, this.resolveVar(index) % divisor);
                                continue;
                            }
                            // Bouncing animation step without yielding; opcode 123 plays a
                            // wrapping one without yielding.
                            case 101: {
                                this.runFrame(true);
                                continue;
                            }
                            case 117: {
                                ScriptUtil.fontIndex = this.readByteOperand();
                                continue;
                            }
                            case 123: {
                                this.runFrame(false);
                                continue;
                            }
                            // Change the text file and load it at once.
                            case 124: {
                                ScriptRunner.textFile = this.readString();
                                ScriptUtil.loadText(ScriptRunner.textFile);
                                continue;
                            }
                            // Spawn a still effect from a frame at this actor's position, with
                            // depth << 16 and this actor's fade. The frame is set on this actor to
                            // obtain the box, and a free effect slot is reused or a new one added,
                            // up to 125. The effect becomes the target, so extended opcode 27 can
                            // remove it.
                            case 125: {
                                final int effectFrame = this.readByteOperand();
                                final int depth = this.readByteOperand();
                                int freeSlot = -1;
                                this.setFrame(effectFrame);
                                for (int k = 0; k < ScriptRunner.effectCount; ++k) {
                                    if (effects[k] == null) {
                                        freeSlot = k;
                                        break;
                                    }
                                }
                                if (freeSlot == -1) {
                                    if (ScriptRunner.effectCount >= 125) {
                                        continue;
                                    }
                                    freeSlot = ScriptRunner.effectCount;
                                    ScriptRunner.actorQueue[ScriptRunner.effectCount + actorCount] = -9999;
                                    ScriptRunner.effectCount++;
                                }
                                effects[freeSlot] = new Effect(this.left, this.right, this.top, this.bottom, this.x, this.y, this.frame, depth << 16);
                                effects[freeSlot].fadePercent = fadePercent;
                                effects[freeSlot].fadeColor = fadeColor;
                                this.enqueue(~freeSlot);
                                targetIndex = ~freeSlot;
                                continue;
                            }
                            // Remove effects in one cell given by column and row.
                            case 126: {
                                this.removeEffectsIn(this.readByteOperand() * tileW, this.readByteOperand() * tileH);
                                continue;
                            }
                            // Model slots: 134 allocates n slots and 135 drops them, 139 selects
                            // one, 136 loads it from a resource path, 140 creates an empty one,
                            // 141 draws at a point with the current tint, 137 clears it and 138
                            // draws it with alignment.
                            case 134: {
                                ScriptRunner.models = new SpriteSet[this.readByteOperand()];
                                continue;
                            }
                            case 135: {
                                ScriptRunner.models = null;
                                continue;
                            }
                            case 136: {
                                final String path = "/" + this.readString();
                                ScriptRunner.models[ScriptRunner.modelIndex] = null;
                                ScriptRunner.models[ScriptRunner.modelIndex] = SpriteSet.load(path);
                                continue;
                            }
                            case 137: {
                                ScriptRunner.models[ScriptRunner.modelIndex] = null;
                                continue;
                            }
                            case 138: {
                                this.drawModel(ScriptRunner.modelIndex, this.readByteOperand(), this.readByteOperand());
                                continue;
                            }
                            case 139: {
                                ScriptRunner.modelIndex = this.readByteOperand();
                                continue;
                            }
                            case 140: {
                                final int frameW = this.readByteOperand();
                                final int frameH = this.readByteOperand();
                                ScriptRunner.models[ScriptRunner.modelIndex] = SpriteSet.create(frameW, frameH);
                                continue;
                            }
                            case 141: {
                                final int px = this.readByteOperand();
                                final int py = this.readByteOperand();
                                ScriptRunner.models[ScriptRunner.modelIndex].draw(px, py, ScriptUtil.tintR, ScriptUtil.tintG, ScriptUtil.tintB);
                                continue;
                            }
                            // Lay out text; result is what ScriptUtil.layoutText returns, and the
                            // last operand is a width in cells.
                            case 147: {
                                result = ScriptUtil.layoutText(this.readByteOperand(), this.readByteOperand() - 2, this.readByteOperand() - 2, this.readByteOperand() * this.tileW);
                                continue;
                            }
                            // Remove effects in the cell last probed by opcode 44 in this run;
                            // before any probe it is cell 0, 0.
                            case 149: {
                                this.removeEffectsIn(cellX * tileW, cellY * tileH);
                                continue;
                            }
                            // Overlay image for the next load; an empty name or "*" means none.
                            case 152: {
                                ScriptRunner.overlayName = this.readString();
                                if (!ScriptRunner.overlayName.equals("") && !ScriptRunner.overlayName.equals("*")) {
                                    continue;
                                }
                                ScriptRunner.overlayName = null;
                                continue;
                            }
                            // Set the box relative to x, y from corners in 1/64-tile units; an
                            // inverted box is ignored.
                            case 154: {
                                final int x1 = this.toPixelX(this.readByteOperand()) >> 7;
                                final int y1 = this.toPixelY(this.readByteOperand()) >> 7;
                                final int x2 = this.toPixelX(this.readByteOperand()) >> 7;
                                final int y2 = this.toPixelY(this.readByteOperand()) >> 7;
                                if (x2 >= x1 && y2 >= y1) {
                                    this.left = this.x + x1;
                                    this.top = this.y + y1;
                                    this.right = this.x + x2;
                                    this.bottom = this.y + y2;
                                }
                                continue;
                            }
                            // Area scan like extended opcode 12 but over a box relative to x, y,
                            // given in the order x1, x2, y1, y2, unlike opcode 154.
                            case 156: {
                                final int x1 = this.toPixelX(this.readByteOperand()) >> 7;
                                final int x2 = this.toPixelX(this.readByteOperand()) >> 7;
                                final int y1 = this.toPixelY(this.readByteOperand()) >> 7;
                                final int y2 = this.toPixelY(this.readByteOperand()) >> 7;
                                final int areaLeft = x1 + this.x;
                                final int areaRight = x2 + this.x;
                                final int areaTop = y1 + this.y;
                                final int areaBottom = y2 + this.y;
                                result = 0;
                                targetIndex = -1;
                                for (int j = 0; j < actorCount; ++j) {
                                    ++scanIndex;
                                    if (scanIndex >= actorCount) {
                                        scanIndex = 0;
                                    }
                                    if (actors[scanIndex] != null && actors[scanIndex] != this && !actors[scanIndex].removed && actors[scanIndex].left <= areaRight && actors[scanIndex].right >= areaLeft && actors[scanIndex].top <= areaBottom && actors[scanIndex].bottom >= areaTop) {
                                        result = 1;
                                        targetIndex = scanIndex;
                                        break;
                                    }
                                }
                                continue;
                            }
                            case 158: {
                                rectX = this.readByteOperand();
                                rectY = this.readByteOperand();
                                rectW = this.readByteOperand();
                                rectH = this.readByteOperand();
                                rectActive = true;
                                continue;
                            }
                            // Redraw, set the exit code and yield.
                            case 161: {
                                GameState.redraw(false);
                                exitCode = this.readByteOperand();
                                return false;
                            }
                            // Bit test: result is the variable ANDed with 1 << n, so a set bit 3
                            // gives 8, not 1.
                            case 167: {
                                result = (this.resolveVar(ScriptRunner.script[pc++]) & 1 << ((ScriptRunner.operandMode != 0) ? this.resolveVar(ScriptRunner.script[pc++]) : ScriptRunner.script[pc++]));
                                continue;
                            }
                            // Clear bit n when value is 0; otherwise OR in value << bit.
                            case 168: {
                                final byte index = ScriptRunner.script[pc++];
                                final int bit = this.readByteOperand();
                                final int value = this.readByteOperand();
                                if (value == 0) {
                                    result = this.resolveVar(index) & ~(1 << bit);
                                } else {
                                    result = (this.resolveVar(index) | value << bit);
                                }
                                this.setVar(index, result);
                                continue;
                            }
                            // Music loop mode: 0 or 1 give 1, anything else gives -1.
                            case 172: {
                                int mode = this.readByteOperand();
                                if (mode == 0) {
                                    mode = 1;
                                }
                                if (mode != 1) {
                                    mode = -1;
                                }
                                Music.loopMode = mode;
                                continue;
                            }
                            // Turn on progress painting for the loaders.
                            case 225: {
                                ScriptUtil.pumping = true;
                                continue;
                            }
                            // Box of kind 8 sized in 1/64-tile units; a size of 0 by 0 clears the
                            // fill area.
                            case 231: {
                                this.drawBox(8, this.toPixelX(this.readShortOperand()) >> 7, this.toPixelY(this.readShortOperand()) >> 7, this.readShortOperand(), this.readShortOperand());
                                continue;
                            }
                            // Consume one sub-opcode byte and do nothing; opcode 255 does the
                            // same.
                            case 240: {
                                switch (ScriptRunner.script[pc++] & 0xFF) {
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 255: {
                                switch (ScriptRunner.script[pc++] & 0xFF) {
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            // Unknown extended opcodes are skipped without reading operands.
                            default: {
                                continue;
                            }
                        }
                    }
                    // Unknown opcodes are skipped the same way, so the bytes after them are
                    // decoded as instructions.
                    default: {
                        continue;
                    }
                }
            }
        } catch (Exception ex) {
            // Any runtime error, such as an index outside the script or a table, stops the game
            // and ends this actor.
            ex.printStackTrace();
            CGame.running = false;
            return true;
        }
    }
}
