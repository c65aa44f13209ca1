/*
 * Callback for an authentication prompt; onAccept gets the entered password and onCancel reports
 * dismissal.
 */
package com.obtebex.app.utils;

public interface OnClickAuthListener {

    void onAccept(String pwd);
    void onCancel();
}
