package com.jalrorel.game.revival2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RemoteScores against the score server stand-in in stubs/ (Robolectric, because Util's class init draws). */
@RunWith(RobolectricTestRunner.class)
public class RemoteScoresTest {
    private ScoreServer server;
    private String url;
    private final String[] names = new String[10];
    private final int[] scores = new int[10];

    @Before
    public void startServer() throws Exception {
        server = ScoreServer.start(0);
        url = "http://127.0.0.1:" + server.port() + "/scores";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sentScoreComesBackAtItsPlace() {
        assertArrayEquals(new int[]{1, 1, 300, 300}, RemoteScores.fetchPlayerStats(url, 2, "ann", "5", 300));
        assertArrayEquals(new int[]{2, 2, 200, 300}, RemoteScores.fetchPlayerStats(url, 2, "bob", "5", 200));
        assertArrayEquals(new int[]{1, 3, 500, 500}, RemoteScores.fetchPlayerStats(url, 2, "cid", "7", 500));
        // a lower score keeps the player's best; another game's score stays out of this table
        assertArrayEquals(new int[]{3, 3, 200, 500}, RemoteScores.fetchPlayerStats(url, 2, "bob", "6", 100));
        RemoteScores.fetchPlayerStats(url, 3, "dan", "1", 900);

        assertEquals(10, RemoteScores.fetchTextScores(url, 2, "scores", 10, 0, 0, 0, names, scores));
        assertArrayEquals(new String[]{"cid", "ann", "bob", "---"}, Arrays.copyOf(names, 4));
        assertArrayEquals(new int[]{500, 300, 200, 0}, Arrays.copyOf(scores, 4));

        String[] two = new String[2];
        assertEquals(2, RemoteScores.fetchTextScores(url, 2, "scores", 2, 0, 0, 0, two, new int[2]));
        assertArrayEquals(new String[]{"cid", "ann"}, two);
    }

    @Test
    public void badChecksumIsRefused() throws Exception {
        // the checksum of another score is refused and nothing is kept
        assertEquals(403, send("eve", 999, Checksum.compute("eve25998")));
        RemoteScores.fetchTextScores(url, 2, "scores", 10, 0, 0, 0, names, scores);
        assertEquals("---", names[0]);
        // the same encoding with the right checksum is kept
        assertEquals(200, send("eve", 999, Checksum.compute("eve25999")));
        RemoteScores.fetchTextScores(url, 2, "scores", 10, 0, 0, 0, names, scores);
        assertEquals("eve", names[0]);
        assertEquals(999, scores[0]);
    }

    @Test
    public void serverDownGivesPadding() {
        server.stop();
        assertEquals(10, RemoteScores.fetchTextScores(url, 2, "scores", 10, 0, 0, 0, names, scores));
        for (int i = 0; i < 10; i++) {
            assertEquals("---", names[i]);
            assertEquals(0, scores[i]);
        }
        assertNull(RemoteScores.fetchPlayerStats(url, 2, "ann", "5", 300));
    }

    // Sends a game 2, session "5" submission encoded as RemoteScores.fetchPlayerStats does.
    private int send(String player, int score, String checksum) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(1);
        dos.writeInt(2);
        dos.writeUTF(player);
        dos.writeUTF("5");
        dos.writeInt(score);
        dos.writeUTF(checksum);
        dos.close();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                url + GameState.toUrlParam(new String(GameState.scramble(baos.toByteArray())))).openConnection();
        int status = conn.getResponseCode();
        conn.disconnect();
        return status;
    }
}
