// Stand-in for the communicator's PrivacyUtils: hides the user name in file paths.
package net.java.dalvinix.communicator.util;

import java.util.regex.Pattern;

public final class PrivacyUtils
{
    /**
     * A user's folder under Users or home, with the separator before and after it.
     */
    private static final Pattern USER_FOLDER =
        Pattern.compile("(?i)([/\\\\](?:Users|home)[/\\\\])[^/\\\\]+");

    private PrivacyUtils()
    {
    }

    /**
     * The text with each user folder name in a path replaced by "<redacted>".
     */
    public static String sanitiseFilePath(String text)
    {
        return text == null ? null : USER_FOLDER.matcher(text).replaceAll("$1<redacted>");
    }
}
