// Stand-in for the communicator's Hasher: hashes personal data before it goes into logs or reports.
package org.jitsi.util;

import org.apache.commons.codec.digest.DigestUtils;

public final class Hasher
{
    private Hasher()
    {
    }

    /**
     * The SHA-256 hash of the value in hex, or null for null.
     */
    public static String logHasher(String value)
    {
        return value == null ? null : DigestUtils.sha256Hex(value);
    }
}
