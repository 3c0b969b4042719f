/*
 * Checks that EventsService turns each subscribe call into a DeviceSubscriptionAddedEvent and each
 * subscribeToNode call into a SyncNodeSubscribeEvent, sending one message per call. The producer
 * it is given is sent::add, so send order equals list order.
 */
package org.alfresco.service.common.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alfresco.events.types.DeviceSubscriptionAddedEvent;
import org.alfresco.events.types.SubscriptionType;
import org.alfresco.events.types.SyncNodeSubscribeEvent;
import org.junit.Test;

public class EventsServiceTest
{
    private final List<Object> sent = new ArrayList<>();
    /**
     * MessageProducer has the single method send, so the list's add serves as one; JUnit makes a
     * new instance per test, so each test starts with an empty list.
     */
    private final EventsService service = new EventsService(sent::add);

    @Test
    public void subscribeSendsDeviceSubscriptionAddedEvents()
    {
        service.subscribe("subscriber-1");
        service.subscribe("subscriber-2");

        assertEquals(2, sent.size());
        assertTrue(sent.get(0) instanceof DeviceSubscriptionAddedEvent);
        assertTrue(sent.get(1) instanceof DeviceSubscriptionAddedEvent);
    }

    @Test
    public void subscribeToNodeSendsSyncNodeSubscribeEvents()
    {
        service.subscribeToNode("subscriber-1", "subscription-1", "/Sites/one/documentLibrary");
        service.subscribeToNode("subscriber-2", "subscription-2", "/Shared/two");

        assertEquals(2, sent.size());
        assertNodeEvent(sent.get(0), "subscriber-1", "subscription-1", "/Sites/one/documentLibrary");
        assertNodeEvent(sent.get(1), "subscriber-2", "subscription-2", "/Shared/two");
    }

    /**
     * The cast fails the test if another type was sent; the event must carry subscription type
     * BOTH and the given path as a one-element list.
     */
    static void assertNodeEvent(Object sent, String subscriberId, String subscriptionId, String path)
    {
        SyncNodeSubscribeEvent event = (SyncNodeSubscribeEvent) sent;
        assertEquals(subscriberId, event.getSubscriberId());
        assertEquals(subscriptionId, event.getSubscriptionId());
        assertEquals(SubscriptionType.BOTH, event.getSubscriptionType());
        assertEquals(Collections.singletonList(path), event.getPaths());
    }
}
