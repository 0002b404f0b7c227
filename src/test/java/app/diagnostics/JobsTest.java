package app.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diag.ui.DiagnosticTool;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run as the program runs it, against the stand-in under stubs/ started on this machine,
 * with user.home pointing at a temporary folder.
 */
class JobsTest {

  @TempDir
  static Path temp;
  static Process stub;
  static String versionUrl;
  static Path cache;

  @BeforeAll
  static void startStub() throws Exception {
    // Must be set before any job runs, because the jobs locate the cache under user.home.
    System.setProperty("user.home", temp.toString());
    cache = temp.resolve(".studiocache").resolve("eldevin");
    Path served = Files.createDirectories(temp.resolve("served"));
    // 1500 zero bytes, so that a full download reads "1.5 kB of 1.5 kB".
    Files.write(served.resolve("map1.eld"), new byte[1500]);
    // The same content as items.eld gets in the cache in later tests, so its checksum matches the
    // served one.
    Files.writeString(served.resolve("items.eld"), "items\n");
    Files.writeString(served.resolve("gbloader.jar"), "loader");
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    stub = new ProcessBuilder(java, "stubs/GameServerStub.java", served.toString(),
        String.valueOf(port), "127.0.0.3").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // The stand-in prints its one line once both listeners are up.
    new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    versionUrl = "http://127.0.0.1:" + port + "/xml/version";
    System.setProperty("diag.studioVersionUrl", versionUrl);
    System.setProperty("diag.gameVersionUrl", versionUrl);
    System.setProperty("diag.gameHost", "127.0.0.3");
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  /**
   * Deletes only the files directly inside the cache folder, giving each test an empty cache.
   */
  @BeforeEach
  void emptyCache() throws Exception {
    Files.createDirectories(cache);
    try (var files = Files.list(cache)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.delete(file);
      }
    }
  }

  @Test
  void diagnosticsReachServerAndHost() throws Exception {
    List<String> lines = new Recorder().run(r -> new DiagnosticRunner(r));
    assertTrue(lines.contains("Version information loaded successfully"), lines::toString);
    assertTrue(lines.contains("Checksums File: Found"), lines::toString);
    assertTrue(lines.contains("Loader: Found"), lines::toString);
    // The socket check must be the last line the diagnostics report.
    assertEquals("Socket Connection: Success.", lines.get(lines.size() - 1));
  }

  @Test
  void systemInfoListsSectionsAndCacheDirectory() throws Exception {
    List<String> lines = new Recorder().run(r -> new SystemInfoCollector(r));
    assertTrue(lines.contains("Environment Variables:"));
    assertTrue(lines.contains("Properties:"));
    int cacheHeader = lines.indexOf("Studio Cache Information:");
    // The path is the second line after the cache header and lies under the temporary user.home.
    assertEquals(temp.resolve(".huntedcowcache").resolve("eldevin").toString(),
        lines.get(cacheHeader + 2));
  }

  @Test
  void clearRemovesCachedFilesAndReportsMissingJavaws() throws Exception {
    Files.writeString(cache.resolve("a.eld"), "a");
    // Counts as an .eld file despite its upper case, so the expected total is 2 removed, while
    // keep.txt stays.
    Files.writeString(cache.resolve("B.ELD"), "b");
    Files.writeString(cache.resolve("keep.txt"), "k");
    Recorder recorder = new Recorder();
    List<String> lines = recorder.run(r -> new ClearCacheTask(r));
    // No javaws is expected on the test machine, so the first error must mention it.
    assertTrue(recorder.errors.get(0).contains("javaws"), recorder.errors::toString);
    assertTrue(lines.contains("Removed 2 files."), lines::toString);
    assertFalse(Files.exists(cache.resolve("a.eld")));
    assertTrue(Files.exists(cache.resolve("keep.txt")));
  }

  @Test
  void validateDeletesOnlyFilesWhoseChecksumDiffers() throws Exception {
    // map1.eld differs from the served file and must be deleted; items.eld matches and must
    // survive.
    Files.writeString(cache.resolve("map1.eld"), "changed");
    Files.writeString(cache.resolve("items.eld"), "items\n");
    List<String> lines = new Recorder().run(r -> new ValidateCacheTask(r));
    assertTrue(lines.contains("Invalid checksum, deleting: map1.eld"), lines::toString);
    assertTrue(lines.contains("Invalid files: 1"), lines::toString);
    assertFalse(Files.exists(cache.resolve("map1.eld")));
    assertTrue(Files.exists(cache.resolve("items.eld")));
  }

  @Test
  void preloadDownloadsMissingFilesAndShowsProgress() throws Exception {
    // Already valid in the cache, so only map1.eld is fetched; it is the second of the two sorted
    // checksum entries, hence [2/2].
    Files.writeString(cache.resolve("items.eld"), "items\n");
    DiagnosticTool[] tool = new DiagnosticTool[1];
    CacheOptions[] options = new CacheOptions[1];
    // Swing components are built on the event thread.
    SwingUtilities.invokeAndWait(() -> {
      tool[0] = new DiagnosticTool();
      options[0] = new CacheOptions(tool[0]);
    });
    List<String> lines = new Recorder().run(r -> new PreloadCacheTask(r, options[0]));
    assertTrue(lines.contains("Downloading [2/2]: map1.eld"), lines::toString);
    assertFalse(lines.stream().anyMatch(line -> line.endsWith("items.eld")), lines::toString);
    assertTrue(lines.contains("Downloaded 1 files."), lines::toString);
    assertEquals(1500, Files.size(cache.resolve("map1.eld")));
    assertEquals("1.5 kB of 1.5 kB", find(options[0], JLabel.class).getText());
    SwingUtilities.invokeAndWait(tool[0]::dispose);
  }

  @Test
  void mainWindowRunsAJobAndEnablesItsButtonsAgain() throws Exception {
    DiagnosticTool[] tool = new DiagnosticTool[1];
    SwingUtilities.invokeAndWait(() -> {
      tool[0] = new DiagnosticTool();
      tool[0].setVisible(true);
    });
    JButton info = find(tool[0], JButton.class, "System Info");
    SwingUtilities.invokeAndWait(() -> {
      // The click runs startRun synchronously on the event thread, so the button is already
      // disabled when it returns.
      info.doClick();
      assertFalse(info.isEnabled());
    });
    // Polls for up to 30 seconds until onDone enables the button again.
    long end = System.currentTimeMillis() + 30000;
    while (!info.isEnabled() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(info.isEnabled());
    assertTrue(find(tool[0], JTextArea.class).getText().contains("Studio Cache Information:"));
    SwingUtilities.invokeAndWait(tool[0]::dispose);
  }

  @Test
  void versionServerDownEndsTheRun() throws Exception {
    // Nothing is expected to listen on port 1, so reading the version must fail.
    System.setProperty("diag.gameVersionUrl", "http://127.0.0.1:1/xml/version");
    try {
      List<String> lines = new Recorder().run(r -> new ValidateCacheTask(r));
      assertTrue(lines.get(2).startsWith("Unable to connect"), lines::toString);
      assertEquals("Reading Version Information: Failed", lines.get(3));
      // A null progress listener is enough here, since the run stops before any download.
      lines = new Recorder().run(r -> new PreloadCacheTask(r, null));
      assertTrue(lines.contains("Reading Version Information: Failed"), lines::toString);
    } finally {
      System.setProperty("diag.gameVersionUrl", versionUrl);
    }
  }

  private static <T extends Component> T find(Container root, Class<T> type) {
    return find(root, type, null);
  }

  /**
   * Depth-first search that returns the first match or null; a non-null text casts the match to
   * JButton, so it is only for buttons.
   */
  private static <T extends Component> T find(Container root, Class<T> type, String text) {
    for (Component child : root.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Collects what a job reports and waits for its onDone. */
  static final class Recorder implements StatusListener {
    final List<String> lines = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    /**
     * Opened once by onDone, so each Recorder serves exactly one run.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    /**
     * Runs the job on the calling thread, then waits up to 60 seconds for onDone and fails if it
     * never comes.
     */
    List<String> run(java.util.function.Function<StatusListener, Runnable> job) throws Exception {
      job.apply(this).run();
      assertTrue(done.await(60, TimeUnit.SECONDS), "onDone");
      return lines;
    }

    @Override
    public void onStatus(String message) {
      lines.add(message);
    }

    @Override
    public void onError(String message, Exception error) {
      errors.add(message);
    }

    @Override
    public void onDone() {
      done.countDown();
    }
  }

}
