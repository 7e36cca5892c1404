// Stand-in for the game's server, on this machine only. GET /Test answers the /Test superstar
// file beside this source (stubs/server/Test); GET /leaderboard?name=...&value=... keeps the
// name and score sent, in memory, and answers the best twenty as ScoreCanvas reads them.
// Run from the repository's root: java stubs/server/GameServer.java [port], 8720 by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GameServer {
    /** Rows as sent, oldest first: the sort below is stable, so older rows stay above ties. */
    private final List<Object[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8720;
        start(port);
        System.out.println("Game server stand-in on http://localhost:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Test", exchange -> answer(exchange, 200, Files.readAllBytes(Paths.get("stubs/server/Test"))));
        server.createContext("/leaderboard", game::leaderboard);
        server.start();
        return server;
    }

    private synchronized void leaderboard(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = null;
        Integer score = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("name=")) {
                name = decodeName(pair.substring(5));
            } else if (pair.startsWith("value=")) {
                score = Integer.valueOf(pair.substring(6));
            }
        }
        if (name == null || score == null) {
            answer(exchange, 400, new byte[0]);
            return;
        }
        boolean known = false;
        for (Object[] row : rows) {
            known |= row[0].equals(name) && row[1].equals(score);
        }
        if (!known) {
            rows.add(new Object[] {name, score});
        }
        rows.sort(Comparator.comparingInt((Object[] row) -> -(Integer) row[1]));
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < rows.size() && i < 20; i++) {
            body.append(rows.get(i)[1]).append(' ');
            for (char c : ((String) rows.get(i)[0]).toCharArray()) {
                body.append(String.format("&#x%04X;", (int) c));
            }
            body.append('\n');
        }
        answer(exchange, 200, body.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** The game sends each character as %XXXX; with four hex digits. */
    static String decodeName(String encoded) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i + 6 <= encoded.length() && encoded.charAt(i) == '%'; i += 6) {
            name.append((char) Integer.parseInt(encoded.substring(i + 1, i + 5), 16));
        }
        return name.toString();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
