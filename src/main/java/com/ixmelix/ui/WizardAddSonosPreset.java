/*
 * Activity that hosts the Sonos preset wizard and holds its shared state. It starts on
 * WizardAddSonosPresetIntro and tracks the current step through OnStepChanged and GetCurrentStep.
 * It resolves the device by the "iid" intent extra and stores the chosen preset through
 * setPlayerPreset. onWizardComplete returns presetName and presetLabel with result code 6 and
 * finishes.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.ixmelix3.R;

import org.priratra.wizardroid.WizardStep;

public class WizardAddSonosPreset extends FragmentActivity
{
   private House house;
   private String presetName;
   private String presetLabel;
   private String iid;
   private Class<? extends WizardStep> stepClass = com.ixmelix.ui.WizardAddSonosPresetIntro.class;

   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate (savedInstanceState);
      setContentView (R.layout.wizard_add_sonos_preset);

      // The "iid" extra is read once here; getDevice looks up the device by it later.
      iid = this.getIntent ().getStringExtra ("iid");
   }

   public void OnStepChanged (Class<? extends WizardStep> stepClass)
   {
      this.stepClass = stepClass;
   }

   public Class<? extends WizardStep> GetCurrentStep ()
   {
      return stepClass;
   }

   /**
    * Both values must be non-null; otherwise the stored preset is left unchanged and false is
    * returned.
    */
   public boolean setPlayerPreset (String name, String label)
   {
      boolean bRet = false;

      if ((name != null) && (label != null))
      {
         this.presetName = name;
         this.presetLabel = label;
         bRet = true;
      }

      return bRet;
   }

   /**
    * The house is fetched lazily and cached; returns null when there is no house or no device with
    * this iid.
    */
   public Device getDevice ()
   {
      Device device = null;
      if (house == null)
      {
         house = Account.getInstance ().getHouse (null);
      }
      if (house != null)
      {
         device = house.getDevice (iid);
      }
      return device;
   }

   public void onWizardComplete ()
   {
      Intent intent = new Intent ();
      // Return the chosen preset to the caller
      intent.putExtra ("presetName", presetName);
      intent.putExtra ("presetLabel", presetLabel);

      setResult (6, intent);
      WizardAddSonosPreset.this.finish ();
   }

   @Override
   protected void onStop ()
   {
      super.onStop ();
   }
}
