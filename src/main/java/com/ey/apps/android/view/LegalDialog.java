/*
 * Shows the legal-statement dialog, which offers three choices. Agreeing stores the boolean
 * "AgreeLegalStatement" as true in the private preferences file named by Global.GLOBAL_PREFS.
 * Declining only closes the dialog. The third button closes it and opens an activity for
 * Constants.ACTION_LEGAL_STATEMENT that points at the bundled HTML asset. Closing without agreeing
 * writes nothing, so the stored flag keeps its earlier value.
 */
package com.ey.apps.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ey.apps.android.Global;
import com.ey.apps.android.R;
import com.ey.apps.android.utils.Constants;

public class LegalDialog extends Dialog 
{
	public LegalDialog(Context context) 
	{
		super(context);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_legal);
		setTitle("Legal statement");		
		setCancelable(true);
		 		
		// Returning false consumes no key, so the default handling still applies; because the
		// dialog is cancelable, back closes it.
		setOnKeyListener(new Dialog.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				return false;
			}
		});
		
		Button buttonYes = (Button) findViewById(R.id.LegalDialog1);
		buttonYes.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LegalDialog.this.dismiss();
				
				// The preference is written after dismiss, through the dialog's context; commit
				// writes synchronously before the click handler returns.
				SharedPreferences prefs = getContext().getSharedPreferences(Global.GLOBAL_PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("AgreeLegalStatement", true);
				editor.commit();	
			}
		});
		
		Button buttonNo = (Button) findViewById(R.id.LegalDialog2);
		buttonNo.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LegalDialog.this.dismiss();					
			}
		});
		
		Button buttonStatement = (Button) findViewById(R.id.LegalDialog3);
		buttonStatement.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LegalDialog.this.dismiss();
				
				Intent it = new Intent();
				it.setAction(Constants.ACTION_LEGAL_STATEMENT);
				it.setData(Uri.parse("file:///android_asset/LegalStatement.htm"));
				// Starting an activity from a context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK, so the flag lets this call work whatever context the
				// button carries.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(it);						
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public Bundle onSaveInstanceState() 
	{
		return super.onSaveInstanceState();
	}
}
