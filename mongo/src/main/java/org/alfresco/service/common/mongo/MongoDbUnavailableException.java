/*
 * Unchecked exception with a message; HeartbeatDaoMongoImpl.init throws it when no DB is set.
 */
package org.alfresco.service.common.mongo;

public class MongoDbUnavailableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MongoDbUnavailableException(String message)
    {
        super(message);
    }
}
