package com.apptimize;

import android.webkit.WebView;

/** Registers the editable properties of web views. */
final class WebViewModule {
    private WebViewModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.register(WebView.class, new ExposureCallSite<WebView, Integer, Integer>("overScrollMode",
                PropertyAccessor.create(WebView.class, int.class, "overScrollMode", "getOverScrollMode", "setOverScrollMode"), null));
    }
}
