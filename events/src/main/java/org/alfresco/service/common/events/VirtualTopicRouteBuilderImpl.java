/*
 * Defines a transacted Camel route that consumes a JMS endpoint and unmarshals each message. It
 * records metrics and, optionally, thread-affinity checks, then hands the event to the
 * EventListener. When a RedeliveryConfig is supplied, configure also installs a transaction error
 * handler with retry, back-off and dead-letter settings. Separately, a route-level clause retries
 * any Exception and passes it to messagingExceptionProcessor. Affinity tracking maps each
 * transaction id to the first thread that handled one of its events; check adds entries and commit
 * or rollback events remove them.
 */
package org.alfresco.service.common.events;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.events.types.NodeEvent;
import org.alfresco.events.types.TransactionCommittedEvent;
import org.alfresco.events.types.TransactionRolledBackEvent;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.component.jms.JmsMessage;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.processor.RedeliveryPolicy;
import org.apache.camel.spring.SpringRouteBuilder;
import org.apache.camel.spring.spi.TransactionErrorHandlerBuilder;
import org.apache.camel.support.ExpressionAdapter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class VirtualTopicRouteBuilderImpl extends SpringRouteBuilder
{
	protected static Log logger = LogFactory.getLog(VirtualTopicRouteBuilderImpl.class);
    
    protected EventListener eventListener;
    
    /**
     * Called by the exception clause through its onReceive method, with the exception as the
     * message body.
     */
    protected Processor messagingExceptionProcessor;
    
    /**
     * Bean name of the transaction manager used by transacted(). The transactionManager object
     * below is used only by the error handler built when redelivery is configured.
     */
    protected String transactionManagerRef;
    
    protected String dataFormat;

    protected String routeId;
    
    protected String endpointUri;

    protected String clientId;
    
    protected String durableSubscriptionName;
    
    protected EventMetrics eventMetrics;
    
    protected int numConcurrentConsumers = 20;
    
    protected int maxConcurrentConsumers = 20;
 
    protected Integer prefetchSize;

    protected PlatformTransactionManager transactionManager;

    protected RedeliveryConfig redeliveryConfig;

    /**
     * Set as the error handler's dead letter endpoint, and only when redeliveryConfig is present.
     */
    protected String deadLetterUri;
     
    protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    protected AtomicLong l = new AtomicLong(0);
    
    /**
     * Maps a transaction id to the thread id that first processed one of its events; it is shared
     * by all consumer threads of the route.
     */
    private Map<String, Long> txnTracker = new ConcurrentHashMap<>();
    
    private ThreadAffinityTracking threadAffinityTracking = ThreadAffinityTracking.None;
    
    public VirtualTopicRouteBuilderImpl(
            EventListener eventListener, 
            String dataFormat, 
            String transactionManagerRef, 
            String routeId, 
            String endpointUri, 
            EventMetrics eventMetrics, 
            int numConcurrentConsumers, 
            int maxConcurrentConsumers, 
            Integer prefetchSize, 
            ThreadAffinityTracking threadAffinityTracking,
            Processor messagingExceptionProcessor,
            PlatformTransactionManager transactionManager,
            RedeliveryConfig redeliveryConfig,
            String deadLetterUri)
    {
        this.routeId = routeId;
        this.dataFormat = dataFormat;
        this.transactionManagerRef = transactionManagerRef;
        this.eventListener = eventListener;
        this.endpointUri = endpointUri;
        this.eventMetrics = eventMetrics;
        this.numConcurrentConsumers = numConcurrentConsumers;
        this.maxConcurrentConsumers = maxConcurrentConsumers;
        this.threadAffinityTracking = threadAffinityTracking;
        this.prefetchSize = prefetchSize;
        this.messagingExceptionProcessor = messagingExceptionProcessor;
        this.transactionManager = transactionManager;
        this.redeliveryConfig = redeliveryConfig;
        this.deadLetterUri = deadLetterUri;
    }
    
    /**
     * No client id or subscription name is added here. With 3 and 6 the result is
     * endpointUri?concurrentConsumers=3&maxConcurrentConsumers=6; with -1 and 6 it is
     * endpointUri?maxConcurrentConsumers=6.
     */
    protected String getEndpointUri()
    {
    	StringBuilder sb = new StringBuilder(endpointUri);
    	sb.append("?");
    	if (numConcurrentConsumers > -1)
    	{
    		sb.append("concurrentConsumers=");
    		sb.append(numConcurrentConsumers);
    	}
    	if (maxConcurrentConsumers > -1)
    	{
    	    // Adds the separator only when a concurrentConsumers option comes before it, so
    	    // without that option maxConcurrentConsumers follows the question mark directly.
    	    if (sb.charAt(sb.length()-1) != '?')
    	    {
    	        sb.append("&");
    	    }
    		sb.append("maxConcurrentConsumers=");
    		sb.append(maxConcurrentConsumers);
    	}
        if (prefetchSize != null)
        {
        	sb.append("&destination.consumer.prefetchSize="+prefetchSize.intValue());
        }
    	return sb.toString();
    }
    
    private void check(String txnId, long threadId)
    {
        // putIfAbsent atomically records the current thread for a new transaction and otherwise
        // returns the thread already recorded, so two threads racing on the first event cannot
        // both register.
        Long existingThreadId = txnTracker.putIfAbsent(txnId, threadId);
        // Only a different recorded thread counts as a mismatch; a transaction's first event and
        // repeats on the same thread pass. If thread 12 is recorded for t1 and an event of t1
        // arrives on thread 15, this branch runs.
        if (existingThreadId != null && existingThreadId.longValue() != threadId)
        {
            log.warn("Thread mismatch "+txnId+", "+existingThreadId+", "+threadId);
            // ExceptionOnMismatch throws, failing the exchange inside its transaction so the
            // route's exception handling takes over; WarnOnMismatch only logs.
            if (threadAffinityTracking == ThreadAffinityTracking.ExceptionOnMismatch)
            {
                throw new RuntimeException("Thread mismatch on event processing "+txnId+", "+existingThreadId+", "+threadId);
            }
            else
            {
                log.warn("Thread mismatch on event processing "+txnId+", "+existingThreadId+", "+threadId);
            }
        }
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
        
        // Without a RedeliveryConfig no error handler is set here, and the route builder's default
        // stays in effect.
        if (redeliveryConfig != null)
        {
            TransactionErrorHandlerBuilder builder = this.transactionErrorHandler();
            builder.setTransactionManager(transactionManager);
            RedeliveryPolicy redeliveryPolicy = new RedeliveryPolicy();
            // A non-null multiplier turns on exponential back-off; a null keeps the policy's
            // default delay behaviour.
            if (redeliveryConfig.getBackOffMultiplier() != null)
            {
                redeliveryPolicy.setUseExponentialBackOff(true);
                redeliveryPolicy.setBackOffMultiplier(redeliveryConfig.getBackOffMultiplier());
            }
            if (redeliveryConfig.getMaxRetries() != null)
            {
                redeliveryPolicy.setMaximumRedeliveries(redeliveryConfig.getMaxRetries());
            }
            builder.setRedeliveryPolicy(redeliveryPolicy);
            builder.setDeadLetterUri(deadLetterUri);
            // Registered before the route is defined below, so that route picks up this handler.
            this.errorHandler(builder);
        }
        
        // hook in some message processing so we can collect stats on messages and track thread affinity of transactions
        // (the route runs it once per message, after unmarshalling)
        Processor metricsProcessor = new Processor()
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

                    // Affinity checks run only for JMS messages and only when tracking is enabled;
                    // events of any other type are not tracked.
                    if (threadAffinityTracking != ThreadAffinityTracking.None)
                    {                
                        // Node events register or verify their transaction's thread and leave the
                        // entry in place, so later events of the same transaction are compared
                        // against it.
                        if (event instanceof NodeEvent)
                        {
                            NodeEvent nodeEvent = (NodeEvent)event;
                            String txnId = nodeEvent.getTxnId();
                            long threadId = Thread.currentThread().getId();
                            
                            VirtualTopicRouteBuilderImpl.this.check(txnId, threadId);
                        }
                        else if (event instanceof TransactionCommittedEvent)
                        {
                            TransactionCommittedEvent txnEvent = (TransactionCommittedEvent)event;
                            String txnId = txnEvent.getTxnId();
                            long threadId = Thread.currentThread().getId();
                            
                            // The check runs before removal so the final event is still compared.
                            // Removing the entry keeps the map from growing and lets a reused
                            // transaction id start over. If check throws, the entry stays.
                            VirtualTopicRouteBuilderImpl.this.check(txnId, threadId);
                            
                            txnTracker.remove(txnId);
                        }
                        else if (event instanceof TransactionRolledBackEvent)
                        {
                            TransactionRolledBackEvent txnEvent = (TransactionRolledBackEvent)event;
                            String txnId = txnEvent.getTxnId();
                            long threadId = Thread.currentThread().getId();
                            
                            VirtualTopicRouteBuilderImpl.this.check(txnId, threadId);
                            
                            // A rollback ends tracking of the transaction in the same way as a
                            // commit.
                            txnTracker.remove(txnId);
                        }
                    }
                }
            }
        };
        
        
        ProcessorDefinition<?> routeDef = from(uri)
        .routeId(routeId)
        .onException(Exception.class)
        	.maximumRedeliveries(redeliveryConfig != null && redeliveryConfig.getMaxRetries() != null ? (redeliveryConfig.getMaxRetries().intValue()) : 5)
        	.backOffMultiplier(redeliveryConfig != null && redeliveryConfig.getBackOffMultiplier() != null ? (redeliveryConfig.getBackOffMultiplier().doubleValue()) : 2)
        	.setBody(new ExpressionAdapter() {
        		@Override
        		public Object evaluate(Exchange exchange) {
        	        // get the exception
        	        Exception exception = exchange.getException();
        	        // Uses the live exception when present, otherwise the one stored under
        	        // EXCEPTION_CAUGHT, so the handler bean receives the exception as its body.
        	        if (exception == null) {
        	            exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        	        }
        	        return exception;
        		}
        	})
        	.handled(false)
         .bean(messagingExceptionProcessor, "onReceive")
         .end()
        ;

        // The transaction starts before unmarshalling, so unmarshal, metrics, affinity checks and
        // the listener all run within it, and the instanceof checks see typed events rather than
        // raw text.
        routeDef
        .transacted().ref(transactionManagerRef)
        .unmarshal(dataFormat)
        .process(metricsProcessor)
        .bean(eventListener, "onEvent")
        .end();
    }
}
