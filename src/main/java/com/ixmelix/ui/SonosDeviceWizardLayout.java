package com.ixmelix.ui;

import org.priratra.wizardroid.BasicWizardLayout;
import org.priratra.wizardroid.WizardFlow;

/**
 * The steps of WizardAddSonosDevice, placed in its layout. The configure step closes the wizard
 * itself once the player is saved.
 */
public class SonosDeviceWizardLayout extends BasicWizardLayout
{
    @Override
    public WizardFlow onSetup ()
    {
        // Steps run in the order they are added; onWizardComplete is not overridden here.
        return new WizardFlow.Builder ()
                .addStep (WizardAddSonosDeviceIntro1.class)
                .addStep (WizardAddSonosDeviceIntro.class)
                .addStep (WizardAddSonosDeviceDiscovery.class)
                .addStep (WizardAddSonosDeviceConfigure.class)
                .create ();
    }
}
