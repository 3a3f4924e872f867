/*
 * Lets the user pick a ramp rate from a fifteen-row list or from four preset buttons that stand
 * for the first four rows, and hands the chosen code back to the caller. The incoming "rate" extra
 * is matched against rampvalues to find the starting row. The row index in selectedRampRate drives
 * the adapter's checkmark, value holds the code, and currentPreset tracks the lit button. List
 * taps and button taps both go through setPresetButton and setValueLabel to keep these in step.
 * Save returns value with RESULT_OK, and the home item cancels.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.RampRate;
import com.ixmelix.ixmelix3.R;

public class EditRampRate extends ChildActivity implements OnClickListener {

	public static class EditRampRateExtra {
	    public static final String EXTRA_SELECTED = "rate";
	    public static final String EXTRA_ISSCENE = "isscene";
    }
	
    /**
     * Preset buttons in row order; index i here pairs with strings[i] and with list row i.
     */
    private static final int[] buttons = {
		R.id.button1, R.id.button2, R.id.button3, R.id.button4
    };
    
    private static final int[] strings = {
    		R.string.noramp, R.string.fast, R.string.medium, R.string.slow
    };
    
    /**
     * Row labels, parallel to rampvalues: row i shows ramprates[i] and selects code rampvalues[i].
     * The list shows text after the line break in grey.
     */
    private static final String[] ramprates = {
		"0.1 Seconds\nInstant", 
		"0.5 Seconds\nFast", 
		"2 Seconds\nMedium", 
		"5 Seconds\nSlow", 
		"20 Seconds", 
		"25 Seconds", 
		"30 Seconds",
		"40 Seconds",
		"50 Seconds",
		"1.5 Minutes",
		"2.5 Minutes",
		"3.5 Minutes",
		"4.5 Minutes",
		"6 Minutes",
		"8 Minutes"
    };
    
    /**
     * Codes returned to the caller fall as the time grows, so row 0 (0.1 seconds) is 31 and row 14
     * (8 minutes) is 1.
     */
    private static final int[] rampvalues = {
    	31, 28, 27, 25, 23, 21, 18, 15, 13, 11, 9, 7, 5, 3, 1
    };

	private ListView listview = null;
	private RampRateAdapter adapter = null;
	/**
	 * Row index whose checkmark getView shows; -1 matches no row.
	 */
	private int selectedRampRate = 0;
	private View lastSelected = null;
	
	private int currentSelection = -1;
	/**
	 * Index of the lit preset button, or -1 when none is lit.
	 */
	private int currentPreset = -1;
	/**
	 * Ramp code that Save returns; setValueLabel also uses it as an index into RampRate.RampRates.
	 */
	private int value = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_ramprate, true);

		listview = (ListView) findViewById(R.id.rampRateList);
		adapter = new RampRateAdapter();
		listview.setAdapter(adapter);
		setListHeight(listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View convertView, int pos, long id) {
				// Hides the previous row's checkmark at once; notifyDataSetChanged below then
				// redraws every row from selectedRampRate.
				if (lastSelected != null) {
					lastSelected.findViewById(R.id.imgCheckMark).setVisibility(View.INVISIBLE);
				}
				// A tap on a row other than the current one unlights the buttons and sets
				// currentPreset to -1, so tapping row 6 leaves no button lit.
				if (currentSelection != pos && selectedRampRate != pos) {
					clearButtonSelection();
				}
				
				lastSelected = convertView;
				selectedRampRate = pos;
				currentSelection = pos;
				convertView.findViewById(R.id.imgCheckMark).setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();

				// Only a changed code updates value. A tap on one of the first four rows also sets
				// currentPreset, so setPresetButton below lights the matching button: row 1 lights
				// button2 and value becomes 28.
				if (value != rampvalues[selectedRampRate]) {
					value = rampvalues[selectedRampRate];
					if (selectedRampRate < 4) {
						currentPreset = selectedRampRate;
					}
					else {
						currentSelection = selectedRampRate;
					}
				}
				else {
					currentSelection = selectedRampRate;
				}

				setPresetButton(currentPreset);
				setValueLabel();
			}
		});

		// The default code 1 matches the last row, 8 minutes.
		value = getIntent().getIntExtra(EditRampRateExtra.EXTRA_SELECTED, 1);

		// Finds the row for the incoming code, so 13 gives row 8 (50 seconds). With no match
		// selectedRampRate stays 0, the preset path below calls setPresetButton(0), and value
		// becomes 31.
		for (int i = 0; i < rampvalues.length; i++) {
			if (rampvalues[i] == value) {
				selectedRampRate = i;
				break;
			}
		}
		
		if (selectedRampRate < 4) {
			currentPreset = selectedRampRate;
			currentSelection = selectedRampRate;
			adapter.notifyDataSetChanged();
		}
		else {
			currentSelection = selectedRampRate;
		}

		setPresetButton(currentPreset);
		setValueLabel();

		listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Each button's string is split at its first line break: the first part keeps the button's
		// text size and the rest is drawn at half that size.
		for (int i = 0; i < buttons.length; i++) {
			TextView view = (TextView) findViewById(buttons[i]);
			view.setText("");
			String string = getString(strings[i]);
			int linebreak = string.indexOf("\n");
			int end = string.length();
			
			Spannable str = new SpannableStringBuilder(string);

			// With no line break indexOf gives -1, setSpan throws, and the catch leaves the text
			// unstyled.
			try {
				str.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, (int)view.getTextSize(), null, null),
					0, linebreak, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				str.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, (int)(view.getTextSize() * .5), null, null),
					linebreak, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) { }

			view.setText(str);
			findViewById(buttons[i]).setOnClickListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = new Intent();
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				setResult(RESULT_CANCELED, intent);
				finish();
				break;

			case R.id.menuItemSave:
				// Only Save passes the code back, under the same "rate" key the caller used to
				// send it.
				intent.putExtra(EditRampRateExtra.EXTRA_SELECTED, value);
				setResult(RESULT_OK, intent);
				finish();
				break;
		}
		
		return true;
	}

	public void onClick(View v)
	{
		// Maps the clicked view to its preset index; clicks from any other view change nothing.
		for (int i = 0; i < buttons.length; i++)
			if (v.getId() == buttons[i]) {
				setPresetButton(i);
				break;
		}
	}
	
	/**
	 * Unlights all four buttons and drops the preset, but leaves the list row and value as they
	 * are.
	 */
	public void clearButtonSelection()
	{
		for (int i = 0; i < buttons.length; i++) {
			((TextView) findViewById(buttons[i])).setSelected(false);
			((TextView) findViewById(buttons[i])).setTextColor(Color.BLACK);
		}
		currentPreset = -1;
	}
	
	/**
	 * With both indices at -1, no row matches in getView, so every checkmark is hidden.
	 */
	public void clearListSelection()
	{
		adapter.notifyDataSetChanged();
		currentSelection = -1;
		selectedRampRate = -1;
	}
	
	public void setPresetButton(int index)
	{
		// -1 means no preset and leaves all state untouched. Otherwise the index also becomes the
		// list row, so button3 moves the checkmark to row 2 and sets value to 27.
		if (index != -1) {
			for (int i = 0; i < buttons.length; i++) {
				TextView v = (TextView) findViewById(buttons[i]);
				if (i == index) {
					currentSelection = i;
					selectedRampRate = i;
					currentPreset = -1;
					value = rampvalues[selectedRampRate];
					adapter.notifyDataSetChanged();
					currentPreset = i;
					setValueLabel();
					v.setSelected(true);
					v.setTextColor(Color.WHITE);
					v.setSelected(true);
				}
				else {
					v.setSelected(false);
					v.setTextColor(Color.BLACK);
				}
			}
		}
	}

	public void setValueLabel()
	{
		// value is a code, not a row, so it indexes RampRate.RampRates directly; a code out of
		// range leaves the label unchanged.
		if (value > -1 && value < RampRate.RampRates.length) {
			String rampRate = RampRate.RampRates[value];
			if (rampRate.compareToIgnoreCase("Instant") == 0)
				rampRate = "0.1 Seconds";
			
			((TextView) findViewById(R.id.valueLabel)).setText(rampRate);
		}
	}

	// Sizes the list so that all rows are shown at once
	private void setListHeight(ListView view)
	{
		ListAdapter adapter = view.getAdapter();
		
		if (adapter != null && adapter.getCount() != 0) {
			int totalheight = 0;
			// measure(0, 0) asks each row for its unconstrained size. Adding the dividers between
			// rows, 15 rows of 48px and 14 one-pixel dividers give 734px.
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, view);
				listItem.measure(0, 0);
				totalheight += listItem.getMeasuredHeight();
			}
			
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = totalheight + (view.getDividerHeight() * (adapter.getCount() - 1));
			view.setLayoutParams(params);
			view.requestLayout();
		}
	}

	private class RampRateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ramprates.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;

			// Keeps the view bound for the selected row the first time it is seen, so a later tap
			// can hide its checkmark.
			if (selectedRampRate == pos && lastSelected == null)
				lastSelected = convertView;
				
			if (view == null) {
				LayoutInflater vi = getLayoutInflater();
				view = vi.inflate(R.layout.row_ramprate, null);
			}

			TextView label = (TextView) view.findViewById(R.id.textView1);

			String string = ramprates[pos];
			// The line break becomes a space and the text from there on is greyed, so the second
			// row reads "0.5 Seconds Fast" with " Fast" grey from index 11.
			if (string.contains("\n")) {
				int linebreak = string.indexOf("\n");
				string = string.replace("\n", " ");
				int end = string.length();
				Spannable str = new SpannableStringBuilder(string);

				try {
					str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_grey)),
						linebreak, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) { }

				label.setText(str);
			}
			else {
				label.setText(string);
			}

			label.setTextColor(Color.BLACK);
			ImageView img = (ImageView) view.findViewById(R.id.imgCheckMark);

			// Rows are recycled, so each bind sets the checkmark's visibility in both cases.
			if (selectedRampRate == pos) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}
}
