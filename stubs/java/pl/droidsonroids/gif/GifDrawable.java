package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for pl.droidsonroids.gif.GifDrawable of android-gif-drawable, whose decoder is native
 * code for Android ABIs and cannot load on the JVM. It draws the GIF's first frame (decoded by
 * BitmapFactory) and times the animation's loops from the file itself: a loop lasts the sum of the
 * frame delays of its Graphic Control Extensions, and the NETSCAPE2.0 loop count is the default
 * loop count (0 = forever, 1 when the file has none). Listeners are called on the main thread each
 * time a loop ends; after the last loop of a finite count the animation stops. The animation runs
 * from start() on; stop() keeps its place and start() goes on from there, reset() plays it anew.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loopEnd = this::endLoop;
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    /** One loop, in milliseconds. */
    private final long loopDuration;
    private int loopCount = 1;
    private int completedLoops;
    private boolean running;
    /** Time into the current loop when stopped, in milliseconds. */
    private long elapsed;
    private long loopStartedAt;

    public GifDrawable(Resources res, int id) throws IOException {
        TypedValue value = new TypedValue();
        byte[] gif;
        try (InputStream in = res.openRawResource(id, value)) {
            gif = in.readAllBytes();
        }
        if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
            throw new IOException("not a GIF");
        }
        firstFrame = BitmapFactory.decodeResourceStream(res, value, new ByteArrayInputStream(gif), null, null);
        if (firstFrame == null) {
            throw new IOException("GIF not decoded");
        }

        long duration = 0;
        int frameDelay = 0;
        int pos = 13 + colorTableSize(gif[10]);
        while (pos < gif.length && gif[pos] != 0x3B) {
            if (gif[pos] == 0x21) {
                int label = gif[pos + 1] & 0xFF;
                if (label == 0xF9) {
                    frameDelay = readShort(gif, pos + 4) * 10;
                } else if (label == 0xFF && gif[pos + 2] == 11
                        && new String(gif, pos + 3, 11, StandardCharsets.US_ASCII).equals("NETSCAPE2.0")) {
                    loopCount = readShort(gif, pos + 16);
                }
                pos = skipSubBlocks(gif, pos + 2);
            } else {
                // Image: descriptor, optional local colour table, LZW code size, data sub-blocks.
                pos += 10 + colorTableSize(gif[pos + 9]);
                pos = skipSubBlocks(gif, pos + 1);
                // Delays of 10 ms or less play as 100 ms, as browsers do.
                duration += frameDelay <= 10 ? 100 : frameDelay;
                frameDelay = 0;
            }
        }
        loopDuration = Math.max(duration, 100);
    }

    private static int colorTableSize(byte flags) {
        return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
    }

    private static int readShort(byte[] gif, int pos) {
        return (gif[pos] & 0xFF) | (gif[pos + 1] & 0xFF) << 8;
    }

    private static int skipSubBlocks(byte[] gif, int pos) {
        while (pos < gif.length && gif[pos] != 0) {
            pos += (gif[pos] & 0xFF) + 1;
        }
        return pos + 1;
    }

    private void endLoop() {
        int loop = completedLoops++;
        elapsed = 0;
        if (loopCount > 0 && completedLoops >= loopCount) {
            running = false;
        } else {
            loopStartedAt = SystemClock.uptimeMillis();
            handler.postDelayed(loopEnd, loopDuration);
        }
        for (AnimationListener listener : listeners) {
            listener.onAnimationCompleted(loop);
        }
    }

    @Override
    public void start() {
        if (running || (loopCount > 0 && completedLoops >= loopCount)) {
            return;
        }
        running = true;
        loopStartedAt = SystemClock.uptimeMillis() - elapsed;
        handler.postDelayed(loopEnd, loopDuration - elapsed);
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        elapsed = SystemClock.uptimeMillis() - loopStartedAt;
        handler.removeCallbacks(loopEnd);
    }

    public void pause() {
        stop();
    }

    /** Rewinds to the first frame and loop, and plays. */
    public void reset() {
        stop();
        completedLoops = 0;
        elapsed = 0;
        start();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public boolean isPlaying() {
        return running;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(firstFrame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
