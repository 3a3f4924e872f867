package com.ixmelix.ui;

import org.priratra.wizardroid.BasicWizardLayout;
import org.priratra.wizardroid.WizardFlow;

/**
 * The steps of WizardAddSonosPreset, placed in its layout; finishing the last step hands the
 * learned preset back through the activity's onWizardComplete.
 */
public class SonosPresetWizardLayout extends BasicWizardLayout
{
   @Override
   public WizardFlow onSetup ()
   {
      // Steps run in the order they are added, ending with the configure step.
      return new WizardFlow.Builder ()
            .addStep (WizardAddSonosPresetIntro.class)
            .addStep (WizardAddSonosPresetLearning.class)
            .addStep (WizardAddSonosPresetConfigure.class)
            .create ();
   }

   /**
    * The hosting activity must be WizardAddSonosPreset, or this cast throws ClassCastException.
    */
   @Override
   public void onWizardComplete ()
   {
      ((WizardAddSonosPreset) getActivity ()).onWizardComplete ();
   }
}
