/*
 * Loads a frame table resource and the sprite sheet it names. The resource holds a sheet name
 * ending in a zero byte, a frame count, and then six values per frame: sheet x, y, width, height,
 * offset x and offset y. The sheet image is static, so every table shares it. draw copies a frame
 * from the sheet to the actor position plus the frame's offset, fading it when percent is below
 * 100.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class FrameTable {
    // The frames of a sprite sheet: per frame its rectangle in the sheet and its offset from the actor

    private static Image sheet;
    /**
     * Six ints per frame, so frame f starts at index f * 6.
     */
    private int[] frames;

    FrameTable(final String file, final boolean reuse) {
        final InputStream stream = ScriptUtil.openResource("/" + file);
        final StringBuffer sb = new StringBuffer();
        try {
            for (int c = stream.read(); c > 0; c = stream.read()) {
                sb.append((char) c);
            }
            final int count = ScriptUtil.readSize(stream) * 6;
            this.frames = new int[count];
            for (int i = 0; i < count; ++i) {
                this.frames[i] = ScriptUtil.readSize(stream);
                if (i % 6 >= 4) {
                    // Only the two offsets are cast to short, which turns a value such as 65535
                    // into -1 so that offsets can be negative.
                    this.frames[i] = (short) this.frames[i];
                }
            }
            stream.close();
        } catch (IOException ex) {
            // After a read failure, frames may stay null and no sheet is loaded.
            return;
        }
        // When reuse is set, a sheet already loaded is kept even if this table names another file.
        if (!reuse || FrameTable.sheet == null) {
            final ImageLoader loader = ImageLoader.load("/" + sb.toString() + ".bmp", true);
            FrameTable.sheet = loader.image(0, 0, loader.width, loader.height);
        }
    }

    public int offsetX(final int f) {
        return this.frames[f * 6 + 4];
    }

    public int offsetY(final int f) {
        return this.frames[f * 6 + 5];
    }

    public int width(final int f) {
        return this.frames[f * 6 + 2];
    }

    public int height(final int f) {
        return this.frames[f * 6 + 3];
    }

    // frame f of the actor at (x, y), its colours at percent % and the rest from color
    public void draw(final Graphics g, final int f, final int x, final int y, final int percent, final int color) {
        final int sx = this.frames[f * 6];
        final int sy = this.frames[f * 6 + 1];
        final int w = this.width(f);
        final int h = this.height(f);
        if (percent == 100) {
            g.drawRegion(FrameTable.sheet, sx, sy, w, h, Sprite.TRANS_NONE, x + this.offsetX(f), y + this.offsetY(f), Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The slow path copies the frame's pixels and blends only those with non-zero alpha.
        // drawRGB with alpha processing then keeps transparent pixels transparent.
        final int[] rgb = new int[w * h];
        FrameTable.sheet.getRGB(rgb, 0, w, sx, sy, w, h);
        for (int i = 0; i < rgb.length; ++i) {
            if (rgb[i] >>> 24 != 0) {
                rgb[i] = ImageLoader.fade(rgb[i], percent, color);
            }
        }
        g.drawRGB(rgb, 0, w, x + this.offsetX(f), y + this.offsetY(f), w, h, true);
    }
}
