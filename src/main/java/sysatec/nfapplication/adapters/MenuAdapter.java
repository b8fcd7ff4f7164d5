/*
 * ArrayAdapter over Menu items. Each row is inflated from cell_menu and filled with the menu's
 * name and its price followed by 円, e.g. 300 becomes "300円".
 */
package sysatec.nfapplication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import sysatec.nfapplication.R;

/**
 * Shows the menus of an event, one row of name and price each.
 */
public class MenuAdapter extends ArrayAdapter<Menu> {
    LayoutInflater mInflater;

    public MenuAdapter(Context context) {
        // Resource id 0 is fine because getView inflates its own rows and never uses
        // ArrayAdapter's layout.
        super(context, 0);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its two texts are rewritten.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_menu, parent, false);
        }
        Menu menu = getItem(position);
        ((TextView) convertView.findViewById(R.id.menu_name)).setText(menu.name);
        ((TextView) convertView.findViewById(R.id.menu_price)).setText(menu.price + "円");
        return convertView;
    }
}
