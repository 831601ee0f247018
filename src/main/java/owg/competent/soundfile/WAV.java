/*
 * Parses a RIFF/WAVE header up to the start of the sample data, recording the format chunk and the
 * data chunk's byte length. prepare reads the 12-byte header, then walks the subchunks: it parses
 * fmt, skips unknown chunks, and stops right after the data chunk header, leaving the stream at
 * the first sample byte. A reused 64-byte little-endian buffer holds each field.
 */
package owg.competent.soundfile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WAV {

	public static int PCM_INT = 1;
	public static int PCM_FLOAT = 3;

	public int RIFF, fileSize, WAVE;
	
	public static class Fmt {
		public short encoding;
		public short channels;
		public int frameRate;
		public int byteRate;
		public short frameSize;
		public short bitDepth;
	}

	public transient Fmt fmt;
	public transient int dataSize;

	public static WAV prepare(InputStream fin) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

		fill(buf, fin, 12);
		final WAV wav = new WAV();
		wav.RIFF = buf.getInt();
		wav.fileSize = buf.getInt();
		wav.WAVE = buf.getInt();
		check("RIFF", wav.RIFF, 0x46464952);
		check("WAVE", wav.WAVE, 0x45564157);

		int id, sz;
		while (true) {
			buf.rewind();
			fill(buf, fin, 8);
			id = buf.getInt(0);
			sz = buf.getInt(4);
			if (id == 0x20746D66) { // "fmt "
				// Allowing only 16 or 18 keeps fill within the 64-byte buffer; the last two bytes
				// of an 18-byte chunk are read but not stored.
				if (sz != 16 && sz != 18) {
					throw new IOException("Expected fmt subchunk size to be either 16 or 18, got: " + sz);
				}
				fill(buf, fin, sz);
				wav.fmt = new Fmt();
				wav.fmt.encoding = buf.getShort();
				wav.fmt.channels = buf.getShort();
				wav.fmt.frameRate = buf.getInt();
				wav.fmt.byteRate = buf.getInt();
				wav.fmt.frameSize = buf.getShort();
				wav.fmt.bitDepth = buf.getShort();

			} else if (id == 0x61746164) { // "data"
				if (wav.fmt == null) {
					throw new IOException("data subchunk appeared before fmt subchunk");
				}
				if (sz < 0) {
					throw new IOException("Invalid data subchunk size: " + sz);
				}
				// Exits with the data header consumed and sz holding the data length.
				break;
			} else {
				// Unknown chunks are read in buffer-sized pieces; a 100-byte chunk is read as 64
				// bytes and then 36.
				skip(buf, fin, sz, id);
			}
		}
		wav.dataSize = sz;

		return wav;
	}

	protected static void skip(ByteBuffer buf, InputStream fin, int sz, int chunkID) throws IOException {
		int r;
		while (sz > 0) {
			r = fin.read(buf.array(), 0, Math.min(sz, buf.capacity()));
			if (r <= 0) {
				throw new EOFException("Unexpected end of WAV file inside subchunk " + chunkID + ", size=" + sz);
			}
			sz -= r;
		}
	}

	protected static void fill(ByteBuffer buf, InputStream fin, int sz) throws IOException {
		// Writes through the buffer's backing array starting at the current position, which
		// callers keep at 0, so sz must not exceed the capacity.
		buf.limit(sz);
		while (buf.hasRemaining()) {
			int r = fin.read(buf.array(), buf.position(), buf.remaining());
			if (r <= 0) {
				throw new EOFException("Unexpected end of WAV file before data subchunk");
			}
			buf.position(buf.position() + r);
		}
		// Leaves the limit at the bytes read and the position at 0, ready for relative gets.
		buf.flip();
	}

	protected static void check(String name, int actual, int expect) throws IOException {
		if (actual != expect) {
			throw new IOException("Expected " + name + " to be " + expect + ", got: " + actual);
		}
	}
}
