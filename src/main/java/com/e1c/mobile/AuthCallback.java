package com.e1c.mobile;

/**
 * Receives the result of a biometric prompt: 0 success, 1 cancelled, 2 error with its text. The
 * prompt's caller hands it in.
 */
public interface AuthCallback {
    void onResult(int code, String message);
}
