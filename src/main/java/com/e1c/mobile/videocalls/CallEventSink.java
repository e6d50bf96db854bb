/*
 * Empty marker interface that declares no methods of its own.
 */
package com.e1c.mobile.videocalls;

public interface CallEventSink {}
