/*
 * Fixed device commands, each holding its payload bytes, encoded once with the platform default
 * charset.
 */
package com.cyveza.firefly;

public enum FireflyMessage
{
    MESSAGE_FLASH(""),
    MESSAGE_LED_ON(""),
    MESSAGE_LED_OFF("");

    byte data[];

    FireflyMessage(String message)
    {
        data = message.getBytes();
    }

    public byte[] getMessage()
    {
        return data;
    }
}
