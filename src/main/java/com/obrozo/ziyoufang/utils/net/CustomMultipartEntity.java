/*
 * Wraps the stream passed to writeTo in a counting filter, so the inherited multipart writer sends
 * every byte through it and each write reports the running total to the listener. The count starts
 * from zero on every writeTo call, because a new counting stream is made each time.
 */
package com.obrozo.ziyoufang.utils.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body for uploads that tells its ProgressListener how many bytes have been written so
 * far, so callers can show num / file size.
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public interface ProgressListener {
		/**
		 * @param num bytes written so far
		 */
		void transferred(int num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Forwards the whole array at once instead of using FilterOutputStream's default,
			// which writes one byte at a time through write(int).
			out.write(b, off, len);
			transferred += len;
			listener.transferred((int) transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred((int) transferred);
		}
	}
}
