/*
 * Forwards each config event's attribute to the ConfigBuilder unless the optional enabled supplier
 * returns false; a null supplier counts as enabled, and every event is reported as handled.
 */
package com.apptimize;

class GatedEventListener extends EventListenerBase
{

    private final ConfigBuilder handler;

    BooleanSupplier enabled;

    public GatedEventListener(final ConfigBuilder handler)
    {
        this.handler = handler;
    }

    @Override
    public boolean onEvent(final ConfigEvent event)
    {
        final boolean isOn = enabled == null || enabled.get();
        if (isOn)
        {
            handler.withAttribute(event.getAttribute());
        }
        return true;
    }

}
