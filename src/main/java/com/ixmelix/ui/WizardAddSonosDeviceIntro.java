/*
 * Intro step of the Sonos add wizard. It hides the progress bar and shows a note that discovery
 * can take up to two minutes. On exit code 0 it tells the host WizardAddSonosDevice activity to
 * switch to the discovery step.
 */
package com.ixmelix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

import org.priratra.wizardroid.WizardStep;

public class WizardAddSonosDeviceIntro extends WizardStep
{
    private WizardAddSonosDevice ctx;
    ProgressBar progressBar;

    @Override
    public void onExit (int nExitCode)
    {
        switch (nExitCode)
        {
            // Exit codes other than 0 leave the activity's current step unchanged.
            case 0:
                ctx.OnStepChanged (WizardAddSonosDeviceDiscovery.class);
                break;
        }
    }

    @Override
    public void onAttach (Activity activity)
    {
        // The host must be WizardAddSonosDevice, otherwise this cast throws ClassCastException.
        ctx = (WizardAddSonosDevice) activity;
        super.onAttach (activity);
    }
    @Override
    public void onDetach ()
    {
        mCallBackDiscoveryStart = null;
        super.onDetach ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate (R.layout.wizard_add_sonos_step, container, false);
        TextView tv = (TextView) v.findViewById (R.id.textView);
        progressBar = (ProgressBar) v.findViewById (R.id.progressBar);
        if (progressBar != null)
        {
            progressBar.setVisibility (View.GONE);
        }
        tv.setText ("It can take up to two minutes to discover your Sonos Players.");
        return v;
    }
    /**
     * Single-method callback for the start of discovery; the field below holds it and onDetach
     * clears it.
     */
    public interface OnDiscoveryStartListener
    {
        void OnDiscoveryStart ();
    }
    OnDiscoveryStartListener mCallBackDiscoveryStart;
}
