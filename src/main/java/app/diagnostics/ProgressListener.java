/*
 * Receives a download's content length, -1 if unknown, then running byte totals.
 */
package app.diagnostics;

public interface ProgressListener {
	void onProgress(int bytesRead);

	void onStart(int contentLength);
}
