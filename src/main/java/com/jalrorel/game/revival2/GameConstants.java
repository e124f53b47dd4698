/*
 * Holds shared mutable byte settings and a fixed table of 29 six-element short rows; the table
 * reads three of those settings once, when the class is initialized.
 */
package com.jalrorel.game.revival2;

public class GameConstants {
    /**
     * These byte fields are non-final, so any code that can see them may change them, and a byte
     * caps each at 127.
     */
    public static byte largeSize = 25;
    public static byte smallSize = 14;
    /**
     * Protected static fields here are visible across the whole package, not only to subclasses;
     * gap, margin, padding and spacing are not read anywhere in this class.
     */
    protected static byte baseSpeed = (byte)0;
    protected static byte gap = (byte)10;
    protected static byte margin = (byte)32;
    protected static byte padding = (byte)20;
    protected static byte spacing = (byte)20;
    /**
     * Static initializers run in textual order, so the fields above are already set and the tenth
     * row, index 9, becomes {0, 0, 14, 25, 0, 0}. Later writes to smallSize, largeSize or
     * baseSpeed do not change that row. The final modifier fixes only the outer array reference,
     * so callers can still overwrite entries.
     */
    public static final short[][] spriteFrames = new short[][]{new short[]{(short)0, (short)0, (short)62, (short)32, (short)6, (short)2}, new short[]{(short)0, (short)0, (short)62, (short)52, (short)6, (short)3}, new short[]{(short)0, (short)0, (short)48, (short)48, (short)8, (short)4}, new short[]{(short)124, (short)208, (short)62, (short)52, (short)4, (short)3}, new short[]{(short)124, (short)96, (short)62, (short)32, (short)1, (short)2}, new short[]{(short)72, (short)90, (short)18, (short)18, (short)3, (short)1}, new short[]{(short)48, (short)144, (short)48, (short)48, (short)6, (short)4}, new short[]{(short)0, (short)96, (short)62, (short)32, (short)2, (short)2}, new short[]{(short)0, (short)40, (short)36, (short)40, (short)2, (short)1}, new short[]{(short)0, (short)0, smallSize, largeSize, baseSpeed, (short)0}, new short[]{(short)0, (short)120, (short)18, (short)12, (short)4, (short)1}, new short[]{(short)0, (short)0, (short)40, (short)40, (short)4, (short)1}, new short[]{(short)0, (short)132, (short)18, (short)12, (short)4, (short)1}, new short[]{(short)618, (short)40, (short)14, (short)14, (short)1, (short)1}, new short[]{(short)104, (short)40, (short)50, (short)8, (short)1, (short)1}, new short[]{(short)72, (short)40, (short)8, (short)50, (short)4, (short)1}, new short[]{(short)264, (short)199, (short)30, (short)18, (short)1, (short)2}, new short[]{(short)94, (short)168, (short)94, (short)48, (short)4, (short)2}, new short[]{(short)104, (short)72, (short)14, (short)14, (short)2, (short)1}, new short[]{(short)248, (short)260, (short)44, (short)26, (short)2, (short)3}, new short[]{(short)248, (short)192, (short)62, (short)32, (short)1, (short)2}, new short[]{(short)132, (short)80, (short)36, (short)64, (short)1, (short)1}, new short[]{(short)354, (short)260, (short)14, (short)24, (short)3, (short)3}, new short[]{(short)0, (short)0, (short)76, (short)76, (short)1, (short)6}, new short[]{(short)0, (short)0, (short)80, (short)94, (short)7, (short)5}, new short[]{(short)214, (short)156, (short)34, (short)26, (short)1, (short)3}, new short[]{(short)276, (short)156, (short)34, (short)26, (short)1, (short)3}, new short[]{(short)338, (short)156, (short)34, (short)26, (short)1, (short)3}, new short[]{(short)334, (short)284, (short)26, (short)14, (short)1, (short)3}};
}
