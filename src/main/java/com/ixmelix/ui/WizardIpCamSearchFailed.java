/*
 * Offers three choices after a camera search finds nothing. Cancel sets the wizard status to
 * TO_ADD_DEVICE, so the search screen also closes when it receives the result. Retry leaves the
 * status unchanged, so the search screen starts a new countdown. Manual opens WizardIpCameraManual
 * on top of this screen.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class WizardIpCamSearchFailed extends ChildActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.wizard_ipcam_search_failed, true);

        Button buttCancel = (Button)findViewById(R.id.btnCancel);
        buttCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TheApp)getApplication()).trackEvent("CAMERA", "Cancel");
                ((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
                WizardIpCamSearchFailed.this.finish();
            }
        });

        Button buttRetry = (Button)findViewById(R.id.btnRetry);
        buttRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TheApp)getApplication()).trackEvent("MENU", "Edit This - Camera");
                // The result code is 1, but the search screen reads only the wizard status, which
                // Retry leaves unchanged.
                WizardIpCamSearchFailed.this.setResult(1);
                WizardIpCamSearchFailed.this.finish();
            }
        });

        Button buttManual = (Button)findViewById(R.id.btnManual);
        buttManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TheApp)getApplication()).trackEvent("CAMERA", "Manual");
                Intent intent = new Intent(WizardIpCamSearchFailed.this, WizardIpCameraManual.class);
                // This screen stays open under the manual-entry screen, because finish is not
                // called here.
                startActivityForResult(intent, 0);
            }
        });
    }

}
