/*
 * Clears two caches on a worker thread. First it runs the platform's javaws tool with -clearcache.
 * Then it deletes the files ending in .eld from a cache folder, which sits under the first
 * existing directory among APPDATA, USERPROFILE, user.home and a last fallback path. Each stage
 * sits in its own do/while(false) block, so a failure ends that stage alone. Status text, errors
 * and the completion signal are each wrapped in a small Runnable and queued with
 * SwingUtilities.invokeLater, so the listener sees them on the event thread, in the order they
 * were queued.
 */
package app.diagnostics;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class ClearCacheTask
        implements Runnable
{
    /**
     * Package-private so that the Done, Error and Log helper tasks can call it when they run on
     * the event thread.
     */
    StatusListener listener;

    /**
     * A relative path of two nested folders with a trailing separator, resolved against
     * findBaseDir's result; File.separator makes it match the host platform.
     */
    private static String cacheDirName = new StringBuilder()
            .append(".studiocache")
            .append(File.separator)
            .append("eldevin")
            .append(File.separator)
            .toString();

    public
    ClearCacheTask(
            final StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void
    run()
    {
        log("Attempting to clear cache.");

        // find the java web start executable
        String javaHome = this.getJavaHome();
        // Null when getJavaHome failed; that failure was already reported, so the javaws stage
        // then ends without a further message.
        String javawsPath = (javaHome == null) ? null
                : new StringBuilder()
                .append(javaHome)
                .append(File.separator).append("bin")
                .append(File.separator).append("javaws")
                .toString();

        // do/while(false) makes a block that break can leave: each break skips ahead to the
        // cache-folder stage rather than ending run, so a failed javaws call does not stop the
        // .eld cleanup.
        do // java web start clear cache
        {
            if (javawsPath == null) // java home not available
            {
                break; // exit early
            }

            // A null from XmlUtil.toPath ends this stage with a message; a path that names no
            // executable fails later, in start(), as an IOException.
            Path javaws = XmlUtil.toPath(javawsPath);
            if (javaws == null)
            {
                this.log("Unable to locate java web start.");
                break; // exit early
            }

            this.log("Clearing Java cache...");

            ArrayList<String> args = new ArrayList<String>();
            args.add(javawsPath);
            args.add("-clearcache");
            ProcessBuilder builder = new ProcessBuilder(args);

            try
            {
                // inheritIO sends the child's output to this process's own console, and waitFor
                // blocks this worker thread until javaws exits; the exit value is not read.
                builder.inheritIO().start().waitFor();
            }
            catch(IOException | SecurityException | InterruptedException ex)
            {
                // A launch failure, a denied launch or an interrupted wait is reported to the
                // listener and ends only this stage.
                this.reportError(ex);
                break; // exit early
            }

            this.log("Cleared Java cache.");
        }
        while (false);

        do // eldevin cache clear
        {
            // Any exception from ensureCacheDir is printed and leaves cacheDir null, so it takes
            // the same not-found path as a missing base directory.
            Path cacheDir = null;
            try
            {
                cacheDir = ClearCacheTask.ensureCacheDir();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if (cacheDir == null)
            {
                this.log("Unable to find the Eldevin cache.");
                break; // exit early
            }

            this.log("Clearing Eldevin cache...");

            // The count of files actually deleted; failures inside are printed and skipped, so a
            // folder where nothing could be removed gives 0, not an error.
            int files = ClearCacheTask.deleteFilesWithSuffix(cacheDir, ".eld");

            this.log("Cleared Eldevin cache.");
            this.log("Removed " + files + " files.");
        }
        while(false);

        // Queued after every message posted above, so onDone reaches the listener last.
        SwingUtilities.invokeLater(new ClearCacheDoneTask(this));
    }

    /**
     * Scans only the direct entries of dir, not subfolders, and deletes each non-directory whose
     * lower-cased name ends with suffix. For example, with .eld, MAP.ELD becomes map.eld and
     * matches, while map.eld.tmp does not. The suffix is compared as given, so it must be lower
     * case. An IOException while opening the directory gives 0, and one on a single file skips
     * only that file.
     */
    private static int
    deleteFilesWithSuffix(
            final Path dir,
            final String suffix)
    {
        int deletions = 0;
        try
        {
            try (DirectoryStream<Path> dstream = Files.newDirectoryStream(dir))
            {
                for (Path file : dstream)
                {
                    if (Files.isDirectory(file) || !Files.exists(file))
                    {
                        continue;
                    }

                    Path fileName = file.getFileName();
                    if (fileName == null)
                    {
                        continue;
                    }

                    String name = fileName.toString().toLowerCase();
                    if (name.endsWith(suffix))
                    {
                        try
                        {
                            Files.delete(file);
                            ++deletions;
                        }
                        catch(IOException | SecurityException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch(IOException | SecurityException ex)
        {
            ex.printStackTrace();
        }

        return deletions;
    }

    /**
     * Returns the cache folder under the base directory only if it is a directory after the create
     * attempt. createDirectories does nothing when the folder already exists, so repeated runs
     * leave existing files alone; null means no base directory or no usable folder.
     */
    private static Path
    ensureCacheDir()
    {
        // find the base directory to store our cache
        Path baseDir = ClearCacheTask.findBaseDir();
        if (baseDir == null)
        {
            return null;
        }

        Path cacheDir = baseDir.resolve(cacheDirName);
        try
        {
            Files.createDirectories(cacheDir);
        }
        catch(SecurityException | IOException ex)
        {
            // ignore whether or not the directories were created,
            // check whether the directory exists as the final check.
        }

        // if the directory exists, we are done. Otherwise return null.
        return Files.isDirectory(cacheDir)
               ? cacheDir
               : null;
    }

    /**
     * Returns the first of APPDATA, USERPROFILE and user.home that names an existing directory.
     * Each attempt is wrapped, so any exception moves on to the next candidate. The empty-string
     * path is used only if it is a directory; otherwise the result is null.
     */
    private static Path
    findBaseDir()
    {
        // try to get the application data directory
        try
        {
            Path appdata = ClearCacheTask.resolveDirIfExists
                    (System.getenv("APPDATA"));
            if (appdata != null)
                return appdata;
        }
        catch(Exception ex)
        {
            // do nothing
        }

        // try to resolve the location using the user's home or user directory
        try
        {
            Path userhome = ClearCacheTask.resolveDirIfExists
                    (System.getenv("USERPROFILE"));
            if (userhome != null)
                return userhome;
        }
        catch(Exception ex)
        {
            // do nothing
        }

        // try to resolve the location using java system properties
        try
        {
            Path resolvedDir = ClearCacheTask.resolveDirIfExists
                    (System.getProperty("user.home"));
            if (resolvedDir != null)
                return resolvedDir;
        }
        catch(Exception ex)
        {
            // do nothing
        }

        // fall back to the path resolved from an empty string
        Path currentDir = XmlUtil.toPath("");
        return Files.isDirectory(currentDir)
               ? currentDir
               : null;
    }

    private static Path
    resolveDirIfExists(
            final String dir)
    {
        if (dir == null || dir.length() == 0)
        {
            return null;
        }

        Path candidate = XmlUtil.toPath(dir);
        return Files.isDirectory(candidate)
               ? candidate
               : null;
    }

    /**
     * Reading java.home can throw SecurityException; that exception is reported to the listener
     * and turned into null, which skips the javaws stage.
     */
    private String
    getJavaHome()
    {
        try
        {
            return System.getProperty("java.home");
        }
        catch(SecurityException ex)
        {
            this.reportError(ex);
            return null;
        }
    }

    private void
    log(
            final String msg)
    {
        SwingUtilities.invokeLater(
                new ClearCacheLogTask(this, msg));
    }

    private void
    reportError(
            final Exception error)
    {
        SwingUtilities.invokeLater(
                new ClearCacheErrorTask(this, error));
    }
}
