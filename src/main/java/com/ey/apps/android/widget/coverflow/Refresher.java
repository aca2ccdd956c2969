/*
 * Callback CoverflowItem invokes after swapping in a fetched preview image and rebuilding its
 * reflection.
 */
package com.ey.apps.android.widget.coverflow;

public interface Refresher
{
    public void refresh();
}
