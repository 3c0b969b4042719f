/*
 * Runs HeartbeatDaoMongoImpl against an in-memory MongoDB wire server, started on a free local
 * port before each test and shut down after it. The tests check that init makes a unique index
 * "byTime" on time, that record keeps only the first heartbeat for each time, and that init
 * without a DB throws.
 */
package org.alfresco.service.common.health.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.alfresco.service.common.mongo.MongoDbUnavailableException;
import org.gytheio.health.heartbeat.Heartbeat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class HeartbeatDaoMongoImplTest
{
    private MongoServer server;
    private MongoClient client;
    private DBCollection collection;
    private HeartbeatDaoMongoImpl dao = new HeartbeatDaoMongoImpl();

    @Before
    public void setUp()
    {
        server = new MongoServer(new MemoryBackend());
        // Port 0 picks a free port, so tests never clash over a fixed one.
        server.bind("127.0.0.1", 0);
        client = new MongoClient(new ServerAddress(server.getLocalAddress()));
        DB db = client.getDB("health");
        dao.setDb(db);
        dao.setHeartbeatCollectionName("heartbeats");
        // init runs before the collection is read, so the index is already there for the first
        // test.
        dao.init();
        collection = db.getCollection("heartbeats");
    }

    @After
    public void tearDown()
    {
        client.close();
        server.shutdownNow();
    }

    @Test
    public void initOpensCollectionWithUniqueByTimeIndex()
    {
        DBObject byTime = null;
        for (DBObject index : collection.getIndexInfo())
        {
            if ("byTime".equals(index.get("name")))
            {
                byTime = index;
            }
        }
        // If no index is named byTime, byTime stays null and this line fails the test.
        assertEquals(new BasicDBObject("time", 1), byTime.get("key"));
        assertEquals(Boolean.TRUE, byTime.get("unique"));
    }

    @Test
    public void recordStoresEachNewTimeAndSkipsTimesAlreadyStored()
    {
        dao.record(new Heartbeat("events", "events-1", 1000L));
        dao.record(new Heartbeat("mongo", "mongo-1", 2000L));
        // Same time as the first record: the unique index keeps it out, and record lets no
        // exception reach the test.
        dao.record(new Heartbeat("mongo", "mongo-2", 1000L));
        // Clashes with mongo-1 at 2000 though the component differs, so uniqueness is on time
        // alone.
        dao.record(new Heartbeat("events", "events-1", 2000L));

        List<DBObject> stored = collection.find().sort(new BasicDBObject("time", 1)).toArray();
        // Four records, two stored: one per time, 1000 and 2000.
        assertEquals(2, stored.size());
        assertHeartbeat(stored.get(0), "events", "events-1", 1000L);
        assertHeartbeat(stored.get(1), "mongo", "mongo-1", 2000L);
    }

    @Test
    public void initWithoutDbThrowsMongoDbUnavailable()
    {
        HeartbeatDaoMongoImpl noDb = new HeartbeatDaoMongoImpl();
        noDb.setHeartbeatCollectionName("heartbeats");
        try
        {
            noDb.init();
            throw new AssertionError("init passed with no DB");
        }
        catch (MongoDbUnavailableException e)
        {
            // The exception's message must say the DB must not be null.
            assertTrue(e.getMessage().contains("must not be null"));
        }
    }

    private static void assertHeartbeat(DBObject stored, String componentId, String instanceId, long time)
    {
        assertEquals(componentId, stored.get("componentId"));
        assertEquals(instanceId, stored.get("instanceId"));
        // Read through Number, so the check holds whichever numeric type the document gives back.
        assertEquals(time, ((Number) stored.get("time")).longValue());
    }
}
