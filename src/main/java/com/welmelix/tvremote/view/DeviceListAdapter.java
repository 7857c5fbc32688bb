/*
 * Fills each row of a device list with the device's friendly name, a line joining manufacturer and
 * model name, and its icon, falling back to a built-in TV image when Utility.GetDeviceIcon returns
 * null.
 */
package com.welmelix.tvremote.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelix.tvremote.R;
import com.welmelix.tvremote.playto.Utility;

import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class DeviceListAdapter extends ArrayAdapter<Device> {

	public DeviceListAdapter(Context context, int resource,
			int textViewResourceId, List<Device> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
	}
	private Context context;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and puts its default text in it; the views
		// are then overwritten one by one below.
		View row = super.getView(position, convertView, parent);
		TextView DeviceNameText = (TextView) row.findViewById(R.id.device_name);
		DeviceNameText.setText(getItem(position).getDetails().getFriendlyName());
		TextView ModelInfoText=(TextView) row.findViewById(R.id.model_info);
		ImageView DeviceIconView=(ImageView)row.findViewById(R.id.device_icon);
		// Joined with a single space, so maker "M" and model "X1" give "M X1".
		String Model_Description = getItem(position).getDetails()
				.getManufacturerDetails()
				.getManufacturer()
				+ " "
				+ getItem(position).getDetails().getModelDetails()
				.getModelName();
		ModelInfoText.setText(Model_Description);
		Drawable icon=Utility.GetDeviceIcon(getItem(position));
		if (icon!=null){
			DeviceIconView.setImageDrawable(icon);
		}else{
			DeviceIconView.setImageResource(R.drawable.icon_tv);
		}
		return row;
	}
}
