/*
 * Callbacks that report status text, a failure with its message and exception, and completion.
 */
package app.diagnostics;

public interface StatusListener {
	void onDone();

	void onError(String message, Exception error);

	void onStatus(String message);
}
