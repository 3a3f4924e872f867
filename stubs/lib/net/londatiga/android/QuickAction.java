// Stand-in for the QuickAction popup library's QuickAction: a popup list (PopupWindow) of action
// items under the view it is shown for, built in the `tracks` ViewGroup of the app's popup_custom
// layout (or the layout given to setRootViewId); tapping an item closes the popup and calls the
// listener with the item's position and id.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
	public static final int VERTICAL = 1;

	private final Context context;
	private final int orientation;
	private int rootViewId = R.layout.popup_custom;
	// The items in order; null stands for a divider.
	private final List<ActionItem> rows = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void setRootViewId(int id) {
		rootViewId = id;
	}

	public void addActionItem(ActionItem item) {
		rows.add(item);
	}

	public void addDivider() {
		rows.add(null);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		View root = LayoutInflater.from(context).inflate(rootViewId, null);
		ViewGroup tracks = (ViewGroup) root.findViewById(R.id.tracks);
		if (tracks instanceof LinearLayout) {
			((LinearLayout) tracks).setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
		final PopupWindow window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		int pos = 0;
		for (final ActionItem item : rows) {
			if (item == null) {
				View line = new View(context);
				line.setBackgroundColor(Color.GRAY);
				tracks.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				continue;
			}
			final int itemPos = pos++;
			TextView text = new TextView(context);
			text.setText(item.title);
			text.setPadding(24, 16, 24, 16);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
					if (listener != null) {
						listener.onItemClick(QuickAction.this, itemPos, item.actionId);
					}
				}
			});
			tracks.addView(text);
		}
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}
}
