package com.apptimize;

import android.app.Activity;

class ActivityCallback
        implements ActivityCallback2 {
    final ReporterTask owner;

    ActivityCallback(ReporterTask paramReporterTask) {
        this.owner = paramReporterTask;
    }

    @Override
    public void onActivity(Activity paramActivity) {
        ViewHierarchyReporter.access$100(this.owner.this$0, paramActivity);
    }
}
