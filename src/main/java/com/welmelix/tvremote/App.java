/*
 * Holds the remote's process-wide static state. Init must run first with the device-list activity,
 * because later preference calls go through MainActivity. It keeps a Wi-Fi lock held, starts the
 * service manager and loads the macro list, which is stored as JSON in the default shared
 * preferences. CleanUp saves the macros and releases the service and the lock. Macros are matched
 * by their index value, not by list position.
 */
package com.welmelix.tvremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welmelix.tvremote.control.Macro;
import com.welmelix.tvremote.view.ActivityDeviceList;
import com.welmelix.tvremote.view.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class App{
	//  Global Variables
    public static String PACKAGE_NAME;


    public static ActivityDeviceList MainActivity = null;
    public static ServiceManager ServiceManager;


    private static WifiManager.WifiLock wifiLock = null;

    public static DeviceListAdapter DeviceListAdapter = null;
	

    //Macros
	public static List<Macro> Macros = null;


	public static void Init(Context context){
		// Silence library logging
		Logger cling = Logger.getLogger("org.fourthline.cling");
		// Turns off all output from the cling logger hierarchy, child loggers included.
		cling.setLevel(Level.OFF);
		Logger app = Logger.getLogger("com.mediafactoryapps.mediaanywhere");
        app.setLevel(Level.OFF);        
	
        // Throws ClassCastException unless the context is an ActivityDeviceList.
        MainActivity = (ActivityDeviceList)context;                
        PACKAGE_NAME = context.getApplicationContext().getPackageName();
        
        WifiManager wifi = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
		// This full-mode lock stays held until CleanUp releases it.
		wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "WIFI_LOCK");
		wifiLock.acquire();
		
        ServiceManager = new ServiceManager(context);
        ServiceManager.StartService();

        ReadMacros();		

	}
	
	public static void CleanUp(){
		SaveMacros();
		
		if( ServiceManager != null){
			ServiceManager.StopService();
			ServiceManager = null;
		}

		// Fields are nulled after release, so a second CleanUp skips both the stop and the
		// release.
		if( wifiLock != null){
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	public static boolean GetCfgAppVer(String Name){
		boolean Value = false;
		
		try {
			String AppVersion;
			AppVersion = MainActivity.getPackageManager().getPackageInfo(MainActivity.getPackageName(), 0).versionName;
			
			// The preference file is named after the version name, so flags read here start over
			// at false after each version change.
			SharedPreferences settings = MainActivity.getSharedPreferences(AppVersion, Context.MODE_PRIVATE);
			// Also stays false if the package lookup fails.
			Value = settings.getBoolean(Name, false);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return Value;
	}
	
	public static void SetCfgAppVer(String Name, boolean Value){		
		try {
			String AppVersion;
			AppVersion = MainActivity.getPackageManager().getPackageInfo(MainActivity.getPackageName(), 0).versionName;
			SharedPreferences prefs = MainActivity.getSharedPreferences(AppVersion, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefs_editor = prefs.edit();
			prefs_editor.putBoolean(Name, Value);
			prefs_editor.commit();
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
    
    public static void ReadMacros(){
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity);  
    	Gson gson = new Gson();  
        // When nothing is stored yet, Gson returns null and the sample list below is built.
        String macroListStr = settings.getString("macros", "");
        Macros = gson.fromJson(macroListStr, new TypeToken<List<Macro>>(){}.getType()); 
        
        if(Macros == null){
        	// if it is first time, add some sample data
        	Macros = new ArrayList<Macro>();
			// The sample macro has index 0 and two actions, Num1 then Num0.
			Macro macro1 = new Macro(0, "CH 10");
			macro1.addAction(0, "Num1");
			macro1.addAction(1, "Num0");
			Macros.add(macro1);
    	}
    }
    
    public static void SaveMacros(){        
        Gson gson = new Gson();  
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity);  
        SharedPreferences.Editor editor = settings.edit();  
        editor.putString("macros", gson.toJson(Macros));
        editor.commit();
    }
    
    public static Macro getMacro(int indx){
    	Macro macro = null;

    	// Returns the first macro whose index matches, or null if none does.
    	for(Macro mac : Macros){
    		if(indx == mac.getIndex()){
    			macro = mac;
    			break;
    		}
    	}
    	return macro;
    }
    
    public static void updateMacro(Macro mac){
    	// An existing macro is replaced in its current position. For example, updating index 0
    	// overwrites the sample macro. An unmatched index is appended instead.
    	for(int i = 0; i < Macros.size(); i++){
    		if(Macros.get(i).getIndex() == mac.getIndex()){
    			Macros.set(i, mac);
    			return;
    		}
    	}
    	Macros.add(mac);
    }
    
    public static void removeMacro(Macro mac){
    	// Removes only the first match and does nothing when no index matches.
    	for(int i = 0; i < Macros.size(); i++){
    		if(Macros.get(i).getIndex() == mac.getIndex()){
    			Macros.remove(i);
    			return;
    		}
    	}
    }
}
