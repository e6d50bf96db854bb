/*
 * Static one-line wrappers over Telecom, audio, permission and text-layout calls, reachable
 * through a single class. The caller address and display name are both set with
 * PRESENTATION_ALLOWED. The two permission checks return PackageManager.PERMISSION_GRANTED or
 * PERMISSION_DENIED for the given service.
 */
package com.e1c.mobile.videocalls;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

public abstract class TelecomHelper {

  /**
   * Both hooks are empty and return at once.
   */
  public static void emptyHook() {}

  public static void emptyHookAlt() {}

  public static PhoneAccount.Builder createPhoneAccountBuilder(PhoneAccountHandle phoneAccountHandle, String name) {
    return new PhoneAccount.Builder(phoneAccountHandle, name);
  }

  public static void setConnectionAddress(Connection connection, Uri uri) {
    connection.setAddress(uri, TelecomManager.PRESENTATION_ALLOWED);
  }

  public static int checkReadPhoneNumbersPermission(VoIPService ctx) {
    return ctx.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS);
  }

  public static void setConnectionCallerName(Connection connection, String name) {
    connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
  }

  public static AudioDeviceInfo[] getAudioDevices(AudioManager audioManager) {

    // GET_DEVICES_ALL lists input and output devices together.
    return audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
  }

  public static int checkBluetoothConnectPermission(VoIPService ctx) {
    return ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
  }

  public static DisconnectCause createLocalDisconnectCause() {
    // LOCAL marks the call as ended by the user on this device.
    return new DisconnectCause(DisconnectCause.LOCAL);
  }

  public static DisconnectCause createDisconnectCause(int disconnectCode) {
    // The code is passed through unchecked, so it is expected to be one of the DisconnectCause
    // constants.
    return new DisconnectCause(disconnectCode);
  }

  public static void setLayoutTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
    builder.setTextDirection(textDirectionHeuristic);
  }
}
