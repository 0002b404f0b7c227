/*
 * Carries a worker exception to the Swing event thread and hands the listener both its message,
 * which may be null, and the exception itself.
 */
package app.diagnostics;

final class ClearCacheErrorTask
        implements Runnable
{
    private ClearCacheTask owner;
    private final Exception ex;

    ClearCacheErrorTask(
            final ClearCacheTask owner,
            final Exception ex)
    {
        this.owner = owner;
        this.ex = ex;
    }

    @Override
    public final void
    run()
    {
        this.owner.listener.onError(this.ex.getMessage(), this.ex);
    }
}
