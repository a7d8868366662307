import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the score server of the Golden Fish Internet Corner, which can't be had here. It
 * listens on 127.0.0.1 at the port given on its command line, takes the score that postScore sends
 * to /goldenfish/ssc.php (the emulator reaches it as its HTTP proxy), prints it, and thanks the
 * player by name.
 */
public class ScoreServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/goldenfish/ssc.php", new ScoreServer());
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        // The game escapes each character as % and its code, so the codes are read as Latin-1.
        Map<String, String> form = new HashMap<String, String>();
        for (String field : read(exchange.getRequestBody()).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "ISO-8859-1"));
        }
        String name = form.get("k");
        String score = form.get("p");
        String reply;
        if (name == null || name.length() == 0) {
            reply = "No name was given, so the score was not taken.";
        } else if (score == null || !score.matches("-?[0-9]+")) {
            reply = "The score is not a number, so it was not taken.";
        } else {
            System.out.println(name + " scored " + score + " in " + form.get("o") + " hours");
            reply = "Thank you, " + name + "! Your score of " + score + " points was taken.";
        }
        byte[] body = reply.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("ISO-8859-1");
    }
}
