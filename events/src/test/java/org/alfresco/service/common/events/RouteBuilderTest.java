/*
 * Runs the queue, topic and virtual-topic route builders inside one Camel context against an
 * embedded non-persistent ActiveMQ broker, and checks what reaches the listener's processor, the
 * metrics callback and the exception processor. Events go in through a direct route that marshals
 * them with the "eventFormat" data format and sends them to the broker. setUp must run first: it
 * starts the broker and fills the registry entries that the builders name by string
 * ("eventFormat", "messagingExceptionProcessor", "jmsTxn"). Other tests only check the endpoint
 * URIs that the builders compose from their consumer counts.
 */
package org.alfresco.service.common.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionFactory;

import org.alfresco.events.types.Event;
import org.alfresco.events.types.NodeEvent;
import org.alfresco.events.types.TransactionCommittedEvent;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.Topic;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.SerializationDataFormat;
import org.apache.camel.impl.SimpleRegistry;
import org.apache.camel.spring.spi.SpringTransactionPolicy;
import org.gytheio.messaging.MessageProducer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.jms.connection.SingleConnectionFactory;

public class RouteBuilderTest
{
    private final BrokerService broker = new BrokerService();
    private final SimpleRegistry registry = new SimpleRegistry();
    private final DefaultCamelContext context = new DefaultCamelContext(registry);
    /**
     * create=false connects to the broker named "events" that setUp starts, without making a
     * broker of its own.
     */
    private final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://events?create=false");
    private final DelegatingEventListener listener = new DelegatingEventListener();
    private final RecordingProcessor processor = new RecordingProcessor();
    /**
     * Consumer threads of the routes append while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<Object> metrics = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the event, not the JMS message.
     */
    private final EventMetrics eventMetrics = (jmsMessage, event) -> metrics.add(event);
    private final ExceptionRecorder exceptions = new ExceptionRecorder();
    /**
     * Kept so that the virtual-topic route can be given the same transaction manager as the "jms"
     * component.
     */
    private JmsTransactionManager transactionManager;

    /** Records each event it gets, and throws for the events of the transaction ID failTxnId. */
    static class RecordingProcessor implements EventProcessor
    {
        final List<Object> events = new CopyOnWriteArrayList<>();
        /**
         * While this is null, equals is false for every event, so nothing throws.
         */
        String failTxnId;

        @Override
        public void process(Object event)
        {
            process(null, event);
        }

        @Override
        public void process(Map<String, Object> headers, Object event)
        {
            // Added before the check, so every failed attempt is counted too; the virtual-topic
            // test relies on this to see each redelivery.
            events.add(event);
            if (((Event) event).getTxnId().equals(failTxnId))
            {
                // The topic test reads this SQLException back through getCause.
                throw new IllegalStateException("cannot store", new SQLException("store is down"));
            }
        }
    }

    /** The caller's messagingExceptionProcessor: keeps each body that onReceive gets. */
    public static class ExceptionRecorder implements Processor
    {
        final List<Object> received = new CopyOnWriteArrayList<>();

        public void onReceive(Object body)
        {
            received.add(body);
        }

        @Override
        public void process(Exchange exchange)
        {
            // The tests cast this body to an Exception, so the routes are expected to pass the
            // thrown exception as the body.
            onReceive(exchange.getIn().getBody());
        }
    }

    @Before
    public void setUp() throws Exception
    {
        broker.setBrokerName("events");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // With no client redeliveries, a message whose transaction rolls back goes to the broker's
        // dead-letter queue instead of being delivered again.
        connectionFactory.getRedeliveryPolicy().setMaximumRedeliveries(0);
        registry.put("eventFormat", new SerializationDataFormat());
        registry.put("messagingExceptionProcessor", exceptions);
        transactionManager = addJmsComponent("jms", connectionFactory);
        listener.register(processor);
    }

    @After
    public void tearDown() throws Exception
    {
        // The context stops first, so its consumers close while the broker is still up.
        context.stop();
        broker.stop();
    }

    /** Registers a transacted JMS component and, under its name plus "Txn", its transaction policy. */
    private JmsTransactionManager addJmsComponent(String name, ConnectionFactory factory)
    {
        JmsTransactionManager manager = new JmsTransactionManager(factory);
        // For example "jms" gives "jmsTxn" and "durable" gives "durableTxn", the policy names
        // passed to the builders.
        registry.put(name + "Txn", new SpringTransactionPolicy(manager));
        ActiveMQComponent component = new ActiveMQComponent();
        component.setConnectionFactory(factory);
        component.setTransactionManager(manager);
        component.setTransacted(true);
        context.addComponent(name, component);
        return manager;
    }

    /**
     * Starts the route with its destination ("queue://name" or "topic://name") made on the broker, and for a topic waits for the
     * durable subscription. Returns a producer that marshals with the routes' data format and sends to the URI.
     */
    private MessageProducer start(RoutesBuilder routes, String destination, final String uri) throws Exception
    {
        context.addRoutes(routes);
        context.addRoutes(new RouteBuilder()
        {
            @Override
            public void configure()
            {
                // The URI can differ from the route's source: the virtual-topic test sends to
                // topic VirtualTopic.events while its route reads queue
                // Consumer.a.VirtualTopic.events.
                from("direct:send").marshal("eventFormat").to(uri);
            }
        });
        context.start();
        Destination target = broker.getDestination(ActiveMQDestination.createDestination(destination, ActiveMQDestination.QUEUE_TYPE));
        if (target instanceof Topic)
        {
            // A durable subscriber gets only messages published after its subscription exists, so
            // sending waits until one is registered.
            awaitAtLeast(((Topic) target).getDurableTopicSubs().keySet(), 1);
        }
        return message -> context.createProducerTemplate().sendBody("direct:send", message);
    }

    private static void awaitAtLeast(Collection<?> list, int size) throws InterruptedException
    {
        // Polls every 50 ms for at most 300 rounds, about 15 seconds, before the assertion below
        // decides.
        for (int i = 0; i < 300 && list.size() < size; i++)
        {
            Thread.sleep(50);
        }
        assertTrue("expected " + size + " but got " + list, list.size() >= size);
    }

    private static Event event(String txnId)
    {
        // Every event has sequence number 1; only the transaction ID tells them apart.
        return new NodeEvent(1L, txnId, System.currentTimeMillis(), "", "admin");
    }

    @Test
    public void queueRouteHandsEventsToTheListenerAndMetrics() throws Exception
    {
        // The trailing {} makes an anonymous subclass; 2 concurrent and 3 maximum consumers.
        MessageProducer producer = start(new QueueRouteBuilderImpl(listener, "eventFormat", "jmsTxn", "queue", "jms:queue:events", 2, 3, eventMetrics) {}, "queue://events", "jms:queue:events");
        EventsService service = new EventsService(producer);
        service.subscribeToNode("subscriber-1", "subscription-1", "/Sites/one");
        service.subscribeToNode("subscriber-2", "subscription-2", "/Sites/two");

        awaitAtLeast(processor.events, 2);
        awaitAtLeast(metrics, 2);
        assertEquals(2, processor.events.size());
        // The metrics callback saw the same events as the processor, in the same order.
        assertEquals(processor.events, metrics);
    }

    @Test
    public void queueRouteRefusesMaxConsumersBelowConcurrentAndLeavesSingleConsumerOptionsOff()
    {
        try
        {
            // 4 concurrent consumers above a maximum of 3 must be refused.
            new QueueRouteBuilderImpl(listener, "eventFormat", "jmsTxn", "queue", "jms:queue:events", 4, 3, eventMetrics) {};
            throw new AssertionError("3 max consumers below 4 concurrent passed");
        }
        catch (IllegalArgumentException expected)
        {
        }
        // Consumer counts go into the URI only when more than one concurrent consumer is asked
        // for; with 1 they are left out even though the maximum is 8.
        assertEquals("jms:q?jmsMessageType=Text&cacheLevelName=CACHE_CONSUMER&asyncConsumer=true&concurrentConsumers=4&maxConcurrentConsumers=8",
                new QueueRouteBuilderImpl(listener, "f", "t", "r", "jms:q", 4, 8, eventMetrics) {}.getSourceQueue());
        assertEquals("jms:q?jmsMessageType=Text&cacheLevelName=CACHE_CONSUMER",
                new QueueRouteBuilderImpl(listener, "f", "t", "r", "jms:q", 1, 8, eventMetrics) {}.getSourceQueue());
    }

    @Test
    public void topicRouteDeliversThroughDurableSubscriptionAndPassesSqlFailuresToExceptionProcessor() throws Exception
    {
        // The durable subscription needs a client ID, set here on one shared connection.
        SingleConnectionFactory clientFactory = new SingleConnectionFactory(connectionFactory);
        clientFactory.setClientId("client-1");
        addJmsComponent("durable", clientFactory);
        processor.failTxnId = "bad";
        // The route reads through the "durable" component while the producer sends through "jms",
        // both on topic events.
        MessageProducer producer = start(new TopicRouteBuilderImpl(listener, "eventFormat", "durableTxn", "topic", "durable:topic:events", "client-1", "subscription-1", 5, eventMetrics) {}, "topic://events", "jms:topic:events");

        producer.send(event("txn-1"));
        producer.send(event("txn-2"));
        producer.send(event("bad"));

        // "bad" is sent last, so once its exception arrives all three events have been processed.
        awaitAtLeast(exceptions.received, 1);
        assertEquals(Arrays.asList("txn-1", "txn-2", "bad"), txnIds(processor.events));
        // All three events reach metrics, the failing one included.
        assertEquals(3, metrics.size());
        Throwable cause = ((Exception) exceptions.received.get(0)).getCause();
        assertTrue(cause instanceof SQLException);
    }

    @Test
    public void topicRouteUriLeavesOffNegativeCountsAndNullPrefetch()
    {
        assertEquals("jms:topic:t?clientId=c1&durableSubscriptionName=s1&concurrentConsumers=1&maxConcurrentConsumers=1&destination.consumer.prefetchSize=10",
                new TopicRouteBuilderImpl(listener, "f", "t", "r", "jms:topic:t", "c1", "s1", 10, eventMetrics) {}.getEndpointUri());
        // This overload takes -1 concurrent, 3 maximum and a null prefetch; the negative count and
        // the null prefetch are left out of the URI.
        assertEquals("jms:topic:t?clientId=c1&durableSubscriptionName=s1&maxConcurrentConsumers=3",
                new TopicRouteBuilderImpl(listener, "f", "t", "r", "jms:topic:t", "c1", "s1", eventMetrics, -1, 3, null) {}.getEndpointUri());
    }

    private static List<String> txnIds(List<Object> events)
    {
        List<String> ids = new ArrayList<>();
        for (Object event : events)
        {
            // Objects that are not events are skipped.
            if (event instanceof Event)
            {
                ids.add(((Event) event).getTxnId());
            }
        }
        return ids;
    }

    @Test
    public void virtualTopicRouteRedeliversFailuresThenDeadLettersThem() throws Exception
    {
        processor.failTxnId = "bad";
        MessageProducer producer = start(new VirtualTopicRouteBuilderImpl(listener, "eventFormat", "jmsTxn", "virtual", "jms:queue:Consumer.a.VirtualTopic.events", eventMetrics,
                1, 1, 5, ThreadAffinityTracking.ExceptionOnMismatch, exceptions, transactionManager, new RedeliveryConfig(2, 1.0), "jms:queue:ActiveMQ.DLQ") {}, "queue://Consumer.a.VirtualTopic.events", "jms:topic:VirtualTopic.events");

        producer.send(event("txn-1"));
        producer.send(new TransactionCommittedEvent(2L, "txn-1", System.currentTimeMillis(), "", "admin"));
        producer.send(event("bad"));

        // Camel 2's transaction error handler takes no dead-letter endpoint: once the route rolls back, the broker moves the
        // event to its dead-letter queue, which the caller names here.
        assertTrue(context.createConsumerTemplate().receiveBody("jms:queue:ActiveMQ.DLQ", 20000) instanceof byte[]);
        // txn-1 appears twice because the node event and the commit event share that ID; bad
        // appears three times, its first attempt plus the redeliveries.
        assertEquals(Arrays.asList("txn-1", "txn-1", "bad", "bad", "bad"), txnIds(processor.events));
        // The exception processor is reached once, after the last attempt, not on each failure.
        assertEquals(1, exceptions.received.size());
        assertEquals("cannot store", ((Exception) exceptions.received.get(0)).getMessage());
        // Metrics record bad once, though the processor saw it three times.
        assertEquals(Arrays.asList("txn-1", "txn-1", "bad"), txnIds(metrics));
    }
}
