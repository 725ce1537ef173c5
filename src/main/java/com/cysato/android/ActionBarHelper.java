package com.cysato.android;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;

/**
 * Action bar calls of the chat screens. Only used once the screen has found getActionBar; an
 * activity whose theme has no action bar gets none of these effects.
 */
class ActionBarHelper {
    /**
     * Item id of the first attachment choice. CysatoCore.onOptionsItemSelected reads choice i
     * from the item id FIRST_CHOICE_ID + i (its MENU_PICTURE).
     */
    static final int FIRST_CHOICE_ID = 4;

    /** The home icon goes back (the screens finish on it, see handleHome). */
    static void setup(Activity activity) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Shows the item as an action, with its text when there is room. */
    static void setup(Activity activity, MenuItem item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    static boolean handleHome(int itemId) {
        return itemId == android.R.id.home;
    }

    static boolean isHomeItem(int itemId) {
        return itemId == android.R.id.home;
    }

    /** Shows the drawable (the operator status) as the action bar icon. */
    static void setIcon(Activity activity, Drawable icon) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setIcon(icon);
        }
    }

    static void updateIcon(Activity activity, Drawable icon) {
        setIcon(activity, icon);
    }

    static void setTitle(Activity activity, String title) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    /**
     * Shows the item as an action; a tap opens a popup with the adapter's entries. Choosing entry
     * i is handed to the activity's onOptionsItemSelected as an item with id FIRST_CHOICE_ID + i.
     */
    static void addMenuItem(final Activity activity, MenuItem item, final ArrayAdapter<String> choices) {
        setup(activity, item);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clicked) {
                View anchor = activity.findViewById(clicked.getItemId());
                PopupMenu popup = new PopupMenu(activity, (anchor != null) ? anchor : activity.getWindow().getDecorView());
                for (int i = 0; i < choices.getCount(); i++) {
                    popup.getMenu().add(Menu.NONE, FIRST_CHOICE_ID + i, i, choices.getItem(i));
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem chosen) {
                        return activity.onOptionsItemSelected(chosen);
                    }
                });
                popup.show();
                return true;
            }
        });
    }
}
