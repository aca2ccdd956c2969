/*
 * Single-method callback that passes a position and a CoverflowItem.
 */
package com.ey.apps.android.widget.coverflow;

public interface CoverflowListener
{
    public void focused(int position, CoverflowItem coverflowItem);
}
