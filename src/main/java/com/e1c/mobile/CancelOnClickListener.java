/*
 * Dialog click handler that cancels the shared CancellationSignal and then reports result code 1
 * to the AuthCallback, whichever button was pressed.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class CancelOnClickListener implements DialogInterface.OnClickListener
{
    public final CancellationSignal cancellationSignal;
    public final AuthCallback callback;

    public CancelOnClickListener(CancellationSignal cancellationSignal, AuthCallback callback)
    {
        this.cancellationSignal = cancellationSignal;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        cancellationSignal.cancel();
        callback.onResult(1, null);
    }
}
