/*
 * Gathers environment variables, system properties and the resolved cache directory and reports
 * them as text to a StatusListener. Each section is a header, a dashed rule, one multi-line
 * message and a closing rule. Every message goes through log, which queues an InfoLogTask on the
 * Swing event thread; the InfoDoneTask queued last makes onDone arrive after all of them. The
 * cache lookup matches DiagnosticRunner's and can create the directory.
 */
package app.diagnostics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

public class SystemInfoCollector implements Runnable {

  /**
   * Read by InfoLogTask and InfoDoneTask as owner.listener.
   */
  StatusListener listener;

  private static String cacheDir =
    ".huntedcowcache" + File.separator + "eldevin" + File.separator;

  public SystemInfoCollector(StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    log("Collecting system information.");
    log("-------------------------------------------");

    logEnvironment();
    logProperties();

    log("Studio Cache Information:");
    log("-------------------------------------------");
    // Any exception from the lookup is reported as an invalid cache, without the closing rule.
    try {
      Path dir = resolveCacheDir();
      if (dir != null) {
        log(dir.toString());
      } else {
        log("Invalid Studio Cache.");
      }
      log("-------------------------------------------");
    } catch (Exception e) {
      log("Invalid Studio Cache.");
    }

    // Alert the listener that we are finished
    SwingUtilities.invokeLater(new InfoDoneTask(this));
  }

  private void logProperties() {
    log("Properties:");
    log("-------------------------------------------");
    Properties props = null;
    try {
      props = System.getProperties();
    } catch (SecurityException e) {
      log("Unable to retrieve properties: " + e.getMessage());
      return;
    }
    if (props == null) return;
    StringBuilder sb = new StringBuilder();
    Set<Map.Entry<Object, Object>> entries = props.entrySet();
    for (Map.Entry<Object, Object> entry : entries) {
      Object key = entry.getKey();
      Object value = entry.getValue();
      // The separator goes only between entries, so the block has no leading or trailing line
      // break.
      if (sb.length() > 0) {
        sb.append(System.lineSeparator());
      }
      sb.append(key);
      sb.append(" = ");
      String valueString = value.toString();
      // Line breaks are escaped so each property stays on one line; line.separator holding CR LF
      // prints as line.separator = \r\n.
      if (valueString.contains("\r") || valueString.contains("\n")) {
        valueString = valueString.replace("\r", "\\r");
        valueString = valueString.replace("\n", "\\n");
      }
      sb.append(valueString);
    }
    String propsString = sb.toString();
    // The whole listing goes out as a single multi-line message.
    log(propsString);
    log("-------------------------------------------");
  }

  private void logEnvironment() {
    log("Environment Variables:");
    log("-------------------------------------------");
    Map<String, String> env = null;
    try {
      env = System.getenv();
    } catch (SecurityException e) {
      log("Unable to retrieve environment variables: " + e.getMessage());
      return;
    }
    if (env == null) return;
    StringBuilder sb = new StringBuilder();
    Set<Map.Entry<String, String>> entries = env.entrySet();
    for (Map.Entry<String, String> entry : entries) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (sb.length() > 0) {
        sb.append(System.lineSeparator());
      }
      sb.append(key);
      sb.append(" = ");
      // Environment values are appended as they are, without the escaping used for properties.
      sb.append(value);
    }
    String envString = sb.toString();
    log(envString);
    log("-------------------------------------------");
  }

  /**
   * Same lookup as DiagnosticRunner: creates the directory chain if missing and returns it only if
   * it exists afterwards.
   */
  private static Path resolveCacheDir() {
    Path base = findBaseDir();
    if (base == null) return null;
    Path dir = base.resolve(cacheDir);
    try {
      Files.createDirectories(dir);
    } catch (SecurityException | IOException ignored) {
      return Files.isDirectory(dir) ? dir : null;
    }
    return Files.isDirectory(dir) ? dir : null;
  }

  /**
   * Tries APPDATA, USERPROFILE, then user.home; the last resort is XmlUtil.toPath with an empty
   * string, kept only if it is a directory.
   */
  private static Path findBaseDir() {
    Path dir = null;
    try {
      dir = resolveDirectory(System.getenv("APPDATA"));
      if (dir != null) return dir;
    } catch (Exception e) { /* IGNORED */ }
    // try USERPROFILE
    try {
      dir = resolveDirectory(System.getenv("USERPROFILE"));
      if (dir != null) return dir;
    } catch (Exception e) { /* IGNORED */ }
    // try user.home
    try {
      dir = resolveDirectory(System.getProperty("user.home"));
      if (dir != null) return dir;
    } catch (Exception e) { /* IGNORED */ }
    // Default to local path
    dir = XmlUtil.toPath("");
    return Files.isDirectory(dir) ? dir : null;
  }

  private static Path resolveDirectory(String dir) {
    if (dir == null || dir.length() == 0) return null;
    Path p = XmlUtil.toPath(dir);
    return Files.isDirectory(p) ? p : null;
  }

  /**
   * Queues the line for the listener on the event thread, preserving call order.
   */
  private void log(String line) {
    SwingUtilities.invokeLater(new InfoLogTask(this, line));
  }

}
