package com.jalrerix.foobar2000controller.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactory.decodeStream fails on slow HTTP streams when skip() skips
 * less than asked (Android issue 6066): keep skipping until done or EOF.
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long m = 0L;
		while (m < n) {
			long skipped = in.skip(n - m);
			if (skipped == 0L) {
				// nothing skipped: read one byte, or stop at the end of the stream
				if (read() < 0)
					break;
				skipped = 1L;
			}
			m += skipped;
		}
		// Returns less than n only when the stream ends first; for n of zero or below it skips
		// nothing and returns 0.
		return m;
	}
}
