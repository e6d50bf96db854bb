/*
 * Turns BiometricPrompt outcomes into results for one of two receivers chosen by mode. Mode 0 only
 * records errors into an Object array. Any other mode reports to an AuthCallback: 0 on success, 1
 * on cancellation, and 2 with the message on any other error.
 */
package com.e1c.mobile;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback
{
    // Mode 0: Object[] receiving the error code and message; other modes: AuthCallback
    public final Object target;

    public final int mode;

    public BiometricAuthCallback(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString)
    {
        switch(mode)
        {
        // The array needs at least two slots: index 0 gets the boxed code and index 1 the message.
        // A later error overwrites both.
        case 0:
            ((Object[])target)[0] = errorCode;
            ((Object[])target)[1] = errString;
            break;
            
        case 1:
        default:
            // System cancellation and user cancellation both report 1 with no message.
            if(errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED && errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
                ((AuthCallback)target).onResult(2, (String) errString);
            else
                ((AuthCallback)target).onResult(1, null);
            break;
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
    {
        switch(mode)
        {
        case 0:
            break;
            
        case 1:
        default:
            ((AuthCallback)target).onResult(0, null);
            break;
        }
    }

    private final void handleResult(BiometricPrompt.AuthenticationResult result) {
    }
}
