/*
 * Carries one information line to the Swing event thread and passes it to the collector's listener
 * via onStatus.
 */
package app.diagnostics;

final class InfoLogTask implements Runnable {

  private SystemInfoCollector owner;
	private final String message;

	InfoLogTask(SystemInfoCollector parent, final String message) {
    owner = parent;
		this.message = message;
	}

	@Override
	public final void run() {
		owner.listener.onStatus(message);
  }

}
