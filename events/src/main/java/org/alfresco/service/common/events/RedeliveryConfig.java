/*
 * Immutable pair of optional redelivery settings: a retry limit and an exponential back-off
 * multiplier. VirtualTopicRouteBuilderImpl treats a null in either as keeping the default, which
 * on its exception clause means 5 retries and a multiplier of 2.
 */
package org.alfresco.service.common.events;

public class RedeliveryConfig
{
    private Integer maxRetries;
    private Double backOffMultiplier;
    public RedeliveryConfig(Integer maxRetries, Double backOffMultiplier)
    {
        super();
        this.maxRetries = maxRetries;
        this.backOffMultiplier = backOffMultiplier;
    }
    public Integer getMaxRetries()
    {
        return maxRetries;
    }
    public Double getBackOffMultiplier()
    {
        return backOffMultiplier;
    }
    @Override
    public String toString()
    {
        return "RedeliveryConfig [maxRetries=" + maxRetries + ", backOffMultiplier=" + backOffMultiplier + "]";
    }
    
}
