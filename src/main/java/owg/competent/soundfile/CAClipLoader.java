/*
 * Turns an audio file into a CAClip by choosing a registered handler by file extension, opening
 * its decoder stream and copying every decoded byte into a direct ByteBuffer. Handlers live in a
 * shared static list seeded with wav, ogg and mp3 handlers, and read checks them from the end of
 * the list backwards, so handlers added later take precedence. A decoder that reports its size is
 * read for exactly that many bytes, and any other decoder is read until end of stream. The
 * buffer's byte order and the clip's format come from the decoder.
 */
package owg.competent.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import owg.competent.CAClip;
import owg.competent.util.CAUtil;

/**
 * Loads {@link CAClip} from audio files. Supported formats: .wav, .ogg, .mp3. Implemented by pluggable
 * loaders.
 * 
 * @see CAClip
 */
public abstract class CAClipLoader {
	
	public interface AudioFileHandler {
		boolean supports(File f);
		AudioDecoderStream open(File f) throws IOException;
	};
	
	public static final ArrayList<AudioFileHandler> AUDIO_FILE_HANDLERS = new ArrayList<>();
	static {
		AUDIO_FILE_HANDLERS.add(new AudioFileHandler() {
			@Override
			public boolean supports(File f) {
				// Matches only all-lowercase or all-uppercase extensions, so a mixed-case name
				// such as a.Wav is not accepted.
				if (!f.getPath().endsWith(".wav") && !f.getPath().endsWith(".WAV")) return false;
				return true;
			}
			
			@Override
			public AudioDecoderStream open(File f) throws IOException {
				return new WavInputStream(new FileInputStream(f));
			}
		});
		AUDIO_FILE_HANDLERS.add(new AudioFileHandler() {
			@Override
			public boolean supports(File f) {
				if (!f.getPath().endsWith(".ogg") && !f.getPath().endsWith(".OGG")) return false;
				return true;
			}
			
			@Override
			public AudioDecoderStream open(File f) throws IOException {
				return new OggInputStream(new FileInputStream(f));
			}
		});
		AUDIO_FILE_HANDLERS.add(new AudioFileHandler() {
			@Override
			public boolean supports(File f) {
				if (!f.getPath().endsWith(".mp3") && !f.getPath().endsWith(".MP3")) return false;
				return true;
			}
			
			@Override
			public AudioDecoderStream open(File f) throws IOException {
				return new MP3InputStream(new FileInputStream(f));
			}
		});
	};
	
	private CAClipLoader(){}
	
	/**
	 * Exposes the internal array so bytes can be put into the direct buffer without the extra copy
	 * toByteArray makes; the array may be longer than the count written, so callers must pass the
	 * size.
	 */
	public static class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
		public ExposedByteArrayOutputStream(int initialSize) {
			super(initialSize);
		}
		
		public byte[] getArray() {
			return buf;
		}
	}
	
	/**
	 * Reads a {@link CAClip} from file. Supported formats: .wav, .ogg, .mp3.
	 * @param f file path
	 * @throws IOException if there was an I/O error
	 */
	public static CAClip read(File f) throws IOException {
		// Only the first matching handler, counting from the end, is used; if its open or read
		// throws, the exception propagates and no other handler is tried.
		for (int i = AUDIO_FILE_HANDLERS.size() - 1; i >= 0; i--) {
			AudioFileHandler handler = AUDIO_FILE_HANDLERS.get(i);
			if (handler.supports(f)) {
				AudioDecoderStream in = null;
				try {
					in = handler.open(f);
					// read all data
					byte[] buf = new byte[4096];
					int size = 0;
					ByteBuffer data;
					if (in instanceof SizedAudioDecoderStream) {
						int expectedSize = ((SizedAudioDecoderStream)in).getSize();
						// A negative size is rejected up front, while a size of zero skips the
						// loop and yields an empty clip.
						if (expectedSize < 0) throw new IOException("Invalid data size " + expectedSize + ": " + f);
						ExposedByteArrayOutputStream bos = new ExposedByteArrayOutputStream(4096);
						while (size < expectedSize) {
							// Never requests past expectedSize, so bytes after the declared data
							// are left unread; for example, expectedSize 5000 reads 4096 and then
							// 904.
							int read = in.read(buf, 0, Math.min(buf.length, expectedSize - size));
							if (read == -1) throw new IOException("Unexpected end of file: " + f);
							bos.write(buf, 0, read);
							size += read;
						}
						data = ByteBuffer.allocateDirect(size);
						// Only the first size bytes of the exposed array are valid; the rest is
						// unused capacity.
						data.put(bos.getArray(), 0, size);
					} else {
						ExposedByteArrayOutputStream bos = new ExposedByteArrayOutputStream(4096);
						int read;
						while ((read = in.read(buf)) != -1) {
							bos.write(buf, 0, read);
							size += read;
						}
						data = ByteBuffer.allocateDirect(size);
						data.put(bos.getArray(), 0, size);
					}
					// Sets the limit to size and the position to zero, so the clip sees exactly
					// the decoded bytes.
					data.flip();
					
					data.order(in.isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
					return new CAClip(in.getChannelCount(), in.getSampleRate(),
							in.getSampleFormat(), data);
				} finally {
					// Runs on both the return and the exception paths, so the decoder stream is
					// released either way.
					CAUtil.close(in);
				}
			}
		}
		// Callers get null, not an exception, when no handler accepts the file name.
		return null; // no handler found
	}
}
