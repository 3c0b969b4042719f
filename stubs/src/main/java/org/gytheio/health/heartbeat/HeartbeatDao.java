/*
 * Stand-in for the outside health library, which no registry serves.
 */
package org.gytheio.health.heartbeat;

public interface HeartbeatDao
{
    public void record(Heartbeat heartbeat);
}
