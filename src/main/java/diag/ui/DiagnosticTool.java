/*
 * The program's main window: a read-only log and the buttons that start diagnostics, system
 * information and the cache options. Every run reports here as its StatusListener; the run buttons
 * here and in the cache options stay disabled until the run's onDone.
 */
package diag.ui;

import app.diagnostics.CacheOptions;
import app.diagnostics.DiagnosticRunner;
import app.diagnostics.StatusListener;
import app.diagnostics.SystemInfoCollector;
import app.diagnostics.XmlUtil;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class DiagnosticTool extends JFrame implements StatusListener {

  private final JTextArea log = new JTextArea(25, 80);
  private final JButton diagnosticsButton = new JButton("Run Diagnostics");
  private final JButton infoButton = new JButton("System Info");
  private final CacheOptions cacheOptions = new CacheOptions(this);

  public DiagnosticTool() {
    super("Diagnostic Tool");
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    log.setEditable(false);
    JButton cacheButton = new JButton("Cache Options");
    diagnosticsButton.addActionListener(e -> startRun(new DiagnosticRunner(this)));
    infoButton.addActionListener(e -> startRun(new SystemInfoCollector(this)));
    cacheButton.addActionListener(e -> cacheOptions.setVisible(true));
    JPanel buttons = new JPanel();
    buttons.add(diagnosticsButton);
    buttons.add(infoButton);
    buttons.add(cacheButton);
    add(new JScrollPane(log), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    pack();
    XmlUtil.centerWindow(this);
  }

  /**
   * Disables the run buttons and runs the job on a new thread; its onDone enables them again.
   */
  public void startRun(Runnable job) {
    setRunning(true);
    new Thread(job).start();
  }

  private void setRunning(boolean running) {
    diagnosticsButton.setEnabled(!running);
    infoButton.setEnabled(!running);
    cacheOptions.setRunning(running);
  }

  @Override
  public void onStatus(String message) {
    log.append(message + System.lineSeparator());
  }

  @Override
  public void onError(String message, Exception error) {
    log.append("Error: " + message + System.lineSeparator());
    error.printStackTrace();
  }

  @Override
  public void onDone() {
    setRunning(false);
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> new DiagnosticTool().setVisible(true));
  }

}
