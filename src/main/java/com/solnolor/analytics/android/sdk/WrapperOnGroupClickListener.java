package com.solnolor.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class WrapperOnGroupClickListener implements ExpandableListView.OnGroupClickListener {

    private ExpandableListView.OnGroupClickListener source;
    private MotionEvent event;

    WrapperOnGroupClickListener(ExpandableListView.OnGroupClickListener source, MotionEvent event) {
        this.source = source;
        this.event = event;
    }

    /**
     * Returns the source's result, or false without a source. The click is always tracked after the
     * source runs, with -1 as the child position.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int position, long id) {
        boolean result = false;
        if (this.source != null) {
            result = this.source.onGroupClick(parent, view, position, id);
        }

        SolnoLorPrivate.trackAdapterViewOnClick(parent, view, this.event, position, -1);
        return result;
    }
}
