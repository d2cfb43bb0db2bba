/*
 * Supplies the filter strip's item views, one centred text view per position with the item's name,
 * white on dark grey, or black on white for the selected position. The selection is only an index
 * kept here, and setting it repaints nothing. To restyle a view, a caller passes that existing
 * view back through getView.
 */
package com.rendalor.effect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import unnamed.FilterItem;

/**
 * One text view per filter item showing its name. The selected item is drawn inverted.
 */
public class FilterAdapter extends BaseAdapter {

    private Context context;
    private List<FilterItem> items;
    /**
     * -1 means nothing is selected; no position equals it, so every view is drawn unselected.
     */
    private int selected = -1;

    public FilterAdapter(Context context, List<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int position) {
        // Stores the index unchecked and notifies no observers; an out-of-range value simply
        // matches no view.
        selected = position;
    }

    /**
     * A passed-in view is restyled rather than replaced, so the strip keeps its views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        // Gravity and padding are set only on a new view; a reused view keeps them and gets only
        // new text and colours.
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            // 12 dp converted by the screen density and truncated, e.g. 36 px at density 3.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
        }
        view.setText(items.get(position).name);
        boolean isSelected = position == selected;
        view.setBackgroundColor(isSelected ? Color.WHITE : Color.DKGRAY);
        view.setTextColor(isSelected ? Color.BLACK : Color.WHITE);
        return view;
    }
}
