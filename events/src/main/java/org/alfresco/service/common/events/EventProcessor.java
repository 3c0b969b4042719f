/*
 * Handles one event, with or without its message headers.
 */
package org.alfresco.service.common.events;

import java.util.Map;

public interface EventProcessor
{
    public void process(Object event);

    public void process(Map<String, Object> headers, Object event);
}
