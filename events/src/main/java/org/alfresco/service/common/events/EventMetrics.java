/*
 * Callback that receives the raw JMS message with its unmarshalled event so metrics can be
 * gathered; BrokerStats is an immutable pair of broker in and out timestamps.
 */
package org.alfresco.service.common.events;

import javax.jms.Message;

public interface EventMetrics
{
    public void onEvent(Message jmsMessage, Object event);

    /**
     * Both values are fixed at construction and have no setters.
     */
    public static class BrokerStats
    {
        private long brokerInTime;
        private long brokerOutTime;

        public BrokerStats(long brokerInTime, long brokerOutTime)
        {
            this.brokerInTime = brokerInTime;
            this.brokerOutTime = brokerOutTime;
        }

        public long getBrokerInTime()
        {
            return brokerInTime;
        }

        public long getBrokerOutTime()
        {
            return brokerOutTime;
        }

        @Override
        public String toString()
        {
            return "BrokerStats [brokerInTime=" + brokerInTime + ", brokerOutTime=" + brokerOutTime + "]";
        }

    }
}
