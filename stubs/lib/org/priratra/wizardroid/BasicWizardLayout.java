// Stand-in for the WizarDroid wizard library's BasicWizardLayout: a support-v4 Fragment (placed in
// an activity's layout through a subclass that gives its steps in onSetup) that shows the steps one
// at a time in step_container under Previous/Next buttons, carries the steps' @ContextVariable
// fields from step to step by field name, and calls onWizardComplete after the last step.
package org.priratra.wizardroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.priratra.wizardroid.persistence.ContextVariable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class BasicWizardLayout extends Fragment implements View.OnClickListener {
	private WizardFlow flow;
	private int position;
	private WizardStep step;
	private final Bundle context = new Bundle();
	private Button nextButton;
	private Button previousButton;

	/**
	 * Gives the wizard's steps.
	 */
	public abstract WizardFlow onSetup();

	/**
	 * Called when Next is pressed on the last step; by default it closes the activity.
	 */
	public void onWizardComplete() {
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wizardroid_basic_wizard, container, false);
		nextButton = (Button) v.findViewById(R.id.wizard_next_button);
		previousButton = (Button) v.findViewById(R.id.wizard_previous_button);
		nextButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		flow = onSetup();
		showStep(0);
		return v;
	}

	@Override
	public void onClick(View v) {
		boolean next = v == nextButton;
		if (!next && position == 0) {
			return;
		}
		step.onExit(next ? WizardStep.EXIT_NEXT : WizardStep.EXIT_PREVIOUS);
		try {
			for (Field f : contextFields(step)) {
				context.putSerializable(f.getName(), (Serializable) f.get(step));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (next && position == flow.steps.size() - 1) {
			onWizardComplete();
		} else {
			showStep(next ? position + 1 : position - 1);
		}
	}

	void setStepCompleted(boolean completed) {
		nextButton.setEnabled(completed);
	}

	private void showStep(int index) {
		try {
			step = flow.steps.get(index).newInstance();
			for (Field f : contextFields(step)) {
				if (context.containsKey(f.getName())) {
					f.set(step, context.get(f.getName()));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		position = index;
		step.wizard = this;
		nextButton.setEnabled(true);
		nextButton.setText(index == flow.steps.size() - 1 ? R.string.action_finish : R.string.action_next);
		previousButton.setText(R.string.action_previous);
		previousButton.setEnabled(index > 0);
		getFragmentManager().beginTransaction().replace(R.id.step_container, step).commit();
	}

	private static List<Field> contextFields(WizardStep step) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = step.getClass(); c != WizardStep.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(ContextVariable.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
