/*
 * Collects EventProcessor instances that later events are delegated to.
 */
package org.alfresco.service.common.events;

public interface EventProcessorRegistry
{
    public void register(EventProcessor eventProcessor);
}
