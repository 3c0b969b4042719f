/*
 * Stand-in for the outside event type library, which no registry serves: it keeps the values it
 * is given, and is Serializable so that events can cross a JMS queue.
 */
package org.alfresco.events.types;

import java.io.Serializable;

public class Event implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long seqNumber;
    private String txnId;
    private long timestamp;
    private String networkId;
    private String username;

    public Event(long seqNumber, String txnId, long timestamp, String networkId, String username)
    {
        this.seqNumber = seqNumber;
        this.txnId = txnId;
        this.timestamp = timestamp;
        this.networkId = networkId;
        this.username = username;
    }

    public String getTxnId()
    {
        return txnId;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [seqNumber=" + seqNumber + ", txnId=" + txnId + ", timestamp=" + timestamp
                + ", networkId=" + networkId + ", username=" + username + "]";
    }
}
