package com.e1c.piodevice;

/**
 * A Bluetooth device as shown to the user ("name\n[address]") and its address; equal by address.
 */
public class BTDeviceInfo
{
    String mStrFullInfo;
    String mStrAddress;

    BTDeviceInfo(String i_fullInfo, String i_address)
    {
        mStrFullInfo = i_fullInfo;
        mStrAddress = i_address;
    }

    @Override
    public boolean equals(Object i_other)
    {
        return i_other instanceof BTDeviceInfo && mStrAddress.equals(((BTDeviceInfo) i_other).mStrAddress);
    }

    @Override
    public int hashCode()
    {
        return mStrAddress.hashCode();
    }
}
