/*
 * Advances an AnimatedImage on a timer. Each check starts the clock on the first playing tick,
 * then moves to the next frame once more than the frame delay has passed. It reports completion
 * once no frames remain.
 */
package unnamed;

final class AnimationTicker extends Task {

    private final AnimatedImage animation;


    AnimationTicker(AnimatedImage animation) {
        this.animation = animation;
    }

    public final boolean check() {

        if (animation.isPlaying()) {

            // A start time of 0 means the clock has not started, so the first tick only records
            // the time and no frame advances on it.
            if(AnimatedImage.getStartTime(animation) == 0L) {
                AnimatedImage.setStartTime(animation, System.currentTimeMillis());
            }
            else {
                if(System.currentTimeMillis() - AnimatedImage.getStartTime(animation) > AnimatedImage.getFrameDelay(animation)) {
                    AnimatedImage.setStartTime(animation, System.currentTimeMillis());
                    animation.nextFrame();
                    animation.advance();
                }
            }
        }

        // This runs even while paused; clearing the image's ticker and returning true marks the
        // task finished.
        if(!animation.hasMoreFrames()) {
            // clear event handler
            // when it is no longer being scheduled
            AnimatedImage.setTicker(animation, null);
            return true;
        }
        return false;
    }
}
