/*
 * Shows 27 macro buttons. UpdateButtonStatus clears them all, then labels and wires each button
 * whose index a macro in App.Macros holds; clicking it plays that macro on a worker thread. A long
 * click on any button opens ActivityMacroConfiguration for that button's index. The returned
 * result triggers another refresh, so edits show at once.
 */
package com.welmelix.tvremote.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;
import com.welmelix.tvremote.ServiceManager;
import com.welmelix.tvremote.control.IRCCController;
import com.welmelix.tvremote.control.Macro;

import java.util.Arrays;

import org.fourthline.cling.model.meta.Device;

public class FragmentMacro extends Fragment implements
		IFragmentTitle {
	private int[] macro_btn_id = { R.id.macro_btn1, R.id.macro_btn2,
			R.id.macro_btn3, R.id.macro_btn4, R.id.macro_btn5, R.id.macro_btn6,
			R.id.macro_btn7, R.id.macro_btn8, R.id.macro_btn9, R.id.macro_btn10,
			R.id.macro_btn11, R.id.macro_btn12, R.id.macro_btn13,
			R.id.macro_btn14, R.id.macro_btn15, R.id.macro_btn16,
			R.id.macro_btn17, R.id.macro_btn18, R.id.macro_btn19,
			R.id.macro_btn20, R.id.macro_btn21, R.id.macro_btn22,
			R.id.macro_btn23, R.id.macro_btn24, R.id.macro_btn25,
			R.id.macro_btn26, R.id.macro_btn27 };
	private Button[] macro_btns = new Button[macro_btn_id.length];

	@Override
	public String getDisplayTitle() {
		return displayTitle;
	}

	@Override
	public Fragment setDisplayTitle(String Title) {
		displayTitle = Title;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_macro, container, false);
		CurrentDevice = App.ServiceManager.GetActiveDevice();
		if (ServiceManager.ContainIRCCService(CurrentDevice))
			IRCCController = new IRCCController(CurrentDevice);
		for (int i = 0; i < macro_btn_id.length; i++) {
			macro_btns[i] = (Button) rootView.findViewById(macro_btn_id[i]);
			macro_btns[i].setOnLongClickListener(new View.OnLongClickListener() {							
						@Override
						public boolean onLongClick(View v) {
							// Looks the pressed view up in macro_btns to get its 0-based slot, 0
							// to 26, which the configuration screen edits.
							int index = Arrays.asList(macro_btns).indexOf(v);
							if (index >= 0) {
								App.MainActivity.VibrateTip();
								Intent MacroButtonConfigIntent = new Intent(
										FragmentMacro.this.getActivity(),
										ActivityMacroConfiguration.class);
								MacroButtonConfigIntent.putExtra(ActivityMacroConfiguration.INDEX_EXTRA,
										index);
								startActivityForResult(
										MacroButtonConfigIntent, 0);
							}
							return true;
						}
					});
		}
		UpdateButtonStatus();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes for every request and result code, including a cancelled configuration.
		UpdateButtonStatus();
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void ClearButtonStatus() {
		for (Button button : macro_btns) {
			// Empty text and no click handler mark a slot with no macro; the long-click handler
			// stays, so empty slots can still be configured.
			button.setText("");
			button.setOnClickListener(null);
		}
	}

	public void UpdateButtonStatus() {
		ClearButtonStatus();
		for (final Macro macro : App.Macros) {
			int index = macro.getIndex();
			// Macros with a negative index get no button, and an index must be below 27 to fit
			// macro_btns. If two macros share an index, the later one in App.Macros overwrites the
			// earlier one's title and handler.
			if (index >= 0) {
				macro_btns[index].setText(macro.getTitle());
				macro_btns[index]
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new Thread() {
									@Override
									public void run() {
										// When the device has no IRCC service the controller is
										// null and the click does nothing.
										if (IRCCController != null)
											IRCCController.PlayMacro(macro);
									}
								}.start();
							}
						});
			}
		}
	}

	private String displayTitle = null;

	private Device CurrentDevice = null;
	private IRCCController IRCCController = null;
}
