/*
 * Carries a preload exception to the Swing event thread and hands the listener its message, which
 * may be null, along with the exception itself.
 */
package app.diagnostics;

final class PreloadErrorTask
        implements Runnable
{
    private PreloadCacheTask owner;
    private final Exception ex;

    PreloadErrorTask(
            final PreloadCacheTask owner,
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
