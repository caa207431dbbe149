/*
 * Shows one frame of a horizontal strip image and steps through the frames while an
 * AnimationTicker it schedules on Timers runs. The static accessors give that ticker the start
 * time, the delay and the ticker slot, which are otherwise private.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the resources. With a "frames" attribute the image is a row of that many frames
 * shown one after another, "delay" ms apart, looping.
 */
public final class AnimatedImage extends Element {

    private Image image;
    private int frames = 1;
    private int frame = 0;
    private int delay = 200;
    private long startTime = 0L;
    /**
     * Null until an animation is scheduled; startAnimation makes at most one while this stays set.
     */
    private AnimationTicker ticker;

    public AnimatedImage() {
        super("img");
    }

    public final AnimatedImage setSource(String source) {
        image = ImageCache.INSTANCE.loadImage(source);
        startAnimation();
        requestLayout();
        return this;
    }

    public final boolean setAttribute(String name, String value) {
        if ("src".equals(name)) {
            setSource(value);
            return true;
        }
        if ("frames".equals(name)) {
            // Values below 1 become 1. Both src and frames call startAnimation, so the ticker
            // starts whichever of the two attributes comes last.
            frames = Math.max(1, Integer.parseInt(value));
            startAnimation();
            return true;
        }
        if ("delay".equals(name)) {
            delay = Integer.parseInt(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    private void startAnimation() {
        if (ticker == null && hasMoreFrames()) {
            ticker = new AnimationTicker(this);
            Timers.INSTANCE.schedule(ticker);
        }
    }

    public final boolean isPlaying() {
        return isVisible() && !isDone();
    }

    public final boolean hasMoreFrames() {
        return image != null && frames > 1 && isActive();
    }

    final void nextFrame() {
        // Wraps around: with 4 frames, frame 3 is followed by 0.
        frame = (frame + 1) % frames;
    }

    public final Size getMinSize() {
        if (image == null) {
            return super.getMinSize();
        }
        // One frame wide: a 120-pixel strip with 4 frames gives 30.
        return new Size(image.getWidth() / frames, image.getHeight(), this);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (image != null) {
            int frameWidth = image.getWidth() / frames;
            // Clips to one frame at the current origin and shifts the strip left, so frame 2 of
            // 30-pixel frames is drawn at x = -60.
            g.clipRect(0, 0, frameWidth, image.getHeight());
            g.drawImage(image, -frame * frameWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    static long getStartTime(AnimatedImage image) {
        return image.startTime;
    }

    static void setStartTime(AnimatedImage image, long time) {
        image.startTime = time;
    }

    static int getFrameDelay(AnimatedImage image) {
        return image.delay;
    }

    static void setTicker(AnimatedImage image, AnimationTicker ticker) {
        image.ticker = ticker;
    }
}
