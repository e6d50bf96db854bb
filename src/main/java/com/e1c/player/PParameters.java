/*
 * Parses a ';'-separated list of "key=value" pairs into a map and hands each value out wrapped.
 * Callers then convert it to text or to a number with a default, without handling null or parse
 * errors themselves.
 */
package com.e1c.player;

import java.util.HashMap;

/**
 * Open parameters of a device: "key=value" pairs separated by ';', e.g.
 * "address=127.0.0.1;port=8080;flags=1". A missing key gives an empty value.
 */
public class PParameters
{
    public static class Value
    {
        private final String m_value;

        Value(String i_value)
        {
            m_value = i_value;
        }

        public String toStringVal()
        {
            return m_value;
        }

        public int toInt()
        {
            return toInt(10, 0);
        }

        /**
         * The value is trimmed first, and text that is not a number in the radix gives the
         * default; for example "ff" gives 255 with radix 16 and i_default with radix 10.
         */
        public int toInt(int i_radix, int i_default)
        {
            try
            {
                return Integer.parseInt(m_value.trim(), i_radix);
            }
            catch (NumberFormatException e)
            {
                return i_default;
            }
        }

        public long toLong(int i_radix, long i_default)
        {
            try
            {
                return Long.parseLong(m_value.trim(), i_radix);
            }
            catch (NumberFormatException e)
            {
                return i_default;
            }
        }
    }

    private final HashMap<String, String> m_values = new HashMap<String, String>();

    public static PParameters fromStringList(String i_list)
    {
        PParameters params = new PParameters();
        if (i_list == null)
        {
            return params;
        }
        for (String pair : i_list.split(";"))
        {
            int separator = pair.indexOf('=');
            // Only the first '=' splits the pair, so a value may contain '='. Pairs without '=',
            // or with an empty key (separator 0), are skipped. Keys are trimmed, values are kept
            // as written, and a repeated key keeps its last value; for example "a= 5;a=6;b" gives
            // a = "6" and no b.
            if (separator > 0)
            {
                params.m_values.put(pair.substring(0, separator).trim(), pair.substring(separator + 1));
            }
        }
        return params;
    }

    public Value getValue(String i_key)
    {
        String value = m_values.get(i_key);
        return new Value(value != null ? value : "");
    }
}
