package com.obvivia.coders;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This abstract class is used as a base class for all event objects submitted for tracing.
 */
public abstract class TraceEvent {

    /**
     * One counter is shared by all event subclasses; AtomicInteger lets threads increment it
     * without extra locking.
     */
    protected static AtomicInteger cSequenceNumber = new AtomicInteger();

    /**
     * A default constructor
     */
    protected TraceEvent () {
    }

   /**
    * Returns an event ID which is used by tracer engine to determine the trace behavior. Custom tracers may demonstrate
    * different behavior for different events.
    *@return constant describing event typed
    *@see Tracer#trace
    */
    public abstract int getEventID();
}
