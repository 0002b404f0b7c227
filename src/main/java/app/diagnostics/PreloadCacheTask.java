/*
 * Fills the local cache from a remote file server on a worker thread. run fetches a version XML
 * document, reads the file server URL from it, downloads checksums.txt from beside that URL and
 * splits it into FileChecksum entries. It then downloads each listed file whose cached checksum
 * differs and writes it into the cache folder. Each early exit still queues PreloadDoneTask. All
 * listener traffic goes through invokeLater helper tasks, so status, errors and completion arrive
 * on the event thread in the order they were posted.
 */
package app.diagnostics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

public class PreloadCacheTask
        implements Runnable
{
    /**
     * Package-private so that the Preload Done, Error and Log tasks can call it on the event
     * thread.
     */
    StatusListener listener;
    /**
     * Passed to Downloader.download for every cache file; the checksum-list download passes null
     * in its place.
     */
    private CacheOptions options;

    /**
     * The same relative folder that ClearCacheTask and ValidateCacheTask use, so all three tasks
     * work on one cache.
     */
    private static String cacheDirName = new StringBuilder()
            .append(".studiocache")
            .append(File.separator)
            .append("eldevin")
            .append(File.separator)
            .toString();

    public
    PreloadCacheTask(
            final StatusListener listener,
            final CacheOptions options)
    {
        this.listener = listener;
        this.options = options;
    }

    @Override
    public void
    run()
    {
        this.log("Attempting to preload cache.");

        // get version information from the web server
        this.log("Requesting Version Information...");
        // Null after a failure that fetchVersionInfo has already logged, so run only signals
        // completion.
        SuccessResponse versionInfo = this.fetchVersionInfo();
        if (versionInfo == null)
        {
            SwingUtilities.invokeLater(new PreloadDoneTask(this));
            return; // exit early
        }

        // download checksums
        this.log("Retrieving Checksums...");
        // The file server URL from the version response is the base for both checksums.txt and
        // every file download.
        ArrayList<FileChecksum> checksums =
            this.parseChecksums(versionInfo.getFileServer());
        if (checksums == null)
        {
            this.log("Failed to retrieve checksums.");
            SwingUtilities.invokeLater(new PreloadDoneTask(this));
            return; // exit early
        }

        // A breakable block: leaving it early still reaches the final done signal below.
        do // eldevin cache preload
        {
            Path cacheDir = null;
            try
            {
                // Any exception here is printed and leaves cacheDir null, which then takes the
                // not-found path.
                cacheDir = PreloadCacheTask.ensureCacheDir();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            if (cacheDir == null)
            {
                this.log("Unable to find the Eldevin cache.");
                break; // exit early
            }

            this.log("Preloading Eldevin cache...");

            // -1 means an error has already gone out through reportError; neither branch below
            // matches it, so no count is logged.
            int totalDownloads = this.preloadFiles(versionInfo, cacheDir, checksums);
            if (totalDownloads > 0)
            {
                this.log("Downloaded " + totalDownloads + " files.");
            }
            else if (totalDownloads == 0)
            {
                this.log("No files downloaded.");
            }
        }
        while(false);

        // Queued after every message from this run, so the listener gets onDone last.
        SwingUtilities.invokeLater(new PreloadDoneTask(this));
    }

    /**
     * Splits the downloaded text into name=checksum entries. Each pass finds the next '=', takes
     * the name from the start of the line up to it, and takes the checksum from after it to the
     * end of the line, dropping a trailing \r. Trace for "a=1\r\nb=2": '=' is at 1 and the newline
     * at 4; char 3 is \r, so the end is 3, giving a/1. The search resumes at 5, finds '=' at 6 and
     * no newline, and gives b/2 up to the end of the text.
     */
    private ArrayList<FileChecksum>
    parseChecksums(
            final String serverUrl)
    {
        URL checksumsUrl = null;
        try
        {
            URL baseUrl = new URL(serverUrl);
            // URI.resolve replaces the last path segment of the base unless the base ends with a
            // slash, in which case it appends.
            URI resolvedUri =
                    baseUrl.toURI().resolve("checksums.txt");
            checksumsUrl = resolvedUri.toURL();
        }
        catch(MalformedURLException | URISyntaxException ex)
        {
            this.log("Invalid file server");
            return null;
        }

        // Null here has already been logged by downloadBytes.
        byte[] data = this.downloadBytes(checksumsUrl);
        if (data == null)
        {
            return null; // download failed, already reported
        }
        ArrayList<FileChecksum> checksums =
                new ArrayList<FileChecksum>(1);
        Charset charset = null;
        try
        {
            charset = Charset.forName("UTF-8");
        }
        catch(IllegalCharsetNameException | UnsupportedCharsetException ex)
        {
            this.log("Character set not supported!");
            return null;
        }

        String checksumFile = new String(data, charset);
        int index = 0;
        int lineStart = 0;
        // lineStart is set to the search start before indexOf runs, so it marks where the current
        // name begins; the loop ends when no '=' remains, so a trailing newline adds no empty
        // entry.
        while ((index = checksumFile.indexOf("=", (lineStart = index))) != -1)
        {
            int newLine = checksumFile.indexOf("\n", index);
            // The newline lies past the '=', so endOfLine is never before the character after it
            // and substring cannot fail; "a=\r\n" yields an empty checksum.
            int endOfLine = (newLine == -1)
                    ? checksumFile.length()
                    : (checksumFile.charAt(newLine - 1) == '\r') ? (newLine - 1) // windows line ending
                                                                 : newLine; // unix line ending

            String name = checksumFile.substring(lineStart, index);
            ++index; // skip equal sign
            String checksum = checksumFile.substring(index, endOfLine);
            checksums.add(new FileChecksum(name, checksum));

            // stop if this was the last entry
            if (newLine == -1)
            {
                break;
            }

            // continue after the new line
            index = newLine + 1;
        }

        return checksums;
    }

    /**
     * Returns the whole body, or null after logging. ConnectException must be caught before
     * IOException because it is a subclass; this lets a refused connection get its own message.
     */
    private byte[]
    downloadBytes(
            final URL url)
    {
        try
        {
            return Downloader.download(url,
                    false,
                    10,
                    Downloader.bufferSize,
                    null);
        }
        catch(ConnectException ce)
        {
            this.log(new StringBuilder()
                    .append("Unable to connect")
                    .append(System.lineSeparator())
                    .append(ce.toString())
                    .toString());

            return null;
        }
        catch(IOException ie)
        {
            this.log(new StringBuilder()
                    .append("Unable to read")
                    .append(System.lineSeparator())
                    .append(ie.toString())
                    .toString());

            return null;
        }
    }

    /**
     * Runs three steps in order: fetch the XML text, parse it into a Document, then read a
     * SuccessResponse from it. The first null ends the chain with a message for that step, and the
     * catch-all turns any exception from these steps into the same null result.
     */
    private SuccessResponse
    fetchVersionInfo()
    {
        try
        {
            // download version information xml document
            String versionXml = this.fetchVersionXml();
            if (versionXml == null)
            {
                this.log("Reading Version Information: Failed");
                return null; // exit early
            }

            // parse the document
            Document parsedXml = XmlUtil.parseDocument(versionXml);
            if (parsedXml == null)
            {
                this.log("Parsing Version Information: Failed");
                return null; // exit early
            }

            // parse the version response from the document
            SuccessResponse versionInfo = XmlUtil.parseResponse(parsedXml);
            if (versionInfo == null)
            {
                this.log("Parsing Version Response: Failed");
                return null; // exit early
            }

            this.log("Version information loaded successfully");

            return versionInfo;
        }
        catch(Exception e)
        {
            this.log("Reading Version Information: Failed");
        }

        return null;
    }

    /**
     * The URL comes from the diag.gameVersionUrl system property, or the built-in default when it
     * is unset. The response bytes are decoded with the platform default charset, while
     * checksums.txt is read as UTF-8.
     */
    private String
    fetchVersionXml()
    {
        // build url to request version information from
        URL url = null;
        try
        {
            url = new URL(System.getProperty("diag.gameVersionUrl", "https://www.game.example/xml/version"));
        }
        catch(MalformedURLException ex)
        {
            ex.printStackTrace();
            return null;
        }

        // perform download operation, request the version information
        byte[] rawBytes = null;
        try
        {
            rawBytes = Downloader.post(url,
                    null,
                    10);
        }
        catch(ConnectException ce)
        {
            this.log(new StringBuilder()
                    .append("Unable to connect")
                    .append(System.lineSeparator())
                    .append(ce.toString())
                    .toString());

            return null; // exit early
        }
        catch(IOException ie)
        {
            this.log(new StringBuilder()
                    .append("Unable to read")
                    .append(System.lineSeparator())
                    .append(ie.toString())
                    .toString());

            ie.printStackTrace();

            return null; // exit early
        }

        // A null from Downloader.post without an exception gets its own message, apart from
        // connection and read failures.
        if (rawBytes == null)
        {
            this.log("No data was read");
            return null; // exit early
        }

        return new String(rawBytes);
    }

    /**
     * Walks the checksum list in order, downloading each entry whose cached copy is missing or
     * differs, and writes it into cacheDir under its listed name. Returns the number written, or
     * -1 after reporting an unexpected download or write error; files written before the error
     * stay on disk. Entries skipped as current, unresolvable or absent on the server do not count.
     */
    private int
    preloadFiles(
            final SuccessResponse versionInfo,
            final Path cacheDir,
            final ArrayList<FileChecksum> checksums)
    {
        int totalDownloads = 0;

        int checksumsLength = checksums.size();
        for(int i = 0; i < checksumsLength; ++i)
        {
            FileChecksum checksum = checksums.get(i);

            // Thread.interrupted clears the flag as it reads it. Checking before each entry and
            // again after each download lets an interrupt stop the loop before the next write.
            if (Thread.interrupted())
            {
                break; // abort signal
            }

            if (checksum == null)
            {
                continue; // skip blank or invalid lines
            }

            // read the name of the file to download
            String fileName = checksum.getName();
            if (fileName == null)
            {
                continue; // skip invalid entries
            }

            // skip files whose cached checksum already matches
            Path destPath = cacheDir.resolve(fileName);
            // The entry is skipped only when readFile yields a FileChecksum equal in both name and
            // value; any other result, null included, leads to a download.
            FileChecksum cachedChecksum = XmlUtil.readFile(destPath, ".eld");
            if ((cachedChecksum != null) && (checksum.equals(cachedChecksum)))
            {
                continue;
            }

            // build the url for the download operation
            URL url = PreloadCacheTask.buildFileUrl(versionInfo, fileName);
            if (url == null)
            {
                continue; // skip invalid entries
            }

            // The position counts every entry, skipped ones too: the third of ten shows [3/10]
            // even if the first two were already up to date.
            this.log(new StringBuilder()
                .append("Downloading [")
                .append(i + 1)
                .append("/")
                .append(checksumsLength)
                .append("]: ")
                .append(fileName)
                .toString());

            // read the data for the file
            byte[] data = null;
            try
            {
                data = Downloader.download(
                    url,
                    false,
                    10,
                    Downloader.bufferSize,
                    this.options);
            }
            catch(IOException ex)
            {
                // a file missing on the server is skipped
                if (!(ex instanceof FileNotFoundException))
                {
                    // some other unexpected error occurred
                    ex.printStackTrace();
                    this.reportError(ex);
                    // Any IOException other than FileNotFoundException aborts the whole preload.
                    return -1;
                }

                continue; // skip nonexistent files from our checksums list
            }

            if (Thread.interrupted())
            {
                break; // abort signal
            }

            // write the file
            try
            {
                // CREATE with TRUNCATE_EXISTING replaces an old copy in full instead of writing
                // over only its start.
                try (OutputStream output = Files.newOutputStream(destPath,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING))
                {
                     output.write(data);
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                this.reportError(ex);
                return -1;
            }

            // Counted only after the stream has closed without error.
            ++totalDownloads;
        }

        return totalDownloads;
    }

    /**
     * Resolves fileName against the file server URI; on a malformed URL it returns null, which
     * makes preloadFiles skip the entry.
     */
    private static URL
    buildFileUrl(
            final SuccessResponse versionInfo,
            final String fileName)
    {
        URL baseUrl = null;
        try
        {
            baseUrl = new URL(versionInfo.getFileServer());
            URI resolvedUri = baseUrl.toURI().resolve(fileName);
            return resolvedUri.toURL();
        }
        catch (MalformedURLException | URISyntaxException ex)
        {
            return null;
        }
    }

    /**
     * Creates the cache folder under findBaseDir's result if needed and returns it only when it is
     * a directory afterwards; a create failure is left to that final check.
     */
    private static Path
    ensureCacheDir()
    {
        // find the base directory to store our cache
        Path baseDir = PreloadCacheTask.findBaseDir();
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
     * Returns the first existing directory among APPDATA, USERPROFILE and user.home, each tried in
     * its own catch-all. The empty-string path is used last, only if it is a directory; otherwise
     * the result is null.
     */
    private static Path
    findBaseDir()
    {
        // try to get the application data directory
        try
        {
            Path appdata = PreloadCacheTask.resolveDirIfExists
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
            Path userhome = PreloadCacheTask.resolveDirIfExists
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
            Path resolvedDir = PreloadCacheTask.resolveDirIfExists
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

    /**
     * Null or empty input, and any path that is not an existing directory, give null, so
     * findBaseDir moves on to its next candidate.
     */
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
     * Hands the message to the event thread rather than calling the listener from this worker
     * thread.
     */
    private void
    log(
            final String msg)
    {
        SwingUtilities.invokeLater(
                new PreloadLogTask(this, msg));
    }

    /**
     * Same hand-off as log, but the listener receives the exception through onError.
     */
    private void
    reportError(
            final Exception error)
    {
        SwingUtilities.invokeLater(
                new PreloadErrorTask(this, error));
    }
}
