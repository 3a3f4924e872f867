/*
 * Feeds one page of a shared item list to a GridView. Its page size and page count come from the
 * activity, and each cell is the item's own view.
 */
package com.ixmelix.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemsGridAdapter extends BaseAdapter {

	NavBarActivity main;
	public ArrayList<StatusableItem> items = null;
	int currentPage;
	int startInex;
	
	public ItemsGridAdapter(NavBarActivity __main, int cur, ArrayList<StatusableItem> l) 
	{
		main = __main;
		items = l;
		currentPage = cur;
		// Full-list index of this page's first item, used to offset every position in getView.
		startInex = main.ITEM_PER_PAGE * currentPage; 
	}
	
	@Override
	public int getCount() 
	{
		int cnt = 0;
		// Only the last page can be partial. With 20 items and 9 per page (3 pages), page 2 shows
		// 20 % 9 = 2. With 18 items the remainder is 0, so it shows a full 9. An empty list gives
		// 0.
		if (currentPage == main.totalPages - 1)
		{
			cnt = items.size() % main.ITEM_PER_PAGE;
			if(cnt == 0 && items.size() > 0) {
				cnt = main.ITEM_PER_PAGE;
			}
			
		} else {
			// Pages before the last always report a full page.
			cnt = main.ITEM_PER_PAGE;
		}
		return cnt;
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
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Each item supplies its own view, so a recycled view is not reused. A position past
		// the end of the list returns null.
		View view = null;
		if(items.size() > startInex + position)
		{
			StatusableItem item = items.get(startInex + position);
			view = item.getView();				
		}
		
		return view;
	}
	
	private View newView(int position, ViewGroup parent)
	{
		return main.getLayoutInflater().inflate(com.ixmelix.ixmelix3.R.layout.item, parent, false);
	}
	
	class ViewHolder
	{
		TextView title;
		Button image;
	}
}
