// Stand-in for the QuickAction popup library's ActionItem: one entry of a QuickAction, an id and a title.
package net.londatiga.android;

public class ActionItem {
	final int actionId;
	final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}
}
