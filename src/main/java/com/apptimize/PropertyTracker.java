package com.apptimize;

/** Owner of a property-recording method hook (PropertyCollector). */
class PropertyTracker {
}
