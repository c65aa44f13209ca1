/*
 * Click callback that receives a View together with a Devicei value.
 */
package com.obtebex.app.components;

import android.view.View;

import com.obtebex.app.models.Devicei;

public interface RecycledViewOnClick {
    void onClick(View view, Devicei deviceModel);
}
