/*
 * Stand-in for the outside event type library, which no registry serves: it keeps the values it
 * is given.
 */
package org.alfresco.events.types;

public class DeviceSubscriptionAddedEvent extends Event
{
    private static final long serialVersionUID = 1L;

    private String subscriptionId;

    public DeviceSubscriptionAddedEvent(long seqNumber, String txnId, long timestamp, String networkId, String subscriptionId, String username)
    {
        super(seqNumber, txnId, timestamp, networkId, username);
        this.subscriptionId = subscriptionId;
    }

    @Override
    public String toString()
    {
        return super.toString() + " [subscriptionId=" + subscriptionId + "]";
    }
}
