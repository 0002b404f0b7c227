/*
 * Delivers one status message from the preload worker to its listener on the Swing event thread,
 * in the order it was posted.
 */
package app.diagnostics;

final class PreloadLogTask
        implements Runnable
{
    private PreloadCacheTask owner;
    private final String msg;

    PreloadLogTask(
            final PreloadCacheTask owner,
            final String msg)
    {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public final void
    run()
    {
        this.owner.listener.onStatus(this.msg);
    }
}
