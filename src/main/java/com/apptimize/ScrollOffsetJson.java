/*
 * A JSONObject that stores the view's horizontal and vertical scroll offsets, read once when it is
 * constructed.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollOffsetJson extends JSONObject {
  final ViewNodeController controller;
  final View view;

  ScrollOffsetJson(ViewNodeController controller, final View view) throws JSONException {
    this.controller = controller;
    this.view = view;
    put("", view.getScrollX());
    put("", view.getScrollY());
  }
}
