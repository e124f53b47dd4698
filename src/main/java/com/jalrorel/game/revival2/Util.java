package com.jalrorel.game.revival2;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Text, drawing, random numbers, bits, resources and a few game globals.
 *
 * Texts are kept as glyph codes: a code is the index of its char in charSet. The text bank is
 * the asset dat/text (lines "id=text", see loadTable); '_' breaks a line and %0..%9 insert the
 * format arguments. Text is drawn with the machine's font, one char per charWidth cell; the
 * player markers U+2000.. and the icons of ICONS are drawn as small coloured shapes.
 */
final class Util {
    /** '1' must be followed by the nine other digits: the input grid takes these ten chars. */
    static final String charSet = " 1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + ".,:;!?'\"-+*/%()[]{}<>=_$~#&@|\\^`\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009";
    private static final String ICONS = "$~{}[];";
    private static final int[] ICON_COLORS = {
            0xFFD700, 0x40C040, 0x4080FF, 0xA0522D, 0xB0B0B0, 0xE04040, 0xC060E0};
    private static final String[] SYLLABLES = {"ar", "bel", "cor", "dan", "el", "fen", "gar", "hal", "is", "kor",
            "lan", "mir", "nor", "os", "ra", "tel"};

    static final Hashtable textTable = new Hashtable();
    static final Hashtable missionTable = new Hashtable();
    private static boolean textLoaded;
    static short titleTextId;

    static int charWidth;
    static byte charHeight;
    static int lineHeight;
    static boolean useFontMetrics;

    static {
        FontMetrics.load();
        charWidth = FontMetrics.stringWidth("0");
        charHeight = (byte) Math.ceil(FontMetrics.paint.descent() - FontMetrics.paint.ascent());
        lineHeight = (int) Math.ceil(FontMetrics.paint.getFontSpacing());
    }

    /** Per frame style: the fill colour, then the border colour. */
    static final int[][] frameColors = {{0x1C2E5A, 0x5A78C0}, {0x5A1C1C, 0xC05A5A}, {0x1C4A24, 0x5AB46A},
            {0x3A3024, 0x9C8458}, {0x3C1C5A, 0x9A6AC8}};
    /** Where sprite 28 sits on a unit icon: its bottom-right corner. */
    static final int iconOffsetX = GameConstants.spriteFrames[2][2] - GameConstants.spriteFrames[28][2];
    static final int iconOffsetY = GameConstants.spriteFrames[2][3] - GameConstants.spriteFrames[28][3];

    /** Sprite sheet N is dat/img<N>.png; null until loaded. */
    static final GameImage[] imageCache = new GameImage[7];
    /** The screens draw into this buffer and blit it; it covers the display in either orientation. */
    static final GameImage backBuffer;
    static final Graphics backGraphics;

    static {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int size = Math.max(dm.widthPixels, dm.heightPixels);
        backBuffer = GameImage.create(size, size);
        backGraphics = backBuffer.getGraphics();
    }

    static GameImage marqueeImage;
    static boolean tickerReset;

    private static final Random random = new Random();

    static int planetNumber;
    static int bonus;
    static byte soundSetting;
    static int mapSeed;
    static int lastMapSeed = Integer.MIN_VALUE;
    static int boardId;
    static Object cache;

    // ---- text

    /** The glyph codes of a text; an absent id gives no codes. */
    static short[] getText(short id) {
        if (!textLoaded) {
            try {
                loadTable("text", textTable);
                textLoaded = true;
            } catch (Exception e) {
                // no app context yet: the bank is read on a later call
            }
        }
        short[] text = (short[]) textTable.get(new Short(id));
        return text == null ? new short[0] : text;
    }

    static String getString(short id) {
        return joinText(getText(id));
    }

    static short[] toChars(String s) {
        short[] codes = new short[s.length()];
        for (int i = 0; i < codes.length; i++) {
            // a char outside charSet becomes a space
            codes[i] = (short) Math.max(0, charSet.indexOf(s.charAt(i)));
        }
        return codes;
    }

    static String joinText(short[] codes) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            b.append(charSet.charAt(codes[i]));
        }
        return b.toString();
    }

    /** %n takes args[n]: a Short inserts that text, short[] its codes, anything else its value. */
    static short[] formatText(short id, Object[] args) {
        String s = getString(id);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int n = c == '%' && args != null && i + 1 < s.length() ? Character.digit(s.charAt(i + 1), 10) : -1;
            if (n >= 0 && n < args.length) {
                Object a = args[n];
                b.append(a instanceof Short ? getString(((Short) a).shortValue())
                        : a instanceof short[] ? joinText((short[]) a) : String.valueOf(a));
                i++;
            } else {
                b.append(c);
            }
        }
        return toChars(b.toString());
    }

    /** A site or star name made from a number; the same number gives the same name. */
    static short[] nameFromNumber(int n) {
        StringBuffer b = new StringBuffer();
        int rest = n & 0x7FFFFFFF;
        do {
            b.append(SYLLABLES[rest % SYLLABLES.length]);
            rest /= SYLLABLES.length;
        } while (rest > 0 && b.length() < 7);
        b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
        return toChars(b.toString());
    }

    static short[] randomName() {
        return nameFromNumber(randomRange(0, 0xFFFF));
    }

    static void logEvent(short id) {
        Log.i("game", getString(id));
    }

    /** Null when s fits in width pixels, otherwise s cut to that width. */
    static String clipText(String s, int width) {
        return s.length() * charWidth <= width ? null : s.substring(0, width / charWidth);
    }

    static short[] joinWith(short[] a, short[] b, String separator) {
        short[] sep = toChars(separator);
        short[] r = new short[a.length + sep.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(sep, 0, r, a.length, sep.length);
        System.arraycopy(b, 0, r, a.length + sep.length, b.length);
        return r;
    }

    /** Every field, empty ones included: "a;;b;" gives a, "", b, "". */
    static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int from = 0;
        for (int i; (i = s.indexOf(separator, from)) >= 0; from = i + 1) {
            parts.addElement(s.substring(from, i));
        }
        parts.addElement(s.substring(from));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    /** Field n, counted from 1, of a ';'-separated list. */
    static String splitField(String s, int n) {
        return split(s, ';')[n - 1];
    }

    /** Hidden data stays hidden: this is no decoder, the bytes come back as they are. */
    static byte[] decode(String s, int key, boolean utf) {
        return s.getBytes();
    }

    // ---- wrapping

    /** Start and end of each row: '_' ends a row, a full row breaks after its last space. */
    private static int[] rowBounds(short[] t, int lineChars) {
        short space = (short) charSet.indexOf(' ');
        short brk = (short) charSet.indexOf('_');
        int perRow = Math.max(1, lineChars);
        int[] bounds = new int[2 * t.length + 2];
        int count = 0;
        int start = 0;
        while (true) {
            int end = start;
            int lastSpace = -1;
            while (end < t.length && t[end] != brk && end - start < perRow) {
                if (t[end] == space) {
                    lastSpace = end;
                }
                end++;
            }
            if (end < t.length && t[end] != brk && t[end] != space && lastSpace > start) {
                end = lastSpace;
            }
            bounds[count++] = start;
            bounds[count++] = end;
            if (end >= t.length) {
                break;
            }
            start = t[end] == brk || t[end] == space ? end + 1 : end;
        }
        int[] result = new int[count];
        System.arraycopy(bounds, 0, result, 0, count);
        return result;
    }

    static int countRows(short[] t, int lineChars) {
        return rowBounds(t, lineChars).length >> 1;
    }

    /** Rows firstRow .. firstRow + rows - 1 of t wrapped at lineChars, rowH apart. */
    static void drawWrapped(Graphics g, short[] t, int firstRow, int x, int y, int lineChars, int rows, int rowH) {
        int[] bounds = rowBounds(t, lineChars);
        for (int i = firstRow; i < firstRow + rows && 2 * i < bounds.length; i++) {
            for (int j = bounds[2 * i]; j < bounds[2 * i + 1]; j++) {
                drawGlyph(g, charSet.charAt(t[j]), x + (j - bounds[2 * i]) * charWidth, y + (i - firstRow) * rowH);
            }
        }
    }

    // ---- text drawing (x, y = top-left)

    private static void drawGlyph(Graphics g, char c, int x, int y) {
        int icon = ICONS.indexOf(c);
        if (c >= '\u2000' && c <= '\u2009') {
            g.setColor(MapBoard.palette[(c - '\u2000') & 7]);
            g.fillRect(x + 1, y + 2, charWidth - 2, charHeight - 4);
        } else if (icon >= 0) {
            int d = Math.min(charWidth, charHeight) - 2;
            g.setColor(ICON_COLORS[icon]);
            g.fillArc(x + (charWidth - d) / 2, y + (charHeight - d) / 2, d, d, 0, 360);
        } else {
            g.setColor(0xFFFFFF);
            g.drawChar(c, x + charWidth / 2, y, 1 | 16);
        }
    }

    static void drawText(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            drawGlyph(g, s.charAt(i), x + i * charWidth, y);
        }
    }

    static void drawChars(Graphics g, short[] t, int x, int y) {
        for (int i = 0; i < t.length; i++) {
            drawGlyph(g, charSet.charAt(t[i]), x + i * charWidth, y);
        }
    }

    /**
     * One clipped line of a scrolling tooltip; the clip is opened again after it. tickerReset
     * sends the tooltip back to its start.
     */
    static void drawTicker(Graphics g, short[] t, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        if (tickerReset) {
            tickerReset = false;
            Cursor.scrollPos = 0;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        drawChars(g, t, x, y);
        g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    // ---- sprites, boxes and bars

    static void drawSprite(Graphics g, int sprite, int frame, int x, int y) {
        drawSprite(g, sprite, frame, x, y, 0, 0, 0, 0);
    }

    /**
     * Frame `frame` of a GameConstants.spriteFrames row (x, y, w, h, frames per sheet row, sheet)
     * with its top-left at x, y, less the given margins on each side. The caller's clip stays.
     */
    static void drawSprite(Graphics g, int sprite, int frame, int x, int y, int cropL, int cropR, int cropT, int cropB) {
        short[] r = GameConstants.spriteFrames[sprite];
        if (imageCache[r[5]] == null) {
            for (int i = 0; i < imageCache.length; i++) {
                try {
                    imageCache[i] = GameImage.load("/dat/img" + i + ".png");
                } catch (Exception e) {
                    // a missing sheet stays null and its sprites are not drawn
                }
            }
        }
        GameImage image = imageCache[r[5]];
        if (image != null) {
            int sx = r[0] + frame % r[4] * r[2];
            int sy = r[1] + frame / r[4] * r[3];
            Canvas canvas = ((CanvasGraphics) g).canvas;
            canvas.drawBitmap(image.bitmap, new Rect(sx + cropL, sy + cropT, sx + r[2] - cropR, sy + r[3] - cropB),
                    new Rect(x + cropL, y + cropT, x + r[2] - cropR, y + r[3] - cropB), null);
        }
    }

    /**
     * color -1 fills with the style's colour, -2 draws the border around the box (as thick as
     * the frame sprites 15 and 14 when thick), any other value fills with that RGB.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, int style, int color, boolean thick) {
        if (color != -2) {
            g.setColor(color == -1 ? frameColors[style][0] : color);
            g.fillRect(x, y, w, h);
        } else if (thick) {
            int bw = GameConstants.spriteFrames[15][2];
            int bh = GameConstants.spriteFrames[14][3];
            g.setColor(frameColors[style][1]);
            g.fillRect(x - bw, y - bh, w + 2 * bw, bh);
            g.fillRect(x - bw, y + h, w + 2 * bw, bh);
            g.fillRect(x - bw, y, bw, h);
            g.fillRect(x + w, y, bw, h);
            g.setColor(0);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        } else {
            g.setColor(frameColors[style][1]);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }

    /** A box in color, or with -1 in the style's border colour (border set) or fill colour. */
    static void drawBox(Graphics g, int x, int y, int w, int h, boolean border, int color, int style) {
        g.setColor(color != -1 ? color : frameColors[style][border ? 1 : 0]);
        g.fillRect(x, y, w, h);
    }

    /** A box filled with rgb, outlined in white when outlined. */
    static void drawBox(Graphics g, int x, int y, int w, int h, boolean outlined, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        if (outlined) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Filled with fill unless it is -1, outlined in outer and, when twoLines, again in inner. */
    static void drawBox(Graphics g, int x, int y, int w, int h, boolean twoLines, int fill, int outer, int inner) {
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(outer);
        g.drawRect(x, y, w - 1, h - 1);
        if (twoLines) {
            g.setColor(inner);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /** A bar in the style's colour, outlined in its border colour when framed. */
    static void drawBar(Graphics g, int x, int y, int w, int h, boolean framed, int style) {
        g.setColor(frameColors[style][0]);
        g.fillRect(x, y, w, h);
        if (framed) {
            g.setColor(frameColors[style][1]);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * The loading bar, also the computer players' turn box: GameState.loadStep of loadSteps in the
     * barStyle style, with the loadingTextId text above when withText.
     */
    static void drawBar(Graphics g, boolean withText, int x, int y, int length) {
        int h = charHeight + 4;
        if (withText) {
            short[] t = getText(GameState.loadingTextId);
            drawFrame(g, x, y - h - 2, length, h, GameState.barStyle, -1, false);
            drawChars(g, t, x + (length - t.length * charWidth) / 2, y - h);
        }
        drawFrame(g, x, y, length, h, GameState.barStyle, -1, false);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 2, y + 2, (length - 4) * GameState.loadStep / GameState.loadSteps, h - 4);
    }

    // ---- random numbers (one generator), bits, arithmetic

    /** Uniform in lo..hi, both included; lo when hi < lo. */
    static int randomRange(int lo, int hi) {
        return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
    }

    static void setSeed(long seed) {
        random.setSeed(seed);
    }

    static boolean hasFlag(int mask, int bit) {
        return (mask & 1 << bit) != 0;
    }

    static byte setBit(int value, int bit, boolean on) {
        return (byte) (on ? value | 1 << bit : value & ~(1 << bit));
    }

    /** 1 when a / b rounds up to the nearest whole number, else 0. */
    static int roundingCarry(int a, int b) {
        return a % b * 2 >= b ? 1 : 0;
    }

    // ---- resources

    /** The asset for the MIDP path prefix + n, e.g. ("/dat/m", 3) is dat/m3. */
    static DataInputStream openResource(String prefix, int n) throws IOException {
        return new DataInputStream(AppCtrl.context.getAssets().open(prefix.substring(1) + n));
    }

    /**
     * Reads the asset dat/<name>: UTF-8 lines "id=value", '#' starts a comment. The text bank
     * (table textTable) gets glyph codes, any other table a Byte.
     */
    static void loadTable(String name, Hashtable table) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(AppCtrl.context.getAssets().open("dat/" + name), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) {
                    String value = line.substring(eq + 1);
                    table.put(new Short(line.substring(0, eq).trim()),
                            table == textTable ? toChars(value) : new Byte(value.trim()));
                }
            }
        } finally {
            in.close();
        }
    }

    static void closeStore(RecordStore store) {
        try {
            store.close();
        } catch (Exception e) {
            // nothing open, or already closed
        }
    }
}
