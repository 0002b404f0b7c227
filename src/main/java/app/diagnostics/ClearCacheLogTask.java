/*
 * Delivers one status message from the clear worker to its listener on the Swing event thread, in
 * the order it was posted.
 */
package app.diagnostics;

final class ClearCacheLogTask
        implements Runnable
{
    private ClearCacheTask owner;
    private final String msg;

    ClearCacheLogTask(
            final ClearCacheTask owner,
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
