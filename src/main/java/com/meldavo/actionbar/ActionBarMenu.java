package com.meldavo.actionbar;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The activity's options menu, handed to the shown fragment's onCreateOptionsMenu.
 */
public class ActionBarMenu {

	private Menu menu;

	public ActionBarMenu(Menu menu, Resources resources, Context context) {
		this.menu = menu;
	}

	public MenuItem add(int groupId, int itemId, int order, String title) {
		return menu.add(groupId, itemId, order, title);
	}
}
