/*
 * Hosts the Sonos add wizard. stepClass starts at WizardAddSonosDeviceIntro, OnStepChanged
 * replaces it and GetCurrentStep returns it, and onCreate sets the layout.
 */
package com.ixmelix.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixmelix.ixmelix3.R;

import org.priratra.wizardroid.WizardStep;

public class WizardAddSonosDevice extends FragmentActivity {
    private Class<? extends WizardStep> stepClass = WizardAddSonosDeviceIntro.class;

    public void OnStepChanged(Class<? extends WizardStep> stepClass)
    {
        this.stepClass = stepClass;
    }

    public Class<? extends WizardStep> GetCurrentStep()
    {
        return stepClass;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_add_sonos_device);
    }
}
