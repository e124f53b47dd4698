/*
 * Checks Util's text table formatting and row wrapping under Robolectric; the tests write into the
 * shared static textTable.
 */
package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
    @Test
    public void formatsEachArgumentKind() {
        Util.textTable.put(new Short((short) 9001), Util.toChars("Gold"));
        // A Short argument is looked up in textTable, so %3 gives "Gold"; "50%" and "%9", which
        // has no argument, stay as written.
        Util.textTable.put(new Short((short) 9000), Util.toChars("%0 %1 %2 %3 %4 50% %9"));
        Object[] args = {"Ann", new Integer(-12), new Byte((byte) 7), new Short((short) 9001), Util.toChars("x_y")};
        assertEquals("Ann -12 7 Gold x_y 50% %9", Util.joinText(Util.formatText((short) 9000, args)));
        assertEquals("", Util.getString((short) 9999));
    }

    @Test
    public void wrapsAtSpacesAndBreaks() {
        short[] t = Util.toChars("aaa bbb cc_d");
        // The underscore forces a break and is not printed.
        assertEquals(3, Util.countRows(t, 7));  // "aaa bbb" / "cc" / "d"
        assertEquals(4, Util.countRows(t, 5));  // "aaa" / "bbb" / "cc" / "d"
        assertEquals(2, Util.countRows(Util.toChars("abcdefgh"), 4));
        // Text that fits the width gives null; text too wide is cut to whole characters.
        assertNull(Util.clipText("abc", 3 * Util.charWidth));
        assertEquals("ab", Util.clipText("abc", 2 * Util.charWidth + 1));
    }
}
