package owg.competent;

import java.nio.ByteBuffer;

/**
 * A whole audio clip in memory: interleaved samples of the given format, from the first byte of data to its limit.
 */
public class CAClip {
	public final int channelCount;
	public final double sampleRate;
	public final SampleFormat sampleFormat;
	/**
	 * Relative reads move the position and shrink remaining(), which callers use as the data size.
	 */
	public final ByteBuffer data;
	
	public CAClip(int channelCount, double sampleRate, SampleFormat sampleFormat, ByteBuffer data) {
		this.channelCount = channelCount;
		this.sampleRate = sampleRate;
		this.sampleFormat = sampleFormat;
		this.data = data;
	}
}
