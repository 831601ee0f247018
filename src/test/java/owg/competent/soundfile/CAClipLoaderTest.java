/*
 * Tests CAClipLoader.read on WAV files built in memory, on Ogg and MP3 tone resources, and on
 * malformed input. The wav helper joins byte arrays from chunk, fmt and data behind a RIFF header
 * and writes them into the TemporaryFolder. The tones are checked by RMS level and zero-crossing
 * count, not by exact samples, so the checks hold for lossy decoding. The handlers test adds to
 * the shared AUDIO_FILE_HANDLERS list and removes its handler in finally, so later tests see the
 * list as before.
 */
package owg.competent.soundfile;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import owg.competent.CAClip;
import owg.competent.SampleFormat;

public class CAClipLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void readsWav() throws Exception {
		// Little-endian pairs: 2,1 give 0x0102; -2,-1 give 0xFFFE, which is -2; 0,0x80 give
		// 0x8000, which is Short.MIN_VALUE. Eight bytes are two stereo frames.
		CAClip clip = CAClipLoader.read(wav("a.wav", fmt(16, 1, 2, 44100, 16), data(2, 1, -2, -1, 0, 0, 0, 0x80)));
		assertEquals(2, clip.channelCount);
		assertEquals(44100, clip.sampleRate, 0);
		assertEquals(SampleFormat.INT16, clip.sampleFormat);
		assertEquals(8, clip.data.remaining());
		assertEquals(0x0102, clip.data.getShort(0));
		assertEquals(-2, clip.data.getShort(2));
		assertEquals(Short.MIN_VALUE, clip.data.getShort(6));
	}
	
	@Test
	public void readsOgg() throws Exception {
		// 0.5 s of a 1000 Hz sine at half scale, 22050 Hz mono; Vorbis blocks are at most 2048 samples here
		int samples = assertTone(CAClipLoader.read(resource("/tone.ogg")));
		// 22050 Hz × 0.5 s = 11025 samples, within one block.
		assertEquals(11025, samples, 2048);
	}
	
	@Test
	public void readsMp3() throws Exception {
		// the same tone; the decoder keeps the encoder's delay and padding, a few frames of 576 samples
		int samples = assertTone(CAClipLoader.read(resource("/tone.mp3")));
		// Up to four 576-sample frames of delay and padding are allowed beyond 11025.
		assertTrue(samples + " samples", samples >= 11025 && samples <= 11025 + 4 * 576);
		// cut at its 6th frame: that frame's bit reservoir is in the frames cut off, so it decodes to no samples
		byte[] mp3 = Files.readAllBytes(resource("/tone.mp3").toPath());
		File cut = tmp.newFile("cut.mp3");
		Files.write(cut.toPath(), java.util.Arrays.copyOfRange(mp3, 522, mp3.length));
		// Five frames are gone and the sixth decodes to nothing, so 6 × 576 samples fewer; 2 bytes
		// per mono 16-bit sample.
		assertEquals(samples - 6 * 576, CAClipLoader.read(cut).data.remaining() / 2);
	}
	
	@Test
	public void handlers() throws Exception {
		// An empty .txt file gives null rather than an exception.
		assertNull(CAClipLoader.read(tmp.newFile("a.txt")));
		
		final File[] opened = new File[1];
		CAClipLoader.AudioFileHandler handler = new CAClipLoader.AudioFileHandler() {
			@Override
			public boolean supports(File f) {
				// Claiming .wav as well lets the second read check that the added handler is used
				// for .wav files too.
				return f.getName().endsWith(".snd") || f.getName().endsWith(".wav");
			}
			
			@Override
			public AudioDecoderStream open(File f) throws IOException {
				opened[0] = f;
				return new WavInputStream(new FileInputStream(f));
			}
		};
		CAClipLoader.AUDIO_FILE_HANDLERS.add(handler);
		try {
			File snd = wav("a.snd", fmt(16, 1, 1, 8000, 8), data(1));
			assertEquals(SampleFormat.UINT8, CAClipLoader.read(snd).sampleFormat);
			assertEquals(snd, opened[0]);
			File wav = wav("b.wav", fmt(16, 1, 1, 8000, 8), data(1));
			CAClipLoader.read(wav);
			assertEquals(wav, opened[0]);
		} finally {
			CAClipLoader.AUDIO_FILE_HANDLERS.remove(handler);
		}
	}
	
	@Test
	public void wavFormats() throws Exception {
		assertFormat(SampleFormat.UINT8, wav("8.wav", fmt(16, 1, 1, 8000, 8), data(1)));
		assertFormat(SampleFormat.INT24, wav("24.wav", fmt(16, 1, 1, 8000, 24), data(1, 2, 3)));
		assertFormat(SampleFormat.INT32, wav("32.wav", fmt(16, 1, 1, 8000, 32), data(1, 2, 3, 4)));
		// an 18 byte fmt chunk, and a chunk before data to skip
		assertFormat(SampleFormat.FLOAT32, wav("f.wav", fmt(18, 3, 1, 8000, 32), chunk("LIST", 6, new byte[6]),
				data(1, 2, 3, 4)));
	}
	
	@Test
	public void wavErrors() throws Exception {
		File notRiff = tmp.newFile("text.wav");
		Files.write(notRiff.toPath(), "this is not a wave file".getBytes(StandardCharsets.US_ASCII));
		assertIOException(notRiff);
		// 20 bytes is rejected although 18 is accepted above; the next lines reject encoding 2,
		// 12-bit and 64-bit float samples, data before fmt, and a data chunk claiming 100 bytes
		// with only 4 present.
		assertIOException(wav("fmt20.wav", fmt(20, 1, 1, 8000, 16), data(1, 2)));
		assertIOException(wav("adpcm.wav", fmt(16, 2, 1, 8000, 16), data(1, 2)));
		assertIOException(wav("12.wav", fmt(16, 1, 1, 8000, 12), data(1, 2)));
		assertIOException(wav("float64.wav", fmt(16, 3, 1, 8000, 64), data(1, 2)));
		assertIOException(wav("datafirst.wav", data(1, 2), fmt(16, 1, 1, 8000, 16)));
		String message = assertIOException(wav("short.wav", fmt(16, 1, 1, 8000, 16), chunk("data", 100, new byte[4])));
		assertTrue(message, message.startsWith("Unexpected end of file"));
	}
	
	@Test
	public void notAudio() throws Exception {
		for (String name : new String[] {"x.ogg", "x.mp3"}) {
			File f = tmp.newFile(name);
			Files.write(f.toPath(), "this is only text, no audio at all".getBytes(StandardCharsets.US_ASCII));
			assertIOException(f);
		}
	}
	
	/** Checks a mono 16-bit clip of a 1000 Hz sine at half scale, and gives its sample count. */
	private static int assertTone(CAClip clip) {
		assertEquals(1, clip.channelCount);
		assertEquals(22050, clip.sampleRate, 0);
		assertEquals(SampleFormat.INT16, clip.sampleFormat);
		int samples = clip.data.remaining() / 2;
		double sum = 0;
		int crossings = 0, sign = 0;
		for (int i = 0; i < samples; i++) {
			short s = clip.data.getShort(i * 2);
			sum += (double)s * s;
			// a crossing counts where the wave passes from below -1000 to above 1000 or back
			int newSign = s > 1000 ? 1 : s < -1000 ? -1 : sign;
			if (sign != 0 && newSign != sign) crossings++;
			sign = newSign;
		}
		// A sine of amplitude 0.5 × 32767 has RMS 16383.5 / √2 ≈ 11585.
		assertEquals(0.5 * 32767 / Math.sqrt(2), Math.sqrt(sum / samples), 2000);
		// two a period: 1000 in 0.5 s
		assertEquals(1000, crossings, 50);
		return samples;
	}
	
	private static void assertFormat(SampleFormat format, File f) throws IOException {
		CAClip clip = CAClipLoader.read(f);
		assertEquals(format, clip.sampleFormat);
		assertEquals(8000, clip.sampleRate, 0);
	}
	
	private static String assertIOException(File f) {
		try {
			CAClipLoader.read(f);
		} catch (IOException e) {
			return e.getMessage();
		}
		fail("no IOException for " + f.getName());
		// Never reached, because fail throws; the method still needs a return value.
		return null;
	}
	
	private File resource(String name) throws Exception {
		return new File(getClass().getResource(name).toURI());
	}
	
	/** A WAV file of the RIFF header and the given chunks. */
	private File wav(String name, byte[]... chunks) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		// The size field is written as 0 and patched below: it counts every byte after the first
		// 8. For a.wav that is 12 + 24 + 16 = 52 bytes in all, size 44.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		for (byte[] chunk : chunks) b.put(chunk);
		b.putInt(4, b.position() - 8);
		File f = tmp.newFile(name);
		Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
		return f;
	}
	
	private static byte[] chunk(String id, int size, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		// The size field is written as given, not taken from body.length, so tests can declare
		// sizes that do not match the body.
		return b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(size).put(body).array();
	}
	
	private static byte[] fmt(int size, int encoding, int channels, int rate, int bits) {
		// A size above 16 leaves zero bytes after the fields; a size below 16 would overflow the
		// buffer.
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// Bytes per frame, e.g. 2 channels × 16 bits / 8 = 4, giving a byte rate of 44100 × 4 =
		// 176400.
		int frameSize = channels * bits / 8;
		b.putShort((short)encoding).putShort((short)channels).putInt(rate).putInt(rate * frameSize)
				.putShort((short)frameSize).putShort((short)bits);
		return chunk("fmt ", size, b.array());
	}
	
	private static byte[] data(int... samples) {
		byte[] body = new byte[samples.length];
		// Only the low byte of each int is kept, so 0x80 and -128 give the same byte.
		for (int i = 0; i < samples.length; i++) body[i] = (byte)samples[i];
		return chunk("data", body.length, body);
	}
}
