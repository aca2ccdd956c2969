/*
 * Binds ISearchResult items into rows inflated from one layout, which is used for both list rows
 * and drop-down rows. Each row's child views are cached in a SearchResultViewHolder kept as the
 * row's tag. When an item has no preview yet, the row shows a placeholder and checkDrawable starts
 * polling the item. Once the item reports dirty, or the checks run out, notifyDataSetChanged makes
 * the list call getView again, which then picks up the drawable. Text fields are filled only when
 * the inflated layout contains them.
 */
package com.ey.apps.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ey.apps.android.R;
import com.ey.apps.android.model.ISearchResult;

import java.util.List;

public class SearchResultAdapter<T extends ISearchResult> extends ArrayAdapter<T>
{
	/**
	 * Both resources are set from the same constructor argument in init, so drop-down and normal
	 * rows share one layout.
	 */
	private int mDropDownResource;
	private int mResource;
    private LayoutInflater mInflater = null;
       
    public SearchResultAdapter(Context context, int textViewResourceId, List<T> objects) 
    {
        super(context, textViewResourceId, objects);
        init(context, textViewResourceId);
    }

    public SearchResultAdapter(Context context, int textViewResourceId, T[] objects) 
    {
        super(context, textViewResourceId, objects);
        init(context, textViewResourceId);
    }

    public SearchResultAdapter(Context context, int textViewResourceId) 
    {
        super(context, textViewResourceId);
        init(context, textViewResourceId);
    }
       
    /**
     * Called by every constructor, so the inflater and both layout ids are always set before the
     * first getView.
     */
    private void init(Context context, int resource) 
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDropDownResource = resource;
        mResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) 
    {
	    // A recycled row already carries its holder in the tag; reuse relies on every row having
	    // been inflated from this same layout.
	    if (convertView == null) 
	    {
	    	// Inflating with a null parent means the layout root's own layout parameters are not
	    	// applied.
	    	convertView = mInflater.inflate(resource, null);           
	    	convertView.setTag(new SearchResultViewHolder(convertView));
	    }
	    
	    SearchResultViewHolder holder = (SearchResultViewHolder) convertView.getTag();	       
	    	    
	    T item = getItem(position);
	    
	    // Every bind of an item without a preview schedules a new polling chain, so one item can
	    // have several chains running at once.
	    Drawable d = item.getPreviewDrawable();
	    if(d != null)
	    {
	    	holder.preview.setImageDrawable(d);
	    }
	    else
	    {	    	
	    	// With count 5, checks run at 5, 10, 15, 20, 25 and 30 seconds (counts 5 down to 0).
	    	// The refresh comes at the first dirty check or at the 30-second one. If the preview
	    	// is still missing after that refresh, the rebind starts polling again.
	    	checkDrawable(item, 5);	    	
	    	holder.preview.setImageResource(R.drawable.ey_dummy);
	    }
	    
	    // findViewById returns null for ids absent from the layout, so each optional field is
	    // checked before use.
	    if(holder.title != null)
	    {
	    	holder.title.setText(item.getTitleString());
	    }
	    
	    if(holder.description != null)
	    {
	    	holder.description.setText(item.getDescriptionString());
	    }
	    
	    if(holder.publish != null)
	    {
		    holder.publish.setText(item.getPublishTimeString());
	    }
	    
	    if(holder.contenttype != null)
	    {
		    holder.contenttype.setText(item.getContentTypeString());
	    }

	    if(holder.size != null)
	    {
	    	holder.size.setText(item.getSizeString());
	    }
            
        System.gc();      	       
        
        return convertView;
    }  
    
    /**
     * Re-checks the item every 5 seconds, up to count more times, and
     * refreshes the list once the item is dirty or the checks run out.
     * @param item
     * @param count
     */
    private void checkDrawable(final T item, final int count)
    {
    	// The Handler binds to the calling thread's looper, here the UI thread via getView, so
    	// notifyDataSetChanged runs on that thread.
    	Handler handler = new Handler();
    	Runnable task = new Runnable()
    	{
			@Override
			public void run() 
			{
				if(item.isDirty() || count <= 0)
				{
					// Clearing the flag lets a later change to the same item be noticed by a new
					// chain.
					item.clearDirty();
					notifyDataSetChanged();
				}
				else
				{
					checkDrawable(item, count-1);
				}				
			}    		
    	};
    	
    	handler.postDelayed(task, 5 * 1000);
    }
    
    /**
     * Looked up once per inflated row, so rebinding a recycled row does no findViewById calls.
     */
    private final static class SearchResultViewHolder 
    {
        public ImageView preview;
	    public final TextView title;
        public final TextView description;
        public final TextView publish;
        public final TextView contenttype;
        public final TextView size;
	
        public SearchResultViewHolder(View item) 
        {	        
        	preview = (ImageView) item.findViewById(R.id.preview);
            title = (TextView) item.findViewById(R.id.title);
            description = (TextView) item.findViewById(R.id.description);
            publish = (TextView) item.findViewById(R.id.publish);   
            contenttype = (TextView) item.findViewById(R.id.content_type);   
            size = (TextView) item.findViewById(R.id.size);   
	    }
    }
}
