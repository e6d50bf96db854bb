package com.e1c.mobile.videocalls;

/** What the incoming call screen asks of VoIPService. */
public enum CallAction {
    eDeclineCall,
    eAnswerCall
}
