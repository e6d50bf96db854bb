package com.e1c.piodevice;

/**
 * One extra of a received intent: its key and type (9 string, 65538 byte array, 65539 char array).
 */
public class PBroadcastReceaverDataField
{
    private final String m_name;
    private final int m_type;

    PBroadcastReceaverDataField(String i_name, int i_type)
    {
        m_name = i_name;
        m_type = i_type;
    }

    public String name()
    {
        return m_name;
    }

    public int type()
    {
        return m_type;
    }
}
