/*
 * Defines a transacted Camel route on a durable JMS topic subscription named by clientId and
 * durableSubscriptionName. getEndpointUri assembles the consumer options that configure reads.
 * Each message is unmarshalled, reported to EventMetrics, then handed to the EventListener. A
 * route-level exception clause for MongoDB client and SQL exceptions puts the exception into the
 * body and passes it to the messagingExceptionProcessor bean's onReceive.
 */
package org.alfresco.service.common.events;

import com.mongodb.MongoClientException;

import java.sql.SQLException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.component.jms.JmsMessage;
import org.apache.camel.model.OnExceptionDefinition;
import org.apache.camel.spring.SpringRouteBuilder;
import org.apache.camel.support.ExpressionAdapter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TopicRouteBuilderImpl extends SpringRouteBuilder
{
	protected static Log logger = LogFactory.getLog(TopicRouteBuilderImpl.class);
    
    protected EventListener eventListener;
    
    protected String txnManager;
    
    protected String dataFormat;

    protected String routeId;
    
    protected String endpointUri;

    protected String clientId;
    
    protected String durableSubscriptionName;
    
    protected EventMetrics eventMetrics;
    
    /**
     * These defaults are replaced by whatever either constructor passes; the shorter constructor
     * passes 1 and 1.
     */
    protected int numConcurrentConsumers = 20;
    
    protected int maxConcurrentConsumers = 20;
 
    /**
     * Null leaves the prefetch option out of the URI.
     */
    protected Integer prefetchSize;
    
    
    public TopicRouteBuilderImpl(EventListener eventListener, String dataFormat, String txnManager, String routeId, String endpointUri, String clientId, String durableSubscriptionName, Integer prefetchSize, EventMetrics eventMetrics)
    {
    	// Delegates with one concurrent and one maximum consumer, so the endpoint runs a single
    	// consumer.
    	this(eventListener, dataFormat, txnManager, routeId, endpointUri, clientId, durableSubscriptionName, eventMetrics, 1, 1, prefetchSize);
    }
    
    public TopicRouteBuilderImpl(EventListener eventListener, String dataFormat, String txnManager, String routeId, String endpointUri, String clientId, String durableSubscriptionName, EventMetrics eventMetrics, int numConcurrentConsumers, int maxConcurrentConsumers, Integer prefetchSize)
    {
        this.routeId = routeId;
        this.dataFormat = dataFormat;
        this.txnManager = txnManager;
        this.eventListener = eventListener;
        this.endpointUri = endpointUri;
        this.clientId = clientId;
        this.durableSubscriptionName = durableSubscriptionName;
        this.eventMetrics = eventMetrics;
        this.numConcurrentConsumers = numConcurrentConsumers;
        this.maxConcurrentConsumers = maxConcurrentConsumers;

        this.prefetchSize = prefetchSize;
    }
    
    /**
     * Joins options onto the topic URI. For example, clientId c1, subscription s1, 1 and 1
     * consumers and prefetch 50 give
     * endpointUri?clientId=c1&durableSubscriptionName=s1&concurrentConsumers=1&maxConcurrentConsumers=1&destination.consumer.prefetchSize=50.
     * A consumer count of -1 or lower leaves out that option.
     */
    protected String getEndpointUri()
    {
    	StringBuilder sb = new StringBuilder(endpointUri);
    	// clientId always follows the question mark, so every later option can start with an
    	// ampersand unconditionally.
    	sb.append("?");
    	sb.append("clientId=");
    	sb.append(clientId);
    	sb.append("&durableSubscriptionName=");
    	sb.append(durableSubscriptionName);
    	if (numConcurrentConsumers > -1)
    	{
    		sb.append("&concurrentConsumers=");
    		sb.append(numConcurrentConsumers);
    	}
    	if (maxConcurrentConsumers > -1)
    	{
    		sb.append("&maxConcurrentConsumers=");
    		sb.append(maxConcurrentConsumers);
    	}
        if (prefetchSize != null)
        {
        	sb.append("&destination.consumer.prefetchSize="+prefetchSize.intValue());
        }
    	return sb.toString();
    }
    
    /**
     * Setup the JMS transactional topic based route.
     */
    public void configure() throws Exception
    {
    	String uri = getEndpointUri();
    	if (logger.isDebugEnabled())
    	{ 
    		logger.debug("uri is "+uri); 
    	}
        // The exception clause is declared right after the route id, so it is scoped to this
        // route. Keeping the returned definition lets the SQL exception type and the handler steps
        // be added to that same clause.
        OnExceptionDefinition exceptionDef = from(uri)
        .routeId(routeId)
        .onException(MongoClientException.class)
        	.setBody(new ExpressionAdapter() {
        		@Override
        		public Object evaluate(Exchange exchange) {
        	        // get the exception
        	        Exception exception = exchange.getException();
        	        // When the exchange has no live exception, the one recorded under
        	        // EXCEPTION_CAUGHT is used instead, so the body carries the failure either
        	        // way.
        	        if (exception == null) {
        	            exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        	        }
        	        return exception;
        		}

        		@Override
        		public String toString() {
        		    // Gives the expression a readable name wherever the route is described.
        		    return "exchangeException";
        		}
        	});
        	
        exceptionDef
        .onException(SQLException.class)
    	.setBody(new ExpressionAdapter() {
    		@Override
    		public Object evaluate(Exchange exchange) {
    	        // get the exception
    	        Exception exception = exchange.getException();
    	        if (exception == null) {
    	            exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
    	        }
    	        return exception;
    		}

    		@Override
    		public String toString() {
    		    return "exchangeException";
    		}
    	});
        // end closes the exception clause, so the steps that follow form the main route:
        // transaction, unmarshal, metrics, listener.
        exceptionDef
        .beanRef("messagingExceptionProcessor", "onReceive")
        .end()
        .transacted().ref(txnManager)
        .unmarshal(dataFormat)
        // hook in some message processing so we can collect stats on messages
        .process(new Processor()
        {
        	@Override
        	public void process(Exchange exchange) throws Exception
        	{
        		org.apache.camel.Message message = exchange.getIn();
        		// Metrics are recorded only for JMS-backed messages; others go straight on to the
        		// listener.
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
