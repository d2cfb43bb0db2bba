/*
 * A horizontal strip that builds one clickable view per adapter item into its single row child
 * when an adapter is set. Taps, lookup by id and next/previous stepping all go through select.
 * select stores the index in the adapter, restyles every existing child by passing it back to
 * getView, centres the chosen child and then tells the listener. setAdapter must be called before
 * any of the selection methods, which all read the adapter.
 */
package com.rendalor.sweetcamera.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.rendalor.effect.adapter.FilterAdapter;

import unnamed.FilterItem;

/**
 * A sideways-scrolling strip of filter items. Its only child is a horizontal row holding one view
 * per adapter item.
 */
public class FilterListView extends HorizontalScrollView {

    public interface FilterClickListener {
        /**
         * isNoShowFilter is true only when a tap lands on the item that is already selected; every
         * other path passes false.
         */
        void onFilterClick(int filterId, FilterItem data, boolean isNoShowFilter);
    }

    private LinearLayout row;
    private FilterAdapter adapter;
    private FilterClickListener listener;

    public FilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(FilterAdapter adapter) {
        this.adapter = adapter;
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click handler keeps its own index.
            final int position = i;
            View item = adapter.getView(i, null, row);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is read at click time, so tapping the selected item a second
                    // time reports true.
                    select(position, position == FilterListView.this.adapter.getSelected());
                }
            });
            row.addView(item);
        }
    }

    public void setCommonListener(FilterClickListener listener) {
        this.listener = listener;
    }

    /**
     * An id that matches no item leaves the selection unchanged and does not call the listener.
     */
    public void setItemSelectedById(int id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).id == id) {
                select(i, false);
                return;
            }
        }
    }

    /**
     * Selects the next item, or the previous one when next is false. Nothing selected counts as
     * the first item. Nothing happens at either end.
     */
    public void nextOneSelected(boolean next) {
        // With nothing selected (-1) and next true this gives 1, the second item; with next false
        // it gives -1, which the range check ignores.
        int position = Math.max(adapter.getSelected(), 0) + (next ? 1 : -1);
        if (position >= 0 && position < adapter.getCount()) {
            select(position, false);
        }
    }

    public void scrolltoCurrentItem() {
        int selected = adapter.getSelected();
        if (selected >= 0) {
            View item = row.getChildAt(selected);
            // Puts the child's centre at the view's centre, e.g. a 100 px child at left 500 in a
            // 400 px wide view scrolls to 350.
            smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0);
        }
    }

    private void select(int position, boolean isNoShowFilter) {
        adapter.setSelected(position);
        for (int i = 0; i < row.getChildCount(); i++) {
            // Passing the existing child restyles it in place, so the row keeps its views and
            // their click handlers.
            adapter.getView(i, row.getChildAt(i), row);
        }
        scrolltoCurrentItem();
        // The listener is optional; without one the selection still changes and scrolls.
        if (listener != null) {
            FilterItem item = adapter.getItem(position);
            listener.onFilterClick(item.id, item, isNoShowFilter);
        }
    }
}
