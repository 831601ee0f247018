/*
 * A decoder stream that also reports how many decoded bytes it will deliver.
 */
package owg.competent.soundfile;

public abstract class SizedAudioDecoderStream extends AudioDecoderStream {
	public abstract int getSize();
}
