package com.e1c.player;

import android.util.Base64;

/**
 * Base64 without line breaks, as the engine reads it.
 */
public class PBase64
{
    public static String encodeToString(byte[] i_data, boolean i_addNull)
    {
        String encoded = Base64.encodeToString(i_data, Base64.NO_WRAP);
        return i_addNull ? encoded + '\0' : encoded;
    }
}
