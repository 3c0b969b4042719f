/*
 * Stand-in for the outside event type library, which no registry serves.
 */
package org.alfresco.events.types;

public enum SubscriptionType
{
    BOTH;
}
