package com.ey.apps.android.widget.coverflow;

/**
 * Notified once an animated operation has finished.
 */
public abstract interface FinishListener
{
    public abstract void finished();
}
