/*
 * Click callback that receives a View together with a UsersItem.
 */
package com.obtebex.app.components;

import android.view.View;

import com.obtebex.app.models.UsersItem;

public interface RecycledUsersEditViewOnClick {
    void onClick(View view, UsersItem user);
}
