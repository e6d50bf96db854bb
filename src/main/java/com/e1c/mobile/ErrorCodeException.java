/*
 * Checked exception that carries a numeric error code alongside its message.
 */
package com.e1c.mobile;

public final class ErrorCodeException extends Exception
{
    public final int code;

    public ErrorCodeException(String message, int code)
    {
        super(message);
        this.code = code;
    }
}
