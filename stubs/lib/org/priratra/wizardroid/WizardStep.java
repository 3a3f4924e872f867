// Stand-in for the WizarDroid wizard library's WizardStep: a support-v4 Fragment shown by a
// BasicWizardLayout, told through onExit how it is left, and able to hold the Next button back.
package org.priratra.wizardroid;

import android.support.v4.app.Fragment;

public class WizardStep extends Fragment {
	public static final int EXIT_NEXT = 0;
	public static final int EXIT_PREVIOUS = 1;

	BasicWizardLayout wizard;

	/**
	 * Called by the wizard as the step is left, with EXIT_NEXT or EXIT_PREVIOUS.
	 */
	public void onExit(int exitCode) {
	}

	/**
	 * Lets the user go on to the next step.
	 */
	protected void notifyCompleted() {
		wizard.setStepCompleted(true);
	}

	/**
	 * Keeps the Next button disabled until notifyCompleted.
	 */
	protected void notifyIncomplete() {
		wizard.setStepCompleted(false);
	}
}
