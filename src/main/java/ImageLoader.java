/*
 * Parses a BMP read whole into memory. Header fields are read as little-endian ints at fixed
 * offsets, and the palette fills a 256-entry table. The pixel rows can also be copied, top row
 * first, into a width-by-height index array. image turns a rectangle of indices into an ARGB
 * image; index 0 stays transparent and every other colour is faded by the static alpha set through
 * setAlpha. fade and toRgb blend a colour toward a colour packed as 3-3-2 bits.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ImageLoader {
    // An 8-bit palettized, uncompressed BMP: its palette and, when asked, its pixels

    private static int alphaPercent;
    private static int alphaColor;
    public int width;
    public int height;
    public int[] palette;
    public byte[] pixels;

    static {
        ImageLoader.alphaPercent = 100;
    }

    public static ImageLoader load(final String path, final boolean pixels) {
        final InputStream stream = ScriptUtil.openResource(path);
        if (stream == null) {
            return null;
        }
        final ImageLoader loader = new ImageLoader();
        try {
            // The size comes from available(), which is taken as the whole file size.
            final byte[] data = new byte[stream.available()];
            ScriptUtil.readFully(stream, data, 0, data.length);
            stream.close();
            final int offset = ImageLoader.readInt(data, 10);
            // The palette follows the 14-byte file header and the info header, whose size is
            // stored at offset 14.
            final int header = 14 + ImageLoader.readInt(data, 14);
            loader.width = ImageLoader.readInt(data, 18);
            loader.height = ImageLoader.readInt(data, 22);
            int colors = ImageLoader.readInt(data, 46);
            // A colour count of 0 means a full 256-entry palette.
            if (colors == 0) {
                colors = 256;
            }
            loader.palette = new int[256];
            for (int i = 0; i < colors; ++i) {
                loader.palette[i] = ImageLoader.readInt(data, header + i * 4) & 0xFFFFFF;
            }
            if (pixels) {
                // rows are stored bottom up, each padded to 4 bytes
                final int stride = loader.width + 3 & ~3;
                loader.pixels = new byte[loader.width * loader.height];
                for (int y = 0; y < loader.height; ++y) {
                    System.arraycopy(data, offset + (loader.height - 1 - y) * stride, loader.pixels, y * loader.width, loader.width);
                }
            }
        } catch (IOException ex) {
            return null;
        }
        return loader;
    }

    private static int readInt(final byte[] data, final int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public void attach(final int start, final ImageLoader source) {
        // Replaces entries start to 255 with the source's entries at the same indices; with start
        // 16, entries 16 to 255 change and 0 to 15 stay.
        System.arraycopy(source.palette, 0, this.palette, start, 256 - start);
    }

    public int size() {
        if (this.pixels == null) {
            return 0;
        }
        // Counts whole base tiles. A 64x32 image with 16x16 tiles gives 4 * 2 = 8; with no pixels
        // loaded the count is 0.
        return (this.width / ScriptUtil.baseTileW) * (this.height / ScriptUtil.baseTileH);
    }

    public static void setAlpha(final int percent, final int color) {
        ImageLoader.alphaPercent = percent;
        ImageLoader.alphaColor = color;
    }

    // the colour rgb at percent %, the rest from color (a byte RRRGGGBB)
    public static int fade(final int rgb, final int percent, final int color) {
        final int to = ImageLoader.toRgb(color);
        int faded = rgb & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            // Each channel is a weighted mean. With percent 25, a channel of 200 and a target of
            // 0, the result is (200 * 25 + 0 * 75) / 100 = 50.
            faded |= ((rgb >> shift & 0xFF) * percent + (to >> shift & 0xFF) * (100 - percent)) / 100 << shift;
        }
        return faded;
    }

    public static int toRgb(final int color) {
        // Scales 3 bits of red, 3 of green and 2 of blue up to 0..255, so 0xFF becomes 0xFFFFFF
        // and 0x00 becomes black.
        return (color >> 5 & 0x7) * 255 / 7 << 16 | (color >> 2 & 0x7) * 255 / 7 << 8 | (color & 0x3) * 255 / 3;
    }

    // the rectangle (x, y, w, h) as an image, palette entry 0 transparent
    public Image image(final int x, final int y, final int w, final int h) {
        final int[] rgb = new int[w * h];
        for (int row = 0; row < h; ++row) {
            for (int col = 0; col < w; ++col) {
                final int index = this.pixels[(y + row) * this.width + x + col] & 0xFF;
                if (index != 0) {
                    // alphaPercent starts at 100, so colours pass through unchanged until setAlpha
                    // is called.
                    rgb[row * w + col] = ImageLoader.fade(0xFF000000 | this.palette[index], ImageLoader.alphaPercent, ImageLoader.alphaColor);
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
