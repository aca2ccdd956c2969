/*
 * Single-method callback with no arguments, invoked through finished().
 */
package com.ey.apps.android.widget.coverflow;

public interface FinishListener
{
    public void finished();
}
