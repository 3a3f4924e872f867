package com.ixmelix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

/**
 * Shown when the hub search cannot run: "status" 3 means this phone has no Wi-Fi connection, 4
 * that it has no internet connection. Try Again returns to the search, which starts over; Cancel
 * returns RESULT_FIRST_USER, on which WizardHubSearch closes.
 */
public class WizardHubSearchNoConnection extends ChildActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_hub_search_no_connection, true);
		
		TextView messageText = (TextView)findViewById(R.id.messageText);
		// A missing "status" falls back to 3, so the no-Wi-Fi message shows.
		if (getIntent().getIntExtra("status", 3) == 4)
			messageText.setText("This phone is on Wi-Fi but cannot reach the internet. Check that your router is connected to the internet, then try again.");
		else
			messageText.setText("This phone is not connected to Wi-Fi. Connect it to the same Wi-Fi network as your hub, then try again.");
		
		findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// RESULT_FIRST_USER + 1 has to stay distinct from the cancel code. On it,
				// WizardHubSearch starts the search over.
				setResult(Activity.RESULT_FIRST_USER + 1);
				finish();
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On this code WizardHubSearch closes as well.
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
		});
	}
}
