package com.apptimize;

import android.app.Activity;

class ViewReportCallback
        implements ActivityCallback {
    final ReporterTask owner;

    ViewReportCallback(ReporterTask owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        this.owner.reporter.sendHierarchy(activity);
    }
}
