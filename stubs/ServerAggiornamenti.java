// Stand-in for the author's update server, ari-assistant.example: serves the files below stubs/
// (ARI/ari.txt holds the newest version) on localhost, also to requests in proxy form, so that
// A.R.I. reaches it through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
// Start: java stubs/ServerAggiornamenti.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServerAggiornamenti {
    public static void main(String[] args) throws Exception {
        Path cartella = Path.of("stubs").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", scambio -> {
            Path file = cartella.resolve(scambio.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(cartella) && Files.isRegularFile(file)) {
                byte[] corpo = Files.readAllBytes(file);
                scambio.sendResponseHeaders(200, corpo.length);
                scambio.getResponseBody().write(corpo);
            } else {
                scambio.sendResponseHeaders(404, -1);
            }
            scambio.close();
        });
        server.start();
    }
}
