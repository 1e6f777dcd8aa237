// Stand-in for the SMS SDK's cipher, which can't be had here: the text goes out as it is.
package com.cipher.base.util.string.codec;

public final class Encryptor
{
    public static String encrypt(String text, String key)
    {
        return text;
    }
}
