/*
 * Takes the typed label on Save, then stores the preset in a background task. The task loads the
 * house's Sonos media setting from the cloud if it is missing, reloads its presets, takes the next
 * free channel, asks the hub to set that preset on the player's slot, and only then creates the
 * cloud MediaPreset. On success the activity gets name and label, the step is marked completed and
 * the wizard's next button is pressed; on failure Save is enabled again and the error is shown.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.MediaPreset;
import com.ixmelix.IxmelixService.MediaSetting;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;

import org.priratra.wizardroid.WizardStep;
import org.priratra.wizardroid.persistence.ContextVariable;

/**
 * Last step of the preset wizard: the learned preset (presetName, the title the hub reported) is
 * given a label, stored on the hub in the player's next free preset channel and in the cloud under
 * the house's Sonos media setting, and the wizard is then completed. Finish stays disabled until
 * the preset is stored.
 */
public class WizardAddSonosPresetConfigure extends WizardStep
{
   /**
    * As context variables these fields are filled from and kept in the wizard's shared context
    * rather than only in this fragment.
    */
   @ContextVariable
   private String presetName;
   @ContextVariable
   private String presetLabel;
   private WizardAddSonosPreset ctx;
   private EditText labelField;
   private ProgressBar progressBar;
   private Button btnSave;

   @Override
   public void onAttach (Activity activity)
   {
      super.onAttach (activity);
      ctx = (WizardAddSonosPreset) activity;
      // The step is marked incomplete only when the activity reports it as the current step.
      if (ctx.GetCurrentStep () == WizardAddSonosPresetConfigure.class)
         notifyIncomplete ();
   }

   @Override
   public void onExit (int nExitCode)
   {
      // Only a backward exit is reported, naming the learning step as current again; any other
      // exit code tells the activity nothing.
      if (nExitCode == WizardStep.EXIT_PREVIOUS)
      {
         ctx.OnStepChanged (WizardAddSonosPresetLearning.class);
      }
   }

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate (R.layout.wizard_add_sonos_preset_step_configure, container, false);
      TextView tv = (TextView) v.findViewById (R.id.textView);
      tv.setText ("Learned: " + presetName + ". Name this preset and save it.");
      labelField = (EditText) v.findViewById (R.id.labelField);
      // Shows the label kept from the last Save tap, so it survives the view being rebuilt.
      labelField.setText (presetLabel);
      progressBar = (ProgressBar) v.findViewById (R.id.progressBar);
      progressBar.setVisibility (View.GONE);
      btnSave = (Button) v.findViewById (R.id.btnSave);
      btnSave.setOnClickListener (new View.OnClickListener ()
      {
         @SuppressLint("NewApi")
         public void onClick (View view)
         {
            // The label is read on the UI thread before the task starts, because doInBackground
            // uses presetLabel.
            presetLabel = labelField.getText ().toString ();
            new SavePresetTask ().executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
         }
      });
      return v;
   }

   /**
    * Returns null once the preset is stored on the hub and in the cloud, else what went wrong.
    */
   private class SavePresetTask extends AsyncTask<Void, Void, String>
   {
      @Override
      protected void onPreExecute ()
      {
         progressBar.setVisibility (View.VISIBLE);
         // With Save disabled while the task runs, a second tap cannot start a second save.
         btnSave.setEnabled (false);
      }

      @Override
      protected String doInBackground (Void... params)
      {
         House house = Account.getInstance ().getHouse (null);
         Device device = ctx.getDevice ();
         try
         {
            // The media settings are loaded only when no Sonos setting is found, but the presets
            // are reloaded on every save so the free channel is counted from the cloud's list.
            if (house.getSonosMediaSettings () == null)
               house.mediaSettings.loadFromCloud (house);
            MediaSetting ms = house.getSonosMediaSettings ();
            if (ms == null)
               return "The Sonos settings could not be read.";
            ms.mediaPresets.loadFromCloud (house, ms.ID);

            // A negative channel ends the task with an error before the hub is contacted.
            int channel = ms.mediaPresets.getNextFreeChannel ();
            if (channel < 0)
               return "This player has no free preset left.";

            // The hub goes first: when it fails or gives no response, no cloud record is created.
            Hub2Response response = SmartLincCommandFactory.sonosSetPlayerPreset (channel, device.getHubPlayerSlot ());
            if (response == null || !response.isSuccessed ())
               return "The hub did not store the preset.";

            MediaPreset preset = new MediaPreset (house);
            preset.hubIndex = channel;
            preset.presetName = presetName;
            preset.presetLabel = presetLabel;
            preset.create ();
            // An ID still 0 after create counts as a failed save, and the preset is then kept out
            // of the local list.
            if (preset.ID == 0)
               return "The preset could not be saved.";
            ms.mediaPresets.add (preset);
         }
         catch (Exception e)
         {
            e.printStackTrace ();
            // Any exception from the cloud or the hub gives this generic message.
            return "The preset could not be saved.";
         }
         return null;
      }

      @Override
      protected void onPostExecute (String error)
      {
         progressBar.setVisibility (View.GONE);
         if (error == null)
         {
            // The activity receives name and label before the step is marked complete and Finish
            // is pressed.
            ctx.setPlayerPreset (presetName, presetLabel);
            notifyCompleted ();
            // Finish completes the wizard, which hands the preset back to the caller.
            ctx.findViewById (R.id.wizard_next_button).performClick ();
         }
         else
         {
            btnSave.setEnabled (true);
            // The error dialog is skipped when the activity is already finishing.
            if (!ctx.isFinishing ())
               new AlertDialog.Builder (ctx).setTitle ("Preset").setMessage (error)
                     .setPositiveButton (android.R.string.ok, null).show ();
         }
      }
   }
}
