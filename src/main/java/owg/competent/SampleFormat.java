package owg.competent;

/**
 * The encoding of one sample in a {@link CAClip}'s data.
 */
public enum SampleFormat {
	/**
	 * 8-bit WAV data maps to UINT8, and 32-bit float WAV data to FLOAT32.
	 */
	UINT8, INT16, INT24, INT32, FLOAT32
}
