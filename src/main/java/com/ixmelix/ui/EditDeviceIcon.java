package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelix.Const;
import com.ixmelix.ixmelix3.R;

/**
 * Picks an icon from Const.ICONS for the item named by "name" ("msg" heads the screen, "icon" is
 * the current index). A tap returns result 9 with the chosen index as "icon".
 */
public class EditDeviceIcon extends ChildActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_device_icon, true);

		Intent intent = getIntent();
		((TextView)findViewById(R.id.header)).setText(intent.getStringExtra("msg"));
		((TextView)findViewById(R.id.nameField)).setText(intent.getStringExtra("name"));

		GridView grid = (GridView)findViewById(R.id.iconGrid);
		grid.setAdapter(new IconAdapter());
		int icon = intent.getIntExtra("icon", -1);
		if (icon >= 0 && icon < Const.ICONS.length)
			grid.setItemChecked(icon, true);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("icon", position);
				setResult(9, data);
				finish();
			}
		});
	}

	private class IconAdapter extends BaseAdapter {
		public int getCount() {
			return Const.ICONS.length;
		}

		public Object getItem(int position) {
			return Const.ICONS[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = (ImageView)convertView;
			if (image == null) {
				image = new ImageView(EditDeviceIcon.this);
				int size = (int)(48 * getResources().getDisplayMetrics().density);
				image.setLayoutParams(new GridView.LayoutParams(size, size));
			}
			image.setImageResource(Const.getIcon(position));
			return image;
		}
	}
}
