/*
 * Callback that ImageCache invokes after a background image retrieval ends.
 */
package com.ey.apps.android.cache;

public interface ImageUpdateListener {
    public void imageUpdate();
}
