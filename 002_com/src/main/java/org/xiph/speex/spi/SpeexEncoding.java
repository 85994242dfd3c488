package org.xiph.speex.spi;

import javax.sound.sampled.AudioFormat;

/**
 * Encoding type for Speex
 */
public class SpeexEncoding extends AudioFormat.Encoding
{
  /**
   * Shared encoding instance, so callers can compare formats against this one object instead of
   * building new encodings.
   */
  public static final AudioFormat.Encoding SPEEX = new SpeexEncoding("Speex");

  /**
   * Constructs a new encoding.
   *
   * @param name a description of what the encoding includes such as "GSM 6.10" or "Hungarian Radio Transmit"
   */
  public SpeexEncoding(String name)
  {
    super(name);
  }
}
