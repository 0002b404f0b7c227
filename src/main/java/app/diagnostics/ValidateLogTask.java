/*
 * Delivers one validation status message to the listener on the Swing event thread, in the order
 * it was posted.
 */
package app.diagnostics;

final class ValidateLogTask
        implements Runnable
{
    private ValidateCacheTask owner;
    private final String msg;

    ValidateLogTask(
            final ValidateCacheTask owner,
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
