/*
 * Inflates the same Sonos wizard layout as the other intro steps and fills its text view with a
 * fixed description of Sonos control in Ixmelix scenes.
 */
package com.ixmelix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

import org.priratra.wizardroid.WizardStep;

public class WizardAddSonosDeviceIntro2 extends WizardStep
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v  = inflater.inflate(R.layout.wizard_add_sonos_step, container, false);
      TextView tv = (TextView)v.findViewById(R.id.textView);
      tv.setText("Control your Sonos music system and integrate whole-house music into Ixmelix scenes.");
      return v;
   }
}
