/*
 * Start screen that lists discovered devices from the shared App state and opens the remote
 * control for a chosen one. onCreate wires the buttons. Then, only if Build.MODEL is "sdk" or
 * Wi-Fi is connected, it initialises App, binds App.DeviceListAdapter to the list, loads the
 * banner ad and, the first time, opens the usage page; otherwise a dialog that cannot be cancelled
 * closes the activity. Tapping a row sets the ServiceManager's active device before
 * ActivityRemoteControl starts. Back must be pressed twice within two seconds to clean up App and
 * exit.
 */
package com.welmelix.tvremote.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;

import java.util.Date;

public class ActivityDeviceList extends Activity 
{
	private ListView DeviceListView;
	private Button RefreshBtn = null;
	private Button HelpBtn = null;
	private Button AboutBtn = null;
	
	private TextView NoDeviceTextMessage = null;
	
	/**
	 * Starts at creation time, so a back press within two seconds of opening already exits; it is
	 * updated only when a press shows the exit hint.
	 */
	private Date LastBackTapTime = new Date();	
	
	final AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> a, View view, int position, long id)
		{
			// position indexes straight into GetDeviceList(), so that list must be in the same
			// order as the adapter's rows; the remote control opens only if an active device is
			// set afterwards.
			App.ServiceManager.SetActiveDevice(App.ServiceManager.GetDeviceList().get(position));
			
			if(App.ServiceManager.GetActiveDevice() != null)
			{
				Intent RemoteControlIntent = new Intent(view.getContext(), ActivityRemoteControl.class);
			    startActivity(RemoteControlIntent);
			}
		}
	};
	
	final View.OnClickListener RefreshBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// The null guard keeps Refresh from failing when App.ServiceManager is not set; the ad
			// is refreshed either way.
			if(null != App.ServiceManager) App.ServiceManager.Search();
			RefreshAd();
		}
	};
	
	final View.OnClickListener HelpBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent htmlViewIntent = new Intent(ActivityDeviceList.this, ActivityHtmlView.class);
			htmlViewIntent.putExtra(ActivityHtmlView.TITLE_EXTRA, "Help");
			htmlViewIntent.putExtra(ActivityHtmlView.HTML_FILE_EXTRA, "file:///android_asset/Help.html");
			htmlViewIntent.putExtra(ActivityHtmlView.BTN_TEXT_EXTRA, "Return");
			// Started for a result with request code 0 so that onActivityResult reloads the ad on
			// return; the result itself is ignored.
			startActivityForResult(htmlViewIntent, 0);
		}
	};
	
	final View.OnClickListener AboutBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			startActivity(new Intent(ActivityDeviceList.this, ActivityAppPreference.class));
		}
	};	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);        
        
        RefreshBtn = (Button) findViewById(R.id.refresh_btn);
        RefreshBtn.setOnClickListener(RefreshBtnClickListener);
        
        HelpBtn = (Button) findViewById(R.id.help_btn);
        HelpBtn.setOnClickListener(HelpBtnClickListener);
        
        AboutBtn = (Button) findViewById(R.id.about_btn);
        AboutBtn.setOnClickListener(AboutBtnClickListener);
        
        NoDeviceTextMessage = (TextView) findViewById(R.id.no_device_msg);
        NoDeviceTextMessage.setVisibility(View.GONE);
        
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Build.MODEL is checked first, so when the model string is "sdk" the Wi-Fi state is never
        // consulted.
        if (Build.MODEL.equals("sdk") || mWifi.isConnected())
        {
        	App.Init(this);
        	
        	// The no-device label is shown up front; HidenNoDeviceTextMessage is the public hook
        	// for hiding it.
        	ShowNoDeviceTextMessage();
            
            DeviceListView = (ListView) findViewById(R.id.device_list);
            DeviceListView.setAdapter(App.DeviceListAdapter);
            DeviceListView.setOnItemClickListener(ItemClickListener);
            
            RefreshAd();
            
            // The usage page opens automatically only while the "usage_tip" flag is false, and the
            // flag is set right after the launch, so the page appears once until that stored flag
            // is reset.
            if(!App.GetCfgAppVer("usage_tip"))
            {
            	Intent htmlViewIntent = new Intent(this, ActivityHtmlView.class);
    			htmlViewIntent.putExtra(ActivityHtmlView.TITLE_EXTRA, "Usage");
    			htmlViewIntent.putExtra(ActivityHtmlView.HTML_FILE_EXTRA, "file:///android_asset/Usage.html");
    			htmlViewIntent.putExtra(ActivityHtmlView.BTN_TEXT_EXTRA, "OK");
    			startActivityForResult(htmlViewIntent, 0);
    			 
    			App.SetCfgAppVer("usage_tip", true);
            }
        }
        else
        {
        	AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(this);
         	
         	 // Because the dialog cannot be cancelled, OK is the only way out and it finishes this
         	 // activity; App.Init is never called on this path.
         	 DialogBuilder.setTitle(getString(R.string.text_wifi_need_on))
         			      .setMessage(getString(R.string.msg_wifi_switch_on))
         			      .setCancelable(false)
         			      .setPositiveButton(getString(R.string.btn_ok),
         			    		  new DialogInterface.OnClickListener() 
         			    		  {
         			    		   @Override
         			    		   public void onClick(DialogInterface dialog, int id) 
         			    		   {
         			    			 ActivityDeviceList.this.finish();
         			    		   }
         			    		  }).show();
        }
    }
    
    /**
     * Shows and loads the banner only when Google Play Services reports SUCCESS. For
     * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED it hides the banner
     * and shows the library's resolution dialog with request code 1; any other result leaves the
     * view as it is. Every exception in here is swallowed.
     */
    private void RefreshAd()
    {
    	try
    	{
	    	AdView adView = (AdView) this.findViewById(R.id.adView);
	    	
	    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    	
	    	if (resultCode == ConnectionResult.SUCCESS)
	    	{			    
	    		try 
	    		{
	    			adView.setVisibility(View.VISIBLE);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				} 
	    		catch (Exception e) 
				{
					adView.setVisibility(View.GONE);
				}
	    	}
	    	else if (resultCode == ConnectionResult.SERVICE_MISSING ||
	    			resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
	    			resultCode == ConnectionResult.SERVICE_DISABLED ) 
			{
				adView.setVisibility(View.GONE);
				
	    		// getErrorDialog can return null for a code it cannot resolve, hence the check
	    		// before show.
	    		Dialog dlg = GooglePlayServicesUtil.getErrorDialog(resultCode, this , 1);
	    		if (null != dlg)
	    			dlg.show();
	        }
    	}
    	catch (Exception e) {}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_about_app, menu);
	    return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every branch assigns this; unknown item ids fall through to the framework's handling.
		boolean bHandled = false;
		
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_usage:
	        	Intent htmlViewIntent = new Intent(this, ActivityHtmlView.class);
    			htmlViewIntent.putExtra(ActivityHtmlView.TITLE_EXTRA, "Usage");
    			htmlViewIntent.putExtra(ActivityHtmlView.HTML_FILE_EXTRA, "file:///android_asset/Usage.html");
    			htmlViewIntent.putExtra(ActivityHtmlView.BTN_TEXT_EXTRA, "OK");
    			this.startActivityForResult(htmlViewIntent, 0);
            	
	        	bHandled = true;
	            break;
	        case R.id.menu_about_app:
	        	this.startActivity(new Intent(this, ActivityAppPreference.class));
	        	bHandled = true;
	            break;
	        default:
	        	bHandled = super.onOptionsItemSelected(item);
	    }
	    
	    return bHandled;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent ReturnedIntent) 
	{
	  super.onActivityResult(requestCode, resultCode, ReturnedIntent);
	  
	  // Any return from a child started for a result reloads the ad, whatever the request or
	  // result code: the help page, the usage page or the Play Services dialog.
	  RefreshAd();
	}
	
	/**
	 * Both label methods change the view directly, so unlike ShowMessage and VibrateTip they must
	 * be called on the UI thread.
	 */
	public void HidenNoDeviceTextMessage()
	{
		this.NoDeviceTextMessage.setVisibility(View.GONE);
	}
	
	public void ShowNoDeviceTextMessage()
	{
		this.NoDeviceTextMessage.setVisibility(View.VISIBLE);
	}
	
	public void ShowMessage(String Message)
	{
		ShowMessage(Message, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Posts through runOnUiThread so worker threads can call it; Duration is a Toast length
	 * constant, and the one-argument overload passes LENGTH_SHORT.
	 */
	public void ShowMessage(final String Message, final int Duration)
	{
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(ActivityDeviceList.this, Message, Duration).show();
			}
		});
	}
	
	public void VibrateTip()
	{
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Vibrator v = (Vibrator) ActivityDeviceList.this.getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern starts at once, vibrates 10 ms, pauses 20 ms, then vibrates 30 ms;
				// repeat index -1 plays it once.
				long[] vp = {0, 10, 20, 30};
				
				v.vibrate( vp, -1);
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
	    Date CurrentDatetime = new Date();  
	    
	    // Example: a first press at time t shows the hint and records t. A second press at t+1500
	    // ms is within 2000 ms, so App.CleanUp runs and the activity finishes. A press at t+2500
	    // ms would only show the hint again.
	    if((CurrentDatetime.getTime() - LastBackTapTime.getTime()) > 2000)
	    {
	    	ShowMessage(getString(R.string.msg_tap_exit));
	        LastBackTapTime = CurrentDatetime;
	    }
	    else
	    {
	    	App.CleanUp();
	    	finish();
	    }
	}
}
