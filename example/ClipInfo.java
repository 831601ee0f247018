import java.io.File;

import owg.competent.CAClip;
import owg.competent.soundfile.CAClipLoader;

/**
 * Prints the channels, sample rate, sample format and data size of each audio file given.
 */
public class ClipInfo {
	public static void main(String[] args) throws Exception {
		for (String path : args) {
			CAClip clip = CAClipLoader.read(new File(path));
			// Null means no handler supports the file; a supported file that cannot be decoded
			// throws an IOException instead.
			if (clip == null)
				System.out.println(path + ": no loader supports this file");
			else
				System.out.println(path + ": " + clip.channelCount + " channels, " + clip.sampleRate + " Hz, "
						+ clip.sampleFormat + ", " + clip.data.remaining() + " bytes");
		}
	}
}
