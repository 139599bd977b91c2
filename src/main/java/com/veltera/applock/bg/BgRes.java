/*
 * Contract shared by color and gradient backgrounds: a settable name plus a Drawable.
 */
package com.veltera.applock.bg;

import android.graphics.drawable.Drawable;

public interface BgRes {
     void setName(String name);

     String getName();

     Drawable getDrawable();
}
