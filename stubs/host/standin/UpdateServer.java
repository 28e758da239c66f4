/*
 * Stand-in for the vendor's update server: a real HTTPS server on this machine, port 443, with its
 * own certificate for updates.vendor.example (keys/server.p12), serving the files of one folder
 * under /downloads/. The app's JVM resolves the name to 127.0.0.1 (hosts) and trusts the
 * certificate (keys/trust.p12). Run alone, from the checkout: java stubs/host/standin/UpdateServer.java FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private UpdateServer() {}

  /** Serves folder; keys is the folder of server.p12. */
  public static HttpsServer start(File folder, File keys) throws Exception {
    char[] password = "android".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(new File(keys, "server.p12"))) {
      store.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/downloads/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath().substring("/downloads/".length()));
      if (file.getName().isEmpty() || !file.isFile() || !file.getParentFile().equals(folder)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
          Files.copy(file.toPath(), body);
        }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] arguments) throws Exception {
    File folder = new File(arguments[0]).getCanonicalFile();
    start(folder, new File("stubs/host/keys"));
    System.out.println("Serving " + folder + " at https://updates.vendor.example/downloads/");
  }
}
