/*
 * Off, log, or throw when a transaction's events switch threads.
 */
package org.alfresco.service.common.events;

public enum ThreadAffinityTracking
{
    None,
    WarnOnMismatch,
    ExceptionOnMismatch;
}
