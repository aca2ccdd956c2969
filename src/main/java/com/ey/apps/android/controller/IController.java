/*
 * Lets callers get a controller's model and activity, and attach its view listeners.
 */
package com.ey.apps.android.controller;

import android.app.Activity;

import com.ey.apps.android.model.IModel;

public interface IController 
{
	IModel getModel();
 
	Activity getView();

	void initViewListeners();
}
