/*
 * Stand-in for the outside messaging library, which no registry serves. The caller hands in its
 * own producer.
 */
package org.gytheio.messaging;

public interface MessageProducer
{
    public void send(Object message);
}
