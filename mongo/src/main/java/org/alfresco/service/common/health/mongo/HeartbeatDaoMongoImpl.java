package org.alfresco.service.common.health.mongo;

import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.QueryBuilder;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import org.alfresco.service.common.mongo.AbstractMongoDAO;
import org.alfresco.service.common.mongo.MongoDbUnavailableException;
import org.gytheio.health.heartbeat.Heartbeat;
import org.gytheio.health.heartbeat.HeartbeatDao;

public class HeartbeatDaoMongoImpl extends AbstractMongoDAO implements HeartbeatDao
{
    private static final String FIELD_TIME = "time";
    private static final String FIELD_COMPONENT = "componentId";

    private static final String FIELD_INSTANCE = "instanceId";

    private DB db;
    
    private String heartbeatCollectionName;
    
    private DBCollection heartbeatData;
    
    public void setDb(DB db)
    {
        this.db = db;
    }
 
    public void setHeartbeatCollectionName(String heartbeatCollectionName)
    {
        this.heartbeatCollectionName = heartbeatCollectionName;
    }

    public void init()
    {
        // Call init after both setters and before record, since record uses the collection opened
        // here.
        if (db == null)
        {
            throw new MongoDbUnavailableException("Mongo DB must not be null");
        }
        
        heartbeatData = getCollection(db, heartbeatCollectionName, WriteConcern.ACKNOWLEDGED);
        
        DBObject indexKeys = BasicDBObjectBuilder.start(FIELD_TIME, Integer.valueOf(1)).get();
        // Unique index on time: the collection holds at most one heartbeat per timestamp, whatever
        // its component or instance.
        heartbeatData.ensureIndex(indexKeys, "byTime", true);
    }

    @Override
    public void record(Heartbeat heartbeat)
    {
        DBObject query = QueryBuilder.start(FIELD_TIME).is(heartbeat.getTimestamp()).get();
        // A heartbeat whose timestamp is already stored is skipped silently, even when it comes
        // from another component or instance.
        DBObject existingHeartbeat = heartbeatData.findOne(query);
        if (existingHeartbeat == null)
        {
            DBObject heartbeatDbObject = BasicDBObjectBuilder.start(FIELD_COMPONENT, heartbeat.getServiceType())
                .add(FIELD_INSTANCE, heartbeat.getServiceInstanceId())
                .add(FIELD_TIME, heartbeat.getTimestamp())
                .get();
            
            // Upsert: inserts the document when nothing matches the time query; multi is false, so
            // at most one document changes.
            WriteResult result = heartbeatData.update(query, heartbeatDbObject, true, false);
            boolean ok = result.getLastError().ok();
            if (!ok) throw new RuntimeException();
        }
    }
}
