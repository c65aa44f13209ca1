package com.obtebex.app.components;

import com.obtebex.app.models.DoorsItem;

/**
 * Click callback with an untyped view argument and its DoorsItem.
 */
public interface RecycledDoorsViewOnClick {
    void onClick(Object view, DoorsItem doorsItem);
}
