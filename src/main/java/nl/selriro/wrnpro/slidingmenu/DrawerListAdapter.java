/*
 * Supplies navigation drawer rows from a list of NavItem objects. Each row is inflated from
 * R.layout.drawer_item or reused, then filled with the item's title, its icon and a text colour
 * chosen by whether the item is enabled. The constructor stores the list reference itself, so
 * later changes to that list appear when the list view next asks for rows.
 */
package nl.selriro.wrnpro.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.selriro.wrnpro.R;

public class DrawerListAdapter extends BaseAdapter {
    private Context ctx;
    private ArrayList<NavItem> mNavItems;

    public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
        ctx = context;
        mNavItems = navItems;
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that already holds the title and icon views, so
        // only a fresh row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.drawer_item, null);
            } else {
                convertView = null;
            }
        }

        if (convertView != null) {
            TextView titleView = convertView.findViewById(R.id.title);
            ImageView iconView = convertView.findViewById(R.id.icon);

            NavItem item = mNavItems.get(position);

            titleView.setText(item.title);
            // Enabled items get R.color.grijs_d and disabled ones R.color.grijs_7.
            titleView.setTextColor(ctx.getResources().getColor((item.enabled) ? R.color.grijs_d : R.color.grijs_7));
            iconView.setImageResource(item.icon);
        }

        return convertView;
    }
}
