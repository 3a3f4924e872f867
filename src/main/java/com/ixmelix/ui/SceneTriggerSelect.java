package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.ixmelix3.R;

/**
 * Asked while a scene is built, before a controller that must be linked by hand: Continue goes
 * on with that controller, Skip leaves it out. Both return result 99 with "finish" telling which.
 */
public class SceneTriggerSelect extends ChildActivity {
	/**
	 * Both buttons return this same result code, so the caller tells Continue from Skip only by
	 * the "finish" extra.
	 */
	private static final int RESULT_STATIC = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.scene_trigger_select, true);
		setTitle(R.string.scene_trigger_title);

		findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done(true);
			}
		});
		findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done(false);
			}
		});
	}

	/**
	 * true goes on with the controller, false leaves it out.
	 */
	private void done(boolean finish) {
		Intent intent = new Intent();
		intent.putExtra("finish", finish);
		setResult(RESULT_STATIC, intent);
		finish();
	}
}
