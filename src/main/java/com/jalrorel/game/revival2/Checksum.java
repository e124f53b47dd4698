package com.jalrorel.game.revival2;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The checksum sent with a score (RemoteScores) and appended to an SMS (Placement): the CRC-32
 * (java.util.zip.CRC32, as in zip) of the text's UTF-8 bytes, written as 8 lower-case hex digits
 * with leading zeros. "123456789" gives "cbf43926". The score server stub checks it the same way.
 */
final class Checksum {
    static String compute(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        String hex = Long.toHexString(crc.getValue());
        return "00000000".substring(hex.length()) + hex;
    }
}
