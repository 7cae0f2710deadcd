/**
 * A frame pinned to a world position with its own bounding box, fade percent and fade colour. Each
 * update queues the frame, with the screen flag off, only while that box touches the camera's
 * view.
 */
class Effect {
    // A frame left standing in the world

    public int posX;
    public int posY;
    public int depth;
    public boolean deferred;
    public int fadePercent;
    public int fadeColor;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int frame;

    Effect(final int left, final int right, final int top, final int bottom, final int x, final int y, final int frame, final int depth) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.posX = x;
        this.posY = y;
        this.frame = frame;
        this.depth = depth;
    }

    public void update() {
        // The frame is skipped only when its box lies wholly outside the view. With cameraX 100
        // and viewW 176, left 270 still draws and left 280 does not.
        if (this.right < ScriptUtil.cameraX || this.left > ScriptUtil.cameraX + ScriptUtil.viewW || this.bottom < ScriptUtil.cameraY || this.top > ScriptUtil.cameraY + ScriptUtil.viewH) {
            return;
        }
        ScriptUtil.setFade(this.fadePercent, this.fadeColor);
        ScriptUtil.drawFrameAt(false, this.frame, this.posX - ScriptUtil.cameraX, this.posY - ScriptUtil.cameraY);
    }
}
