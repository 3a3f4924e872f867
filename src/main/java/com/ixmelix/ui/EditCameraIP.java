package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
				new SaveCameraTask(valueField.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class SaveCameraTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDlg = null;
		String value;

		public SaveCameraTask(String value) {
			this.value = value;
		}

		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(EditCameraIP.this, null, "Updating camera...", true);
		}

		protected Boolean doInBackground(Void... params) {
			try {
				if (setValue(value)) {
					camera.update();
					TheApp.getInstance().saveSettingsToLocal();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onPostExecute(Boolean saved) {
			progressDlg.dismiss();
			if (saved) {
				setResult(RESULT_OK);
				finish();
			} else
				showMessage("The camera could not be changed. Please try again.");
		}
	}
}
