/*
 * Stand-in for the outside health library, which no registry serves: it keeps the values it is
 * given.
 */
package org.gytheio.health.heartbeat;

public class Heartbeat
{
    private String serviceType;
    private String serviceInstanceId;
    private long timestamp;

    public Heartbeat(String serviceType, String serviceInstanceId, long timestamp)
    {
        this.serviceType = serviceType;
        this.serviceInstanceId = serviceInstanceId;
        this.timestamp = timestamp;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public String getServiceInstanceId()
    {
        return serviceInstanceId;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
