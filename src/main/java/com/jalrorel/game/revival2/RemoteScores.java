/*
 * Exchanges scores with a server over HTTP GET and swallows any exception after printing its
 * trace. fetchTextScores requests a text table and parses name|score lines into the caller's
 * arrays. fetchPlayerStats packs a binary record, passes it through GameState helpers into the
 * URL, and reads back one line of four pipe-separated integers. Both decode the response with
 * readChar, a UTF-8 reader for one- to three-byte sequences.
 */
package com.jalrorel.game.revival2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RemoteScores
{
    /**
     * Written first in every player-stats payload.
     */
    private static int protocolVersion = 1;

    // Reads one UTF-8 encoded character of up to three bytes, or -1 at the end of the stream.
    private static int readChar(InputStream in) throws IOException {
        int ch = in.read();
        if (ch == -1) {
            return -1;
        }
        ch &= 0xFF;
        if (ch < 128) {
            return ch;
        }
        if (ch < 224) {
            // Two-byte sequence: lead bytes below 224. For example, 0xC3 0xA9 gives (3 << 6) |
            // 0x29 = 0xE9.
            return ((ch & 0x1F) << 6) | (in.read() & 0x3F);
        }
        // Lead bytes of 224 and above are read as three-byte sequences, keeping the lead's low
        // four bits.
        return ((ch & 0xF) << 12) | (((in.read() & 0x3F) << 6) | (in.read() & 0x3F));
    }

    /**
     * Returns the larger of the lines parsed and topCount, so both arrays need that many slots.
     * Example: three lines with topCount 5 fill slots 0 to 2, pad slots 3 and 4, and return 5.
     * Seven lines return 7.
     */
    public static int fetchTextScores(String url, int gameId, String table, int topCount, int recordId,
                                      int aboveCount, int belowCount, String[] outNames, int[] outScores) {
        int count = 0;
        try {
            DataStore conn = (DataStore) HttpConnector.openConnection(
                    url + "?table=" + table + "&game_id=" + gameId + "&top_count=" + topCount
                            + "&above_count=" + aboveCount + "&below_count=" + belowCount
                            + "&record_id=" + recordId + "&view=text_scores",
                    1);
            // Sets the HTTP request method, and setRequestProperty sets a request header. Both must run
            // before openStream connects.
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");
            InputStream in = conn.openStream();
            // Any status other than 200 leaves count at 0, so every slot up to topCount is padded.
            if (conn.getResponseCode() == 200) {
                count = 0;
                // Each line has the form "name|score".
                while (true) {
                    // An empty line ends parsing in the same way the end of the stream does.
                    String line = readLine(in, '\n');
                    if (line == null) {
                        break;
                    }
                    String[] parts = Util.split(line, '|');
                    outNames[count] = parts[0];
                    // A line without a '|' or with a non-numeric score throws. The catch keeps the
                    // entries already stored, and padding continues from count.
                    outScores[count] = Integer.parseInt(parts[1]);
                    count++;
                }
            }
            in.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pad the remaining slots with placeholder entries.
        if (count < topCount) {
            while (count < topCount) {
                outNames[count] = "---";
                outScores[count] = 0;
                count++;
            }
        }
        return count;
    }

    // Returns null for an empty line or a read error.
    private static String readLine(InputStream in, char delim) {
        String line = "";
        try {
            while (true) {
                int ch = readChar(in);
                if (ch == -1) {
                    break;
                }
                // The delimiter is consumed but not kept in the line.
                if (ch == delim) {
                    break;
                }
                line = line + (char) ch;
            }
        } catch (Exception e) {
            line = null;
        }
        if (line == null || line.equals("")) {
            line = null;
        }
        return line;
    }

    /**
     * Returns the four integers from the first response line, or null on a non-200 status or any
     * error. The checksum covers the concatenated text, e.g. player "ab", gameId 7, session "s"
     * and score 120 give "ab7s120".
     */
    public static int[] fetchPlayerStats(String url, int gameId, String player, String session, int score) {
        int[] stats = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(protocolVersion);
            dos.writeInt(gameId);
            dos.writeUTF(player);
            dos.writeUTF(session);
            dos.writeInt(score);
            dos.writeUTF(Checksum.compute(player + gameId + session + score));
            dos.close();
            byte[] payload = baos.toByteArray();
            DataStore conn = (DataStore) HttpConnector.openConnection(
                    url + GameState.toUrlParam(new String(GameState.scramble(payload))),
                    1);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");
            InputStream in = conn.openStream();
            if (conn.getResponseCode() == 200) {
                stats = new int[4];
                StringBuffer sb = new StringBuffer();
                int ch;
                // Only the first line is read, up to a newline or the end of the stream.
                while ((ch = readChar(in)) != '\n' && ch != -1) {
                    sb.append((char) ch);
                }
                String[] parts = Util.split(sb.toString(), '|');
                // Fewer than four fields, or a non-number, throws, and the catch returns null.
                for (int i = 0; i < 4; i++) {
                    stats[i] = Integer.parseInt(parts[i]);
                }
                sb.delete(0, sb.length());
            }
            in.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            stats = null;
        }
        return stats;
    }
}
