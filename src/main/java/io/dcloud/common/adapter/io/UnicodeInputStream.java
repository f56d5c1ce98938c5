/*
 * Wraps a stream in a PushbackInputStream of four bytes, so the first read, or getEncoding, can
 * peek at the leading bytes. It drops a UTF-8 or UTF-16 byte-order mark and pushes the remaining
 * bytes back. The check runs once, guarded by checked, so reads and getEncoding may come in any
 * order.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream with its byte-order mark, if any, skipped; getEncoding names the encoding the
 * mark gave, or the default one.
 */
public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream in;
	private final String defaultEncoding;
	private String encoding;
	private boolean checked = false;

	public UnicodeInputStream(InputStream in, String defaultEncoding) {
		this.in = new PushbackInputStream(in, 4);
		this.defaultEncoding = defaultEncoding;
	}

	public String getEncoding() throws IOException {
		skipMark();
		return encoding;
	}

	private void skipMark() throws IOException {
		if (checked) {
			return;
		}
		// Set first, so the peek happens only once even if the read below throws.
		checked = true;
		byte[] b = new byte[4];
		// One read may return fewer than four bytes, or -1 at the end of the stream; n bounds
		// every test below.
		int n = in.read(b, 0, 4);
		int skip;
		if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			skip = 3;
		} else if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			skip = 2;
		} else {
			encoding = defaultEncoding;
			skip = 0;
		}
		// Example: bytes EF BB BF 41 give skip 3, so the single byte 41 is pushed back; for an
		// empty stream n is -1 and nothing is unread.
		if (n > skip) {
			in.unread(b, skip, n - skip);
		}
	}

	@Override
	public int read() throws IOException {
		skipMark();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipMark();
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
