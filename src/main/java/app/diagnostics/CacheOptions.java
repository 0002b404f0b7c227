/*
 * Dialog of the main window that starts the clear, validate and preload cache tasks, reporting
 * to the main window's log, and shows the progress of the file being downloaded.
 */
package app.diagnostics;

import diag.ui.DiagnosticTool;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Each button starts its cache job through the owner's startRun, and the dialog is the progress
 * listener of the preload job.
 */
public class CacheOptions
        extends JDialog
        implements ProgressListener
{
    private final JButton clearButton = new JButton("Clear Cache");
    private final JButton validateButton = new JButton("Validate Cache");
    private final JButton preloadButton = new JButton("Preload Cache");
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel sizeLabel = new JLabel(" ");
    /**
     * Total size from the last onStart, where -1 means unknown; it is read and written only inside
     * invokeLater tasks, so only on the event thread.
     */
    private int contentLength = -1;

    public
    CacheOptions(
            final DiagnosticTool owner)
    {
        super(owner, "Cache Options");
        this.clearButton.addActionListener(e -> owner.startRun(new ClearCacheTask(owner)));
        this.validateButton.addActionListener(e -> owner.startRun(new ValidateCacheTask(owner)));
        // Only the preload job gets this dialog, as the listener for its download progress.
        this.preloadButton.addActionListener(e -> owner.startRun(new PreloadCacheTask(owner, this)));

        JPanel buttons = new JPanel();
        buttons.add(this.clearButton);
        buttons.add(this.validateButton);
        buttons.add(this.preloadButton);
        this.add(buttons, BorderLayout.NORTH);
        this.add(this.progressBar, BorderLayout.CENTER);
        this.add(this.sizeLabel, BorderLayout.SOUTH);
        this.pack();
        this.setLocationRelativeTo(owner);
    }

    /**
     * Called by the owner's setRunning, so all three buttons stay off from startRun until the
     * job's onDone.
     */
    public void
    setRunning(
            final boolean running)
    {
        this.clearButton.setEnabled(!running);
        this.validateButton.setEnabled(!running);
        this.preloadButton.setEnabled(!running);
    }

    @Override
    public void
    onStart(
            final int contentLength)
    {
        // Called from the job's worker thread; invokeLater runs the update on the event thread,
        // and its first-in-first-out queue keeps this reset ahead of later progress updates.
        SwingUtilities.invokeLater(() ->
        {
            this.contentLength = contentLength;
            // A length of -1 gives a moving bar with maximum 0; a length of 1500 gives a bar from
            // 0 to 1500.
            this.progressBar.setIndeterminate(contentLength == -1);
            this.progressBar.setMaximum(Math.max(contentLength, 0));
            this.progressBar.setValue(0);
            this.sizeLabel.setText(" ");
        });
    }

    @Override
    public void
    onProgress(
            final int bytesRead)
    {
        SwingUtilities.invokeLater(() ->
        {
            this.progressBar.setValue(bytesRead);
            String text = CacheOptions.formatSize(bytesRead);
            // With a known length, 1500 of 1500 bytes reads "1.5 kB of 1.5 kB"; with length -1 it
            // reads just "1.5 kB".
            if (this.contentLength != -1)
            {
                text = text + " of " + CacheOptions.formatSize(this.contentLength);
            }
            this.sizeLabel.setText(text);
        });
    }

    private static String
    formatSize(
            final long bytes)
    {
        // The unit both scales the number and supplies its label, so the two always agree.
        ByteUnit unit = ByteUnit.forBytes(bytes);
        return unit.format(bytes) + " " + unit.label;
    }
}
