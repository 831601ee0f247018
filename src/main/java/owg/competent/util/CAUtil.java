package owg.competent.util;

import java.io.Closeable;
import java.io.IOException;

public class CAUtil {
	
	private CAUtil(){}
	
	/**
	 * Closes c, if it is not null. A failing close is ignored, so that it does not replace the caller's result.
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		// Only IOException is swallowed; runtime exceptions from close still propagate.
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
