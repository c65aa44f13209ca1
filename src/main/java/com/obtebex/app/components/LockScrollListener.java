/*
 * Callback that ItemGate calls with false while its button is dragged, then with true on release.
 */
package com.obtebex.app.components;

public interface LockScrollListener {

    void onSwipe(boolean state);

}
