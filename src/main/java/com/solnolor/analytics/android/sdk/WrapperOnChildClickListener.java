package com.solnolor.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class WrapperOnChildClickListener implements ExpandableListView.OnChildClickListener {

    private ExpandableListView.OnChildClickListener source;
    private MotionEvent event;

    WrapperOnChildClickListener(ExpandableListView.OnChildClickListener source, MotionEvent event) {
        this.source = source;
        this.event = event;
    }

    /**
     * When a source listener is set, its result is returned and no click is tracked. Tracking only
     * happens without a source, and then returns false.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        if (this.source != null) {
            return this.source.onChildClick(parent, view, groupPosition, childPosition, id);
        }

        SolnoLorPrivate.trackAdapterViewOnClick(parent, view, this.event, groupPosition, childPosition);
        return false;
    }
}
