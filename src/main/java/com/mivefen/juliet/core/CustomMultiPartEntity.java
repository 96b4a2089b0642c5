/*
 * Wraps the stream given to writeTo so that each write adds to a running byte count. After each
 * write the listener gets that count and the entity's content length.
 */
package com.mivefen.juliet.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports the bytes written so far while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num, long total);
	}

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(outStream) {
			// The count starts at zero on each writeTo call, so a body sent again reports from
			// zero.
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred, total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++transferred, total);
			}
		});
	}
}
