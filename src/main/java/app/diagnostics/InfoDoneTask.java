/*
 * Tells the collector's listener, on the Swing event thread, that collection has finished.
 */
package app.diagnostics;

final class InfoDoneTask implements Runnable {

  private SystemInfoCollector owner;

	InfoDoneTask(SystemInfoCollector parent) {
    owner = parent;
	}

	@Override
	public final void run() {
		owner.listener.onDone();
  }

}
