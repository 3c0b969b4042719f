/*
 * Contract for receiving an event body, either alone or together with its message headers map.
 */
package org.alfresco.service.common.events;

import java.util.Map;

import org.apache.camel.Body;
import org.apache.camel.Headers;

public interface EventListener
{
    public abstract void onEvent(Object message);

    public abstract void onEvent(@Headers Map<String, Object> headers, @Body Object message);
}
