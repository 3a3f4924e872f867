/*
 * Shows the page named by the "url" extra in a WebView with JavaScript enabled, under a wait
 * dialog that is dismissed when a page finishes loading. Links load in the same view, except PDF
 * links, which are handed to an outside viewer.
 */
package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class DeviceManual extends NavBarActivity {
	
	private WebView 				webView;
	/**
	 * Replaced by the "url" extra in onCreate.
	 */
	private String 					url 		= "http://www.vendor.example";
	private ProgressDialog 			progressDialog = null;

	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState,R.layout.app_help, true);
    	
    	 progressDialog = new ProgressDialog(this);
         progressDialog.setIndeterminate(true);
         progressDialog.setMessage(getString(R.string.pleaseWait));
         progressDialog.show();
       
        Intent intent 	= getIntent();
        url 			= intent.getStringExtra("url");
        webView 		= (WebView)findViewById(R.id.webView);
		webView.setWebViewClient(new MyWebViewClient());
		// Overview mode together with a wide viewport makes wide pages fit the screen width.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
    	webView.loadUrl(url);
    }
    
    @Override
	protected void onFavoritesClick() {
    	
    	((TheApp)getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
        Intent intent 	= new Intent(this,ViewFavorites.class);
        intent.putExtra("fromTab", 1);
        startActivity(intent);
        // Closes this screen after opening the favorites screen.
        this.finish();
    }
    
  
    private class MyWebViewClient extends WebViewClient{ 
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) { 
    		
    		boolean callHandled = true;
    		 
    		// Matching is on the URL's last characters only: any URL whose text ends in "pdf"
    		// counts.
    		if(url.endsWith("pdf")) {
    			
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse(url), "application/pdf");
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		
    			try {
    			
    				startActivity(intent);
    			} catch(ActivityNotFoundException ex) {
    				// When no installed app handles PDFs, the address is wrapped in Google's
    				// online document viewer and opened in a browser.
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
    				           Uri.parse("https://docs.google.com/gview?embedded=true&url=" + url));
    				startActivity(browserIntent);
    			}
    			// Returning false for a PDF also lets the WebView load it. Other URLs are loaded
    			// here, and returning true stops the WebView from loading them a second time.
    			callHandled = false;
    		} else {
    			view.loadUrl(url);
    		}
    		
    		return callHandled;
    	} 
    	
    	@Override 
    	public void onPageFinished(WebView view, String url) {  
        	super.onPageFinished(view, url);
        	
        	// Runs on every finished page, not only the first.
        	if(progressDialog != null) {
        		progressDialog.dismiss();
        	}
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
        ((TheApp)getApplication()).tackPage("/DeviceOwnersManual");
    }
}
