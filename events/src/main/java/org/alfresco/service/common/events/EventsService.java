/*
 * Builds subscription events and publishes each one through the injected MessageProducer, one send
 * per call.
 */
package org.alfresco.service.common.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.alfresco.events.types.DeviceSubscriptionAddedEvent;
import org.alfresco.events.types.Event;
import org.alfresco.events.types.SubscriptionType;
import org.alfresco.events.types.SyncNodeSubscribeEvent;
import org.gytheio.messaging.MessageProducer;

public class EventsService
{

	private MessageProducer messageProducer;
	
	public EventsService(MessageProducer messageProducer)
	{
		super();
		this.messageProducer = messageProducer;
	}

    public void subscribe(String subscriberId)
	{
	    // Each call creates a new event with two freshly generated random UUID strings and the
	    // current time in milliseconds.
	    Event event = new DeviceSubscriptionAddedEvent(1l, UUID.randomUUID().toString(), System.currentTimeMillis(), "", UUID.randomUUID().toString(), "admin");
        messageProducer.send(event);
	}
	
	public void subscribeToNode(String subscriberId, String subscriptionId, String path)
	{
	    // Left empty, so the event carries no parent node identifiers.
	    List<List<String>> parentNodeIds = new ArrayList<>();
        
	    // The single path is wrapped as a one-element list. The subscription type is BOTH and the
	    // node type is cm:document. Two random UUIDs and the current time are generated on each
	    // call.
	    Event event = new SyncNodeSubscribeEvent(1l, subscriberId, subscriptionId, SubscriptionType.BOTH, "", UUID.randomUUID().toString(), System.currentTimeMillis(), Arrays.asList(path), parentNodeIds, "", "", UUID.randomUUID().toString(), "cm:document", "admin", System.currentTimeMillis(), null, null, null);
        messageProducer.send(event);        
	}
}
