/*
 * Text view that swaps its typeface for the Lato font stored in the app assets. Each of the three
 * constructors calls init after the superclass has applied its XML attributes.
 */
package com.obtebex.app.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class TextViewLato extends AppCompatTextView {

    public TextViewLato(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TextViewLato(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewLato(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Builds the Typeface from "lato_regular.ttf" each time it is called, so every view created
     * loads the asset again. A missing asset fails here, while the view is being built.
     */
    public void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "lato_regular.ttf");
        setTypeface(tf, Typeface.NORMAL);
    }

}
