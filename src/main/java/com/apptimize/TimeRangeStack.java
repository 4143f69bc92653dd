/*
 * Pushes, for each ConfigEvent, whether the session's cached value falls inside one of its
 * schedule's time ranges. The initial state is true. Once the current state is false, every later
 * push also yields false until popped. setSession must supply the session before any push.
 */
package com.apptimize;

/**
 * Subclass of StateStack which evaluates the time ranges of ConfigEvents against the session value.
 */
class TimeRangeStack extends StateStack<ConfigEvent, Boolean> {

    private KeyedFilter session;

    public TimeRangeStack() {
        super(ConfigEvent.class, true);
    }

    @Override
    protected Boolean convert(ConfigEvent val) {
        boolean flag = BatchEntry.flag;
        boolean in = super.current();

        for (TimeRange timeRange : val.getSchedule().getTimeRanges()) {

            // Start is inclusive and end exclusive: for a range of 10 to 20, a value of 15 gives
            // true and 20 gives false.
            if (in && KeyedFilter.getCachedValue(session) >= timeRange.getStart() && KeyedFilter.getCachedValue(session) < timeRange.getEnd()) {
                return true;
            }

            if (flag) {
                break;
            }
        }

        return false;
    }

    /**
     * Static setter that stores the session on the given stack and returns that same session.
     */
    static KeyedFilter setSession(TimeRangeStack stack, KeyedFilter session) {
        stack.session = session;
        return session;
    }

}
