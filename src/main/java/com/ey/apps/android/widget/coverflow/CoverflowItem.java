/*
 * Models one cover in a coverflow. It draws a search item's preview image with a fading mirrored
 * reflection, turned about the Y axis by a 3D camera; once turned past 90 degrees it draws a back
 * panel with item details and download and share buttons instead. The preview comes from the
 * shared image cache: until it arrives a default image is shown, and imageUpdate later swaps it in
 * and asks the refresher for a redraw. The owner calls initSize before drawing or tapping,
 * setScaleAndRotation as the strip moves, and then onDraw and onClick. The paints, matrices and
 * camera are static, so every instance shares them, including the text sizes that initSize sets.
 */
package com.ey.apps.android.widget.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ey.apps.android.Global;
import com.ey.apps.android.cache.ImageCache;
import com.ey.apps.android.cache.ImageUpdateListener;
import com.ey.apps.android.model.SearchItem;

public class CoverflowItem implements ImageUpdateListener
{
    private final SearchItem              item;
    public float                          centerx;
    public float                          centery;
    public float                          width;
    public float                          height;

    /**
     * Shared by every item. onDraw resets the matrix and alpha on each call, but the text size
     * stays at whatever the latest initSize call set.
     */
    private static final Paint            paint        = new Paint();
    private static final Matrix           matrix       = new Matrix();
    private static final Matrix           rotate_matrix= new Matrix();
    private static final Camera           camera       = new Camera();

    private Bitmap                        bitmapFrontPanel;
    private Bitmap                        reflectionBitmap;
    private final Bitmap                  bitmapBackPanel;
    private final Bitmap                  downloadBitmapEnabled;
    private final Bitmap                  downloadBitmapDisabled;
    private final Bitmap                  shareBitmap;
    private int                           bitmapWidth;
    private int                           bitmapHeight;

    private final ImageCache              imageCache;

    /**
     * When non-null, this replaces position_rotation in onDraw. Above 90 degrees the back panel is
     * drawn instead of the front.
     */
    public Float                          selection_rotation;
    public float                          position_rotation;

    private final float                   densityScale;
    private Refresher                     refresher;

    private static final TextPaint tpBold = new TextPaint(-1);
    private static final TextPaint tpPlain = new TextPaint(-1);

    static
    {
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        tpBold.setColor(Color.WHITE);
        tpBold.setUnderlineText(false);
        tpBold.setStrikeThruText(false);
        tpBold.setTypeface(Typeface.DEFAULT_BOLD);
        tpPlain.setColor(Color.WHITE);
        tpPlain.setUnderlineText(false);
        tpPlain.setStrikeThruText(false);
    }

    private CoverflowItemListener listener;

    private final boolean isTablet;

    public CoverflowItem(Context context, Bitmap defaultImage, Bitmap bitmapBack, SearchItem item, Bitmap downloadBitmapEnabled, Bitmap downloadBitmapDisabled, Bitmap shareBitmap, boolean isTablet)
    {
        this.bitmapBackPanel  = bitmapBack;
        this.downloadBitmapEnabled = downloadBitmapEnabled;
        this.downloadBitmapDisabled = downloadBitmapDisabled;
        this.shareBitmap = shareBitmap;
        this.isTablet = isTablet;
        // The enabled download image's width serves as the width of both buttons in layout and in
        // hit testing.
        buttonWidth = downloadBitmapEnabled.getWidth();

        this.item = item;
        
        this.imageCache = Global.getInstance().getImageCache();
        Bitmap image = imageCache.getImage(item.getPreviewImageURL());
        // On a cache miss the default image is shown and the fetch is started with this item as
        // listener, so imageUpdate runs when the fetch ends.
        if (image == null)
        {
            imageCache.retrieveImage(item.getPreviewImageURL(), this);
            bitmapFrontPanel = defaultImage;
        }
        else
        {
            bitmapFrontPanel = image;
        }

        // These sizes must follow the chosen bitmap, since createReflectionBitmap and onDraw's
        // matrix both use them.
        bitmapWidth  = bitmapFrontPanel.getWidth();
        bitmapHeight = bitmapFrontPanel.getHeight();

        createReflectionBitmap();

        information[0] = "Published: " + item.getPublishTimeString();
        information[1] = "File type: " + item.getFileTypeString();
        // Integer division floors the size, so 2047 bytes shows as 1 KB.
        information[2] = String.format("File size : %d KB", (item.getFileSize()/1024));

        densityScale  = context.getResources().getDisplayMetrics().density;
    }

    public void onClick(float x, float y) {
        if (listener != null) {
            // A tap counts only in a band starting at the button row. The band is eight button
            // widths tall, in back-panel pixels scaled by item size and zoom, measured from the
            // panel's top edge as onDraw places it. The left half of the item means download, the
            // right half means share.
            y -= centery - height * (scale + 1) / 2;
            if (y > (buttonY * ((height / bitmapBackPanel.getHeight()) * (scale + 1))) &&
                    y < (buttonY * ((height / bitmapBackPanel.getHeight()) * (scale + 1))) + (buttonWidth * 4 * 2 * ((height / bitmapBackPanel.getHeight()) * (scale + 1)))) {
                // x is compared in the same screen coordinates as centerx, without undoing the
                // zoom.
                if (x < centerx) {
                    listener.downloadClicked(item);
                } else {
                    listener.shareClicked(item);
                }
            }
        }
    }

    public void setListener(CoverflowItemListener listener) {
        this.listener = listener;
    }

    public void initSize(float centerx, float centery, float width, float height)
    {
        this.centerx = centerx;
        this.centery = centery;
        this.width = width;
        this.height = height;

        float w = bitmapBackPanel.getWidth();
        float h = bitmapBackPanel.getHeight();

        // Text size is a twentieth of the item height, at least 10 (17 on tablets), then
        // multiplied by density with 0.5 added. Example: height 120 on a density-2 phone gives 6,
        // clamped to 10, so 20.5.
        float size = height / 20;
        if (size < 10)
        {
            size = 10;
        }
        if (isTablet && size < 17) {
            size = 17;
        }
        // These calls set sizes on the static paints, so they apply to every item, not only this
        // one.
        paint.setTextSize(size*densityScale + 0.5f);
        tpBold.setTextSize(size*densityScale + 0.5f);
        tpPlain.setTextSize(size*0.8f*densityScale + 0.5f);

        // Buttons are placed in back-panel pixels. With a 350-wide panel and 64-wide buttons,
        // download sits at 50 and share at 350 - 50 - 64 = 236, so both are inset equally from the
        // edges.
        downloadButtonX = w/7;
        shareButtonX = w-downloadButtonX-buttonWidth;
        // Each label is centred under its button by adding half the button width and subtracting
        // half the measured text width. measureText uses the size just set above.
        downloadButtonTextX = downloadButtonX + (buttonWidth/2) - (paint.measureText("Download")/2);
        shareButtonTextX = shareButtonX + (buttonWidth/2) - (paint.measureText("Share")/2);

        // Text rows are placed from the item's width and height, and button rows from the back
        // panel's height. On phones the first text row starts lower and the label sits further
        // below its button.
        if (isTablet) {
            textX = width / 15;
            textY = height / 10;
            textGap = height / 5;
            buttonY = h * 7 / 10;
            buttonTextY = buttonY+buttonWidth+(buttonWidth / 6);
        }else{
            textX = width / 13;
            textY = height / 5;
            textGap = height / 5;
            buttonY = h * 7 / 10;
            buttonTextY = buttonY+buttonWidth+(buttonWidth / 3);
        }
    }
    
    /**
     * Builds the reflection from the bottom quarter of the front image flipped upside down, for
     * example rows 150 to 199 of a 200-high image. DST_IN multiplies its pixels by the gradient's
     * alpha, which runs from opaque at the top (the image's bottom edge) to transparent. It must
     * be rerun whenever bitmapFrontPanel changes.
     */
    private void createReflectionBitmap()
    {
        if (bitmapFrontPanel != null)
        {
            Matrix matrix = new Matrix();
            matrix.preScale(1, -1);

            // Create the reflection bitmap from the flipped bottom quarter
            reflectionBitmap = Bitmap.createBitmap(bitmapFrontPanel, 0, (bitmapHeight*3/4), bitmapWidth, bitmapHeight / 4, matrix, false);

            Canvas canvas = new Canvas(reflectionBitmap);
            canvas.drawBitmap(reflectionBitmap, 0, 0, null);

            Paint paint = new Paint();
            LinearGradient shader = new LinearGradient(0, 0, 0, reflectionBitmap.getHeight(), 0xffffffff, 0x00000000, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, 0, reflectionBitmap.getWidth(), reflectionBitmap.getHeight(), paint);
        }
    }

    public void setRefresher(Refresher refresher)
    {
        this.refresher = refresher;
    }

    /**
     * Extra zoom from 0 to MAX_SCALE_FACTOR, set by setScaleAndRotation. Items are drawn at scale
     * + 1.
     */
    public float    scale        = 0;
    private float   textX;
    private float   textY;
    private float   textGap;
    private float   downloadButtonX;
    private float   shareButtonX;
    private float   downloadButtonTextX;
    private float   shareButtonTextX;
    private float   buttonY;
    private float   buttonTextY;
    private float buttonWidth;
    /**
     * Tilt in degrees when an item is a full separation or more from the middle.
     */
    private final int MAX_ROTATION = 45;
    private final float MAX_SCALE_FACTOR = 0.4f;

    private final String [] information = new String[3];
    private StaticLayout bodyTextLayout;
    private float bodyY;

    private String title;
    private float titleY;

    @Override
    public void imageUpdate()
    {
        Bitmap image = imageCache.getImage(this.item.getPreviewImageURL());

        if (image != null)
        {
            this.bitmapFrontPanel = image;
            this.bitmapWidth = image.getWidth();
            this.bitmapHeight = image.getHeight();

            createReflectionBitmap();
            // A fetch can end before setRefresher is called; the next render then shows the image.
            if (refresher != null) refresher.refresh();
        }
        else
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        //Wait a random time of up to five seconds before retrying
                        Thread.sleep((long)(5 * 1000 * Math.random()));
                    }
                    catch(InterruptedException e)
                    {
                        //Ignored
                    }
                    //Attempt to re fetch the image
                    imageCache.retrieveImage(CoverflowItem.this.item.getPreviewImageURL(), CoverflowItem.this);
                }
            };
            new Thread(r).start();

        }
    }

    public SearchItem getItem()
    {
        return this.item;
    }
    
    /**
     * Derives zoom and tilt from the item's distance to the middle, capped at seperation, which
     * must be non-zero. Example: seperation 100, midx 300 and centerx 350 give difference 50,
     * scale 0.2 and rotation 22.5, negated to -22.5 because midx is less than centerx. At or
     * beyond seperation, scale is 0 and rotation is ±45.
     */
    public void setScaleAndRotation(float midx, float seperation)
    {
        float difference = Math.abs(midx-this.centerx);
        if (difference > seperation)
        {
            difference = seperation;
        }
        
        float dist_from_near = seperation - difference;
        scale = (dist_from_near / seperation) * MAX_SCALE_FACTOR;

        float ratio = difference / seperation;

        position_rotation = ratio * MAX_ROTATION;
        if (midx < this.centerx)
        {
            position_rotation *= -1;
        }
    }

    /**
     * Requires initSize to have run first. One matrix is applied to the whole canvas: move the
     * bitmap's centre to the origin, rotate with the camera, move it back, scale bitmap pixels to
     * the item's width and height, zoom by scale + 1, then translate so the item is centred on
     * (centerx, centery).
     */
    public void onDraw(Canvas canvas) {

        matrix.reset();
        // Alpha must be reset because the previous call leaves it at 80 after drawing the
        // reflection.
        paint.setAlpha(255);
        if (selection_rotation != null && selection_rotation > 90) {

            matrix.postTranslate(-bitmapBackPanel.getWidth() / 2, -bitmapBackPanel.getHeight() / 2);

            camera.save();
            // Subtracting 180 makes the back panel face the viewer at 180 degrees; a selection
            // rotation of 135 draws as -45.
            camera.rotateY(selection_rotation - 180);
            camera.getMatrix(rotate_matrix);
            matrix.postConcat(rotate_matrix);
            camera.restore();

            matrix.postTranslate(bitmapBackPanel.getWidth() / 2, bitmapBackPanel.getHeight() / 2);
            matrix.postScale(width / bitmapBackPanel.getWidth(), height / bitmapBackPanel.getHeight());
            matrix.postScale(scale + 1, scale + 1);
            matrix.postTranslate(centerx - width * (scale + 1) / 2, centery - height * (scale + 1) / 2);

            canvas.setMatrix(matrix);

            // Information rows start at textY and step down by textGap, drawn under the same
            // matrix as the panel.
            canvas.drawBitmap(bitmapBackPanel, 0, 0, paint);
            float y = textY;
            for (int i = 0; i < information.length; i++) {
                canvas.drawText(information[i], textX, y, paint);
                y += textGap;
            }
            // A downloaded item shows the disabled download marker.
            Bitmap downloadMarkerBitmap = item.getLocalStatus() == SearchItem.LOCAL_STATUS_DOWNLOAD ? downloadBitmapDisabled : downloadBitmapEnabled;

            canvas.drawBitmap(downloadMarkerBitmap, downloadButtonX, buttonY, paint);
            canvas.drawBitmap(shareBitmap, shareButtonX, buttonY, paint);
            canvas.drawText("Download", downloadButtonTextX, buttonTextY, paint);
            canvas.drawText("Share", shareButtonTextX, buttonTextY, paint);

            return;
        }

        matrix.postTranslate(-bitmapWidth / 2, -bitmapHeight / 2);

        camera.save();
        // A non-null selection rotation of 90 or less takes precedence over the position-based
        // tilt.
        camera.rotateY(selection_rotation == null ? position_rotation : selection_rotation);
        camera.getMatrix(rotate_matrix);
        matrix.postConcat(rotate_matrix);
        camera.restore();

        matrix.postTranslate(bitmapWidth / 2, bitmapHeight / 2);
        matrix.postScale(width / bitmapWidth, height / bitmapHeight);
        matrix.postScale(scale + 1, scale + 1);
        matrix.postTranslate(centerx - width * (scale + 1) / 2, centery - height * (scale + 1) / 2);

        canvas.setMatrix(matrix);

        canvas.drawBitmap(bitmapFrontPanel, 0, 0, paint);
        paint.setAlpha(80);
        // The reflection sits 2 pixels below the image at alpha 80 and is transformed by the same
        // matrix.
        canvas.drawBitmap(reflectionBitmap, 0, bitmapHeight + 2, paint);


    }
}
