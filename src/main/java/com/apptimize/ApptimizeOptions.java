/*
 * Holds the settings the app hands to setup: five boolean switches and a device name, each with a
 * getter and a setter. Every setter stores its value and returns the same object, so calls chain,
 * e.g. new ApptimizeOptions().setDeviceName("x").setMultiprocessModeEnabled(true). Nothing is
 * checked; the last call for a field wins, and the SDK reads whatever values the object holds when
 * it receives it.
 */
package com.apptimize;

/**
 * Options the app passes to {@link Apptimize#setup}. Every option is off (or unset) until the
 * app changes it.
 */
public class ApptimizeOptions {

    /** Level of a log line written by the SDK. */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * All five flags start false because Java zero-initialises boolean fields and the constructor
     * sets nothing, so an option never touched reads as off.
     */
    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    private boolean thirdPartyEventExportingEnabled;
    private boolean thirdPartyEventImportingEnabled;
    /**
     * Starts null; passing null to setDeviceName puts it back into that unset state.
     */
    private String deviceName;

    public ApptimizeOptions() {
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    /**
     * Returns this instead of void so setters can be chained; every setter below follows the same
     * pattern.
     */
    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
        this.developerModeDisabled = disabled;
        return this;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) {
        this.multiprocessModeEnabled = enabled;
        return this;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
        this.explicitEnablingRequired = required;
        return this;
    }

    public boolean isThirdPartyEventExportingEnabled() {
        return thirdPartyEventExportingEnabled;
    }

    public ApptimizeOptions setThirdPartyEventExportingEnabled(boolean enabled) {
        this.thirdPartyEventExportingEnabled = enabled;
        return this;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) {
        this.thirdPartyEventImportingEnabled = enabled;
        return this;
    }

    /** The name this device shows in the dashboard; null lets the SDK pick one. */
    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
