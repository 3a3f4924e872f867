// Stand-in for the WizarDroid wizard library's WizardFlow: the steps of a wizard, in order.
package org.priratra.wizardroid;

import java.util.ArrayList;
import java.util.List;

public class WizardFlow {
	final List<Class<? extends WizardStep>> steps;

	private WizardFlow(List<Class<? extends WizardStep>> steps) {
		this.steps = steps;
	}

	public static class Builder {
		private final List<Class<? extends WizardStep>> steps = new ArrayList<Class<? extends WizardStep>>();

		public Builder addStep(Class<? extends WizardStep> stepClass) {
			steps.add(stepClass);
			return this;
		}

		public WizardFlow create() {
			// Unlike WizarDroid, which throws when no step was added, this stub creates an empty
			// flow.
			return new WizardFlow(steps);
		}
	}
}
