package co.quadano.sdk.ui.components;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.quadano.sdk.R;

/**
 * Bottom bar tab: an icon over a label, taking an equal share of a horizontal bar. The selected
 * state shows the selected icon and a green label.
 */
public class NavigationIcons extends LinearLayout {

    private final ImageView icon;
    private final TextView label;
    private final int normalIcon;
    private final int selectedIcon;

    public NavigationIcons(Context context, String text, int normalIcon, int selectedIcon, boolean selected) {
        super(context);
        this.normalIcon = normalIcon;
        this.selectedIcon = selectedIcon;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        icon = new ImageView(context);
        label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        addView(icon);
        addView(label);
        setState(selected);
    }

    public void setState(boolean selected) {
        icon.setImageResource(selected ? selectedIcon : normalIcon);
        label.setTextColor(getResources().getColor(selected ? R.color.green : R.color.white));
    }
}
