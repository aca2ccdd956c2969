/*
 * Callbacks a coverflow item fires when a tap lands on the download or the share half of its
 * button band.
 */
package com.ey.apps.android.widget.coverflow;

import com.ey.apps.android.model.SearchItem;

public interface CoverflowItemListener {
    public void downloadClicked(SearchItem searchItem);
    public void shareClicked(SearchItem searchItem);
}
