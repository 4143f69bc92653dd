/*
 * Activity callback that removes its page's cached view tree from the owner's pageViews; because
 * PageHolder compares by identity, only the entry for this exact page object is removed.
 */
package com.apptimize;

import android.app.Activity;

/** A page went away: drop its cached view tree. */
class PageReleaseTask implements ActivityCallback {
    final ActivityViewManager owner;
    final PageHolder page;

    PageReleaseTask(ActivityViewManager owner, PageHolder page) {
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void onActivity(Activity activity) {
        owner.pageViews.remove(page);
    }
}
