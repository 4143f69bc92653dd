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
        this.owner.this$0.sendHierarchy(paramActivity);
    }
}
