/*
 * Runs a fixed series of checks and reports each result as a text line to a StatusListener:
 * cache directory found and writable, preference put, get and remove, version information fetched
 * and parsed, two downloads relative to addresses in it, then a TCP connection. Each line goes
 * through log, which queues a MessageLogTask on the Swing event thread; a DiagnosticsDoneTask
 * queued last makes onDone arrive after every status line. Most failures are caught and logged
 * within their own step so later checks still run.
 */
package app.diagnostics;

import diag.ui.DiagnosticTool;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

public class DiagnosticRunner implements Runnable {

  /**
   * Listener for status lines and completion, read by MessageLogTask and DiagnosticsDoneTask as
   * owner.listener.
   */
  StatusListener listener;

  /**
   * Relative path under the base directory, ending in a separator; SystemInfoCollector holds the
   * same value.
   */
  private static String cacheDir =
    ".huntedcowcache" + File.separator + "eldevin" + File.separator;

  public DiagnosticRunner(StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    log("Running diagnostics.");

    // Labelled block: the breaks skip the writability test when no cache directory was resolved.
    cacheCheck: {
      Path dir = null;
      try {
        dir = resolveCacheDir();
        if (dir == null) {
          log("Studio Cache: Missing");
          break cacheCheck;
        } else {
          log("Studio Cache: Found");
        }
      } catch (Exception e) {
        log("Studio Cache: Missing");
        break cacheCheck;
      }
      
      try {
        if (Files.isWritable(dir)) {
          log("Can write to cache: Yes");
        } else {
          log("Can write to cache: No");
        }
      } catch (SecurityException e) {
        log("Can write to cache: No");
      }
    }

    Preferences prefs = null;
    try {
      prefs = Preferences.userNodeForPackage(DiagnosticTool.class);
    } catch (SecurityException ignored) { /* DO NOTHING */ }
    if (prefs == null) {
      log("Access preferences: No");
    } else {
      try {
        // The probe key is written first, read next and removed last, so it does not stay behind
        // after a full pass.
        prefs.put("TEST", "TEST");
        log("Write to preferences: Yes");
      } catch (SecurityException e) {
        log("Write to preferences: No");
      }
      try {
        // With the default TEST this yields a value even if the put failed, so it only tests read
        // access.
        prefs.get("TEST", "TEST");
        log("Read from preferences: Yes");
      } catch (SecurityException e) {
        log("Read from preferences: No");
      }
      try {
        prefs.remove("TEST");
        log("Remove from preferences: Yes");
      } catch (SecurityException e) {
        log("Remove from preferences: No");
      }
    }

    log("Requesting Version Information...");
    SuccessResponse version = fetchVersionInfo();
    // Labelled if: a bad file server address also skips the loader download.
    versionCheck: if (version != null) {

      log("Retrieving Checksums...");
      try {
        URL fileServer = new URL(version.getFileServer());
        // Standard URI resolution: a base path /a/b/ gives /a/b/checksums.txt, while /a/b gives
        // /a/checksums.txt.
        URI file = fileServer.toURI().resolve("checksums.txt");
        byte[] checks = fetchBytes(file.toURL());
        if (checks == null) {
          log("Checksums File: Missing");
        } else {
          log("Checksums File: Found");
        }
      } catch (MalformedURLException | URISyntaxException e) {
        log("Invalid file server");
        break versionCheck;
      }

      log("Retrieving Loader...");
      try {
        URL codebase = new URL(version.getCodebase());
        URI loader = codebase.toURI().resolve("gbloader.jar");
        byte[] loaderBytes = fetchBytes(loader.toURL());
        if (loaderBytes == null) {
          log("Loader: Missing");
        } else {
          log("Loader: Found");
        }
      } catch (MalformedURLException | URISyntaxException e) {
        log("Invalid file server");
      }

    }

    socketCheck: {
      try (Socket connectSocket = new Socket()) {
        InetAddress localhost = InetAddress.getLocalHost();
        // Binding to the local host address on port 7778 throws an IOException if that port is
        // taken, which is reported as unable to connect.
        SocketAddress localaddr = new InetSocketAddress(localhost, 7778);
        SocketAddress remoteaddr = new InetSocketAddress(System.getProperty("diag.gameHost", "203.0.113.10"), 7778);
        connectSocket.bind(localaddr);
        // Waits at most 30000 ms; a timeout is an IOException and is logged like a refusal.
        connectSocket.connect(remoteaddr, 30000);
      } catch (IOException e) {
        log("Socket Connection: Unable to connect" + System.lineSeparator() + e.toString());
        break socketCheck;
      } catch (SecurityException e) {
        log("Socket Connection: Not allowed to connect" + System.lineSeparator() + e.toString());
        break socketCheck;
      }
      log("Socket Connection: Success.");
    }

    // Alert the listener that we are finished
    SwingUtilities.invokeLater(new DiagnosticsDoneTask(this));
  }

  /**
   * Returns the downloaded bytes, or null after logging why; ConnectException is caught before its
   * parent IOException to tell refusals from read errors.
   */
  private byte[] fetchBytes(URL url) {
    byte[] bytes;
    try {
      bytes = Downloader.download(url, false, 10, Downloader.bufferSize, null);
    } catch (ConnectException e) {
      log("Unable to connect" + System.lineSeparator() + e.toString());
      bytes = null;
    } catch (IOException e) {
      log("Unable to read" + System.lineSeparator() + e.toString());
      bytes = null;
    }
    return bytes;
  }

  /**
   * Each stage that yields null logs its own failure, and any exception counts as a read failure;
   * a null return makes run skip the download checks.
   */
  private SuccessResponse fetchVersionInfo() {
    try {
      String xml = fetchVersionXml();
      if (xml == null) {
        log("Reading Version Information: Failed");
        return null;
      }

      Document doc = XmlUtil.parseDocument(xml);
      if (doc == null) {
        log("Parsing Version Information: Failed");
        return null;
      }

      SuccessResponse version = XmlUtil.parseResponse(doc);
      if (version == null) {
        log("Parsing Version Response: Failed");
        return null;
      }

      log("Version information loaded successfully");
      return version;
    } catch (Exception e) {
      log("Reading Version Information: Failed");
      return null;
    }
  }

  /**
   * Posts to the fixed version address and decodes the reply with the platform default charset;
   * null means no usable reply.
   */
  private String fetchVersionXml() {
    URL url = null;
    try {
      url = new URL(System.getProperty("diag.studioVersionUrl", "https://www.studio.example/xml/version"));
    } catch (MalformedURLException ee) {
      ee.printStackTrace();
      return null;
    }
    byte[] bytes;
    try {
      bytes = Downloader.post(url, null, 10);
    } catch (ConnectException e) {
      log("Unable to connect" + System.lineSeparator() + e.toString());
      return null;
    } catch (IOException e) {
      log("Unable to read" + System.lineSeparator() + e.toString());
      e.printStackTrace();
      return null;
    }
    if (bytes == null) {
      log("No data was read");
      return null;
    }
    return new String(bytes);
  }

  /**
   * Creates the directory chain if needed; if creation throws, an already existing directory is
   * still returned, otherwise null.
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
   * The first existing directory among APPDATA, USERPROFILE and user.home wins; otherwise
   * XmlUtil.toPath with an empty string is used only if it is a directory.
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
   * Callable from any thread; the listener sees lines on the event thread in call order.
   */
  private void log(String line) {
    SwingUtilities.invokeLater(new MessageLogTask(this, line));
  }

}
