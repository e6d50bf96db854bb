/*
 * Builds the telecom connection for the call that the running VoIPService holds, ringing when
 * incoming and dialing when outgoing. It then hands the connection back to that service, which
 * later activates or disconnects it.
 */
package com.e1c.mobile.videocalls;

import android.net.Uri;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;

import com.e1c.mobile.CallConnection;

/**
 * The app's own connection service: the system asks it for the connection of each call that
 * VoIPService reports to the telecom manager.
 */
public class VoIPConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        CallConnection connection = createConnection();
        connection.setRinging();
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        CallConnection connection = createConnection();
        connection.setDialing();
        return connection;
    }

    private CallConnection createConnection() {
        // Relies on VoIPService already running with its call id set; the address is a SIP URI of
        // that id, the same form its placeCall request uses.
        VoIPService service = VoIPService.getSharedInstance();
        CallConnection connection = new CallConnection(service, service.callId);
        TelecomHelper.setConnectionAddress(connection, Uri.fromParts(PhoneAccount.SCHEME_SIP, service.callId, null));
        TelecomHelper.setConnectionCallerName(connection, service.callerName);
        // Stored so that VoIPService can activate, reject or disconnect this connection and hand
        // it to its audio routing.
        service.connection = connection;
        return connection;
    }
}
