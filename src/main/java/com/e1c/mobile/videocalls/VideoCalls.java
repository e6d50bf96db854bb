/*
 * Bridges native call logic and the Android call service. The notify methods pass call events to
 * native code, the private methods forward requests to VoIPService, and callStates keeps each call
 * id's CallState. Within this class every change to callStates goes through setCallState, which
 * also recomputes whether the app activity may show over the lock screen. The notify methods and
 * the lock-screen update do nothing while App.sActivity is null. Methods needing the running
 * VoIPService skip their work when getSharedInstance returns null.
 */
package com.e1c.mobile.videocalls;

import android.content.Intent;
import android.os.Build;

import com.e1c.mobile.App;
import com.e1c.mobile.Utils;

import java.util.HashMap;
import java.util.Map;

public class VideoCalls {

  /**
   * Holds only non-null states, since setCallState removes the key instead of storing null; a
   * missing key reads as NOT_FOUND.
   */
  public static final HashMap<String, CallState> callStates = new HashMap<>();

  public static void notifyAnswerCall(String callId){
    // Events are dropped, not queued, while no activity exists.
    if(App.sActivity != null) {
      onAnswerCall(callId);
    }
  }

  public static void notifyEndCall(String callId){
    if(App.sActivity != null) {
      onEndCall(callId);
    }
  }

  public static void notifyStartCall(String callId){
    if(App.sActivity != null) {
      onStartCall(callId);
    }
  }

  public static void notifyTryConnectEcs(String callId){
    if(App.sActivity != null) {
      onTryConnectEcs(callId);
    }
  }

  /**
   * Returns the label, so an unknown id gives "NotFound".
   */
  private static String getCallState(String callId){
    return findCallState(callId).toString();
  }

  private static String[] getCalls() {
    // Returns a snapshot array of ids, which later map changes do not alter.
    return callStates.keySet().toArray(new String[0]);
  }

  private static void endCall(String aCallId, String aCallState) {
    Utils.consoleLog("VideoCalls.endCall", aCallId, aCallState);

    VoIPService.endCall(aCallId, aCallState);
  }

  private static void reportIncomingCallDecline(String aCallId){
    Utils.log("VideoCalls.reportIncomingCallDecline", aCallId);

    CallState lCallState = findCallState(aCallId);

    // Clears the entry only after the decline button was pressed; any other state, including
    // NOT_FOUND, is left alone.
    if(lCallState == CallState.INCOMING_DECLINE_PRESSED){
      setCallState(aCallId, null);
    }
  }

  private static void reportCallConnected(String aCallId){
    Utils.log("VideoCalls.reportCallConnected", aCallId);

    VoIPService lVoIPService = VoIPService.getSharedInstance();
    if(lVoIPService != null) {
      lVoIPService.reportCallConnected(aCallId);
    }
  }

  private static void reportCallConnectingStarted(String aCallId){
    Utils.log("VideoCalls.reportCallConnectingStarted", aCallId);

    VoIPService lVoIPService = VoIPService.getSharedInstance();
    if(lVoIPService != null) {
      lVoIPService.reportCallConnectingStarted(aCallId);
    }
  }

  private static void reportIncomingCallAnswer(String aCallId) {
    Utils.log("VideoCalls.reportIncomingCallAnswer", aCallId);

    CallState lCallState = findCallState(aCallId);

    // Only INCOMING_REPORTED moves to CALL_IN_PROGRESS; INCOMING_ANSWER_PRESSED or any other state
    // is left unchanged.
    if(lCallState == CallState.INCOMING_REPORTED){
      setCallState(aCallId, CallState.CALL_IN_PROGRESS);
    }
  }

  private static void reportNewIncomingCall(String aCallId, String aContactName) {
    Utils.consoleLog("VideoCalls.reportNewIncomingCall", aCallId, aContactName);

    VoIPService.reportNewIncomingCall(App.sActivity, aCallId, aContactName);
  }

  private static void startOutgoingCall(String aCallId, String aContactName) {
    Utils.consoleLog("VideoCalls.startOutgoingCall", aCallId, aContactName);

    VoIPService.startOutgoingCall(App.sActivity, aCallId, aContactName);
  }

  private static void updateCallerInfo(String aCallId, String aContactName){
    Utils.consoleLog("VideoCalls.updateCallerInfo", aCallId, aContactName);

    VoIPService lVoIPService = VoIPService.getSharedInstance();
    if(lVoIPService != null) {
      lVoIPService.updateCallerInfo(aCallId, aContactName);
    }
  }

  private static void setMicroEnabled(String aCallId, boolean aMicroEnabled){
    onMicroEnabled(aCallId, aMicroEnabled);
  }

  private static void setAudioState(boolean aEnabled){
    VoIPService lVoIPService = VoIPService.getSharedInstance();
    if(lVoIPService != null) {
      lVoIPService.setAudioState(aEnabled);
    }
  }

  public static CallState findCallState(String callId) {

    // Both a missing key and a key mapped to null give NOT_FOUND.
    if(callStates.containsKey(callId)) {

      CallState lCallState = callStates.get(callId);

      if(lCallState != null) {
        return lCallState;
      }
    }

    return CallState.NOT_FOUND;
  }

  public static void setCallState(String callId, CallState aCallState ) {

    Utils.consoleLog("VideoCalls setCallState", callId, aCallState != null ? aCallState.toString() : "NULL");

    // Null removes the call, so a later findCallState for it gives NOT_FOUND.
    if(aCallState != null)
    {
      callStates.put(callId, aCallState);
    }
    else
    {
      callStates.remove(callId);
    }

    if(App.sActivity != null) {

      // Show over the lock screen while any call is ringing, being answered or in progress
      boolean lNeedShowOnLock = false;

      // Example: with one call in END_STARTED and another in INCOMING_REPORTED, the loop stops at
      // the INCOMING_REPORTED entry and sets true. With only END_STARTED or
      // INCOMING_DECLINE_PRESSED left, the flag stays false.
      for (Map.Entry<String, CallState> lCallInfo : callStates.entrySet()) {
        if (lCallInfo.getValue().equals(CallState.INCOMING_ANSWER_PRESSED) ||
            lCallInfo.getValue().equals(CallState.CALL_IN_PROGRESS) ||
            lCallInfo.getValue().equals(CallState.INCOMING_REPORTED)) {
          lNeedShowOnLock = true;
          break;
        }
      }

      Utils.log("SET SHOW WHEN LOCK", lNeedShowOnLock ? "TRUE" : "FALSE");

      // setShowWhenLocked exists from API 27 (O_MR1); below that the computed flag is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        App.sActivity.setShowWhenLocked(lNeedShowOnLock);
      }
    }
  }

  public static void processAnswerIntent(Intent aIntent){
    VoIPService lVoIPService = VoIPService.getSharedInstance();

    if(lVoIPService != null) {
      lVoIPService.processAnswerIntent(aIntent);
    }
  }

  /**
   * Implemented in the loaded native library and reached here through the notify and
   * setMicroEnabled wrappers.
   */
  private native static void onStartCall(String callId);

  private native static void onEndCall(String callId);

  private native static void onAnswerCall(String callId);

  private native static void onMicroEnabled(String callId, boolean aMicroEnabled);

  private native static void onTryConnectEcs(String callId);
}
