/*
 * Formats an error: argv[0] is looked up in the messages bundle, whose entry replaces the pattern
 * when found, then MessageFormat fills in argv, with argv[0] itself available as {0}.
 */
package com.ralnoro.net.crypto.rsa;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class RsaLocalizedError
{
    public static String getLocalizedError (String pattern, Object [] argv)
    {
        try
        {
            // argv[0] must be a String; failures other than a missing bundle or key are not
            // caught.
            pattern = ResourceBundle.getBundle ("com.ralnoro.net.crypto.rsa.messages")
                    .getString ((String) argv[0]);
        }
        catch (MissingResourceException mre) { /* no bundle or no such index: keep the given pattern */ }

        return MessageFormat.format (pattern, argv);
    }
}
