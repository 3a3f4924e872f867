/*
 * Shows a fixed explanation of presets in the shared Sonos step layout and tells the activity that
 * learning is the current step when the user moves forward.
 */
package com.ixmelix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

import org.priratra.wizardroid.WizardStep;

/**
 * First step of the preset wizard: tells what a preset is; Next moves on to learning it.
 */
public class WizardAddSonosPresetIntro extends WizardStep
{
   private WizardAddSonosPreset ctx;

   @Override
   public void onAttach (Activity activity)
   {
      super.onAttach (activity);
      // The cast ties this step to WizardAddSonosPreset; attaching it to any other activity throws
      // ClassCastException.
      ctx = (WizardAddSonosPreset) activity;
   }

   @Override
   public void onExit (int nExitCode)
   {
      // Only a forward exit is reported; any other exit code tells the activity nothing.
      if (nExitCode == WizardStep.EXIT_NEXT)
      {
         ctx.OnStepChanged (WizardAddSonosPresetLearning.class);
      }
   }

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate (R.layout.wizard_add_sonos_step, container, false);
      // The shared layout carries a progress bar this step never uses, so it is hidden.
      v.findViewById (R.id.progressBar).setVisibility (View.GONE);
      TextView tv = (TextView) v.findViewById (R.id.textView);
      tv.setText ("A preset keeps a playlist, station or source of your Sonos player, so that Ixmelix buttons and scenes can play it again. Tap Next to learn a new preset.");
      return v;
   }
}
