/*
 * Fetches a URL's whole response into a byte array, retrying failed attempts. post sends a
 * form-encoded POST, while download issues a plain request and, when resume is set, after a partial
 * failure asks for the rest with a Range header so earlier bytes are kept. Both size the buffer
 * from the reported content length, copy through copyStream and close streams with closeQuietly,
 * with bufferSize as the shared fallback chunk size.
 */
package app.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class Downloader {
	/**
	 * Chunk size used whenever a caller passes a buffer length of zero or less.
	 */
	public static int bufferSize = 4096;

	public static byte[] post(URL url, String body, int attempts) throws IOException {
		return postWithRetry(url, body, attempts, bufferSize);
	}

	private static byte[] postWithRetry(URL url, String body, int attempts, int bufferLength) throws IOException {
		// Created once and reused across attempts; a failure clears it so the next attempt starts
		// from an empty buffer.
		ByteArrayOutputStream output = null;
		int failures = 0;

		while (true) {
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("User-Agent",
				    "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoInput(true);
				if (body != null) {
					connection.setDoOutput(true);
					byte[] bytes = body.getBytes();
					connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));

					OutputStream requestStream = null;
					try {
						requestStream = connection.getOutputStream();
						requestStream.write(bytes);
					} finally {
						closeQuietly(requestStream);
					}
				}

				InputStream responseStream = null;
				try {
					responseStream = connection.getInputStream();
					int contentLength = connection.getContentLength();
					if (output == null) {
						if (contentLength != -1) {
							output = new ByteArrayOutputStream(contentLength);
						} else {
							output = new ByteArrayOutputStream(1024);
						}
					}

					copyStream(responseStream, output, bufferLength, null);
				} finally {
					closeQuietly(responseStream);
				}

				byte[] result = null;
				if (output != null) {
					result = output.toByteArray();
				}

				return result;
			} catch (IOException e) {
				if (output != null) {
					output.reset();
				}

				// After attempts failures in a row the buffer is closed and the last IOException
				// propagates.
				if (++failures >= attempts) {
					closeQuietly(output);
					throw e;
				}
			}
		}
	}

	// Retries up to attempts times in a row; with resume set, a failed attempt that still added data
	// resumes with a range request
	public static byte[] download(URL url, boolean resume, int attempts, int bufferLength, ProgressListener listener)
	    throws IOException {
		ByteArrayOutputStream output = null;
		URLConnection connection = null;
		int failures = 0;
		String lastModified = null;
		boolean rangesSupported = true;

		while (true) {
			// Bytes already kept from earlier attempts; 0 means a fresh request.
			int offset = output != null ? output.size() : 0;

			try {
				connection = url.openConnection();
				connection.setRequestProperty("User-Agent",
				    "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)");
				connection.setUseCaches(false);
				if (offset == 0) {
					// On a fresh request the Last-Modified and Accept-Ranges headers are recorded;
					// resuming is possible only if asked for and the server advertised byte ranges.
					lastModified = connection.getHeaderField("Last-Modified");
					rangesSupported = resume && "bytes".equals(connection.getHeaderField("Accept-Ranges"));
				} else {
					connection.setRequestProperty("If-Range", lastModified);
					// Example: with 3000 bytes kept this sends Range bytes=3000-; If-Range carries
					// the recorded Last-Modified, and anything but a 206 partial response aborts
					// this attempt and disables resuming.
					connection.setRequestProperty("Range", "bytes=" + offset + "-");
					if (!(connection instanceof HttpURLConnection)
					    || ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						rangesSupported = false;
						throw new IOException("Resume range request failed");
					}
				}

				InputStream input = null;
				try {
					input = connection.getInputStream();
					int contentLength = connection.getContentLength();
					if (listener != null) {
						listener.onStart(contentLength);
					}

					if (output == null) {
						if (contentLength != -1) {
							output = new ByteArrayOutputStream(contentLength);
						} else {
							output = new ByteArrayOutputStream(1024);
						}
					}

					copyStream(input, output, bufferLength, listener);
				} finally {
					closeQuietly(input);
				}

				byte[] result = null;
				if (output != null) {
					result = output.toByteArray();
				}

				return result;
			} catch (IOException e) {
				// An attempt that added bytes while resuming is allowed resets the failure count,
				// so only attempts failures in a row with no progress end the download; without range
				// support the buffer is cleared so the next attempt restarts at 0.
				if (rangesSupported && output != null && output.size() > offset) {
					failures = 0;
				} else {
					if (!rangesSupported && output != null) {
						output.reset();
					}

					if (++failures >= attempts) {
						closeQuietly(output);
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Closes the stream if present and ignores any error from closing.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}

	}

	private static void copyStream(InputStream input, ByteArrayOutputStream output, int bufferLength, ProgressListener listener)
	    throws IOException {
		if (bufferLength <= 0) {
			bufferLength = bufferSize;
		}

		// The count starts at the bytes already buffered, so a resumed copy that reads 4096 bytes
		// after 3000 kept reports 7096.
		int total = output.size();
		byte[] buffer = new byte[bufferLength];
		boolean notify = listener != null;

		int read;
		while ((read = input.read(buffer, 0, bufferLength)) != -1) {
			total += read;
			output.write(buffer, 0, read);
			if (notify) {
				listener.onProgress(total);
			}
		}

	}

}
