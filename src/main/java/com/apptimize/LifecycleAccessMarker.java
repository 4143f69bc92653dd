package com.apptimize;

class LifecycleAccessMarker {
}
