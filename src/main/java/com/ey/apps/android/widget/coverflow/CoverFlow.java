/*
 * Draws a horizontal carousel of CoverflowItem objects on a SurfaceView, with the selected item
 * centred and its neighbours spaced by seperation. Taps and flings start an AnimationThread that
 * calls tickTranslate or tickRotate and then render, repeating until animating turns false. A
 * translate slides every item by one spacing and moves selectedIndex at the halfway point. A
 * rotate turns the selected item's selection_rotation from 0 to 180, after which taps on it go to
 * item.onClick. Layout is rebuilt by init on surface changes and in setItems. The tick, render and
 * navigation methods are synchronized on the view, so the UI thread and the animation thread do
 * not interleave them.
 */
package com.ey.apps.android.widget.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ey.apps.android.R;

import java.util.ArrayList;

public class CoverFlow extends SurfaceView implements SurfaceHolder.Callback, GestureDetector.OnGestureListener
{
    /**
     * Item size and spacing are derived in init from the surface frame.
     */
    private float itemWidth;
    private float itemHeight;
    private float seperation;
    
    /**
     * translateSpeed is in pixels per second; translateWidth is the distance still to slide in the
     * current move, and translateLeft is its direction.
     */
    private float translateSpeed;
    private float translateWidth;
    private boolean translateLeft;
    
    /**
     * Degrees per second for the flip, before CoverflowUtil.calculateScale adjusts each step.
     */
    private final float rotateSpeed;
    
    /**
     * Static, so the selection is shared by all instances and survives a new one. init only picks
     * the middle item while it is still -1 or past the end of a shorter list.
     */
    private static int selectedIndex = -1;
    /**
     * The tap area of the selected item, set in setSelectedIndex.
     */
    private final RectF currentHitRect;
    
    private ArrayList<CoverflowItem> items;
    private CoverflowListener listener;	    
    
    private SurfaceHolder surface_holder;
    /**
     * Volatile because the animation thread loops on it while the UI thread sets it in click,
     * navigate and surfaceDestroyed.
     */
    private volatile boolean animating = false;
    /**
     * Whether selectedIndex has already moved during the current slide, so it moves at most once
     * per slide.
     */
    private boolean swapped = false;
            
    private final GestureDetector gestureDetector;
    private final Bitmap backgroundImage;
    private Rect backgroundRect;
    private final Paint paint;
    
    enum AnimationType
    {
    	TRANSLATE, ROTATE
    }
    
    public CoverFlow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.featured_background_top);
        paint = new Paint();
        paint.setDither(true);
        backgroundRect = new Rect();
        currentHitRect = new RectF();           
        getHolder().addCallback(this);
        rotateSpeed = 720;     
        gestureDetector = new GestureDetector(context, this);          
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) 
    {
        return gestureDetector.onTouchEvent(me);
    }
    
    @Override
    public boolean onDown(MotionEvent e) 
    {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
    {        	
    	// A fling while an animation runs is dropped, as a tap is.
    	if(isEnabled() && !animating)
    	{
    		// A fling whose end lies right of its start moves the items right, bringing the
    		// previous index to the centre.
    		if(e1.getX() < e2.getX())
            {
            	navigateRight();
            }
            else
            {
            	navigateLeft();
            }
    	}
    	        
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) 
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) 
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) 
    {
    	if(isEnabled())
    	{
    		click(e.getX(), e.getY());	
    	}           
    	
        return true;
    }   
    
    public void manualRefresh()
    {
    	// During an animation the thread renders every frame itself.
    	if (!animating)
    		render();
    }
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) 
    {
    	surface_holder = holder;
    	// Both surface callbacks re-read the frame and rebuild the layout before drawing, because
    	// item sizes depend on it.
    	backgroundRect = holder.getSurfaceFrame();
    	init();
    	render();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		surface_holder = holder;
		backgroundRect = holder.getSurfaceFrame();
    	init();
    	render();		
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Clearing animating ends any running thread's loop; a null holder makes render return
		// early.
		animating = false;
		surface_holder = null;		
	}
      
    public synchronized void setItems(ArrayList<CoverflowItem> items)
    {
    	this.items = items;
    	init();
    	render();
    }
    
    public void setCoverflowListener(CoverflowListener listener)
    {
    	this.listener = listener;
    }
    
    private void click(float x, float y)
    {
    	if(!animating)
    	{
	    	// The first tap on the selected item starts the flip, and once it stands at 180 taps
	    	// go to the item. Taps while the rotation lies between those values do nothing.
	    	if (currentHitRect.contains(x, y))
	    	{
	    		CoverflowItem item = items.get(selectedIndex);  
    			
	    		if(item.selection_rotation == null)
	    		{
	    			animating = true;
	    			(new AnimationThread(AnimationType.ROTATE)).start();
	    		}
	    		else if(item.selection_rotation == 180)
	    		{
	    			item.onClick(x, y);
	    		}
	    	}
	    	else if(y > 0 && y < this.getHeight())
	    	{
	    		if(x > this.getWidth() / 2)
	    		{
	    			navigateLeft();
	    		}
	    		else
	    		{
	    			navigateRight();
	    		}
	    	}	    
    	}
    }
    
    private synchronized void navigateLeft()
    {
    	if(items != null)
		{
			// The last item cannot advance, and -1 means no layout exists yet.
			if (selectedIndex >= 0 && selectedIndex != items.size()-1)
			{
				animating = true;
				// Clearing the rotation unflips the selected item before it slides away.
				items.get(selectedIndex).selection_rotation = null;
				swapped = false;
				translateLeft = true;				
				// One slide covers exactly one spacing, so exactly one neighbour becomes centred.
				translateWidth = seperation;
				(new AnimationThread(AnimationType.TRANSLATE)).start();
			}
		}   
    }
    
    private synchronized void navigateRight()
    {
    	if(items != null && selectedIndex > 0)
		{
			animating = true;
			items.get(selectedIndex).selection_rotation = null;
			swapped = false;
			translateLeft = false;
			translateWidth = seperation;
			(new AnimationThread(AnimationType.TRANSLATE)).start();					
		}
    }
    
    private synchronized void init()
    {
    	// Uses a width-based size when width is below height plus a sixth of it, with integer
    	// arithmetic. For 480x800, 480 < 933, so itemWidth = 7680/50 = 153 and itemHeight ≈ 217.
    	// For 800x480, 800 < 560 fails, so itemHeight = 13920/50 = 278 and itemWidth ≈ 196.
    	if (backgroundRect.right < backgroundRect.bottom + (backgroundRect.bottom / 6))
    	{
    		itemWidth = (backgroundRect.right * 16) / 50;
    		itemHeight = itemWidth * 1.418f;
    	}
    	else
    	{
    		itemHeight = (backgroundRect.bottom * 29) / 50;
    		itemWidth = itemHeight / 1.418f;
    	}
    	
    	// Spacing under one item width makes neighbours overlap; a slide speed of five widths per
    	// second finishes one spacing in about 0.13 s before scaling.
    	seperation = itemWidth * 0.65f;
    	translateSpeed = itemWidth * 5;
    	
    	if(items != null && items.size() != 0)
    	{
			// A first layout, or a kept index past the end of a shorter list, selects the middle
			// item: 7 items give index 3, and 6 items also give 3.
			if (selectedIndex == -1 || selectedIndex >= items.size())
			{
				int size = items.size();
				setSelectedIndex(size / 2);
			}
			else
			{
				setSelectedIndex(selectedIndex);
			}
    	}    	
    }

    private void setSelectedIndex(int index)
    {    	    	
    	selectedIndex = index;
        
    	int midx = backgroundRect.right / 2;
    	// startX is chosen so the x passed for the selected item equals midx. For example, midx
    	// 240, spacing 100 and index 3 give startX -60, so item 3 gets 240.
    	float startX = midx - (seperation * selectedIndex);    	
    	
    	float midY = (backgroundRect.bottom * 23) / 50;
    	    	    	
        for(int i=0,size=items.size(); i<size; i++)
        {
        	CoverflowItem item = items.get(i);
        	item.initSize(startX, midY, itemWidth, itemHeight); 
        	item.setScaleAndRotation(midx, seperation);
            
        	startX += seperation;
            if(i != selectedIndex)
            {
            	item.selection_rotation = null;
            }
        }
        
        CoverflowItem item = items.get(selectedIndex);
    	currentHitRect.left = item.centerx - (item.width/2);
    	currentHitRect.top = item.centery - (item.height/2);
    	currentHitRect.right = currentHitRect.left + item.width;
    	// The hit area extends 20% of the item's height below it.
    	currentHitRect.bottom = currentHitRect.top + item.height * 1.2f;        
    	
    	if(listener != null)
    	{
    		listener.focused(selectedIndex, item);
    	}    
    }    

    private synchronized void tickRotate(long updateInterval)
    {
    	if(items != null)
    	{
    		CoverflowItem item = items.get(selectedIndex);
            if (item != null)
            {
            	// A 16 ms tick gives 16/1000 × 720 = 11.52 degrees before calculateScale.
            	float rotateAmount = (updateInterval / 1000.0F) * rotateSpeed;
                /**
                 * If start rotation is not null then its already been selected, 
                 * if start rotation is null then this is the first selection 
                 */
                if(item.selection_rotation == null)
                {
                	item.selection_rotation = 0.0f;
                }            
                
                rotateAmount = CoverflowUtil.calculateScale(item.selection_rotation,
                                                    180.0f,
                                                     rotateAmount);
    
                // When the remaining angle is smaller than the step, the item snaps to exactly 180
                // and the animation stops, so it never overshoots.
                if ((180.0f - item.selection_rotation) < rotateAmount)
                {
                	item.selection_rotation = 180.0f;
                	animating = false;
                }
                else
                {
                	item.selection_rotation += rotateAmount;
                }
            }    		
    	}
    }

    private synchronized void tickTranslate(long updateInterval)
    {
    	float translateAmount = (updateInterval / 1000.0F) * translateSpeed;    	
        translateAmount = CoverflowUtil.calculateScale(translateWidth, seperation, translateAmount);
        
        float shiftx = translateLeft ? -translateAmount : translateAmount;
        
        // Once under half a spacing remains, the index moves, which changes render's draw order
        // mid-slide so the arriving item is drawn on top.
        if (!swapped && translateWidth < (seperation / 2.0f))
        {
        	swapped = true;
        	selectedIndex = translateLeft ? selectedIndex+1 : selectedIndex-1;
        }
        
        // The last tick re-lays out every item with setSelectedIndex instead of shifting by the
        // remainder, so positions end exactly on the grid.
        if (translateWidth <= translateAmount)
        {        	
        	animating = false;
        	setSelectedIndex(selectedIndex);
        }
        else
        {
        	for(int i=0,size=items.size(),midx=backgroundRect.right/2; i<size; i++)
            {
	        	CoverflowItem item = items.get(i);
	        	item.centerx += shiftx;
	        	item.setScaleAndRotation(midx, seperation);
            }
			translateWidth -= translateAmount;
        }    	
    }

    private synchronized void render()
    {    	  
    	// Nothing is drawn until the frame has a size, items exist, init has chosen an index and a
    	// surface is available.
    	if(backgroundRect.right != 0 && backgroundRect.bottom != 0 && items != null)
    	{
	    	if(selectedIndex == -1)
	    	{
	    		return;
	    	}
	    	
	    	if(surface_holder == null)
	    	{
	    		return;
	    	}
	    	
	    	Canvas canvas = null;
	    	try
	    	{
	    		canvas = surface_holder.lockCanvas();	    
		    	// The canvas size is taken as the frame, so the background bitmap is stretched
		    	// over the whole surface.
		    	backgroundRect.right = canvas.getWidth();
		    	backgroundRect.bottom = canvas.getHeight();
		    	canvas.drawBitmap(backgroundImage, null, backgroundRect, paint);
				
		        // Items left of the selection are drawn left to right, then the rest from the
		        // right end back to the selection. Items nearer the centre are drawn over those
		        // farther out, and the selected item is drawn last. Items wholly off screen are
		        // skipped.
		        for(int i=0,size=items.size(); i<size; i++)
		        {
		        	if(i < selectedIndex)
		        	{
		        		CoverflowItem item = items.get(i);
		        		if (item.centerx + (item.width / 2) > 0 && item.centerx - (item.width / 2) < backgroundRect.right)
		        		{
		        			item.onDraw(canvas);
		        		}
		        	}
		        	else
		        	{
		        		break;
		        	}
		        }
		        
		        for(int i=items.size()-1; i>=selectedIndex; i--)
		        {
		        	CoverflowItem item = items.get(i);
		        	if (item.centerx + (item.width / 2) > 0 && item.centerx - (item.width / 2) < backgroundRect.right)
	        		{
	        			item.onDraw(canvas);
	        		}
		        }
	    	}
	    	catch(Exception e)
	    	{}
	    	finally
	    	{
	    		// Unlocked even when drawing failed, so the next frame can lock the surface again.
	    		if(canvas != null)
	    		{
	    			surface_holder.unlockCanvasAndPost(canvas);
	    		}
	    	}
    	}
    }    
    
    private class AnimationThread extends Thread 
    {
        private final AnimationType type;
        /**
         * Caps one step at 300 ms of movement, so a stalled tick cannot jump far.
         */
        private final short MAX_UPDATE_INTERVAL = 300;

        public AnimationThread(AnimationType type) 
        {
        	this.type = type;
        }

        @Override
        public void run() 
        {
        	long lastUpdate = System.currentTimeMillis();
            // The loop has no sleep; each step is scaled by the time the previous tick and render
            // took.
            while(animating)
            {
                long update_interval = System.currentTimeMillis() - lastUpdate;
                lastUpdate = System.currentTimeMillis();
                
                if (update_interval > MAX_UPDATE_INTERVAL)
                	update_interval = MAX_UPDATE_INTERVAL;
                
                switch(type)
                {
                	case TRANSLATE:
                		tickTranslate(update_interval);
                		break;
                	case ROTATE:
                		tickRotate(update_interval);
                		break;
               }
               
               render();
            }
            
            // After a rotate ends, including when surfaceDestroyed clears animating, the item is
            // left at 180, so the next tap reaches its onClick.
            if(type == AnimationType.ROTATE)
            {
            	CoverflowItem item = items.get(selectedIndex);
            	item.selection_rotation = 180.0F;
            }
        }
    }
}
