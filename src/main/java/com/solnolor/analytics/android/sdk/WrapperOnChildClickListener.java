/*
 * Wraps an app's child-click listener on an ExpandableListView so the app still handles each child
 * click. The click is also reported to SolnoLorPrivate.trackAdapterViewOnClick, together with the
 * MotionEvent captured when the wrapper was built.
 */
package com.solnolor.analytics.android.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class WrapperOnChildClickListener implements ExpandableListView.OnChildClickListener {

    private ExpandableListView.OnChildClickListener source;
    /**
     * Fixed at construction, so the same event is passed along with every later click.
     */
    private MotionEvent event;

    WrapperOnChildClickListener(ExpandableListView.OnChildClickListener source, MotionEvent event) {
        this.source = source;
        this.event = event;
    }

    /**
     * Returns the source's result, or false without a source. The click is always tracked after the
     * source runs.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        boolean result = false;
        if (this.source != null) {
            result = this.source.onChildClick(parent, view, groupPosition, childPosition, id);
        }

        SolnoLorPrivate.trackAdapterViewOnClick(parent, view, this.event, groupPosition, childPosition);
        return result;
    }
}
