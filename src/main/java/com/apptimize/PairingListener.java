/*
 * Callbacks through which a pairing flow delivers a key and path, a name, experiment entries and
 * event JSON objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface PairingListener {

  void onPair(String key, String path);

  void onName(String name);

  void onExperiments(List<ExperimentInfo> pairs);

  void onEvents(List<JSONObject> messages);

}
