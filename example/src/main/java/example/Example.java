/*
 * main needs at least one argument: args[0] is the subscriber, and each further argument is a node
 * path to subscribe it to. Events pass from EventsService through a direct route that marshals
 * them to a JMS queue, and from there through the queue route to a processor that prints them and
 * counts down a latch; a counter records one metric per JMS message. Once the latch is done, or
 * after a 30-second timeout, Camel and the broker stop, and only then is the MongoDB part run.
 */
package example;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.alfresco.service.common.events.DelegatingEventListener;
import org.alfresco.service.common.events.EventProcessor;
import org.alfresco.service.common.events.EventsService;
import org.alfresco.service.common.events.QueueRouteBuilderImpl;
import org.alfresco.service.common.health.mongo.HeartbeatDaoMongoImpl;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.SerializationDataFormat;
import org.apache.camel.impl.SimpleRegistry;
import org.apache.camel.spring.spi.SpringTransactionPolicy;
import org.gytheio.health.heartbeat.Heartbeat;
import org.springframework.jms.connection.JmsTransactionManager;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * A caller of the library: sends subscription events through a JMS queue route to a printing processor, and records a
 * heartbeat in MongoDB. An embedded ActiveMQ broker and an in-process MongoDB wire server stand in for the real servers.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Without a subscriber it prints usage and exits before any broker starts.
        if (args.length == 0)
        {
            System.out.println("usage: Example SUBSCRIBER_ID [NODE_PATH ...]");
            return;
        }

        BrokerService broker = new BrokerService();
        broker.setBrokerName("example");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();

        // create=false connects to the "example" broker started above, so this must come after
        // broker.start.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://example?create=false");
        JmsTransactionManager transactionManager = new JmsTransactionManager(connectionFactory);
        SimpleRegistry registry = new SimpleRegistry();
        registry.put("eventFormat", new SerializationDataFormat());
        // The queue route below finds the transaction policy and data format by these registry
        // names.
        registry.put("jmsTxn", new SpringTransactionPolicy(transactionManager));
        DefaultCamelContext context = new DefaultCamelContext(registry);
        ActiveMQComponent jms = new ActiveMQComponent();
        jms.setConnectionFactory(connectionFactory);
        jms.setTransactionManager(transactionManager);
        jms.setTransacted(true);
        context.addComponent("jms", jms);

        // One event per argument: args[0] gives one subscribe event and each later argument one
        // node event, so "user /a /b" waits for 3.
        final CountDownLatch arrived = new CountDownLatch(args.length);
        DelegatingEventListener listener = new DelegatingEventListener();
        listener.register(new EventProcessor()
        {
            @Override
            public void process(Object event)
            {
                System.out.println("event: " + event);
                // The headers form delegates here, so events count down whichever form the
                // listener uses.
                arrived.countDown();
            }

            @Override
            public void process(Map<String, Object> headers, Object event)
            {
                process(event);
            }
        });
        final AtomicInteger jmsMessages = new AtomicInteger();
        context.addRoutes(new QueueRouteBuilderImpl(listener, "eventFormat", "jmsTxn", "events", "jms:queue:events", 1, 1,
                (jmsMessage, event) -> jmsMessages.incrementAndGet()) {});
        context.addRoutes(new RouteBuilder()
        {
            @Override
            public void configure()
            {
                // Marshals with the same "eventFormat" the queue route was given.
                from("direct:send").marshal("eventFormat").to("jms:queue:events");
            }
        });
        context.start();

        ProducerTemplate template = context.createProducerTemplate();
        EventsService eventsService = new EventsService(message -> template.sendBody("direct:send", message));
        eventsService.subscribe(args[0]);
        for (int i = 1; i < args.length; i++)
        {
            // Each path gets a new random subscription ID.
            eventsService.subscribeToNode(args[0], UUID.randomUUID().toString(), args[i]);
        }
        // false after 30 seconds without all events; the program then goes on and reports it
        // instead of failing.
        boolean allArrived = arrived.await(30, TimeUnit.SECONDS);
        System.out.println("metrics: " + jmsMessages.get() + " JMS messages" + (allArrived ? "" : ", some events did not arrive"));
        context.stop();
        broker.stop();

        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        // Port 0 takes a free port; getLocalAddress below gives the one actually bound.
        mongoServer.bind("127.0.0.1", 0);
        MongoClient mongoClient = new MongoClient(new ServerAddress(mongoServer.getLocalAddress()));
        DB db = mongoClient.getDB("health");
        HeartbeatDaoMongoImpl heartbeatDao = new HeartbeatDaoMongoImpl();
        heartbeatDao.setDb(db);
        heartbeatDao.setHeartbeatCollectionName("heartbeats");
        // Runs after the DB and collection name are set; the test shows init throws
        // MongoDbUnavailableException when no DB is set.
        heartbeatDao.init();
        heartbeatDao.record(new Heartbeat("example", "example-1", System.currentTimeMillis()));
        for (DBObject heartbeat : db.getCollection("heartbeats").find())
        {
            System.out.println("heartbeat: " + heartbeat);
        }
        mongoClient.close();
        mongoServer.shutdownNow();
    }
}
