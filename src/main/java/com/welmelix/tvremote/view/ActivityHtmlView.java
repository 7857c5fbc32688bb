/*
 * Generic page viewer: callers pass a title, a URL for the WebView and a button label as extras
 * under the three public keys. The single button finishes the activity. An empty title or label
 * leaves the layout's default in place.
 */
package com.welmelix.tvremote.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.welmelix.tvremote.R;

public class ActivityHtmlView extends Activity 
{
	public static final String TITLE_EXTRA = "title";
	public static final String HTML_FILE_EXTRA = "html_file";
	public static final String BTN_TEXT_EXTRA = "btn_text";
	
	private WebView WebView = null;
	private Button BackBtn = null;
	
	final View.OnClickListener BackBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			finish();
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		// All three extras are read unconditionally, so every caller must supply the extras bundle
		// with all three strings set.
		String title = getIntent().getExtras().getString(TITLE_EXTRA);
		String html_file = getIntent().getExtras().getString(HTML_FILE_EXTRA);
		String btn_text = getIntent().getExtras().getString(BTN_TEXT_EXTRA);
		
		if(!title.equals(""))
			setTitle(title);
		
		WebView = (WebView) findViewById(R.id.web_view);
		      
		 // Set layout.
		 WebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		 
		 WebView.loadUrl(html_file);
		 
		 BackBtn = (Button) findViewById(R.id.back_btn);
		 
		 if(!btn_text.equals(""))
			 BackBtn.setText(btn_text);
		 
		 BackBtn.setOnClickListener(BackBtnClickListener);
	}
}
