package com.ixmelix.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.ixmelix3.R;

/**
 * Shows the web page of the "url" extra, with "webTitle" as the screen's title when given. With
 * "done" set, a Done item closes the screen as the home button does.
 */
public class WebViewer extends ChildActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.web_viewer, true);
		
		String title = getIntent().getStringExtra("webTitle");
		// Without "webTitle" the current title is kept.
		if (title != null)
			setTitle(title);
		
		WebView webView = (WebView)findViewById(R.id.webView);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// JavaScript is enabled for every page loaded, including links followed inside the view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		if (getIntent().getBooleanExtra("done", false))
			getSupportMenuInflater().inflate(R.menu.done, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Every menu item closes the screen, the Done item and the home button alike.
		finish();
		return true;
	}
}
