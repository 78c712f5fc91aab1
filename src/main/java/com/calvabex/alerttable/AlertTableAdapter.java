/*
 * Binds AlertTableItem objects to rows of the alert_table_item layout, reusing convertView
 * whenever the list offers one.
 */
package com.calvabex.alerttable;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.List;

/**
 * One row an alert: its title, and its description when there is one.
 */
public class AlertTableAdapter extends ArrayAdapter<AlertTableItem> {

    public AlertTableAdapter(Context context, int resource, List<AlertTableItem> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with attachToRoot false so that the list view, not the inflater, attaches the
        // row.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.alert_table_item, parent, false);
        AlertTableItem item = getItem(position);
        ((TextView) row.findViewById(R.id.alertTitle)).setText(item.getAlertTitle());
        TextView description = row.findViewById(R.id.alertDescription);
        description.setText(item.getAlertDescriptionText());
        // Visibility is set on every bind, not only in the hide case, because a recycled row may
        // carry an earlier item's hidden description. Null and empty both hide the description.
        description.setVisibility(TextUtils.isEmpty(item.getAlertDescriptionText()) ? View.GONE : View.VISIBLE);
        return row;
    }
}
