package pl.droidsonroids.gif;

/**
 * Stand-in for pl.droidsonroids.gif.AnimationListener of android-gif-drawable, whose decoder is
 * native code for Android ABIs and cannot load on the JVM. Called by GifDrawable on the main
 * thread each time a loop of the animation ends.
 */
public interface AnimationListener {
    /**
     * @param loopNumber 0-based number of the loop that just ended
     */
    void onAnimationCompleted(int loopNumber);
}
