// Stand-in for the communicator's FileUtils.
package net.java.dalvinix.communicator.util;

import java.io.File;

public final class FileUtils
{
    private static final Logger sLog = Logger.getLogger(FileUtils.class);

    private FileUtils()
    {
    }

    /**
     * Deletes the file, logging a failure.
     */
    public static void deleteFile(File file)
    {
        if (file.exists() && !file.delete())
        {
            sLog.error("Failed to delete " + PrivacyUtils.sanitiseFilePath(file.getPath()));
        }
    }
}
