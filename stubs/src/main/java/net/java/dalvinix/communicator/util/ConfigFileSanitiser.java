// Stand-in for the communicator's ConfigFileSanitiser: copies a settings file without its private lines.
package net.java.dalvinix.communicator.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class ConfigFileSanitiser
{
    private static final Logger sLog = Logger.getLogger(ConfigFileSanitiser.class);

    private ConfigFileSanitiser()
    {
    }

    /**
     * Writes to the output file the lines of the input file that hold none of the strings to
     * remove; a missing input file is logged and nothing is written.
     *
     * @param sanitisePaths whether user names in file paths are hidden too
     */
    public static void sanitiseConfigFile(File in, File out, String[] linesToRemove,
                                          boolean sanitisePaths)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(in));
             PrintWriter writer = new PrintWriter(new FileWriter(out)))
        {
            String line;
            nextLine:
            while ((line = reader.readLine()) != null)
            {
                for (String remove : linesToRemove)
                {
                    if (line.contains(remove))
                    {
                        continue nextLine;
                    }
                }
                writer.println(sanitisePaths ? PrivacyUtils.sanitiseFilePath(line) : line);
            }
        }
        catch (IOException e)
        {
            sLog.error("Cannot sanitise " + PrivacyUtils.sanitiseFilePath(in.getPath()) + ": " + e);
        }
    }
}
