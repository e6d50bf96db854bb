package com.e1c.mobile;

import android.telecom.Connection;

/** The call's self-managed telecom connection. */
public class CallConnection extends Connection {
}
