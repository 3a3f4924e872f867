/*
 * Lists each scene of the current house; the edit-this menu item is labelled New Scene and opens
 * the scene editor instead of an editor for this tab.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * The scenes tab: every scene of the house; the settings tab also offers a new scene.
 */
public class ViewScenes extends ItemsTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.view_checkin, true);

		tabID = 3;
		tabScenes.setSelected(true);
	}

	@Override
	protected void loadItems() {
		for (Scene scene : house.scenes) {
			addScene(scene);
		}
	}

	@Override
	protected int getEditThisLabel() {
		return R.string.newscene;
	}

	@Override
	protected void onEditThis() {
		((TheApp)getApplication()).trackEvent("MENU", "New Scene");
		Intent intent = new Intent(this, EditScene.class);
		// The editor gets the house's hub ID under hubiid and is started for a result with request
		// code 0.
		intent.putExtra("hubiid", house.ixmelixHubID);
		startActivityForResult(intent, 0);
	}
}
