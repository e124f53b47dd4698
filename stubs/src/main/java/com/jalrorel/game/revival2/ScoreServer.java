package com.jalrorel.game.revival2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's online score server, run on this machine (the real server's address is
 * hidden). RemoteScores reaches it through GameState.scoreUrl, the system property
 * revival2.scoreUrl (default http://127.0.0.1:8642/scores). It keeps, in memory, each player's
 * best score per game id; a submission names no table, so the table parameter is not looked at.
 * - GET /scores?view=text_scores&game_id=G&top_count=N...: "name|score" lines, the best scores of
 *   game G, best first, at most N (above_count, below_count and record_id are not used).
 * - GET /scores?data=...: GameState.scramble and toUrlParam undone, the fields read in
 *   RemoteScores.fetchPlayerStats' order. A checksum that Checksum.compute does not give is
 *   refused with 403 and nothing is kept. Otherwise the score is kept and the reply is
 *   "place|players|best|top": the player's place in game G (1 = best, ties share a place), the
 *   number of players of game G, the player's best score and game G's top score.
 */
final class ScoreServer {
    private final HttpServer server;
    private final Map<Integer, Map<String, Integer>> games = new HashMap<>();

    private ScoreServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on the port (0 = any free port). */
    static ScoreServer start(int port) throws IOException {
        ScoreServer scoreServer = new ScoreServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        scoreServer.server.createContext("/scores", scoreServer::handle);
        scoreServer.server.start();
        return scoreServer;
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    // The default executor runs every exchange on one thread, so the tables need no lock.
    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String body;
        try {
            if ("text_scores".equals(query.get("view"))) {
                body = table(Integer.parseInt(query.get("game_id")), Integer.parseInt(query.get("top_count")));
            } else {
                body = submit(unscramble(query.get("data")));
                if (body == null) {
                    status = 403;
                    body = "bad checksum\n";
                }
            }
        } catch (Exception e) {
            status = 400;
            body = "bad request\n";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String table(int gameId, int topCount) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(games.getOrDefault(gameId, new HashMap<>()).entrySet());
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(topCount, list.size()); i++) {
            sb.append(list.get(i).getKey()).append('|').append(list.get(i).getValue()).append('\n');
        }
        return sb.toString();
    }

    // Undoes GameState.scramble: two hex digits per byte, each byte xor (i * 31 + 7).
    private static byte[] unscramble(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) ^ (i * 31 + 7));
        }
        return data;
    }

    // Returns the reply line, or null when the checksum is wrong.
    private String submit(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readInt(); // protocol version
        int gameId = in.readInt();
        String player = in.readUTF();
        String session = in.readUTF();
        int score = in.readInt();
        if (!Checksum.compute(player + gameId + session + score).equals(in.readUTF())) {
            return null;
        }
        Map<String, Integer> scores = games.computeIfAbsent(gameId, k -> new HashMap<>());
        scores.merge(player, score, Math::max);
        int best = scores.get(player);
        int place = 1;
        int top = best;
        for (int playerBest : scores.values()) {
            place += playerBest > best ? 1 : 0;
            top = Math.max(top, playerBest);
        }
        return place + "|" + scores.size() + "|" + best + "|" + top + "\n";
    }

    public static void main(String[] args) throws IOException {
        ScoreServer scoreServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("score server at http://127.0.0.1:" + scoreServer.port() + "/scores");
    }
}
