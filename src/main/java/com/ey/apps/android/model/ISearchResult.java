/*
 * Describes a displayable search result: formatted title, size, type, time and description, a
 * preview drawable or local URL, image loading into an ImageView, and a dirty flag.
 */
package com.ey.apps.android.model;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ISearchResult {
    public Drawable getPreviewDrawable();

    public String getPublishTimeString();

    public String getSizeString();

    public String getContentTypeString();

    public String getDescriptionString();

    public String getTitleString();

    public String getPreviewLocalURL();

    void DisplayImage(ImageView target);

    public boolean isDirty();

    public void clearDirty();
}
