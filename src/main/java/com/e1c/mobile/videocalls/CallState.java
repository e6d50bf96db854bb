/*
 * Lifecycle states of a call as kept in VideoCalls.callStates. toString returns a CamelCase label,
 * for example CALL_IN_PROGRESS gives "CallInProgress".
 */
package com.e1c.mobile.videocalls;

public enum CallState {

  INCOMING_REPORTED("IncomingReported"),
  INCOMING_ANDROID_PUSH("IncomingAndroidPush"),
  INCOMING_ANSWER_PRESSED("IncomingAnswerPressed"),
  INCOMING_DECLINE_PRESSED("IncomingDeclinePressed"),
  END_STARTED("EndStarted"),
  CALL_IN_PROGRESS("CallInProgress"),
  NOT_FOUND("NotFound");

   public final String label;

   private CallState(String label) {
     this.label = label;
   }

   @Override
   public final String toString() {
     return this.label;
   }
}
