/*
 * Checks how DelegatingEventListener hands events to its registered processors, for both the
 * one-argument and the headers form of onEvent. Each fake processor appends "name headers event"
 * to the shared calls list, so one list shows the order of delivery, the repeats and where
 * delivery stopped.
 */
package org.alfresco.service.common.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DelegatingEventListenerTest
{
    private final List<String> calls = new ArrayList<>();
    private final DelegatingEventListener listener = new DelegatingEventListener();
    /**
     * Its toString is "{type=node}", which is the text the expected call strings contain.
     */
    private final Map<String, Object> headers = Collections.singletonMap("type", (Object) "node");

    private EventProcessor processor(final String name, final boolean fails)
    {
        return new EventProcessor()
        {
            @Override
            public void process(Object event)
            {
                // Forwards with null headers, so deliveries through the one-argument form show up
                // as "name null event".
                process(null, event);
            }

            @Override
            public void process(Map<String, Object> headers, Object event)
            {
                // The call is recorded before the throw, so a failing processor still appears in
                // calls.
                calls.add(name + " " + headers + " " + event);
                if (fails)
                {
                    throw new IllegalStateException(name + " failed");
                }
            }
        };
    }

    @Test
    public void bothFormsReachEveryProcessorInRegistrationOrderDuplicatesIncluded()
    {
        EventProcessor first = processor("first", false);
        listener.register(first);
        listener.register(processor("second", false));
        // The same instance is registered twice, and the expected list calls it twice per event,
        // so registration keeps duplicates.
        listener.register(first);

        listener.onEvent("e1");
        listener.onEvent(headers, "e2");

        assertEquals(Arrays.asList("first null e1", "second null e1", "first null e1",
                "first {type=node} e2", "second {type=node} e2", "first {type=node} e2"), calls);
    }

    @Test
    public void processorThatThrowsStopsTheLoop()
    {
        listener.register(processor("first", false));
        listener.register(processor("failing", true));
        listener.register(processor("last", false));
        try
        {
            listener.onEvent("e1");
            fail("onEvent(message) passed");
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            listener.onEvent(headers, "e2");
            fail("onEvent(headers, message) passed");
        }
        catch (IllegalStateException expected)
        {
        }
        // "last" never appears: the exception ends delivery for each form and reaches the caller,
        // which the two fail calls above prove.
        assertEquals(Arrays.asList("first null e1", "failing null e1", "first {type=node} e2", "failing {type=node} e2"), calls);
    }
}
