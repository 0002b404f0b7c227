/*
 * Posted by PreloadCacheTask through invokeLater, it tells that task's listener on the Swing event
 * thread that preloading has finished.
 */
package app.diagnostics;

final class PreloadDoneTask
        implements Runnable
{
    private PreloadCacheTask owner;

    PreloadDoneTask(
            final PreloadCacheTask owner)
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
