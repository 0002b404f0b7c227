/*
 * Tells the runner's listener, on the Swing event thread, that diagnostics have finished.
 */
package app.diagnostics;

final class DiagnosticsDoneTask implements Runnable {

  private DiagnosticRunner owner;

	DiagnosticsDoneTask(DiagnosticRunner parent) {
    owner = parent;
	}

	@Override
	public final void run() {
		owner.listener.onDone();
  }

}
