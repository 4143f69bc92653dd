package com.apptimize;

import android.app.Activity;

class ViewReportCallback
        implements ActivityCallback {
    final ReporterTask owner;

    ViewReportCallback(ReporterTask paramReporterTask) {
        this.owner = paramReporterTask;
    }

    @Override
    public void onActivity(Activity paramActivity) {
        ViewHierarchyReporter.access$100(this.owner.this$0, paramActivity);
    }
}
