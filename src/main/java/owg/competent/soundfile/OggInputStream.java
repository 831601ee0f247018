/*
 * Decodes an Ogg Vorbis stream in three stages: input bytes go into syncState, which yields pages;
 * each page goes into streamState, which yields packets; each packet is decoded through block and
 * dspState into float PCM. rebuffer turns up to BUFFER_SIZE samples per channel into interleaved
 * 16-bit little-endian bytes in sampleBytes. The constructor reads the three Vorbis headers and
 * fills the first buffer, so the format getters and read work as soon as it returns. read hands
 * out bytes from sampleBytes and refills it as soon as it empties, so a buffer that is still empty
 * after refilling means the end of the stream.
 */
package owg.competent.soundfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import owg.competent.SampleFormat;

/**
 * Decodes an Ogg Vorbis stream packet by packet into 16-bit little-endian PCM bytes.
 */
public class OggInputStream extends AudioDecoderStream {
	/**
	 * Used both as the byte count asked of the input per read and as the cap on samples per
	 * channel per rebuffer; sampleBytes is sized from it, for example 4096 × 2 channels × 2 bytes
	 * = 16384.
	 */
	protected static final int BUFFER_SIZE = 4096;
	
	protected final InputStream in;
	protected final SyncState syncState = new SyncState();
	protected final StreamState streamState = new StreamState();
	protected final Page page = new Page();
	protected final Packet packet = new Packet();
	protected final Info info = new Info();
	protected final DspState dspState = new DspState();
	protected final Block block;
	
	/**
	 * A limit of 0 marks the end of the stream.
	 */
	ByteBuffer sampleBytes;
	/**
	 * Only pcm[0] is used: the decoder stores its per-channel float arrays there, and pcmIndex
	 * holds the first unread offset in each.
	 */
	protected float[][][] pcm = new float[1][][];
	protected int[] pcmIndex;
	
	protected byte[] dummy;
	
	public OggInputStream(InputStream in) throws IOException {
		this.in = in;
		syncState.init();
		info.init();
		Comment comment = new Comment();
		comment.init();
		
		if (!readPage()) throw new IOException("Failed to find ogg page");
		streamState.init(page.serialno());
		streamState.pagein(page);
		// identification, comment and setup headers
		for (int i = 0; i < 3; i++) {
			// synthesis_headerin fills info, so the channel count and rate are known only after
			// all three headers; pcmIndex and sampleBytes are sized from them.
			if (!readPacket() || info.synthesis_headerin(comment, packet) < 0)
				throw new IOException("Failed to read vorbis header");
		}
		dspState.synthesis_init(info);
		block = new Block(dspState);
		pcmIndex = new int[info.channels];
		
		// Two bytes per 16-bit sample.
		sampleBytes = ByteBuffer.allocate(BUFFER_SIZE * info.channels * 2);
		sampleBytes.order(ByteOrder.LITTLE_ENDIAN);
		dummy = new byte[1];
		rebuffer();
	}
	
	/** Reads the next page into page; false at the end of the input. */
	protected boolean readPage() throws IOException {
		int r;
		// A negative result is not an error here; the loop just asks for the next page.
		while ((r = syncState.pageout(page)) != 1) {
			if (r == 0) {
				int off = syncState.buffer(BUFFER_SIZE);
				// Reads straight into the sync state's own buffer at off; wrote then tells it how
				// many bytes arrived.
				int read = in.read(syncState.data, off, BUFFER_SIZE);
				if (read <= 0) return false;
				syncState.wrote(read);
			}
		}
		return true;
	}
	
	/** Reads the next packet into packet; false at the end of the stream. */
	protected boolean readPacket() throws IOException {
		int r;
		while ((r = streamState.packetout(packet)) != 1) {
			if (r == 0) {
				// Once the current page is marked end of stream, no further pages are read, even
				// if the input has more.
				if (page.eos() != 0 || !readPage()) return false;
				streamState.pagein(page);
			}
		}
		return true;
	}
	
	protected void rebuffer() throws IOException {
		int samples;
		while ((samples = dspState.synthesis_pcmout(pcm, pcmIndex)) <= 0) {
			if (!readPacket()) {
				// end of stream
				sampleBytes.limit(0);
				return;
			}
			// A packet that fails synthesis is skipped instead of ending the stream.
			if (block.synthesis(packet) == 0) dspState.synthesis_blockin(block);
		}
		// The cap keeps the conversion inside sampleBytes; synthesis_read then consumes only these
		// samples, so the rest stay in the decoder for the next call.
		samples = Math.min(samples, BUFFER_SIZE);
		sampleBytes.clear();
		for (int i = 0; i < samples; i++) {
			for (int c = 0; c < info.channels; c++) {
				// Example: 0.5 becomes 16383; an overshoot of 1.2 gives 39320, which the clamp
				// cuts to 32767.
				int value = (int)(pcm[0][c][pcmIndex[c] + i] * 32767);
				sampleBytes.putShort((short)Math.max(-32768, Math.min(32767, value)));
			}
		}
		sampleBytes.flip();
		dspState.synthesis_read(samples);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// if no more data
		if (!sampleBytes.hasRemaining()) return -1;
		
		int read = Math.min(len, sampleBytes.remaining());
		sampleBytes.get(b, off, read);
		
		// Refilling here rather than on the next call lets the check at the top detect the end.
		if (!sampleBytes.hasRemaining()) {
			rebuffer();
		}
		return read;
	}
	
	@Override
	public int read() throws IOException {
		int rd = read(dummy, 0, 1);
		if (rd == -1) return -1;
		// The mask turns byte 0xFF into 255 instead of -1, which would read as end of stream.
		return dummy[0] & 0xFF;
	}
	
	@Override
	public void close() throws IOException {
		// close input
		in.close();
	}
	
	@Override
	public double getSampleRate() {
		return info.rate;
	}
	
	@Override
	public int getChannelCount() {
		return info.channels;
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
