/*
 * STAND-IN, not the real servers: a small local replacement for the game's web and file server and
 * for the game host, so the diagnostics and cache jobs can run on this machine.
 *
 *   java stubs/GameServerStub.java <folder> [httpPort=8080] [hostAddress=127.0.0.2]
 *
 * HTTP on 127.0.0.1:<httpPort>:
 *   POST /xml/version          <success> naming this server's /files/ and /codebase/ addresses
 *   GET  /files/checksums.txt  name=md5hex lines for the .eld files in <folder>
 *   GET  /files/<name>         a file of <folder>
 *   GET  /codebase/gbloader.jar  <folder>/gbloader.jar
 * TCP on <hostAddress>:7778: accepts connections and closes them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.stream.Stream;

public class GameServerStub {

  public static void main(String[] args) throws IOException {
    Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
    String hostAddress = args.length > 2 ? args[2] : "127.0.0.2";
    String base = "http://127.0.0.1:" + port + "/";

    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/xml/version", ex -> {
      if (!"POST".equals(ex.getRequestMethod())) {
        send(ex, 405, new byte[0]);
        return;
      }
      String xml = "<success><fileserver>" + base + "files/</fileserver><codebase>" + base
          + "codebase/</codebase></success>";
      send(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
    });
    http.createContext("/files/", ex -> {
      String name = ex.getRequestURI().getPath().substring("/files/".length());
      if (name.equals("checksums.txt")) {
        send(ex, 200, checksums(folder).getBytes(StandardCharsets.UTF_8));
      } else {
        sendFile(ex, folder, name);
      }
    });
    http.createContext("/codebase/gbloader.jar", ex -> sendFile(ex, folder, "gbloader.jar"));
    http.createContext("/", ex -> send(ex, 404, new byte[0]));
    http.start();

    ServerSocket host = new ServerSocket(7778, 50, InetAddress.getByName(hostAddress));
    Thread accepter = new Thread(() -> {
      while (true) {
        try (Socket client = host.accept()) {
          // Waits for the client to close, then resets, so neither side keeps port 7778 in
          // TIME_WAIT and a second check can bind it again at once.
          client.setSoTimeout(30000);
          while (client.getInputStream().read() != -1) {
            // discard
          }
          client.setSoLinger(true, 0);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    accepter.start();
    System.out.println("Stand-in serving " + folder + " at " + base + ", game host at " + hostAddress
        + ":7778");
  }

  private static String checksums(Path folder) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (Stream<Path> files = Files.list(folder)) {
      for (Path file : (Iterable<Path>) files.sorted()::iterator) {
        String name = file.getFileName().toString();
        if (Files.isRegularFile(file) && name.toLowerCase().endsWith(".eld")) {
          sb.append(name).append('=').append(md5Hex(Files.readAllBytes(file))).append('\n');
        }
      }
    }
    return sb.toString();
  }

  private static String md5Hex(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void sendFile(HttpExchange ex, Path folder, String name) throws IOException {
    Path file = folder.resolve(name).normalize();
    if (!"GET".equals(ex.getRequestMethod()) || !folder.equals(file.getParent())
        || !Files.isRegularFile(file)) {
      send(ex, 404, new byte[0]);
      return;
    }
    send(ex, 200, Files.readAllBytes(file));
  }

  private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

}
