/*
 * Posted by ClearCacheTask through invokeLater, it tells that task's listener on the Swing event
 * thread that clearing has finished.
 */
package app.diagnostics;

final class ClearCacheDoneTask
        implements Runnable
{
    private ClearCacheTask owner;

    ClearCacheDoneTask(
            final ClearCacheTask owner)
    {
        this.owner = owner;
    }

    @Override
    public final void
    run()
    {
        this.owner.listener.onDone();
    }
}
