package uk.org.galrivio.player;

/**
 * A box on the screen: the display, a region or a media item. Top and left are in pixels from the
 * display's top left corner.
 */
public class ImageBounds {
    public int top;
    public int left;
    private int width;
    private int height;

    public ImageBounds(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
