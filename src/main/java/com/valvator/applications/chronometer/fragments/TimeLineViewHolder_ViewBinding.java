/*
 * Binds and unbinds TimeLineViewHolder's views by hand. The constructor looks up the three ids in
 * the row view and stores them in the holder's fields, and unbind clears them again. Each lookup
 * is required, so a layout that lacks one of the ids, or holds a view of another type there, makes
 * construction fail.
 */
package com.valvator.applications.chronometer.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.github.vipulasri.timelineview.TimelineView;
import com.valvator.applications.chronometer.R;

public class TimeLineViewHolder_ViewBinding implements Unbinder {
  private TimeLineViewHolder target;

  public TimeLineViewHolder_ViewBinding(TimeLineViewHolder target, View source) {
    this.target = target;

    target.mDate = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_timeline_title, "field 'mDate'", TextView.class);
    target.mMessage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_timeline_message, "field 'mMessage'", TextView.class);
    target.mTimelineView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.time_marker, "field 'mTimelineView'", TimelineView.class);
  }

  @Override
  public void unbind() {
    TimeLineViewHolder target = this.target;
    // A second unbind throws instead of passing silently, because the first call cleared the
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDate = null;
    target.mMessage = null;
    target.mTimelineView = null;
  }
}
