/*
 * Checks that an AudioFormat built with SpeexEncoding.SPEEX returns that same shared instance,
 * named "Speex" and distinct from signed PCM. The format here is 16 kHz mono 16-bit little-endian.
 */
package org.xiph.speex.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.sound.sampled.AudioFormat;
import org.junit.jupiter.api.Test;

class SpeexEncodingTest
{
    @Test
    void formatCarriesTheSharedSpeexEncoding()
    {
        AudioFormat format = new AudioFormat(SpeexEncoding.SPEEX, 16000f, 16, 1, 2, 16000f, false);

        assertSame(SpeexEncoding.SPEEX, format.getEncoding());
        assertEquals("Speex", format.getEncoding().toString());
        assertNotEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
    }
}
