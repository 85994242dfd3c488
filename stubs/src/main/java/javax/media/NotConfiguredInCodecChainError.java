// Stand-in for the media library's error thrown when the audio output device is not a valid one.
package javax.media;

public class NotConfiguredInCodecChainError extends Error
{
    private static final long serialVersionUID = 1L;
}
