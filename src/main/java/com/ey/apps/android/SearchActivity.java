/*
 * Shows the search tab with a one-line status text that follows the shared model's query state.
 * onCreate inflates the layout, subscribes a change listener to the model held by Global, and
 * hands the model and this activity to a SearchController that wires the view listeners. onDestroy
 * removes the listener. The listener rewrites the status text on query start, initialisation and
 * result-count changes, and onResume refreshes the count and logs a Flurry visit.
 */
package com.ey.apps.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ey.apps.android.controller.SearchController;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.utils.Constants;
import com.flurry.android.FlurryAgent;

public class SearchActivity extends Activity {
	private TextView tvSerchSummary;
	
	protected IModel.OnModelChangeListener changeListener = new IModel.OnModelChangeListener() {
		@Override
		public void onChanged(int changeinfo) {
			switch (changeinfo) {
				case Model.QUERY_START: updateSearchStartInfo(); break;												
				case Model.QUERY_INIT: updateSearchInitInfo(); break;
				// Execution continues into default, which only breaks.
				case Model.SEARCH_ADATER_NUMBER_CHANGED: updateSearchResultCount();
				default: break;
			}
		};
	};
	
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
	}	

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		FlurryAgent.logEvent(Constants.FLURRY_VISIT_SEARCH);
		updateSearchResultCount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_search);
		Global.setOrientation(this);
		

		// Until tvSerchSummary is assigned below, the null checks in the update methods turn any
		// change event into a no-op.
		Global.getInstance().getModel().addModelChangeListerner(changeListener);
		SearchController mSearchController = new SearchController(Global
				.getInstance().getModel(), this);
		mSearchController.initViewListeners();

		tvSerchSummary = (TextView) findViewById(R.id.search_summary);
				
	}
	
	private void updateSearchInitInfo() {
		if (tvSerchSummary != null) {
			tvSerchSummary.setText("Initializing app data from network...");
		}
	}
	
	private void updateSearchStartInfo() {
		if (tvSerchSummary != null) {
			tvSerchSummary.setText("Querying...");
		}
	}
	
	private void updateSearchResultCount() {
	      if (tvSerchSummary != null) {
	    	  	// The count is read from the model's adapter rather than passed in, so onResume
	    	  	// and the listener show the same value.
	    	  	int count = Global.getInstance().getModel().getSearchResultAdapter().getCount();
				// For example, a count of 3 gives "3 items match your search criteria", while 0
				// gives the no-match text, which also covers a failed network query.
				if (count > 0) {	

					tvSerchSummary.setText(String.format(
						"%d items match your search criteria",
						count));
				} else {
					tvSerchSummary
							.setText("No items match your search criteria or network issue");
				}
	      }
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		Global.getInstance().getModel().removeModelChangeListerner(changeListener);
	}

}
