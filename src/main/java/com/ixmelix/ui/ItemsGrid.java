/*
 * Builds one page of a paged item grid: a three-column GridView filled by ItemsGridAdapter, with a
 * centred row of page dots along the bottom. Grid positions are relative to the page, so each
 * click adds the page's start offset before calling the activity's onItemSelected with an index
 * into the full list.
 */
package com.ixmelix.ui;

import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ItemsGrid extends RelativeLayout {

	NavBarActivity main;
	public ArrayList<StatusableItem> items;
	int currentPage;
	/**
	 * Full-list index of this page's first item; it stays 0 when the view is built from XML.
	 */
	int startInex;
	
	public ItemsGrid(NavBarActivity context, AttributeSet attrs)
	{
		// The layout-inflation path sets no page or list, so items stays null and the page and
		// offset stay 0.
		super(context, attrs);
		main = context;
		init();	
	}
	
	public ItemsGrid(NavBarActivity __main, int cur, ArrayList<StatusableItem> l)
	{
		super(__main);
	    currentPage = cur;
		main = __main;
		items = l;		
		// For example, with 9 items per page and page 2, the offset is 18, so grid position 4
		// selects item 22.
		startInex = main.ITEM_PER_PAGE * currentPage; 
		init();
	}
	
	private void init()
	{
		GridView grid = new GridView(getContext());
		grid.setNumColumns(3);
		grid.setVerticalSpacing(20);
		ItemsGridAdapter adapter = new ItemsGridAdapter(main, currentPage, items);
		grid.setAdapter(adapter);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		     Log.d("ItemsGrid", "Clicked - Item " + (startInex + position));
		     main.onItemSelected(startInex + position);
		    }
		});
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		setPadding(10, 5, 10, 5);
		addView(grid, params);
		
		LinearLayout dots = new LinearLayout(getContext());
		dots.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both rules pin the dot row to the bottom centre, drawn over the grid that fills the
		// parent.
		params1.addRule(ALIGN_PARENT_BOTTOM);
		params1.addRule(CENTER_HORIZONTAL);
		addView(dots, params1);
		
		
		// One dot per page, and only the current page's dot gets the dot drawable.
		for (int i=0; i < main.totalPages; i++)
		{
			Button dot = new Button(getContext());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(12, 12);
			p.setMargins(10, 0, 0, 0);
			dots.addView(dot, p);
			if (currentPage == i)
			{
				dot.setBackgroundResource(com.ixmelix.ixmelix3.R.drawable.dot);
			} else {
				dot.setBackgroundResource(com.ixmelix.ixmelix3.R.drawable.doubledot);
			}
		}
	}
}
