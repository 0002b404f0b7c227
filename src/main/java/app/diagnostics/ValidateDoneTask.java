/*
 * Posted by ValidateCacheTask through invokeLater, it signals on the Swing event thread that
 * validation has finished.
 */
package app.diagnostics;

final class ValidateDoneTask
        implements Runnable
{
    private ValidateCacheTask owner;

    ValidateDoneTask(
            final ValidateCacheTask owner)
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
