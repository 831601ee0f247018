package owg.competent.soundfile;

import java.io.IOException;
import java.io.InputStream;

import owg.competent.SampleFormat;

/**
 * Exposes the PCM data subchunk of a WAV stream.
 */
public class WavInputStream extends SizedAudioDecoderStream {

	protected final InputStream in;

	protected WAV wav;
	protected SampleFormat sampleFormat;

	/**
	 * Data bytes consumed so far. available is dataSize minus this, which stops reads at the end
	 * of the data subchunk even if the file continues.
	 */
	protected int readBytes;

	public WavInputStream(InputStream in) throws IOException {
		this.readBytes = 0;
		this.in = in;
		this.wav = WAV.prepare(in);
		// Accepted formats are 32-bit float and 8, 16, 24 or 32-bit integer; 8-bit samples are
		// mapped to UINT8.
		if (wav.fmt.encoding == WAV.PCM_FLOAT) {
            if (wav.fmt.bitDepth != 32) {
                throw new IOException("Unsupported floating point format bit depth: " + wav.fmt.bitDepth);
            }
            this.sampleFormat = SampleFormat.FLOAT32; 
        } else if (wav.fmt.encoding == WAV.PCM_INT) {
            if (wav.fmt.bitDepth == 32) {
                this.sampleFormat = SampleFormat.INT32;
            } else if (wav.fmt.bitDepth == 24) {
                this.sampleFormat = SampleFormat.INT24;
            } else if (wav.fmt.bitDepth == 16) {
                this.sampleFormat = SampleFormat.INT16; 
            } else if (wav.fmt.bitDepth == 8) {
                this.sampleFormat = SampleFormat.UINT8;
            } else {
                throw new IOException("Unsupported integer format bit depth: " + wav.fmt.bitDepth);
            }
        } else {
            throw new IOException("Unsupported WAV encoding: " + wav.fmt.encoding);
        }
	}
	
	@Override
	public int read() throws IOException {
		if (available() <= 0) return -1;
		int r = in.read();
		if (r >= 0) readBytes++;
		return r;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (available() <= 0) return -1;
		return increment(in.read(b, off, Math.min(len, available())));
	}

	protected int increment(int r) {
		// End of stream or zero results leave the count unchanged.
		if (r > 0) readBytes += r;
		return r;
	}

	@Override
	public long skip(long n) throws IOException {
		// The skip length is capped by available, so the result fits in an int.
		return increment((int) in.skip(Math.min(n, available())));
	}

	@Override
	public int available() throws IOException {
		return wav.dataSize - readBytes;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public double getSampleRate() {
		return wav.fmt.frameRate;
	}

	@Override
	public int getChannelCount() {
		return wav.fmt.channels;
	}

	@Override
	public SampleFormat getSampleFormat() {
		return sampleFormat;
	}

	@Override
	public boolean isLittleEndian() {
		// prepare reads the header little-endian, and the samples are reported in the same byte
		// order.
		return true;
	}

	@Override
	public int getSize() {
		return wav.dataSize;
	}
}
