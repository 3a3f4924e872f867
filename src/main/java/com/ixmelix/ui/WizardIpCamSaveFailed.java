package com.ixmelix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Shown when saving the camera's settings ran out of time. Cancel ends the camera wizard (wizard
 * status 4); Try again returns to WizardIpCamSaveInfo, which then retries.
 */
public class WizardIpCamSaveFailed extends ChildActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.wizard_ipcam_save_failed, true);

        Button buttCancel = (Button)findViewById(R.id.btnCancel);
        buttCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TheApp)getApplication()).trackEvent("CAMERA", "Cancel");
                ((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
                // WizardIpCamFound and WizardIpCameraManual both close when they see
                // TO_ADD_DEVICE.
                WizardIpCamSaveFailed.this.finish();
            }
        });

        Button buttRetry = (Button)findViewById(R.id.btnRetry);
        buttRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1 is the retry answer. It is positive, so screens that close on a
                // negative result code stay open.
                WizardIpCamSaveFailed.this.setResult(1);
                WizardIpCamSaveFailed.this.finish();
            }
        });
    }

}
