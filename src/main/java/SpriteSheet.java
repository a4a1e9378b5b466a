import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet implementation for handling frame-based sprites
 */
public final class SpriteSheet {

    private Image image;
    private byte offsetX;
    private byte offsetY;
    public short frameWidth;
    public short frameHeight;
    public byte frameCount;

    /**
     * Constructor for sprite sheet
     *
     * @param path Image file path
     * @param frames Number of frames
     * @param offsetX X drawing offset
     * @param offsetY Y drawing offset
     */
    public SpriteSheet(String path, int frames, int offsetX, int offsetY) {
        // GameUtils.loadImage returns null when the image fails to load, and getWidth below then
        // throws NullPointerException.
        loadImage(path, frames, offsetX, offsetY);
        this.frameWidth = (short) image.getWidth();
        // Integer division: a 64 px tall strip with 4 frames gives frames 16 px high.
        this.frameHeight = (short) (image.getHeight() / frames);
    }

    /**
     * Load sprite sheet image and configuration
     */
    private void loadImage(String path, int frames, int offsetX, int offsetY) {
        this.image = GameUtils.loadImage(path);
        this.offsetX = (byte) offsetX;
        this.offsetY = (byte) offsetY;
        this.frameCount = (byte) frames;
    }

    /**
     * Draw specific frame of sprite sheet
     *
     * @param frameIndex Frame to draw
     * @param graphics Graphics context
     * @param x X position
     * @param y Y position
     */
    public final void drawFrame(int frameIndex, Graphics graphics, int x, int y) {
        // Leaves this clip set on graphics, so callers must reset it before drawing anything else.
        graphics.setClip(x - offsetX, y - offsetY, frameWidth, frameHeight);
        // Frame 2 of 16 px frames shifts the strip up 32 px, so only that frame falls inside the
        // clip.
        graphics.drawImage(image, x - offsetX, y - offsetY - (frameIndex * frameHeight), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw animated sprite using current frame from game loop
     *
     * @param graphics Graphics context
     * @param x X position
     * @param y Y position
     */
    public final void drawAnimated(Graphics graphics, int x, int y) {
        graphics.setClip(x - offsetX, y - offsetY, frameWidth, frameHeight);

        switch (frameCount) {
            case 1:
                // Single frame - no animation
                graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                // Multi-frame animation
                int currentFrame = GameUtils.frameCounter % frameCount;
                graphics.drawImage(image, x - offsetX, y - offsetY - (currentFrame * frameHeight), Graphics.TOP | Graphics.LEFT);
                break;
        }
    }
}
