/*
 * Callback for a click on a Wi-Fi list row; it passes the clicked view together with the WifiItem
 * for that row.
 */
package com.obtebex.app.components;

import android.view.View;

import com.obtebex.app.models.WifiItem;

public interface RecycledWifiViewOnClick {

    void onClick(View view, WifiItem item);
}
