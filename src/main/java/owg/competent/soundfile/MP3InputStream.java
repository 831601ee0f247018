package owg.competent.soundfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import owg.competent.SampleFormat;

/**
 * Decodes an MP3 stream frame by frame into 16-bit little-endian PCM bytes.
 */
public class MP3InputStream extends AudioDecoderStream {
	protected final InputStream in;
	protected final Bitstream bitstream;
	protected final Decoder decoder;
	
	ByteBuffer sampleBytes;
	ShortBuffer sampleShorts; 
	
	protected int sampleRate;
	protected int channelCount;
	
	protected byte[] dummy;
	
	public MP3InputStream(InputStream in) throws IOException {
		this.in = in;
		bitstream = new Bitstream(in);
		decoder = new Decoder();
		
		Header header;
		try {
			// The first frame is decoded here so that sample rate and channel count are known
			// before any read.
			header = bitstream.readFrame();
			if (header == null) throw new IOException("Failed to find mp3 header");
		} catch (BitstreamException e) {
			throw new IOException("Failed to read mp3 header", e);
		}
		SampleBuffer buffer;
		try {
			buffer = (SampleBuffer)decoder.decodeFrame(header, bitstream);
		} catch (DecoderException e) {
			throw new IOException("Failed to decode mp3 frame", e);
		}
		// The output block size counts shorts, so the byte buffer needs two bytes per short, e.g.
		// 2304 shorts need 4608 bytes.
		sampleBytes = ByteBuffer.allocate(decoder.getOutputBlockSize() * 2);
		sampleBytes.order(ByteOrder.LITTLE_ENDIAN);
		// This view shares storage with sampleBytes, so shorts written through it appear there as
		// little-endian byte pairs.
		sampleShorts = sampleBytes.asShortBuffer();
		sampleShorts.put(buffer.getBuffer(), 0, buffer.getBufferLength());
		sampleShorts.flip();
		// Flipping the view does not touch sampleBytes, so its limit is set by hand: 1152 shorts
		// give a limit of 2304 bytes.
		sampleBytes.limit(sampleShorts.limit() * 2);
		sampleRate = decoder.getOutputFrequency();
		channelCount = decoder.getOutputChannels();
		
		// Each decoded frame is closed before the next readFrame.
		bitstream.closeFrame();
		dummy = new byte[1];
		// This keeps the rule that sampleBytes is empty only at end of stream, which read relies
		// on to return -1.
		if (!sampleBytes.hasRemaining()) rebuffer();
	}
	
	protected void rebuffer() throws IOException {			
		try {
			Header header = bitstream.readFrame();
			if (header == null) {
				// end of file
				sampleShorts.rewind();
				sampleShorts.limit(0);
				sampleBytes.rewind();
				sampleBytes.limit(0);
				return;
			}
			SampleBuffer buffer = (SampleBuffer)decoder.decodeFrame(header, bitstream);
			sampleShorts.clear();
			sampleShorts.put(buffer.getBuffer(), 0, buffer.getBufferLength());
			sampleShorts.flip();
			sampleBytes.rewind();
			sampleBytes.limit(sampleShorts.limit() * 2);
			bitstream.closeFrame();
			// a frame whose bit reservoir is not in the stream (a cut file) decodes to no samples
			if (!sampleBytes.hasRemaining()) rebuffer();
		} catch (BitstreamException e) {
			throw new IOException("Failed to read mp3 header", e);
		} catch (DecoderException e) {
			throw new IOException("Failed to decode mp3 frame", e);
		}
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// if no more data
		if (!sampleBytes.hasRemaining()) return -1;
		
		int read = Math.min(len, sampleBytes.remaining());
		sampleBytes.get(b, off, read);
		
		// Refilling right away keeps an empty buffer meaning end of stream.
		if (!sampleBytes.hasRemaining()) {
			rebuffer();
		}
		return read;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read() throws IOException {
		int rd = read(dummy, 0, 1);
		if (rd == -1) return -1;
		return dummy[0] & 0xFF;
	}
	

	@Override
	public int available() throws IOException {
		// Counts only the bytes left in the current decoded frame.
		return sampleBytes.remaining();
	}
	
	@Override
	public boolean markSupported() {
		return false;
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void reset() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long skip(long n) throws IOException {
		// Skips at most 4096 bytes per call and returns the count actually read, or -1 at end.
		byte[] skip = new byte[(int)Math.min(n, 4096)];
		return read(skip);
	}

	@Override
	public void close() throws IOException {
		// close input
		in.close();
	}

	@Override
	public double getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getChannelCount() {
		return channelCount;
	}

	@Override
	public SampleFormat getSampleFormat() {
		return SampleFormat.INT16;
	}

	@Override
	public boolean isLittleEndian() {
		return true;
	}
}
