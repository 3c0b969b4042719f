package org.alfresco.service.common.mongo;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.WriteConcern;

public abstract class AbstractMongoDAO
{
    /**
     * Gets the named collection of the DB, writing with the given write concern.
     */
    protected DBCollection getCollection(DB db, String collectionName, WriteConcern writeConcern)
    {
        DBCollection collection = db.getCollection(collectionName);
        collection.setWriteConcern(writeConcern);
        return collection;
    }
}
