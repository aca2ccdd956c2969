package com.ey.apps.android.widget.coverflow;

/**
 * Told which item and position the coverflow has focused.
 */
public abstract interface CoverflowListener
{
    public abstract void focused(int position, CoverflowItem coverflowItem);
}
