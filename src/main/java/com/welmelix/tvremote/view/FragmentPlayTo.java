/*
 * Lets the user browse device storage and send a chosen media file to the active UPnP renderer.
 * onCreateView builds the list, fills it through ListDirectory and, if the device offers an
 * AVTransport service, starts a local HTTP server on the Wi-Fi address. m_items is shared:
 * ListDirectory refills it and the adapter draws from it, and a folder click reloads it and
 * installs a fresh adapter. A file row's play button points the server at that file, then has the
 * transport controller set the URI and play. The server is stopped in onDestroy.
 */
package com.welmelix.tvremote.view;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;
import com.welmelix.tvremote.ServiceManager;
import com.welmelix.tvremote.playto.AVTransportController;
import com.welmelix.tvremote.playto.HttpServer;
import com.welmelix.tvremote.playto.RenderingControlHelper;
import com.welmelix.tvremote.playto.Utility;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class FragmentPlayTo extends Fragment implements IFragmentTitle {
	private TextView currentDirectory = null;
	private ListView m_list;
	private Dialog m_ItemActionDialog = null;
	/**
	 * Backing list for every DirectoryListAdapter; ListDirectory clears and refills it in place,
	 * so the adapter and this field must stay the same object.
	 */
	private List<File> m_items = new ArrayList<File>();
	/**
	 * Browsing starts at the external storage root and moves only through row clicks.
	 */
	private File m_currentDir = Environment.getExternalStorageDirectory();
	
	private Device CurrentDevice = null;
	private RenderingControlHelper RenderingController = null;
	private AVTransportController AVTransportController = null;
	
	private String ipAddress;
	/**
	 * Fixed port passed to HttpServer together with the Wi-Fi address.
	 */
	private int port = 8080;
	private HttpServer httpServer = null;
	
	private String displayTitle = null;
	
	@Override
	public String getDisplayTitle() {
		return displayTitle;
	}
	
	@Override
	public Fragment setDisplayTitle(String Title){
		this.displayTitle = Title;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_play_to, container, false);
		
    	currentDirectory = (TextView)rootView.findViewById(R.id.current_directory);
    	m_list = (ListView)rootView.findViewById(R.id.directory_list);
    	DirectoryListAdapter adapter = new DirectoryListAdapter(R.layout.directory_list_row, R.id.directory_list_row_label);
    	m_list.setAdapter(adapter);
    	m_list.setOnItemClickListener(listItemClickListener);
    	
    	// Runs after setAdapter because the adapter wraps m_items, which ListDirectory then fills.
    	ListDirectory();
    	
    	CurrentDevice = App.ServiceManager.GetActiveDevice();
    	
		// The rendering controller is built only when the active device advertises that service;
		// otherwise it stays null.
		if (ServiceManager.ContainRenderingControlService(CurrentDevice)){
			RenderingController = new RenderingControlHelper(CurrentDevice);
		}
		
		if (ServiceManager.ContainAVTransportService(CurrentDevice)){
			AVTransportController = new AVTransportController(CurrentDevice);
    		// The server exists only alongside an AVTransport controller, because the play buttons
    		// need both.
    		StartHttpServer();
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Stops the server so its port is released when the fragment goes away; StopHttpServer
		// does nothing if the server never started.
		StopHttpServer();
		super.onDestroy();
	}
	
	public void StartHttpServer(){
		try {
			WifiManager wifiManager = (WifiManager) App.MainActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ipAddress = intToIp(wifiInfo.getIpAddress());
			httpServer = new HttpServer(ipAddress, port);
			
		} catch (IOException e) {
			// httpServer stays null, so no play button shows.
			e.printStackTrace();
		}
	}
	
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}
	
	public void StopHttpServer(){
		if (httpServer != null){
			httpServer.stop();
			// Set to null so a later call does nothing and rows stop offering playback.
			httpServer = null;
		}
	}
	
	// Converts the little-endian int address reported by WifiInfo to dotted notation.
	public static String intToIp(int i) {
        return ( i & 0xFF)          + "." +
               ((i >> 8 ) & 0xFF)   + "." +
               ((i >> 16) & 0xFF)   + "." +
               ((i >> 24) & 0xFF );
    }
	
	public class DirectoryListAdapter extends ArrayAdapter<File> {
		public DirectoryListAdapter(int RowLayoutResId, int LableTextViewResId) {
			super(FragmentPlayTo.this.getActivity(), RowLayoutResId, LableTextViewResId, m_items);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View RowView = super.getView(position, convertView, parent);
			
			TextView FileNameText = (TextView) RowView.findViewById(R.id.directory_list_row_label);
			TextView FileSizeText = (TextView) RowView.findViewById(R.id.directory_list_row_size);
			ImageView FileIcon = (ImageView) RowView.findViewById(R.id.directory_list_row_icon);
			final ImageButton PlayBtn = (ImageButton) RowView.findViewById(R.id.btn_play_to);
			// Rows can be recycled through convertView, so the button is hidden and its listener
			// cleared before each row is filled, so an old file's handler cannot carry over.
			PlayBtn.setVisibility(View.GONE);
			PlayBtn.setOnClickListener(null);
			if (m_items.get(position) == null) {
				FileNameText.setText("..");
				FileIcon.setImageResource(R.drawable.icon_return);
				FileSizeText.setText("");
			} else {
				final File file = m_items.get(position);
				FileNameText.setText(file.getName());
				if (file.isDirectory()) {
					FileIcon.setImageResource(R.drawable.icon_folder);
					FileSizeText.setText("");
				} else {
						PlayBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The server is told which file to serve first, so the URL it
								// returns refers to this file.
								httpServer.SetCurrentFile(file);
								AVTransportController.SetURI(httpServer.GetFileURL());
		                  	  	AVTransportController.Play();								
							}
						});
						FileIcon.setImageResource(R.drawable.icon_file);
						FileSizeText.setText(Utility.getFileSizeFromLong(file.length()));
						// The button only shows when a transport controller exists and the server
						// has started, so the click handler can assume both are non-null.
						if (httpServer != null && AVTransportController != null && AVTransportController.IsFileTypeSupported(file)){
							PlayBtn.setVisibility(View.VISIBLE);
						}
				}
			}
			return RowView;
		}
	}
	
	/**
	 * Rebuilds m_items for m_currentDir: a ".." entry first when a parent exists, then folders,
	 * then files. Each group is sorted by lower-cased name, so "b", "A" becomes "A", "b". If
	 * listFiles returns null, only the ".." entry remains.
	 */
	private void ListDirectory() {
		m_items.clear();
		currentDirectory.setText(m_currentDir.toString());
		File[] files = m_currentDir.listFiles();
		List<File> all_folders = new ArrayList<File>();
		List<File> all_files = new ArrayList<File>();
		if (m_currentDir.getParent() != null) {
			// Marked only by its name; the click listener checks for ".." to move up.
			m_items.add(new File(".."));
		}
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory()){
					all_files.add(file);
				} else {
					all_folders.add(file);
				}
			}
			Collections.sort(all_folders, new Comparator<File>() {
	            @Override
	            public int compare(File f1, File f2) {
	                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
	            }
	        });
			Collections.sort(all_files, new Comparator<File>() {
	            @Override
	            public int compare(File f1, File f2) {
	                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
	            }
	        });
		}
		m_items.addAll(all_folders);
		m_items.addAll(all_files);
	}
	
	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Guards against positions outside m_items, for example if the list changed after the
			// row was drawn.
			if ((0 <= pos) && (pos < m_items.size())) {
				File currentFile =  m_items.get(pos);
				// Anything that is not a plain file, including the ".." entry, is treated as a
				// folder to open.
				if(!currentFile.isFile()){
					if (m_items.get(pos).getName().equals("..")) {
						// Moves up one level by taking the parent of the current folder.
						m_currentDir = m_currentDir.getParentFile();
					} else {
	            		m_currentDir = m_items.get(pos);
	            	}
					ListDirectory();
					// A new adapter is set after relisting so the ListView redraws from the
					// refilled m_items.
					DirectoryListAdapter adapter = new DirectoryListAdapter(R.layout.directory_list_row, R.id.directory_list_row_label);
			    	m_list.setAdapter(adapter);
				}
			}
		}
    };
}
