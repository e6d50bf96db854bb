/*
 * Call service with the base class's binding and start behaviour and nothing added.
 */
package com.e1c.mobile.videocalls;

public class VoIPOngoingService extends VoIPBaseService {}
