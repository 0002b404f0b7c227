/*
 * Carries one status line to the Swing event thread and passes it to the runner's listener via
 * onStatus.
 */
package app.diagnostics;

final class MessageLogTask implements Runnable {

  private DiagnosticRunner owner;
	private final String message;

	MessageLogTask(DiagnosticRunner parent, final String message) {
    owner = parent;
		this.message = message;
	}

	@Override
	public final void run() {
		owner.listener.onStatus(message);
  }

}
