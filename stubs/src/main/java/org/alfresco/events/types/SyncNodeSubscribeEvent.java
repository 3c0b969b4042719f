/*
 * Stand-in for the outside event type library, which no registry serves: it keeps the values it
 * is given, the node's fields included.
 */
package org.alfresco.events.types;

import java.util.Arrays;
import java.util.List;

public class SyncNodeSubscribeEvent extends Event
{
    private static final long serialVersionUID = 1L;

    private String subscriberId;
    private String subscriptionId;
    private SubscriptionType subscriptionType;
    private List<String> paths;
    private List<List<String>> parentNodeIds;
    private String siteId;
    private String name;
    private String nodeId;
    private String nodeType;
    private long nodeModificationTime;
    private Object[] more;

    public SyncNodeSubscribeEvent(long seqNumber, String subscriberId, String subscriptionId, SubscriptionType subscriptionType,
            String networkId, String txnId, long timestamp, List<String> paths, List<List<String>> parentNodeIds, String siteId,
            String name, String nodeId, String nodeType, String username, long nodeModificationTime, Object... more)
    {
        super(seqNumber, txnId, timestamp, networkId, username);
        this.subscriberId = subscriberId;
        this.subscriptionId = subscriptionId;
        this.subscriptionType = subscriptionType;
        this.paths = paths;
        this.parentNodeIds = parentNodeIds;
        this.siteId = siteId;
        this.name = name;
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeModificationTime = nodeModificationTime;
        this.more = more;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public String getSubscriptionId()
    {
        return subscriptionId;
    }

    public SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    public List<String> getPaths()
    {
        return paths;
    }

    @Override
    public String toString()
    {
        return super.toString() + " [subscriberId=" + subscriberId + ", subscriptionId=" + subscriptionId + ", subscriptionType="
                + subscriptionType + ", paths=" + paths + ", parentNodeIds=" + parentNodeIds + ", siteId=" + siteId + ", name=" + name
                + ", nodeId=" + nodeId + ", nodeType=" + nodeType + ", nodeModificationTime=" + nodeModificationTime + ", more="
                + Arrays.toString(more) + "]";
    }
}
