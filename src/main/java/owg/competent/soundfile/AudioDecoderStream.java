/*
 * Decoded sample bytes as an InputStream, plus the rate, channel count, format and byte order that
 * describe them.
 */
package owg.competent.soundfile;

import java.io.InputStream;

import owg.competent.SampleFormat;

public abstract class AudioDecoderStream extends InputStream {
    public abstract double getSampleRate();
    public abstract int getChannelCount();
    public abstract SampleFormat getSampleFormat();
    public abstract boolean isLittleEndian();
}
