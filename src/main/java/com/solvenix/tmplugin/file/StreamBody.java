package com.solvenix.tmplugin.file;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Request body that sends one chunk from start, read through a buffer of up to 25 MiB.
 */
class StreamBody extends RequestBody {

	private MediaType mediaType = MediaType.parse("application/octet-stream");
	private File file;
	private long start;
	private long contentLength;
	private Progress listener;

	private static final int bufferLength = 25 * 1024 * 1024;
	
		public StreamBody(File file, long start, long contentLength, Progress listener) {
			super();
			this.file = file;
			this.start = start;
			this.listener = listener;
			this.contentLength = contentLength;

			// The chunk is clamped to the end of the file. A 10 MiB file with start at 8 MiB and a
			// 5 MiB request sends 2 MiB.
			long remain = file.length() - this.start;
			if (remain < 0) {
				throw new IllegalArgumentException("file block out of bounds");
			} else if (remain < this.contentLength) {
				this.contentLength = remain;
			}
		}
		
		

		@Override
		public long contentLength() {
			return this.contentLength;
		}

		@Override
		public MediaType contentType() {
			return mediaType;
		}

		@Override
		public void writeTo(@NonNull BufferedSink sink)  {
			try {
				FileInputStream fis = new FileInputStream(file);
				fis.skip(start);
				byte[] buf = new byte[bufferLength];
				// Reads until the whole chunk is sent, as a chunk can be larger than the buffer. The
				// listener is credited with the number of bytes that each read returned.
				long left = contentLength;
				int len;
				while (left > 0 && (len = fis.read(buf, 0, (int) Math.min(bufferLength, left))) > 0) {
					sink.write(buf, 0, len);
					if (listener != null) {
						listener.transferred(len);
					}
					left -= len;
				}
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
