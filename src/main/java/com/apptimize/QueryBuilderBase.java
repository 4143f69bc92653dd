/*
 * Generic builder base for event entries. It holds the client time, timestamp, elapsed time, time
 * offset, session id and sequence number that every entry carries. T is the concrete builder type,
 * so each setter returns it for chaining, and R is the entry type that build() creates.
 */
package com.apptimize;

/**
 * Base of the event-entry builders: the stamps {@link EventRecorder} puts on every entry
 * (times, session, sequence).
 */
abstract class QueryBuilderBase<T extends QueryBuilderBase<T, R>, R extends DebugFlags> {
    /**
     * All numeric stamps default to 0 and the session id to null until they are set.
     */
    private long clientTime;
    private long timestamp;
    private long elapsedTime;
    private long timeOffset;
    private String sessionId;
    private long sequence;

    public abstract R build();

    /**
     * The unchecked cast holds as long as each subclass names itself as T, e.g. NamedEvent.Builder
     * extends QueryBuilderBase<Builder, NamedEvent>.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T setClientTime(long clientTime) {
        this.clientTime = clientTime;
        return self();
    }

    public long getClientTime() {
        return clientTime;
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return self();
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public T setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
        return self();
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public T setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return self();
    }

    public String getSessionId() {
        return sessionId;
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public long getSequence() {
        return sequence;
    }
}
