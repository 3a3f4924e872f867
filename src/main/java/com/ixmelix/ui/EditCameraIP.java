package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.camera.CameraUtil;
import com.ixmelix.ixmelix3.R;

/**
 * Changes the local IP address of the camera given by "hubiid" and "cameraID": the camera takes
 * the new address first, and only then is the camera saved to the cloud and on the phone.
 */
public class EditCameraIP extends NavBarActivity {

	protected Camera camera;
	protected EditText valueField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_camera_field, true);

		super.selectSettings();

		House house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		camera = house.findCameraByID(getIntent().getIntExtra("cameraID", 0));

		((TextView)findViewById(R.id.header)).setText(getHeader());
		valueField = (EditText)findViewById(R.id.valueField);
		valueField.setText(getValue());
	}

	protected String getHeader() {
		return "Camera IP address";
	}

	protected String getValue() {
		return camera.url.replace("http://", "");
	}

	/**
	 * Sets the value on the camera and, when the camera took it, on the camera object.
	 */
	protected boolean setValue(String value) {
		if (!CameraUtil.setCameraIP(camera, value))
			return false;
		camera.url = "http://" + value;
		camera.ip = value;
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuItemSave:
				final String value = valueField.getText().toString();
				new ScreenSaveTask(this, "Updating camera...", "The camera could not be changed. Please try again.") {
					protected boolean save() throws Exception {
						if (!setValue(value))
							return false;
						camera.update();
						TheApp.getInstance().saveSettingsToLocal();
						return true;
					}
					protected void onPostExecute(Boolean saved) {
						if (saved)
							setResult(RESULT_OK);
						super.onPostExecute(saved);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
