/*
 * Wraps a mutable image. load decodes a BMP through ImageLoader and draws it onto a new image of
 * the same size, where transparent index-0 pixels keep the new image's initial colour. create
 * makes a blank image, and draw sets one pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSet {
    // A model: a mutable image that the scripts load or draw pixel by pixel

    public Image image;

    public static SpriteSet load(final String path) {
        final ImageLoader loader = ImageLoader.load(path, true);
        // path must name an existing BMP, since ImageLoader.load returns null for a missing
        // resource.
        final SpriteSet model = SpriteSet.create(loader.width, loader.height);
        model.image.getGraphics().drawImage(loader.image(0, 0, loader.width, loader.height), 0, 0, Graphics.TOP | Graphics.LEFT);
        return model;
    }

    public static SpriteSet create(final int w, final int h) {
        final SpriteSet model = new SpriteSet();
        model.image = Image.createImage(w, h);
        return model;
    }

    public int width() {
        return this.image.getWidth();
    }

    public int height() {
        return this.image.getHeight();
    }

    /**
     * Each call fetches a fresh Graphics and fills a 1x1 rectangle, so pixel-by-pixel drawing
     * repeats this setup for every pixel.
     */
    public void draw(final int x, final int y, final int r, final int g, final int b) {
        final Graphics graphics = this.image.getGraphics();
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, 1, 1);
    }
}
