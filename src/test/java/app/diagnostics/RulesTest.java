/*
 * Checks the rules the jobs rest on: reading the version reply, finding XML elements by path,
 * hashing and reading cache files, comparing checksums, choosing byte units, and parsing the
 * checksum file with either line ending.
 */
package app.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/** The rules the jobs rest on: the version reply, checksums and their file, and sizes. */
class RulesTest {

  @TempDir
  Path temp;

  @Test
  void parseResponseReadsOnlyASuccessRoot() {
    SuccessResponse success = XmlUtil.parseResponse(XmlUtil.parseDocument(
        "<success><fileserver>http://h/files</fileserver><codebase>http://h/cb/</codebase></success>"));
    // A trailing slash is added to the file server address; the codebase already has one and stays
    // unchanged.
    assertEquals("http://h/files/", success.getFileServer());
    assertEquals("http://h/cb/", success.getCodebase());
    // Any root other than success, error replies included, yields null.
    assertNull(XmlUtil.parseResponse(XmlUtil.parseDocument("<error><code>3</code></error>")));
    assertNull(XmlUtil.parseResponse(XmlUtil.parseDocument("<other/>")));
  }

  @Test
  void findElementsSearchesEverySiblingThatMatchesThePath() {
    // The path a/b is followed under every a sibling, so both b elements are found.
    List<?> found = new XmlUtil("a", "b").findElements(
        XmlUtil.parseDocument("<r><a><b/></a><a><b/></a></r>").getDocumentElement().getChildNodes());
    assertEquals(2, found.size());
    assertEquals("b", ((Node) found.get(1)).getNodeName());
  }

  @Test
  void readFileHashesContentAndChecksTheExtension() throws Exception {
    // The standard MD5 test value for "abc".
    assertEquals("900150983cd24fb0d6963f7d28e17f72", XmlUtil.md5Hex("abc".getBytes("UTF-8")));
    Path file = Files.writeString(temp.resolve("Map.ELD"), "abc");
    // The upper-case extension still matches ".eld", and the name keeps its case.
    assertEquals(new FileChecksum("Map.ELD", "900150983cd24fb0d6963f7d28e17f72"),
        XmlUtil.readFile(file, ".eld"));
    assertNull(XmlUtil.readFile(file, ".jar"));
    // A missing file yields null rather than an exception.
    assertNull(XmlUtil.readFile(temp.resolve("missing.eld"), ".eld"));
  }

  @Test
  void fileChecksumsMatchOnNameAndValue() {
    FileChecksum checksum = new FileChecksum("a.eld", "01");
    assertEquals(new FileChecksum("a.eld", "01"), checksum);
    assertNotEquals(new FileChecksum("a.eld", "02"), checksum);
    assertNotEquals(new FileChecksum("b.eld", "01"), checksum);
  }

  @Test
  void byteUnitPicksTheLargestFittingUnit() {
    // Sizes below 1000 bytes still use kilobytes: 500 becomes "0.5".
    assertEquals(ByteUnit.KILOBYTE, ByteUnit.forBytes(500));
    assertEquals("0.5", ByteUnit.KILOBYTE.format(500));
    assertEquals(ByteUnit.MEGABYTE, ByteUnit.forBytes(1500000));
    assertEquals("1.5", ByteUnit.MEGABYTE.format(1500000));
    assertEquals(ByteUnit.GIGABYTE, ByteUnit.forBytes(2000000000L));
  }

  @Test
  void checksumFilesParseWithEitherLineEnding() throws Exception {
    Path folder = Files.createDirectories(temp.resolve("files"));
    SuccessResponse version = XmlUtil.parseResponse(XmlUtil.parseDocument(
        "<success><fileserver>" + folder.toUri() + "</fileserver></success>"));
    // Both parseChecksums methods are private and are reached through reflection; the validate job
    // takes the whole reply, the preload job just the file server address.
    Method validate = ValidateCacheTask.class.getDeclaredMethod("parseChecksums", SuccessResponse.class);
    Method preload = PreloadCacheTask.class.getDeclaredMethod("parseChecksums", String.class);
    validate.setAccessible(true);
    preload.setAccessible(true);
    List<FileChecksum> expected = List.of(new FileChecksum("a.eld", "01"), new FileChecksum("b.eld", "02"));
    // CRLF without a final newline and LF with one must both give the same two entries.
    for (String text : new String[] {"a.eld=01\r\nb.eld=02", "a.eld=01\nb.eld=02\n"}) {
      Files.writeString(folder.resolve("checksums.txt"), text);
      assertEquals(expected, validate.invoke(new ValidateCacheTask(null), version), text);
      assertEquals(expected, preload.invoke(new PreloadCacheTask(null, null), version.getFileServer()), text);
    }
  }

}
