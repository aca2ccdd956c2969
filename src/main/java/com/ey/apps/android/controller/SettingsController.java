/*
 * Routes taps on the settings screen's four entries to other screens. The privacy and legal
 * entries open bundled HTML files from the app's assets in WebActivity, while sign-up and alerts
 * are launched by intent action. One shared click listener tells the buttons apart by view id.
 * initViewListeners attaches it and skips any entry missing from the layout.
 */
package com.ey.apps.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.ey.apps.android.R;
import com.ey.apps.android.SettingsActivity;
import com.ey.apps.android.WebActivity;
import com.ey.apps.android.model.IModel;
import com.ey.apps.android.model.Model;
import com.ey.apps.android.utils.Constants;

public class SettingsController implements IController {

	private Activity mView;
	private IModel mModel;

	public SettingsController(IModel m, Activity v) {
		mModel = m;
		mView = v;
	}

	public IModel getModel() {
		assert (mModel != null);
		return mModel;
	}

	public Model getLocalModel() {
		assert (mModel != null);
		return (Model) mModel;
	}

	public Activity getView() {
		return mView;
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			final int id = v.getId();
			Intent it;
			switch (id) {
			case R.id.privacy_entry:
				it = new Intent(Intent.ACTION_VIEW,
						Uri.parse("file:///android_asset/PrivacyStatement.htm"))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setClass(v.getContext(), WebActivity.class);
				v.getContext().startActivity(it);
				break;
			case R.id.legal_entry:
				it = new Intent(Intent.ACTION_VIEW,
						Uri.parse("file:///android_asset/LegalStatement.htm"))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setClass(v.getContext(), WebActivity.class);
				v.getContext().startActivity(it);
				break;
			// Sign-up and alert screens are resolved by the action strings in Constants, not by
			// class, so whichever activity declares that action receives them.
			case R.id.sign_up_entry:
				it = new Intent();
				it.setAction(Constants.ACTION_REGIST);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(it);
				break;
			case R.id.alert_entry:
				it = new Intent();
				it.setAction(Constants.ACTION_ALERT);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(it);
				break;

			}

		}
	};

	/**
	 * Must run after the layout is set, because it finds each entry by id.
	 */
	public void initViewListeners() {
		SettingsActivity activity = (SettingsActivity) getView();
		Button button = (Button) activity.findViewById(R.id.sign_up_entry);
		if (button != null) {
			button.setOnClickListener(listener);
		}

		button = (Button) activity.findViewById(R.id.privacy_entry);
		if (button != null) {
			button.setOnClickListener(listener);
		}
		button = (Button) activity.findViewById(R.id.legal_entry);
		if (button != null) {
			button.setOnClickListener(listener);
		}
		button = (Button) activity.findViewById(R.id.alert_entry);
		if (button != null) {
			button.setOnClickListener(listener);
		}

	}
}
