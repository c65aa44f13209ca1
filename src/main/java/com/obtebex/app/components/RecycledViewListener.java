/*
 * Callbacks keyed by position: openClose, stillOpen with a flag, and deleteAlert.
 */
package com.obtebex.app.components;

public interface RecycledViewListener {
    void openClose(int position, boolean open);

    void stillOpen(int position, boolean open);

    void deleteAlert(int position);
}
