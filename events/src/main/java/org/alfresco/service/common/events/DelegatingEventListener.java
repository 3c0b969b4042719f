/*
 * Fans each received event out to every registered EventProcessor in registration order, calling
 * the processor method that matches the onEvent overload used, so processors receive headers only
 * through the two-argument path.
 */
package org.alfresco.service.common.events;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegatingEventListener implements EventListener, EventProcessorRegistry
{
    private static Log logger = LogFactory.getLog(DelegatingEventListener.class);

    /**
     * Kept in insertion order; register appends to it and both onEvent methods iterate it, with no
     * synchronization between them.
     */
    private List<EventProcessor> processors = new LinkedList<>();

    public DelegatingEventListener()
    {
        super();
    }

    @Override
    public void register(EventProcessor eventProcessor)
    {
        processors.add(eventProcessor);
    }

    @Override
    public void onEvent(@Headers Map<String, Object> headers, @Body Object message)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Message: " + message);
        }
        // A processor that throws ends the loop, so processors registered after it do not see this
        // message.
        for (EventProcessor processor : processors)
        {
            processor.process(headers, message);
        }
    }

    @Override
    public void onEvent(Object message)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Message: " + message);
        }
        for (EventProcessor processor : processors)
        {
            processor.process(message);
        }
    }
}
