package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Stand-in for pl.droidsonroids.gif.GifImageView of android-gif-drawable, whose decoder is native
 * code for Android ABIs and cannot load on the JVM. A GIF resource set as android:src or through
 * setImageResource becomes a GifDrawable; any other resource is shown as ImageView shows it.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src}, defStyle, 0);
        int src = a.getResourceId(0, 0);
        a.recycle();
        if (src != 0) {
            setImageResource(src);
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (resId != 0) {
            try {
                setImageDrawable(new GifDrawable(getResources(), resId));
                return;
            } catch (IOException | Resources.NotFoundException e) {
                // not a GIF: shown as a plain image
            }
        }
        super.setImageResource(resId);
    }
}
