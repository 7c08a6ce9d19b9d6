/*
 * Turns a list of DrawerItem objects into rows for the navigation list. Normal items become an
 * icon-and-title row, and divider items become either a divider or a landscape layout, both read
 * by position from the list passed in.
 */
package syvovex.lowbatteryalertremover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
	private final Context context;
	private final ArrayList<DrawerItem> items;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
		super(context, R.layout.drawer_item, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;

        // A new row is inflated on every call and convertView is never reused, so each row built
        // while scrolling creates fresh views.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(!items.get(position).isDivider())
		{
			rowView = inflater.inflate(R.layout.drawer_item, parent, false);
			ImageView icon = (ImageView) rowView.findViewById(R.id.item_icon);
			TextView title = (TextView) rowView.findViewById(R.id.item_title);
			icon.setImageResource(items.get(position).getIconRes());
			title.setText(items.get(position).getTitle());
			// Only the item titled exactly "Home" gets the light grey background. The match is
			// case-sensitive and uses the displayed title.
			if(items.get(position).getTitle().equals("Home")) {
				rowView.setBackgroundColor(0xffe4e4e4);
			}
		} else {
			// Divider items pick their layout by title: "landscape" selects the landscape layout,
			// and any other divider title gets the plain divider.
			if(items.get(position).getTitle().equals("landscape")){
				rowView = inflater.inflate(R.layout.landscape, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.divider, parent, false);
			}
		}

		return rowView;
	}
}
