/*
 * Edits one macro, chosen by the integer passed under INDEX_EXTRA, on a working copy, so changes
 * reach App only when Save is pressed. ActionListAdapter wraps macro.getActions() directly, so
 * changing the macro and then calling notifyDataSetChanged redraws the rows. Preview plays the
 * copy on the active device through IRCCController on a background thread, if that device has the
 * IRCC service. Save writes the title and actions back through App.updateMacro and persists them;
 * Discard removes the macro, persists and closes.
 */
package com.welmelix.tvremote.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmelix.tvremote.App;
import com.welmelix.tvremote.R;
import com.welmelix.tvremote.ServiceManager;
import com.welmelix.tvremote.control.IRCCController;
import com.welmelix.tvremote.control.Macro;

import java.util.Arrays;

import org.fourthline.cling.model.meta.Device;

public class ActivityMacroConfiguration extends Activity {

	// arguments of intent
	public static final String INDEX_EXTRA = "index";

	/**
	 * Holds -1 until onCreate reads the extra; the add and remove handlers act only while it is
	 * non-negative.
	 */
	private int index = -1;
	private Macro macro = null;

	private EditText titleEditor = null;
	private ListView actionList = null;

	private Button previewBtn;
	private Button backBtn;
	private Button saveBtn;
	private Button discardBtn;
	
	private Device CurrentDevice = null;
	private IRCCController IRCCController = null;
	
	private String[] supportedActionList;
	private String[] supportedActionListWithEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_macro_configuration);

		setTitle("Macro Edit");
		titleEditor = (EditText) this.findViewById(R.id.macro_title);
		actionList = (ListView) this.findViewById(R.id.macro_action_list);
		previewBtn = (Button) this.findViewById(R.id.macro_preview_btn);
		backBtn = (Button) this.findViewById(R.id.macro_back_btn);
		saveBtn = (Button) this.findViewById(R.id.macro_save_btn);
		discardBtn = (Button) this.findViewById(R.id.macro_discard_btn);

		// The extras bundle must exist; Bundle.getInt returns 0 when the key is absent.
		index = getIntent().getExtras().getInt(INDEX_EXTRA);

		macro = App.getMacro(index);
		
		// Editing a copy leaves the stored macro unchanged until Save; an index with no stored
		// macro starts a new one titled "Untitled" under that index.
		if (macro != null) {
			macro = macro.copy();
		} else {
			macro = new Macro(index, "Untitled");
		}

		supportedActionList = Macro.GetActionList();
		supportedActionListWithEmpty = Macro.GetActionListWithEmpty();
		
		titleEditor.setText(macro.getTitle());
		
		CurrentDevice = App.ServiceManager.GetActiveDevice();
		
		// Without the IRCC service, IRCCController stays null and Preview does nothing.
		if(ServiceManager.ContainIRCCService(CurrentDevice))
			IRCCController = new IRCCController(CurrentDevice);

		ActionListAdapter adapter = new ActionListAdapter(R.layout.macro_list_row, R.id.action_desc);

		actionList.setAdapter(adapter);

		previewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Played on a new thread so sending the macro's commands does not block the UI
				// thread.
				new Thread() 
		        {
					@Override
		            public void run() 
		            {
						if(IRCCController != null)
							IRCCController.PlayMacro(macro);
		            }
		        }.start();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save does not finish the activity, so the user can keep editing and save again.
				macro.setTitle(titleEditor.getText().toString());
				App.updateMacro(macro);
				App.SaveMacros();
			}
		});

		discardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.removeMacro(macro);
				App.SaveMacros();
				finish();
			}
		});
	}
	
	
	@Override
	public void onBackPressed() 
	{
	   super.onBackPressed();
	   finish();
	}
	  
	
	/**
	 * Returns the action's position in supportedActionList, or -1 if it is not there.
	 */
	private int getActionIndex(String Action) 
	{
		return Arrays.asList(supportedActionList).indexOf(Action);
	}

	/**
	 * A row whose action string is empty acts as an add slot. Every other row shows an icon, a
	 * spinner bound to its action and a remove button.
	 */
	public class ActionListAdapter extends ArrayAdapter<String> {

		public ActionListAdapter(int RowLayoutResId, int LableTextViewResId) {
			super(ActivityMacroConfiguration.this, RowLayoutResId, LableTextViewResId, macro.getActions());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View RowView = super.getView(position, convertView, parent);

			ImageView action_type_image = (ImageView) RowView.findViewById(R.id.action_type_image);
			final Spinner actionSpinner = (Spinner) RowView.findViewById(R.id.action_spinner);
			TextView action_desc_view = (TextView) RowView.findViewById(R.id.action_desc);

			final ImageButton action_add_btn = (ImageButton) RowView.findViewById(R.id.action_add);
			final ImageButton action_remove_btn = (ImageButton) RowView.findViewById(R.id.action_remove);
			
			// Row views are recycled, so each call resets visibility and clears listeners before
			// choosing the row kind; otherwise a listener left from an earlier position could
			// fire.
			action_add_btn.setVisibility(View.GONE);
			action_remove_btn.setVisibility(View.VISIBLE);
			action_type_image.setVisibility(View.VISIBLE);
			actionSpinner.setVisibility(View.VISIBLE);
			
			action_add_btn.setOnClickListener(null);
			action_remove_btn.setOnClickListener(null);
			actionSpinner.setOnItemSelectedListener(null);

			String currentAction = getItem(position);

			if (currentAction.equals("")) 
			{
				action_type_image.setImageResource(R.drawable.icon_clock);
				
				action_add_btn.setVisibility(View.VISIBLE);
				action_remove_btn.setVisibility(View.INVISIBLE);
				action_type_image.setVisibility(View.INVISIBLE);
				actionSpinner.setVisibility(View.INVISIBLE);
				
				//Fake spinner to make all empty item have same display for UI
				actionSpinner.setAdapter(new ArrayAdapter<String>(ActivityMacroConfiguration.this, 
						android.R.layout.simple_spinner_item, supportedActionListWithEmpty));
				
				
				action_add_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (index >= 0) 
						{
							// The listener is installed only on tap, and performClick then opens
							// the spinner. Only a choice past the first entry (pos > 0) inserts an
							// action at this row's position, after which the listener removes
							// itself.
							actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
								@Override
								public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {
									if(pos > 0)
									{
										// getPositionForView works from the spinner, the parent of
										// the chosen item view, to find which list row it is in at
										// the moment of selection.
										int currentIndex = actionList.getPositionForView((View) v.getParent());
										
										macro.addAction(currentIndex, supportedActionListWithEmpty[pos]);

										((ArrayAdapter<String>) actionList.getAdapter()).notifyDataSetChanged();
	
										actionSpinner.setOnItemSelectedListener(null);
										
										// Scrolls to the last row after the insert.
										actionList.setSelection(actionList.getAdapter().getCount() - 1);
									}
	
								}
	
								@Override
								public void onNothingSelected(AdapterView<?> parentView) {
	
								}
	
							});
							
							actionSpinner.performClick();
						}
	
					}
				});
				
			} 
			else 
			{
				if(currentAction.startsWith("DELAY_"))
				{
					action_type_image.setImageResource(R.drawable.icon_clock);
				}
				else
				{
					action_type_image.setImageResource(R.drawable.icon_action);
				}
				
				actionSpinner.setAdapter(new ArrayAdapter<String>(ActivityMacroConfiguration.this, 
						android.R.layout.simple_spinner_item, supportedActionList));

				// getActionIndex picks the spinner entry that matches the stored action string.
				actionSpinner.setSelection(getActionIndex(getItem(position)));

				action_remove_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int currentIndex = actionList.getPositionForView((View) v.getParent());

						if (index >= 0) 
						{
							// Removes the action at the row's position as found at click time, not
							// the position captured when the row was bound.
							macro.removeAction(currentIndex);
							((ArrayAdapter<String>) actionList.getAdapter()).notifyDataSetChanged();
						}
					}

				});

				actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView, View v, int pos, long id) {

						int currentIndex = actionList.getPositionForView((View) v.getParent());

						// Writes the chosen entry into the working copy only; nothing is stored
						// until Save.
						macro.updateAction(currentIndex, supportedActionList[pos]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {

					}

				});

			}

			return RowView;
		}
	}
}
