package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Screen for renaming a scene. The name is saved to the cloud unless the caller passes doUpdate
 * false (a new scene, saved once it is built); RESULT_FIRST_USER tells the caller it changed.
 */
public class EditSceneName extends NavBarActivity {

	private MenuItem saveMenu = null;
	private EditText nameText;
	private Scene scene;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_scene_name, true);

		super.selectSettings();

		House house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		scene = house.getSceneById(getIntent().getIntExtra("sceneID", 0));

		nameText = (EditText)findViewById(R.id.nameField);
		nameText.setText(scene.sceneName);
		nameText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (saveMenu != null)
					saveMenu.setEnabled(s.toString().trim().length() > 0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}

	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		saveMenu = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				saveName(nameText.getText().toString().trim());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void saveName(String name) {
		final String oldName = scene.sceneName;
		scene.sceneName = name;
		if (!getIntent().getBooleanExtra("doUpdate", true)) {
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}
		new SaveWebDataItemTask() {
			ProgressDialog progressDlg = null;

			@Override
			protected void onPreExecute() {
				progressDlg = ProgressDialog.show(EditSceneName.this, null, "Updating scene...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				progressDlg.dismiss();
				if (result == null) {
					TheApp.getInstance().saveSettingsToLocal();
					setResult(RESULT_FIRST_USER);
					finish();
				} else {
					scene.sceneName = oldName;
					showMessage("The scene name could not be saved. Please try again.");
				}
			}
		}.execute(scene);
	}
}
