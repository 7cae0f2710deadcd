/*
 * Wraps an off-screen mutable image and its Graphics, into which callers draw directly. clear
 * fills the whole image with one colour. resize only records the render area and leaves the image
 * size unchanged.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Layer {
    // A mutable image and the area of it that the draw lists render into

    public Image image;
    public Graphics graphics;
    public int areaX;
    public int areaY;
    public int areaW;
    public int areaH;

    Layer(final int w, final int h) {
        this.image = Image.createImage(w, h);
        // The Graphics is fetched once and kept, so later drawing keeps its clip and colour state.
        this.graphics = this.image.getGraphics();
    }

    public void clear(final int r, final int g, final int b) {
        this.graphics.setColor(r, g, b);
        this.graphics.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
    }

    public void resize(final int x, final int y, final int w, final int h) {
        this.areaX = x;
        this.areaY = y;
        this.areaW = w;
        this.areaH = h;
    }
}
