package com.e1c.player;

/**
 * Loads the engine's native library before the first native call of a device thread.
 */
public class PLibLoader
{
    private static final String LIBRARY_NAME = "player";

    private static boolean m_loaded = false;

    public static synchronized void loadDelayed()
    {
        if (m_loaded)
        {
            return;
        }
        System.loadLibrary(LIBRARY_NAME);
        m_loaded = true;
    }
}
