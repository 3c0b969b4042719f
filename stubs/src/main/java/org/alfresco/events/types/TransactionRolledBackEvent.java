/*
 * Stand-in for the outside event type library, which no registry serves: it keeps the values it
 * is given.
 */
package org.alfresco.events.types;

public class TransactionRolledBackEvent extends Event
{
    private static final long serialVersionUID = 1L;

    public TransactionRolledBackEvent(long seqNumber, String txnId, long timestamp, String networkId, String username)
    {
        super(seqNumber, txnId, timestamp, networkId, username);
    }
}
