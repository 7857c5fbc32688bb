/*
 * Runs the UPnP stack as an Android service with a one-second registry maintenance interval. On
 * destroy it shuts the stack down, ignoring shutdown errors, before the platform teardown.
 */
package com.welmelix.tvremote;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class UpnpService extends AndroidUpnpServiceImpl {

	@Override
	protected AndroidUpnpServiceConfiguration createConfiguration() 
	{
		return new AndroidUpnpServiceConfiguration() 
		{
			@Override
			public int getRegistryMaintenanceIntervalMillis() 
			{
				return 1000;
			}
		};
	}
	
	@Override
	public void onDestroy() 
	{
		try
        {
            upnpService.shutdown();
        }
        catch (Exception ex)
        {}
		
		super.onDestroy();
	}
}
