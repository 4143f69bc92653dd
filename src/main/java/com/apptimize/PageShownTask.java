/*
 * Activity callback that gets the ViewState of the page's content view within the given activity,
 * passes the page's elements to the experiment manager as records, and then attaches listeners to
 * the content with that state. It works like ObjectShownTask but keys by PageHolder and uses the
 * activity.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** A page showed its view in the current activity: instrument it and send its elements. */
class PageShownTask implements ActivityCallback {
    final ActivityViewManager owner;
    final PageHolder page;
    final View content;

    PageShownTask(ActivityViewManager owner, PageHolder page, View content) {
        this.owner = owner;
        this.page = page;
        this.content = content;
    }

    @Override
    public void onActivity(Activity activity) {
        ViewState state = owner.getPageState(activity, page, content);
        owner.experimentManager.addRecords(owner.getPageElements(activity, page));
        owner.attachListeners(state, content);
    }
}
