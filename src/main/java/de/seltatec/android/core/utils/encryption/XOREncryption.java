package de.seltatec.android.core.utils.encryption;

/**
 * The app's settings decryption. No key is part of this source and none is made: the settings
 * resource ships as plain text, and decrypt hands the text on unchanged.
 */
public class XOREncryption
{
    public static String decrypt(String text)
    {
        // Returns its input unchanged, null included.
        return text;
    }
}
