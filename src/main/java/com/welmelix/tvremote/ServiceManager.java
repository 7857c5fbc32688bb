/*
 * Tracks UPnP devices that offer the IRCC remote-control service and keeps them in a list that the
 * shared device adapter displays. StartService binds the UPnP service. Once it is connected, the
 * registry listener is attached, every device already in the registry is replayed through it, and
 * a search is sent. After that, registry add and remove events go through DeviceRegistryListener,
 * which posts each list change to the main activity's UI thread and refreshes the adapter.
 * StopService detaches the listener and unbinds.
 */
package com.welmelix.tvremote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.welmelix.tvremote.control.IRCCController;
import com.welmelix.tvremote.playto.AVTransportController;
import com.welmelix.tvremote.view.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.seamless.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;

/**
 * Owns the UPnP service binding and the list of discovered devices that expose the IRCC service.
 * The list backs App.DeviceListAdapter, so it is mutated only through DeviceRegistryListener, on
 * the UI thread that redraws it.
 */
public class ServiceManager {

	private final Context context;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected; Search and
	 * StopService test it, and callers of GetControlPoint must wait until it is set.
	 */
	private AndroidUpnpService upnpService;
	/**
	 * Only stored and returned; it is not checked against DeviceList, so it can still hold a
	 * device that has since been removed from the list.
	 */
	private Device active_device = null;
	
	/**
	 * The same list object is handed to the adapter in the constructor and is never replaced, so
	 * changes show once notifyDataSetChanged is called.
	 */
	private final ArrayList<Device> DeviceList = new ArrayList<Device>();
	
	private final DeviceRegistryListener registryListener;
	private final ServiceConnection serviceConnection;
	
	public ServiceManager(final Context context) 
	{
		// The adapter is created over DeviceList before any binding, so App.DeviceListAdapter
		// exists before the first deviceAdded refreshes it.
		App.DeviceListAdapter = new DeviceListAdapter(context, R.layout.layout_device_list_row, R.id.device_name, DeviceList);
		
		this.context = context;
		this.registryListener = new DeviceRegistryListener();
		this.serviceConnection = new ServiceConnection() 
		{
            public void onServiceConnected(ComponentName className, IBinder service) 
            {
                upnpService = (AndroidUpnpService) service;

                // Refresh the list with all known devices
                upnpService.getRegistry().addListener(registryListener);
                
                
                // The listener is attached before this replay, so a device registered in between
                // can be reported twice; InDeviceList drops the second copy by UDN.
                for (Device device : upnpService.getRegistry().getDevices()) 
                {
                	registryListener.deviceAdded(device);
                }

                // Getting ready for future device advertisements
                upnpService.getControlPoint().search();
            }

            public void onServiceDisconnected(ComponentName className) 
            {
                // Only the reference is cleared; the list keeps its devices until remove events
                // arrive.
                upnpService = null;
            }
        };
		
		
	}
	
	/**
	 * Precondition: the service must be connected, because upnpService is dereferenced directly.
	 */
	public ControlPoint GetControlPoint()
	{
		return upnpService.getControlPoint();
	}
	
	
	public DeviceRegistryListener GetDeviceRegistryListener()
	{
		return registryListener;
	}
	
	
	/**
	 * Does nothing while unbound; otherwise it sends a new search and posts the discovery message
	 * to the UI thread, so it can be called from any thread.
	 */
	public void Search()
    {
    	if (upnpService != null)
    	{
        	upnpService.getControlPoint().search();
        	
        	App.MainActivity.runOnUiThread(new Runnable() 
        	{
                public void run() 
                {
                	App.MainActivity.ShowMessage(context.getString(R.string.msg_tv_discovery), Toast.LENGTH_LONG);    
                }
            });
    	}
    }
    
    public void StartService()
    {
        // Routes the UPnP library's java.util.logging output to the Android log before the service
        // starts.
        LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
        
        // Binding and unbinding both go through the application context, so the binding is not
        // tied to a single activity.
        context.getApplicationContext().bindService(
                new Intent(context.getApplicationContext(), UpnpService.class), 
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );
    }
    
    public void StopService()
    {
    	//Remove the registry listener
    	if (upnpService != null)
    	{
    		// Removing the listener before unbinding stops later registry callbacks from touching
    		// DeviceList.
    		upnpService.getRegistry().removeListener(registryListener);
    	}

    	 
    	//Unbind the service
    	context.getApplicationContext().unbindService(serviceConnection);
    }
	
	/**
	 * Maps remote and local registry events onto deviceAdded and deviceRemoved; removal errors are
	 * printed and swallowed so they do not propagate into the registry's callback.
	 */
	public class DeviceRegistryListener extends DefaultRegistryListener
	{

		@Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) 
		{
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) 
        {
        	try
        	{
        		deviceRemoved(device);
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) 
        {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) 
        {
        	try
        	{
        		deviceRemoved(device);
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }

		/**
		 * Registry callbacks and the initial replay can run on different threads, so the list is
		 * checked and changed on the UI thread. Devices without IRCC and duplicate UDNs are ignored.
		 */
		public synchronized void deviceAdded(final Device device) 
		{
			// The IRCC check runs on the calling thread, while the duplicate check waits for the
			// UI thread, where the list is actually changed.
			if ( device != null && ContainIRCCService(device))
			{
	    		App.MainActivity.runOnUiThread(new Runnable() {
	                public void run() {
	                	// Duplicates are found by UDN; for example, a device replayed in
	                	// onServiceConnected and then announced again is listed once.
	                	if (InDeviceList(device))
	                	{
	                		return;
	                	}
	                	DeviceList.add(device);
	                	App.DeviceListAdapter.notifyDataSetChanged();
	                	App.MainActivity.HidenNoDeviceTextMessage();
	                }
	            }); 
	    	}
	    }

		/**
		 * No service filter is applied here; a device that was never listed is ignored by the
		 * InDeviceList check.
		 */
		public synchronized void deviceRemoved(final Device device) 
	    {
	    	if (device != null)
	    	{
	    		App.MainActivity.runOnUiThread(new Runnable() {
	                public void run() {
	                	if (!InDeviceList(device))
	                	{
	                		return;
	                	}
	                	DeviceList.remove(device);
	                	App.DeviceListAdapter.notifyDataSetChanged();
	                	// The no-device message appears only when the last listed device is
	                	// removed.
	                	if (DeviceList.size() <= 0 )
	                	{
	                		App.MainActivity.ShowNoDeviceTextMessage();
	                	}
	                }
	            });
	    		
	    	}
	   }
	    
	}
	
	
	
	
	
	/**
	 * Returns the live list, not a copy; changes made through it bypass the UI-thread posting and
	 * the adapter refresh.
	 */
	public List<Device> GetDeviceList()
	{
		return DeviceList;
	}
	
	
	public void SetActiveDevice(Device device)
    {
    	active_device = device;
    }
    
    public Device GetActiveDevice()
    {
    	return active_device;
    }
    
    /**
     * Builds the service ID from IRCCController's constants and asks the device for a matching
     * service; a null device gives false.
     */
    public static boolean ContainIRCCService(Device device)
    {
    	if (device != null)
    	{
	    	if (device.findService(new ServiceId(IRCCController.IRCCServiceUrn, IRCCController.IRCCServiceId)) != null)
	    	{
	    		return true;
	    	}
    	}
    	
    	return false;
    }
    
    /**
     * Same test as ContainIRCCService, using the AV transport ID held by AVTransportController.
     */
    public static boolean ContainAVTransportService(Device device)
    {
    	if (device != null)
    	{
    		if (device.findService(new ServiceId(AVTransportController.AVTransportServiceUrn, AVTransportController.AVTransportServiceId)) != null)
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Same test again, using the rendering control ID held by AVTransportController.
     */
    public static boolean ContainRenderingControlService(Device device)
    {
    	if (device != null)
    	{
    		if (device.findService(new ServiceId(AVTransportController.RenderingControlServiceUrn, AVTransportController.RenderingControlServiceId)) != null)
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Linear scan comparing UDNs, so two Device objects for the same device count as one; null
     * gives false.
     */
    public boolean InDeviceList(Device device)
    {
    	if ( device != null)
    	{
    		for (Device device_item : DeviceList)
    		{
    			if (device_item.getIdentity().getUdn().equals(device.getIdentity().getUdn()))
    			{
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
}
