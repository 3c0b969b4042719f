/*
 * Defines a Camel route that consumes a JMS queue inside a transaction and unmarshals each message
 * with the named data format. It reports each message to EventMetrics, then passes the body to the
 * EventListener's onEvent. The constructor validates the consumer counts. getSourceQueue turns
 * them into the endpoint options that configure reads, and subclasses supply the Spring wiring.
 */
package org.alfresco.service.common.events;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.component.jms.JmsMessage;
import org.apache.camel.spring.SpringRouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class QueueRouteBuilderImpl extends SpringRouteBuilder
{
	protected static Log logger = LogFactory.getLog(QueueRouteBuilderImpl.class);
    
    protected EventListener eventListener;
    
    protected String txnManager;
    
    protected String dataFormat;

    protected String routeId;
    
    protected String sourceQueue;
    
    protected int numConcurrentConsumers;
    
    protected int maxConcurrentConsumers;
    
    protected EventMetrics eventMetrics;
    
    public QueueRouteBuilderImpl(EventListener eventListener, String dataFormat, String txnManager, String routeId, String sourceQueue, int numConcurrentConsumers, int maxConcurrentConsumers, EventMetrics eventMetrics)
    {
    	// Rejects a maximum below the initial count: num 5 with max 3 throws, while equal values
    	// are accepted.
    	if (maxConcurrentConsumers < numConcurrentConsumers)
    	{
    		throw new IllegalArgumentException("maxConcurrentConsumers "+maxConcurrentConsumers+" cannot be less than numConcurrentConsumers "+numConcurrentConsumers);
    	}
        this.routeId = routeId;
        this.dataFormat = dataFormat;
        this.txnManager = txnManager;
        this.eventListener = eventListener;
        this.sourceQueue = sourceQueue;
        this.numConcurrentConsumers = numConcurrentConsumers;
        this.maxConcurrentConsumers = maxConcurrentConsumers;
        this.eventMetrics = eventMetrics;
    }
    
    /**
     * Appends options to the queue name. With numConcurrentConsumers 4 and max 8 the URI ends in
     * &asyncConsumer=true&concurrentConsumers=4&maxConcurrentConsumers=8. With 1 or less only the
     * text-type and consumer-caching options are added.
     */
    protected String getSourceQueue()
    {
    	StringBuilder sb = new StringBuilder(sourceQueue);
    	sb.append("?jmsMessageType=Text&cacheLevelName=CACHE_CONSUMER");
    	if (numConcurrentConsumers > 1)
    	{
    		sb.append("&asyncConsumer=true");
    		sb.append("&concurrentConsumers=");
    		sb.append(numConcurrentConsumers);
    		sb.append("&maxConcurrentConsumers=");
    		sb.append(maxConcurrentConsumers);
    	}
    	return sb.toString();
    }

    /**
     * Setup the JMS transactional queue based route.
     */
    public void configure() throws Exception
    {
    	if (logger.isDebugEnabled())
    	{ 
    		logger.debug("sourceQueue is "+sourceQueue); 
    	}
        // The transaction starts before unmarshalling, so failures in unmarshal, metrics or the
        // listener all happen inside it, and the metrics step sees the unmarshalled body rather
        // than raw text.
        from(getSourceQueue())
        .routeId(routeId)
        .transacted().ref(txnManager)
        .unmarshal(dataFormat)
        // hook in some message processing so we can collect stats on messages
        .process(new Processor()
        {
        	@Override
        	public void process(Exchange exchange) throws Exception
        	{
        		org.apache.camel.Message message = exchange.getIn();
        		if (message instanceof JmsMessage)
        		{
        			javax.jms.Message jmsMessage = ((JmsMessage) message).getJmsMessage();
        			Object event = message.getBody();
        			eventMetrics.onEvent(jmsMessage, event);
        		}
        	}
        })
        .bean(eventListener, "onEvent")
        .end();
    }
}
