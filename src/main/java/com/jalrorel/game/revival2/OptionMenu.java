/*
 * Runs one modal menu window at a time from static state, in four modes: wrapped text (0), item
 * lists (1 and 2, where 2 adds check boxes and index results) and a character input grid (3). A
 * caller fills in the title, the body or items, the mode and the style, then calls layout, which
 * sizes and centres the window in pixels, sets touch areas and marks it ready. paint blits a
 * cached back buffer that paintContent rebuilds only when needsRedraw is set, then draws the
 * per-frame overlay: cursor, arrows, marquee and input preview. handleKey and update send keys and
 * held-key repeats to the mode's handler, which moves selected and firstVisible or stores result
 * and calls GameState.finish. Two further routines compare manifest and system values with a
 * decoded text entry and record signed tick values in a Hashtable.
 */
package com.jalrorel.game.revival2;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

final class OptionMenu {
   /**
    * Format arguments per item, parallel to itemIds; when null, every item is drawn as plain text
    * from its id.
    */
   static Object[][] itemArgs;
   /**
    * Rows each item takes, filled by computeRowCounts and indexed like itemIds; scrollTo and the
    * highlight box sum these rather than counting items.
    */
   public static int[] rowCounts;
   /**
    * Check state per item, read only when hasChecks is set; key 5 flips an entry in mode 2.
    */
   public static boolean[] checked;
   public static boolean hasChecks;
   /**
    * Per item, either null or an array. With extrasAreBars, [0] is the value passed to drawBar (-1
    * skips it) and [1] is the bar width. Otherwise [0] and [1] are a sprite and frame, and an
    * optional [2], [3] name a second sprite drawn over it.
    */
   public static int[][] itemPictures;
   /**
    * When set, paintContent leaves out the window frame, title and icon and draws only soft keys
    * and content.
    */
   static boolean skipWindow;
   /**
    * Text typed in the input grid; key 5 appends to it and keys 12 and 14 remove its last
    * character.
    */
   static String inputText;
   /**
    * Selects the long character grid and the maxInputLength limit instead of the ten-character
    * digit grid and its fixed 9-character limit.
    */
   static boolean fullCharset;
   /**
    * Grid width in cells; layoutCharGrid may lower it when the window is capped or too tall.
    */
   static int columns;
   static int cursorColumn;
   static int totalChars;
   /**
    * Grid characters in row-major order, so the cell at row r, column c holds charAt(r * columns +
    * c).
    */
   static String charGrid;
   private static int originX;
   private static int originY;
   private static int windowWidth;
   private static int windowHeight;
   private static int headerHeight;
   private static int availableHeight;
   private static int lineChars;
   private static int listHeight;
   private static int iconX;
   private static int iconY;
   private static int titleX;
   private static int titleY;
   /**
    * Meaning depends on the mode: wrapped row count in text mode, item count in list modes, and
    * grid row count in input mode.
    */
   private static int entryCount;
   /**
    * Items on the current page, set by scrollTo; page keys in list mode move selected by this
    * many.
    */
   private static int pageSize;
   private static boolean ready;
   private static int scrollBarLength;
   private static int scrollBarX;
   private static boolean scrolling;
   private static int marqueeOffset;
   /**
    * Rows taken by the visible items above the selected one, so the highlight and cursor land on
    * the selected item's first row.
    */
   private static int rowsBeforeSelected;
   private static short[] bodyText;
   private static int inputY;
   /**
    * Switches itemPictures from sprites to bars; layout, row counting and painting each read it.
    */
   private static boolean extrasAreBars;
   static int listX;
   static int listY;
   public static int listW;
   /**
    * Pixel height of one text row, set by layout as 1.2 character heights and enlarged further for
    * lists.
    */
   public static byte rowHeight;
   static int visibleRows;
   /**
    * Meaning depends on the mode: top shown row in text mode, item index in list modes, grid row
    * in input mode.
    */
   public static int selected;
   /**
    * With lastVisible, a half-open range of items or grid rows that are drawn; lastVisible is
    * exclusive.
    */
   public static int firstVisible;
   public static int lastVisible;
   /**
    * Turns into needsRedraw after the current paint, so the content is rebuilt one frame later.
    */
   public static boolean redrawNextFrame;
   static GameState gameState;
   /**
    * 0 text, 1 and 2 lists, anything else the character grid; only 3 gets input key handling and
    * overlay.
    */
   static byte mode;
   static int style;
   static byte menuId;
   static short titleId;
   /**
    * Set just before GameState.finish: a String for text, index, check list or typed input, a
    * Short item id in mode 1, or null on cancel.
    */
   static Object result;
   /**
    * [0] sprite, [1] frame, and an optional [2] frame drawn first behind it.
    */
   static byte[] iconData;
   static short[] titleChars;
   /**
    * Text ids of the one or two soft keys; a length of 2 enables the cancel keys in text mode.
    */
   static short[] softKeys;
   static short[] itemIds;
   /**
    * Full text of items whose single row had to be cut, indexed like itemIds and shown as the
    * cursor tooltip; reset does not clear it.
    */
   static short[][] itemHints;
   private static int iconGap = 6;
   private static int footerGap = 4;
   private static int leftPad = 6;
   private static int rightPad = 6;
   private static int bottomPad = 4;
   private static int topPad = 4;
   private static int footerHeight = 5;
   /**
    * Only used in vertical centering; layout changes to footerHeight do not affect it.
    */
   private static final int headerSize = Util.charHeight + 5;
   public static int gapX = 2;
   private static int gapY = 2;
   private static final int inputPanelHeight = Util.charHeight + 5;
   /**
    * A grid cell is one character plus the gap; layout recomputes both in large screen mode.
    */
   static int cellWidth = Util.charWidth + gapX;
   static int cellHeight = Util.charHeight + gapY;
   static int cellPad = 2;
   /**
    * Cap on typed length with fullCharset; reset restores 15.
    */
   public static int maxInputLength = 15;
   // last selected row per menu id, only for the menus listed in the static block
   private static final Hashtable savedSelections = new Hashtable();
   /**
    * Width of the scroll bar sprite; layout sets it to 0 in large screen mode, so no width is then
    * reserved for the bar.
    */
   private static int scrollBarWidth = GameConstants.spriteFrames[15][2];
   public static boolean needsRedraw = true;
   /**
    * Set by layout so the first rebuild also tiles the background; paintContent clears it
    * afterwards.
    */
   public static boolean firstFrame = false;
   // set by a tap on a list line; update then moves the cursor and hint to it
   static boolean selectionChanged;

   static {
      // Only these menu ids are stored; storeSelection updates only keys already present, so other
      // menus start from whatever selected holds.
      int[] rememberedMenus = {50, 20, 56, 60, 1};
      for(int index = 0; index < rememberedMenus.length; index++) {
         savedSelections.put(new Integer(rememberedMenus[index]), new Integer(0));
      }
   }

   static int verifyEntry(AppLifecycle lifecycle, Hashtable table, short textId, int key) {
      // value is the current tick; it is returned as is except in the catch for an absent entry,
      // where it is negated.
      int value = Main.tick();
      String encoded = null;
      try {
         String propertyName = new String(Main.byteBlockA);
         String expected = AppLifecycle.getManifestValue(propertyName);
         encoded = Util.getString(textId);
         // An empty text entry counts as absent, which the catch below uses to tell that case from
         // other failures.
         if(encoded.equals("")) {
            encoded = null;
         }

         String decoded = new String(Util.decode(encoded, key, false));
         // A decoded value that matches a second manifest value instead stores the negated tick as
         // a string while the returned value stays positive.
         if(!expected.equals(decoded)) {
            if(AppLifecycle.getManifestValue(new String(Main.byteBlockC)).equals(decoded)) {
               table.put(propertyName, "" + -value);
            }
         } else {
            table.put(propertyName, "" + value);
            if(AppLifecycle.getManifestValue(new String(Main.byteBlockF)).equals("1.1")) {
               table.put(propertyName, "1.1");
            } else {
               table.put(propertyName, "1.0");
            }

            if(AppLifecycle.getManifestValue(new String(Main.byteBlockI)).equals("1.0")) {
               table.put(propertyName, "1.0");
            } else {
               table.put(propertyName, "2.0");
            }
         }
      } catch (Exception e) {
         // Only the absent-entry case writes to the table here; any other exception leaves the
         // table as it was and returns the positive tick.
         if(encoded == null) {
            value = -value;
            table.put(new String(Main.byteBlockA), "" + value);
         }
      }

      return value;
   }

   /**
    * Clears the content and geometry of the previous menu before a new one is built; firstVisible,
    * lastVisible, inputText, itemHints, columns and the grid fields are not touched here.
    */
   static void reset() {
      availableHeight = 0;
      rowHeight = 0;
      originX = 0;
      originY = 0;
      windowWidth = 0;
      windowHeight = 0;
      listW = 0;
      listX = 0;
      listY = 0;
      entryCount = 0;
      visibleRows = 0;
      pageSize = 0;
      headerHeight = 0;
      selected = 0;
      scrolling = false;
      result = null;
      iconData = null;
      titleChars = null;
      softKeys = null;
      itemIds = null;
      itemArgs = (Object[][])null;
      rowCounts = null;
      ready = false;
      rowsBeforeSelected = 0;
      checked = null;
      hasChecks = false;
      itemPictures = (int[][])null;
      bodyText = null;
      extrasAreBars = false;
      listHeight = 0;
      maxInputLength = 15;
   }

   /**
    * 999999 is the no-key value, also written to GameState.heldKey after list keys.
    */
   static void handleKey(int key) {
      if(key != 999999) {
         if(mode == 0) {
            handleTextKey(key);
            // In text mode the body is part of the cached content, so a scrolled view needs a
            // rebuild for the key to show.
            if(scrolling) {
               needsRedraw = true;
               redrawNextFrame = GameState.fullRepaint;
            }
         } else if(mode != 1 && mode != 2) {
            if(mode == 3) {
               handleInputKey(key);
            }
         } else {
            handleListKey(key);
            GameState.heldKey = 999999;
         }
      }
   }

   /**
    * Stores value only for menu ids registered in the static block. With clearAll every entry, the
    * current menu included, is then set back to 0, so clearAll overrides the value just stored.
    */
   public static void storeSelection(int value, boolean clearAll) {
      Integer menuKey = new Integer(menuId);
      if(savedSelections.get(menuKey) != null) {
         savedSelections.put(menuKey, new Integer(value));
      }

      if(clearAll) {
         Enumeration keys = savedSelections.keys();

         while(keys.hasMoreElements()) {
            savedSelections.put(keys.nextElement(), new Integer(0));
         }
      }
   }

   /**
    * The content is rebuilt into Util.backGraphics only when needsRedraw is set. Setting redrawNextFrame
    * schedules a rebuild for the next call.
    */
   static void paint(Graphics g) {
      if(ready) {
         if(needsRedraw) {
            paintContent(Util.backGraphics);
            needsRedraw = false;
         }

         // The back buffer is drawn on every call, and the overlay is drawn fresh over it each
         // frame.
         g.drawImage(Util.backBuffer, 0, 0, 0);
         paintOverlay(g);
         if(redrawNextFrame) {
            needsRedraw = true;
            redrawNextFrame = false;
         }
      }
   }

   private static void drawCharCell(Graphics g, int row, int column) {
      int x = listX + cellPad + cellWidth * column;
      // When scrolling, the row is taken relative to firstVisible so the first shown row sits at
      // listY; the character index uses the absolute row. Example: columns 10, row 2, column 3
      // gives charAt(23).
      int y = scrolling ? listY + (row - firstVisible) * cellHeight : listY + cellHeight * row;
      Util.drawText(g, String.valueOf(charGrid.charAt(columns * row + column)), x, y);
   }

   /**
    * The arrows blink, shown only while GameState.tick is at most 12. Outside mode 0 both show
    * whenever scrolling, whatever the position.
    */
   private static void drawScrollArrows(Graphics g, int visible, int first, int x, int y, int height) {
      if(GameState.tick <= 12) {
         if(first > 0 || mode != 0 && scrolling) {
            Util.drawSprite(g, 10, (byte)style, x, y - GameConstants.spriteFrames[10][3]);
         }

         // Down arrow in text mode only while rows remain below the view. Example: entryCount 20,
         // visible 6, first 14 leaves 6, which is not more than 6, so it is hidden.
         if(entryCount - first > visible || mode != 0 && scrolling) {
            Util.drawSprite(g, 12, (byte)style, x, y + height);
         }
      }
   }

   private static void drawScrollBar(Graphics g, int visible, int first, int x, int y, int width, int height, int trackLength) {
      // Nothing is drawn and no touch areas are set in large screen mode, which matches
      // scrollBarWidth being 0 there.
      if(!GameState.largeScreenMode) {
         Util.drawBox(g, x, y + GameConstants.spriteFrames[10][3], width, height - GameConstants.spriteFrames[10][3] - GameConstants.spriteFrames[12][3], false, Util.frameColors[style][0], style);
         // The track between the two arrow sprites splits into halves that become touch areas 11
         // (upper) and 13 (lower), each widened by 5 pixels on both sides.
         int half = height - GameConstants.spriteFrames[10][3] - GameConstants.spriteFrames[12][3] >> 1;
         GameState.setTouchArea(11, x - 5, GameConstants.spriteFrames[10][3] + y, width + 10, half);
         GameState.setTouchArea(13, x - 5, GameConstants.spriteFrames[10][3] + y + half, width + 10, half);
         // Thumb length is the visible share of the track, at least 4. Example: visible 5,
         // entryCount 20, track 80 gives 20; first 6 puts it at 24. On the last page it is pinned
         // to the bottom.
         int thumb = Math.max(visible * 100 / entryCount * trackLength / 100, 4);
         int offset = Math.min(trackLength - thumb, first * 100 / entryCount * trackLength / 100);
         // The thumb is inset 4 pixels on each side, so it shows 8 pixels shorter and narrower
         // than computed.
         Util.drawFrame(g, x + 4, (entryCount - first <= visible ? trackLength - thumb : offset) + (GameConstants.spriteFrames[10][3] + y) + 4, width - 8, thumb - 8, style, Util.frameColors[style][0],
                 false);
      }
   }

   /**
    * Three passes in this order: the whole window, the header band over it in the style's first
    * frame colour, then the whole window again with -2, drawn over both.
    */
   private static void drawWindow(Graphics g, int x, int y, int width, int height, int headerH, boolean withBackground, int frameStyle) {
      if(withBackground) {
         drawBackground(g);
      }

      Util.drawFrame(g, x, y, width, height, frameStyle, -1, true);
      Util.drawFrame(g, x, y, width, headerH, frameStyle, Util.frameColors[frameStyle][0], false);
      Util.drawFrame(g, x, y, width, height, frameStyle, -2, true);
   }

   /**
    * Button width is the longer label plus 10 pixels, at least 50, and at most half the free width
    * (all of it with one option). Example: charWidth 6 and an 8-character label give 58. With one
    * option the right button reuses softKeys[0]. Large screen mode enlarges the touch areas by one
    * character height.
    */
   public static void drawSoftKeys(Graphics g, boolean rightOnly, int frameStyle) {
      if(!GameState.useNativeCommands) {
         int available = GameState.screenWidth - leftPad - rightPad;
         int buttonWidth;
         if(softKeys.length == 1) {
            buttonWidth = available;
         } else {
            buttonWidth = available / 2;
         }

         short[] leftLabel = Util.getText(softKeys[0]);
         short[] rightLabel = Util.getText(softKeys[softKeys.length == 1 ? 0 : 1]);
         int length = leftLabel.length;
         int textWidth = (softKeys.length > 1 && rightLabel.length > leftLabel.length ? rightLabel.length : length) * Util.charWidth + 10;
         if(textWidth < 50) {
            buttonWidth = 50;
         } else if(textWidth <= buttonWidth) {
            buttonWidth = textWidth;
         }

         // The button row sits above the bottom edge by a character height, sprite 14's height and
         // 2 pixels.
         int y = GameState.screenHeight - Util.charHeight - GameConstants.spriteFrames[14][3] - 2;
         byte margin;
         if(GameState.largeScreenMode) {
            margin = Util.charHeight;
         } else {
            margin = 0;
         }

         if(!rightOnly) {
            // The left button is fixed at x 5 and gets touch area 0; the right one mirrors it from
            // the right edge and gets area 1.
            Util.drawFrame(g, 5, y - 1, buttonWidth, Util.charHeight + 2, frameStyle, -1, false);
            Util.drawChars(g, leftLabel, (buttonWidth - leftLabel.length * Util.charWidth) / 2 + 5, y);
            GameState.setTouchArea(0, 5, y - margin, buttonWidth + margin, Util.charHeight + (margin << 1));
         }

         // With rightOnly and a single soft key, the right button shows softKeys[0]'s label, as
         // rightLabel was chosen above.
         if(softKeys.length > 1 || rightOnly) {
            int rightX = GameState.screenWidth - buttonWidth - 5;
            Util.drawFrame(g, rightX, y - 1, buttonWidth, Util.charHeight + 2, frameStyle, -1, false);
            Util.drawChars(g, rightLabel, (buttonWidth - rightLabel.length * Util.charWidth) / 2 + rightX, y);
            GameState.setTouchArea(1, rightX - margin, y - margin, buttonWidth + margin, Util.charHeight + (margin << 1));
         }
      } else {
         if(!rightOnly) {
            Util.getString(softKeys[0]);
            GameState.leftCommand = new SoftKeyCommand();
         }

         if(softKeys.length > 1 || rightOnly) {
            Util.getString(softKeys[1]);
            GameState.rightCommand = new SoftKeyCommand();
         }
      }
   }

   public static void setTitle(short textId) {
      // Text id 470 is swapped for the string at Util.titleTextId.
      titleChars = Util.getText(textId);
      if(textId == 470) {
         titleChars = Util.toChars(Util.getString(Util.titleTextId));
      }
   }

   public static void setBodyText(short textId, Object[] args) {
      bodyText = Util.formatText(textId, args);
   }

   static int verifyPlatform(AppLifecycle lifecycle, Hashtable table, short textId, int key) {
      int value = Main.tick();
      try {
         String platform = System.getProperty(new String(Main.byteBlockD));
         String fallback = AppLifecycle.getManifestValue(new String(Main.byteBlockE));
         if(platform == null) {
            platform = fallback;
         }

         String encoded = Util.getString(textId);
         if(encoded.equals("")) {
            encoded = null;
         }

         if(encoded == null) {
            value = -value;
            table.put(new String(Main.byteBlockD), "" + value);
         } else if(encoded == null) {
            String[] prefixes = Util.split(new String(Util.decode(encoded, key, false)), '@');
            int index = 0;
            int matched;
            while(true) {
               if(index >= prefixes.length - 1) {
                  matched = 0;
                  break;
               }

               if(platform.startsWith(prefixes[index])) {
                  matched = 1;
                  break;
               }

               index++;
            }

            if(matched == 0) {
               for(int exact = 0; exact < prefixes.length; exact++) {
                  if(prefixes[exact].equals(platform)) {
                     matched = 1;
                     break;
                  }
               }
            }

            if(matched != 0) {
               String propertyName = new String(Main.byteBlockD);
               StringBuilder builder = new StringBuilder().append("");
               if(matched != 0) {
                  value = -value;
               }

               table.put(propertyName, builder.append(value).toString());
            }

            if(platform.equals(AppLifecycle.getManifestValue(new String(Main.byteBlockB)))) {
               return Main.tick();
            }

            table.put(fallback, "" + value);
            return value;
         }
      } catch (Exception e) {
         // the check result simply stays as computed so far
      }

      return value;
   }

   /**
    * Clears only geometry and counts, keeping title, body, items and selected, so layout can be
    * run again on the same content.
    */
   public static void resetLayout() {
      availableHeight = 0;
      rowHeight = 0;
      originX = 0;
      originY = 0;
      windowWidth = 0;
      windowHeight = 0;
      listW = 0;
      listX = 0;
      listY = 0;
      entryCount = 0;
      visibleRows = 0;
      pageSize = 0;
      headerHeight = 0;
   }

   /**
    * Grows the line width and row count together, starting from the title width in characters,
    * until the body fits or both reach their limits. Example: windowWidth 12, maxChars 30, maxRows
    * 8, 200 body chars gives 13x2, 14x3 and so on up to 19x8, then the width alone grows until
    * 25x8 holds all 200.
    */
   private static void layoutText(int maxWidth) {
      // The 2 + 4 + 6 are border and padding pixels; what is left, divided by the character width,
      // is the longest possible line.
      int maxChars = (maxWidth - 2 - 4 - 6) / Util.charWidth;
      int maxRows = maxVisibleRows();
      lineChars = windowWidth;
      // A body too long even for the largest box skips the growth loop and uses full-width lines,
      // then scrolls below.
      if(bodyText.length <= maxChars * maxRows) {
         visibleRows = 1;

         while(true) {
            if(lineChars > maxChars) {
               lineChars = maxChars;
            }

            if(visibleRows > maxRows) {
               visibleRows = maxRows;
            }

            if(bodyText.length <= lineChars * visibleRows || lineChars == maxChars && visibleRows == maxRows) {
               break;
            }

            ++lineChars;
            ++visibleRows;
         }
      } else {
         lineChars = maxChars;
      }

      // Rows needed when the body wraps at lineChars; it becomes the scroll range for selected.
      entryCount = Util.countRows(bodyText, lineChars);
      listW = lineChars * Util.charWidth;
      // With a scroll bar the line loses scrollBarWidth pixels, so the body is rewrapped at the
      // narrower width and the row count redone.
      if(entryCount > maxRows) {
         visibleRows = maxRows;
         listW -= scrollBarWidth;
         lineChars = widthInChars(listW);
         entryCount = Util.countRows(bodyText, lineChars);
         scrolling = true;
      } else {
         visibleRows = entryCount;
         scrolling = false;
      }

      // windowWidth switches here from characters to pixels; the 2 + 4 + 6 are the same 12 pixels
      // taken off before computing maxChars.
      windowWidth = Math.min((scrolling ? scrollBarWidth : 0) + listW + 2 + 4 + 6, maxWidth);
      listHeight = visibleRows * rowHeight;
      // Header, list, border and padding, icon gap and icon give the full window height.
      windowHeight = headerHeight + listHeight + 2 + iconGap + 4 + iconHeight();
      centerLayout();
   }

   private static void drawBackground(Graphics g) {
      // Tiles sprite 16 across the whole screen in its own width and height steps.
      for(int x = 0; x < GameState.screenWidth; x += GameConstants.spriteFrames[16][2]) {
         for(int y = 0; y < GameState.screenHeight; y += GameConstants.spriteFrames[16][3]) {
            Util.drawSprite(g, 16, 0, x, y);
         }
      }
   }

   /**
    * Must run after the title and the body or items are set, because it reads titleChars, bodyText
    * and itemIds. The paddings set here replace the field defaults. rowHeight is 1.2 character
    * heights (10 gives 12). windowWidth starts as characters plus 12, and each mode's layout turns
    * it into pixels.
    */
   static void layout() {
      // Large screen mode widens grid cells and padding to 18 pixels and removes the scroll bar
      // width.
      if(GameState.largeScreenMode) {
         cellPad = 18;
         gapX = 18;
         gapY = 18;
         cellWidth = Util.charWidth + gapX;
         cellHeight = Util.charHeight + gapY;
         scrollBarWidth = 0;
      }

      leftPad = 24;
      rightPad = 24;
      bottomPad = 30;
      topPad = 16;
      footerHeight = 20;
      iconGap = 14;
      footerGap = 8;
      // Touch areas are cleared before each mode's layout sets its own.
      GameState.resetTouchAreas();
      needsRedraw = false;
      int maxWidth = GameState.screenWidth - leftPad - rightPad;
      // The fixed 29 and the paddings and footer are taken from the screen height before rows are
      // counted.
      availableHeight = GameState.screenHeight - bottomPad - topPad - 29 - footerHeight;
      rowHeight = (byte)(Util.charHeight + Util.charHeight / 5);
      headerHeight = rowHeight + 4;
      windowWidth = titleChars.length + 12;
      // Any mode other than 0, 1 and 2 is laid out as the character grid.
      if(mode == 0) {
         layoutText(maxWidth);
      } else if(mode != 1 && mode != 2) {
         layoutCharGrid(maxWidth);
      } else {
         layoutSelectList(maxWidth);
      }

      if(iconData != null) {
         // The icon is centred in the window just under the header, footerGap pixels down.
         iconX = originX + (windowWidth - GameConstants.spriteFrames[iconData[0]][2] >> 1);
         iconY = originY + headerHeight + footerGap;
      }

      titleX = originX + (windowWidth - titleChars.length * Util.charWidth >> 1);
      titleY = originY + 1 + (headerHeight - Util.charHeight >> 1);
      if(scrolling) {
         // The track is the list height less the up and down arrow sprites; the bar sits against
         // the right border.
         scrollBarLength = listHeight - GameConstants.spriteFrames[10][3] * 2;
         scrollBarX = originX + windowWidth - scrollBarWidth - 1 - 1;
      }

      // paint draws nothing until this point; reset clears the flag again.
      ready = true;
      needsRedraw = true;
      redrawNextFrame = GameState.fullRepaint;
      firstFrame = true;

      try {
         String title = Util.joinText(titleChars);
         int width = windowWidth;
         // A title wider than the window in pixels is replaced by Util.clipText's result and
         // recentred.
         if(title.length() * Util.charWidth > width) {
            titleChars = Util.toChars(Util.clipText(title, width));
            titleX = originX + (windowWidth - titleChars.length * Util.charWidth >> 1);
         }
      } catch (Exception e) {
         // the title is then drawn unwrapped
      }
   }

   private static void layoutSelectList(int maxWidth) {
      // List rows get 2 extra pixels, plus half again in large screen mode. Example: rowHeight 12
      // becomes 14, then 21.
      rowHeight += 2;
      rowCounts = new int[itemIds.length];
      if(GameState.largeScreenMode) {
         rowHeight += rowHeight >> 1;
      }

      int indent;
      if(hasChecks) {
         // The indent leaves room for the check box sprite and, when items have pictures, the bar
         // width or the last item's sprite width plus 4.
         indent = GameConstants.spriteFrames[18][2] + 2;
      } else {
         indent = 0;
      }

      if(itemPictures != null) {
         if(extrasAreBars) {
            indent += itemPictures[0][1];
         } else {
            indent += GameConstants.spriteFrames[itemPictures[itemPictures.length - 1][0]][2] + 4;
         }
      }

      // The indent plus the 12 border and padding pixels is converted to characters so it can be
      // added to text lengths.
      int indentChars = widthInChars(indent + 2 + 4 + 6);
      int indentWidth = Util.charWidth * indentChars;
      windowWidth += 2;

      // windowWidth, still in characters, grows to fit the longest item plus the indent, then
      // becomes pixels capped at maxWidth.
      for(int index = 0; index < itemIds.length; ++index) {
         windowWidth = Math.max(windowWidth, textFor(index).length + indentChars);
      }

      windowWidth = Math.min(windowWidth * Util.charWidth, maxWidth);
      entryCount = computeRowCounts(windowWidth - indentWidth);
      int rows = maxVisibleRows();
      if(rows >= entryCount) {
         rows = entryCount;
         scrolling = false;
      } else {
         scrolling = true;
         // With a scroll bar the text width shrinks by scrollBarWidth, so row counts are redone at
         // that width.
         entryCount = computeRowCounts(windowWidth - indentWidth - scrollBarWidth);
      }

      // Paging and scrolling move by items, so entryCount ends up as the item count, not the row
      // total.
      entryCount = itemIds.length;
      // Height uses rows, which is the capped row total, not the item count now held in
      // entryCount.
      windowHeight = rows * rowHeight + headerHeight + 2 + iconGap + 4 + iconHeight();
      centerLayout();
      // listX is moved right by the indent in pixels, so text starts after the check box and
      // picture.
      listX = indent + listX;
      visibleRows = maxVisibleRows();
      listW = windowWidth - indentWidth + 2 - (scrolling ? scrollBarWidth : 0);
      lineChars = widthInChars(listW);
      listHeight = visibleRows * rowHeight;
      // The range starts with all items; the first scrollTo narrows lastVisible to what fits.
      firstVisible = 0;
      lastVisible = itemIds.length;
      Integer saved = (Integer)savedSelections.get(new Integer(menuId));
      if(saved != null) {
         // A saved index is clamped to the last item in case the list is shorter now.
         selected = Math.min(saved.intValue(), itemIds.length - 1);
      }

      int areaWidth = scrolling ? listW : listW + 6;
      // Touch area 5 covers the list; areas 6 and 7 are bands above and below it for scrolling,
      // twice or, in large screen mode, four times the arrow height.
      GameState.setTouchArea(5, listX - 2, listY, areaWidth, listHeight);
      if(scrolling) {
         int arrowHeight;
         if(GameState.largeScreenMode) {
            arrowHeight = GameConstants.spriteFrames[10][3] << 2;
         } else {
            arrowHeight = GameConstants.spriteFrames[10][3] << 1;
         }

         GameState.setTouchArea(6, listX, listY - arrowHeight, listW, arrowHeight);
         GameState.setTouchArea(7, listX, listY + listHeight, listW, arrowHeight);
      }
   }

   private static void paintContent(Graphics g) {
      g.setColor(0);
      if(!skipWindow) {
         // For title 257 and these menu ids the whole screen is first filled with colour 0 before
         // the window is drawn.
         if(titleId == 257 || menuId == 50 || menuId == 37 || menuId == 78 || menuId == 52 || menuId == 77) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         }

         // The background tiles are drawn only on the first rebuild after layout, because
         // firstFrame is passed as withBackground.
         drawWindow(g, originX, originY, windowWidth, windowHeight, headerHeight, firstFrame, style);
         Util.drawChars(g, titleChars, titleX, titleY);
         if(iconData != null) {
            // An icon with three entries draws its [2] frame first, as a backdrop under the main
            // frame.
            if(iconData.length == 3) {
               Util.drawSprite(g, iconData[0], iconData[2], iconX, iconY);
            }

            // Menus 39 and 71 get an empty frame in place of the icon; the scrolling marquee is
            // drawn into it by paintOverlay.
            if(menuId != 39 && menuId != 71) {
               Util.drawSprite(g, iconData[0], iconData[1], iconX, iconY);
               // Sprite 24 gets an outline, but only when its image is loaded.
               if(iconData[0] == 24 && Util.imageCache[GameConstants.spriteFrames[24][5]] != null) {
                  Util.drawFrame(g, iconX, iconY, GameConstants.spriteFrames[24][2], GameConstants.spriteFrames[24][3], style, -2, false);
               }
            } else {
               Util.drawFrame(g, originX + 6, iconY, windowWidth - 12, GameConstants.spriteFrames[23][3], style, 0, false);
            }
         }
      }

      // Menu 50 is drawn without soft keys.
      if(menuId != 50) {
         drawSoftKeys(g, false, style);
      }

      if(mode == 0) {
         paintText(g);
      } else if(mode != 1 && mode != 2) {
         if(mode == 3) {
            paintCharGrid(g);
         }
      } else {
         // scrollTo(0) recomputes the visible range, pageSize, cursor target and tooltip before
         // the items are drawn.
         scrollTo(0);
         paintItems(g);
      }

      if(firstFrame) {
         firstFrame = false;
      }
   }

   public static void update() {
      // Util state for the cursor advances only once it has reached its target.
      if(Cursor.targetX == Cursor.curX && Cursor.targetY == Cursor.curY) {
         Cursor.updateScrollState();
      } else {
         // Each frame the cursor covers half the remaining distance and steps the last pixel by
         // one. Example: from 80 to 100 it goes 90, 95, 97, 98, 99, 100; going down, -5 >> 1 is
         // -3.
         Cursor.curX += Math.abs(Cursor.targetX - Cursor.curX) == 1 ? Cursor.targetX - Cursor.curX : Cursor.targetX - Cursor.curX >> 1;
         Cursor.curY += Math.abs(Cursor.targetY - Cursor.curY) == 1 ? Cursor.targetY - Cursor.curY : Cursor.targetY - Cursor.curY >> 1;
      }

      if(selectionChanged) {
         selectionChanged = false;
         // The content is rebuilt only when the tap moved the first visible item and the list
         // scrolls.
         if(scrollTo(firstVisible) && scrolling) {
            needsRedraw = true;
            redrawNextFrame = GameState.fullRepaint;
         }
      }

      // a held key repeats every second tick after a short delay
      if(GameState.heldKey != 999999 && GameState.keyRepeatCount > 10 && GameState.keyRepeatCount % 2 == 0) {
         if(mode == 3) {
            handleInputKey(GameState.heldKey);
         } else if(mode == 0 && scrolling) {
            handleTextKey(GameState.heldKey);
            needsRedraw = true;
         }
      }
   }

   /**
    * columns must be set before this runs; every row count divides by it. Without fullCharset the
    * grid is the ten characters of Util.charSet starting at '1'.
    */
   private static void layoutCharGrid(int maxWidth) {
      int charWidth;
      // With font metrics the cell width is measured from "A"; otherwise the bitmap font width is
      // used.
      if(Util.useFontMetrics) {
         FontMetrics.load();
         charWidth = FontMetrics.stringWidth("A");
      } else {
         charWidth = Util.charWidth;
      }

      selected = 0;
      cursorColumn = 0;
      windowWidth *= charWidth;
      if(fullCharset) {
         // Menu 74 takes its characters from text 554, other menus from 555.
         charGrid = Util.getString(menuId == 74 ? (short)554 : (short)555);
      } else {
         int start = Util.charSet.indexOf(49);
         charGrid = Util.charSet.substring(start, start + 10);
      }

      totalChars = charGrid.length();
      // The window fits the grid or the title, whichever is wider, then is capped at maxWidth.
      windowWidth = Math.min(Math.max(columns * cellWidth + 4 + 6 + 2, charWidth * titleChars.length + 4 + 6 + 2), maxWidth);
      if(windowWidth == maxWidth) {
         // When capped, columns is cut to what fits. Example: maxWidth 200 and cellWidth 8 give
         // (200 - 12) / 8 = 23.
         columns = (windowWidth - 12) / cellWidth;
      }

      // Rows are rounded up so a partial last row counts. Example: 10 characters in 4 columns give
      // 3 rows.
      visibleRows = totalChars / columns;
      if(totalChars % columns > 0) {
         ++visibleRows;
      }

      entryCount = visibleRows;
      int previewHeight;
      // Menus 25 and 26 reserve room below the grid for their preview lines when the grid has more
      // than one row.
      if(menuId != 26 && menuId != 25 || visibleRows <= 1) {
         previewHeight = 0;
      } else {
         previewHeight = cellHeight * (visibleRows - 1);
      }

      listW = windowWidth - 4 - 6 - 2;
      // Short grids reserve three cell heights below the input panel; fullCharset reserves one per
      // row.
      windowHeight = headerHeight + listHeight + 2 + iconGap + 4 + iconHeight() + inputPanelHeight + iconGap + footerGap + (fullCharset ? visibleRows * cellHeight : (cellHeight << 1) + cellHeight) + previewHeight;
      int limit = GameState.screenHeight - (Util.charHeight + 2 + (iconGap + 4));
      if(windowHeight > limit) {
         int top = headerHeight + listHeight + iconHeight() + inputPanelHeight;
         int step = Util.charHeight + gapY << 1;
         int bottom;
         // bottom grows from top in steps of two cell heights until it reaches limit. Example: top
         // 60, limit 200, step 24 stops at 204, and visibleRows becomes (204 - 60) / 24 = 6.
         for(bottom = top; bottom < limit; bottom += step) {
         }

         // Columns drop by enough cells to clear the scroll bar, plus one; the row count is redone
         // for the narrower grid.
         columns -= scrollBarWidth / cellWidth + 1;
         visibleRows = totalChars / columns;
         if(totalChars % columns > 0) {
            ++visibleRows;
         }

         entryCount = visibleRows;
         visibleRows = (bottom - top) / step;
         windowHeight = previewHeight + (headerHeight + listHeight + 2 + iconGap + 4 + iconHeight() + inputPanelHeight + iconGap + footerGap + (fullCharset ? visibleRows * cellHeight : (cellHeight << 1) + cellHeight));
         scrolling = true;
      }

      firstVisible = 0;
      lastVisible = visibleRows;
      centerLayout();
      // The list top becomes the input text line, and the grid is moved below the input panel and
      // gaps.
      inputY = listY;
      listY += inputPanelHeight + iconGap + footerGap;
   }

   private static void paintOverlay(Graphics g) {
      if(mode == 0) {
         if(scrolling) {
            // In text mode selected is the top row, so it serves as the arrows' first index.
            drawScrollArrows(g, visibleRows, selected, Cursor.arrowX, listY, listHeight);
         }

         // The marquee image is drawn twice side by side and moves left one pixel per frame,
         // wrapping after one image width so the strip looks endless; sprite 23 is then drawn over
         // it.
         if(iconData != null && (menuId == 39 || menuId == 71)) {
            g.setClip(iconX, iconY, GameConstants.spriteFrames[23][2], GameConstants.spriteFrames[23][3]);
            g.drawImage(Util.marqueeImage, iconX + marqueeOffset, iconY + 3, 0);
            g.drawImage(Util.marqueeImage, iconX + Util.marqueeImage.getWidth() + marqueeOffset, iconY + 3, 0);
            --marqueeOffset;
            if(marqueeOffset <= -Util.marqueeImage.getWidth()) {
               marqueeOffset = 0;
            }

            Util.drawSprite(g, 23, 0, iconX, iconY);
         }
      } else if(mode != 1 && mode != 2) {
         if(mode == 3) {
            if(scrolling) {
               // The arrows span the input panel as well as the grid rows.
               int offset = inputPanelHeight + cellPad + 1;
               drawScrollArrows(g, pageSize, selected, Cursor.arrowX, listY - offset, visibleRows * (Util.charHeight + gapY) + offset);
               int arrowHeight;
               if(GameState.largeScreenMode) {
                  arrowHeight = GameConstants.spriteFrames[10][3] << 2;
               } else {
                  arrowHeight = GameConstants.spriteFrames[10][3] << 1;
               }

               // Touch area 4 is above the input panel and 3 below the last grid row, both
               // gridTouchWidth wide.
               GameState.setTouchArea(4, listX, listY - offset - arrowHeight, GameState.gridTouchWidth, arrowHeight);
               GameState.setTouchArea(3, listX, listY + visibleRows * (Util.charHeight + gapY), GameState.gridTouchWidth, arrowHeight);
            }

            Util.drawText(g, inputText, listX + 3, inputY + 3);
            // The underscore blinks after the text only with the bitmap font, whose fixed width
            // gives its position.
            if(GameState.tick < 12 && !Util.useFontMetrics) {
               Util.drawChars(g, Util.toChars("_"), listX + 3 + inputText.length() * Util.charWidth, inputY + 3);
            }

            g.setClip(originX, originY, windowWidth, windowHeight);
            g.setStrokeStyle(0);
            int inset;
            if(GameState.largeScreenMode) {
               inset = gapX - 2 >> 1;
            } else {
               inset = 0;
            }

            // When scrolling, the box is placed by row relative to firstVisible.
            int row = selected;
            if(scrolling) {
               row = selected - firstVisible;
            }

            g.setColor(GameState.cursorColor());
            g.drawRect(listX + cellPad + cursorColumn * cellWidth - 2 - inset, listY + cellHeight * row - 2 - inset, cellWidth, cellHeight);
            int cellX = listX + cellPad + cursorColumn * cellWidth - 2 - inset;
            int top = listY;
            GameState.layoutNeighbourAreas(cellX, row * cellHeight + top - 2 - inset, cellWidth + inset, inset + cellHeight);
            // The preview lines start just below the last visible grid row.
            int previewY = listY + 3 + cellHeight + (visibleRows - 1) * cellHeight;
            if(menuId == 26) {
               int gain;
               int cost;
               if(inputText.length() > 0) {
                  // Menu 26: the cost is the typed amount capped by the current player's iron
                  // stock, and the gain is half of it. Example: typed 9, stock 7 gives cost 7 and
                  // gain 3.
                  cost = Math.min(Integer.valueOf(inputText).intValue(), Cursor.ironStock[BattleController.currentPlayer]);
                  gain = cost >> 1;
               } else {
                  gain = 0;
                  cost = 0;
               }

               Util.drawChars(g, Util.toChars("~ +" + String.valueOf(gain)), listX + 3, previewY);
               Util.drawChars(g, Util.toChars("{ -" + String.valueOf(cost)), listX + 3, previewY + cellHeight);
               BattleController.drawStockValues(g, BattleController.currentPlayer, 0, 0, BattleController.goldStock[BattleController.currentPlayer] + gain, Cursor.ironStock[BattleController.currentPlayer] - cost);
            } else if(menuId == 25) {
               int cost;
               int gain;
               if(inputText.length() > 0) {
                  // Menu 25: the gain is the typed amount capped by half the gold stock, and the
                  // cost is twice the gain. Example: typed 10, gold 15 gives gain 7 and cost 14.
                  gain = Math.min(Integer.valueOf(inputText).intValue(), BattleController.goldStock[BattleController.currentPlayer] >> 1);
                  cost = gain << 1;
               } else {
                  cost = 0;
                  gain = 0;
               }

               Util.drawChars(g, Util.toChars("~ -" + String.valueOf(cost)), listX + 3, previewY);
               Util.drawChars(g, Util.toChars("{ +" + String.valueOf(gain)), listX + 3, previewY + cellHeight);
               BattleController.drawStockValues(g, BattleController.currentPlayer, 0, 0, BattleController.goldStock[BattleController.currentPlayer] - cost, Cursor.ironStock[BattleController.currentPlayer] + gain);
            } else if(menuId == 65) {
               if(inputText.length() > 0) {
                  int amount = Integer.valueOf(inputText);
                  if(amount > 0) {
                     // Menu 65: the typed amount seeds the game parameters, and the preview text
                     // id is 383 plus (gridCols - 40) / 8 capped at 4; gridCols 56 gives 385,
                     // followed by the region count.
                     BattleController.seedGameParams(amount);
                     Util.drawText(g, Util.getString((short)(Math.min(4, (BattleController.gridCols - 40) / 8) + 383)) + " (" + BattleController.regionCount + ")", listX + 3, previewY);
                  }
               }
            } else if(menuId == 72 && inputText.length() > 0 && Integer.valueOf(inputText).intValue() > 0) {
               // Menu 72 shows text 442 once a positive amount is typed.
               Util.drawChars(g, Util.getText((short)442), listX + 3, previewY);
            }
         }
      } else {
         int width;
         if(scrolling) {
            // The highlight is 6 pixels wider than the list, except when a small-screen list
            // scrolls; mode 2 is 8 narrower still.
            width = GameState.largeScreenMode ? listW + 6 : listW;
            drawScrollArrows(g, pageSize, selected, Cursor.arrowX, listY, listHeight);
         } else {
            width = listW + 6;
         }

         if(scrolling && !GameState.largeScreenMode) {
            width -= 6;
         }

         if(mode == 2) {
            width -= 8;
         }

         int x = listX - 2;
         // The box starts at the selected item's first row and is as tall as all its rows.
         int y = listY + rowHeight * rowsBeforeSelected - 2;
         byte height = rowHeight;
         Util.drawBox(g, x, y, width, rowCounts[selected] * height, true, -1, GameState.cursorColor(), GameState.cursorColor());
         Util.drawSprite(g, 21, 0, Cursor.curX - 5, Cursor.curY);
         Cursor.paintTooltip(g, Util.frameColors[style][0]);
      }
   }

   /**
    * Counts each item's rows at the given pixel width and returns the total; items with pictures
    * take at least as many rows as the picture's height needs.
    */
   private static int computeRowCounts(int width) {
      int chars = widthInChars(width);
      int total = 0;

      for(int index = 0; index < itemIds.length; ++index) {
         rowCounts[index] = Util.countRows(textFor(index), chars);
         if(itemPictures != null) {
            // an item's picture may need more rows than its text
            int imageHeight = !extrasAreBars && itemPictures[index] != null ? GameConstants.spriteFrames[itemPictures[index][0]][3] : 1;
            int rows = 0;

            // The height is divided into rows rounding up. Example: sprite height 30, rowHeight 14
            // leaves 2 after two rows, giving 3.
            while(imageHeight > rowHeight) {
               imageHeight -= rowHeight;
               ++rows;
            }

            if(imageHeight > 0) {
               ++rows;
            }

            if(rowCounts[index] < rows) {
               rowCounts[index] = rows;
            }
         }

         total += rowCounts[index];
      }

      return total;
   }

   /**
    * Needs windowWidth already in pixels. Vertical centering leaves out headerSize and
    * footerHeight.
    */
   private static void centerLayout() {
      originX = GameState.screenWidth - windowWidth >> 1;
      originY = GameState.screenHeight - headerSize - footerHeight - windowHeight >> 1;
      // The list starts inside the 1-pixel border and 4-pixel padding, below the header, icon gap
      // and icon.
      listX = originX + 1 + 4;
      listY = originY + 1 + headerHeight + iconGap + iconHeight();
   }

   private static void paintText(Graphics g) {
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      if(scrolling) {
         drawScrollBar(g, visibleRows, selected, scrollBarX, listY, scrollBarWidth, listHeight, scrollBarLength);
      }

      System.gc();
      // The body is drawn from row selected, which is the scroll position in text mode.
      Util.drawWrapped(g, bodyText, selected, listX, listY, lineChars, visibleRows, rowHeight);
      int textWidth = lineChars * Util.charWidth;
      int halfHeight = visibleRows * rowHeight >> 1;
      // Area 5 is parked off screen with zero size; text mode uses only the scroll areas.
      GameState.setTouchArea(5, -1, -1, 0, 0);
      int arrowHeight;
      if(GameState.largeScreenMode) {
         arrowHeight = GameConstants.spriteFrames[10][3] << 2;
      } else {
         arrowHeight = GameConstants.spriteFrames[10][3] << 1;
      }

      // The text splits into an upper half (area 6) and a lower half (area 7), each extended by an
      // arrow band.
      GameState.setTouchArea(6, listX, listY - arrowHeight, textWidth - 10, halfHeight + arrowHeight);
      GameState.setTouchArea(7, listX, listY + halfHeight, textWidth - 10, halfHeight + arrowHeight);
   }

   private static int maxVisibleRows() {
      // Room left for rows after the header, border, icon gap and icon; Util.roundingCarry adds to
      // the rounded-down row count from the remainder.
      int height = availableHeight - 2 - headerHeight - iconGap - 4 - iconHeight();
      int rows = height / rowHeight;
      return Util.roundingCarry(height, rowHeight) + rows;
   }

   private static void paintItems(Graphics g) {
      if(scrolling) {
         drawScrollBar(g, pageSize, firstVisible, scrollBarX, listY, scrollBarWidth, listHeight, scrollBarLength);
         g.setClip(originX, originY, windowWidth, windowHeight);
      }

      int top = listY;
      // In large screen mode the rows are pushed down a quarter row.
      int y = GameState.largeScreenMode ? top + (rowHeight >> 2) : top;

      // y advances only for items whose id is not -1, so such items take no space.
      for(int index = firstVisible; index < lastVisible; ++index) {
         if(itemPictures != null) {
            short indent = 0;
            if(hasChecks) {
               indent = (short)(GameConstants.spriteFrames[18][2] + 3);
            }

            if(itemPictures[index] != null) {
               if(extrasAreBars) {
                  if(itemPictures[index][0] != -1) {
                     Util.drawBar(g, indent + (originX + 4), y, itemPictures[index][1], rowHeight - 2, true, itemPictures[index][0]);
                  }
               } else {
                  Util.drawSprite(g, itemPictures[index][0], itemPictures[index][1], originX + 4 + indent, y);
                  if(itemPictures[index].length == 4 && itemPictures[index][2] != 0) {
                     // The second sprite is bottom-aligned to the height of the first item's
                     // sprite.
                     Util.drawSprite(g, itemPictures[index][2], itemPictures[index][3], indent + (originX + 4), GameConstants.spriteFrames[itemPictures[0][0]][3] + y - GameConstants.spriteFrames[itemPictures[index][2]][3]);
                  }
               }
            }
         }

         if(hasChecks) {
            byte frame = (byte)(checked[index] ? 1 : 0);
            Util.drawSprite(g, 18, frame, originX + 4, y + 1);
         }

         if(itemIds[index] != -1) {
            short[] text;
            if(itemArgs == null) {
               text = Util.getText(itemIds[index]);
            } else {
               text = Util.formatText(itemIds[index], itemArgs[index]);
            }

            int offset = 0;
            // Outside mode 2 a short item is centred in the list width. Example: listW 120, 10
            // characters of width 6 gives an offset of 30.
            if(mode != 2 && text.length < lineChars) {
               offset = listW - text.length * Util.charWidth >> 1;
            }

            // An item without a picture is moved left by the bar width or half the picture width
            // plus 4, into the picture column.
            if(itemPictures != null && itemPictures[index] == null) {
               if(extrasAreBars) {
                  offset = -itemPictures[0][1];
               } else {
                  offset = -(GameConstants.spriteFrames[itemPictures[itemPictures.length - 1][0]][2] + 4 >> 1);
               }
            }

            // A non-null result from clipText means a one-row item does not fit. The cut text is
            // drawn and the full text is kept in itemHints, which starts as itemIds.length empty
            // arrays; a given hint gets the full text put before it once.
            if(rowCounts[index] == 1) {
               // a one-row item that does not fit is cut and its full text kept as a hint
               String wrapped = Util.clipText(Util.joinText(text), listW);
               if(wrapped != null) {
                  if(itemHints == null) {
                     int[] dimensions = {itemIds.length, 0};
                     itemHints = (short[][])Array.newInstance(short.class, dimensions);
                     itemHints[index] = text;
                  } else if(itemHints[index] != null && !Util.joinText(itemHints[index]).startsWith(Util.joinText(text))) {
                     itemHints[index] = Util.joinWith(text, itemHints[index], ":");
                  }

                  text = Util.toChars(wrapped);
               }

               Util.drawChars(g, text, offset + listX, y);
            } else {
               // Multi-row items wrap at lineChars across their counted rows.
               Util.drawWrapped(g, text, 0, listX + offset, y, lineChars, rowCounts[index], rowHeight);
            }

            y = rowHeight * rowCounts[index] + y;
         }
      }

      GameState.setTouchArea(5, listX - 2, listY, scrolling ? listW : listW + 6, listHeight);
      if(scrolling) {
         int arrowHeight;
         if(GameState.largeScreenMode) {
            arrowHeight = GameConstants.spriteFrames[10][3] << 2;
         } else {
            arrowHeight = GameConstants.spriteFrames[10][3] << 1;
         }

         GameState.setTouchArea(6, listX, listY - arrowHeight, listW, arrowHeight);
         GameState.setTouchArea(7, listX, listY + listHeight, listW, arrowHeight);
      }
   }

   /**
    * Formats with the item's arguments when itemArgs is set, as layout and painting both need the
    * same text.
    */
   private static short[] textFor(int index) {
      return itemArgs != null ? Util.formatText(itemIds[index], itemArgs[index]) : Util.getText(itemIds[index]);
   }

   private static int iconHeight() {
      // Zero when there is no icon or its image is not cached, so layout depends on the image
      // being loaded.
      return iconData != null && Util.imageCache[GameConstants.spriteFrames[iconData[0]][5]] != null ? GameConstants.spriteFrames[iconData[0]][3] + footerGap : 0;
   }

   private static void paintCharGrid(Graphics g) {
      if(scrolling) {
         int gridHeight = visibleRows * (Util.charHeight + gapY);
         drawScrollBar(g, visibleRows, firstVisible, scrollBarX, listY, scrollBarWidth, gridHeight, gridHeight - (GameConstants.spriteFrames[10][3] << 1));
      }

      g.setClip(originX, originY, windowWidth, windowHeight);
      int x = listX;
      int top = originY + 1 + headerHeight;
      // The input panel box sits one icon gap below the header, across the list width.
      Util.drawBox(g, x, iconGap + top, listW, inputPanelHeight, false, Util.frameColors[style][0], style);

      for(int row = firstVisible; row < lastVisible; ++row) {
         for(int column = 0; column < columns; ++column) {
            // Cells past the last character in a partial last row are left empty.
            if(columns * row + column < totalChars) {
               drawCharCell(g, row, column);
            }
         }
      }

      // The cursor target is the horizontal centre and the lower edge of the current cell.
      Cursor.targetX = listX + cellPad + cursorColumn * cellWidth - 2 + (cellWidth >> 1);
      Cursor.targetY = listY + (selected - firstVisible) * cellHeight - 2 + cellHeight - 2;
   }

   /**
    * Fits the view around selected and returns whether firstVisible differs from previousFirst.
    * Example: rowCounts all 2, visibleRows 6, firstVisible 0, selected 4: items 0 to 4 need 10
    * rows, so leading items are skipped until 6 remain and firstVisible becomes 2.
    */
   private static boolean scrollTo(int previousFirst) {
      if(selected < firstVisible) {
         firstVisible = selected;
      }

      if(selected >= lastVisible) {
         lastVisible = itemIds.length;
      }

      if(scrolling) {
         int index = firstVisible;
         int rows = 0;
         for(; index <= selected; ++index) {
            rows += rowCounts[index];
         }

         if(rows > visibleRows) {
            int start = firstVisible;
            int skipped = 0;
            for(; start <= selected; ++start) {
               if(rows - skipped <= visibleRows) {
                  firstVisible = start;
                  break;
               }

               skipped += rowCounts[start];
            }
         }

         // lastVisible becomes the first item whose rows overflow the view; in the example above,
         // rows from item 2 reach 8 at item 5, so lastVisible is 5 and pageSize 3.
         int end = firstVisible;
         int used = 0;
         for(; end < itemIds.length; ++end) {
            used += rowCounts[end];
            if(used > visibleRows) {
               lastVisible = end;
               break;
            }
         }

         pageSize = lastVisible - firstVisible;
      }

      rowsBeforeSelected = 0;

      // Only items inside the visible range and above selected add to the highlight offset.
      for(int index = firstVisible; index < lastVisible; ++index) {
         if(index < selected) {
            rowsBeforeSelected += rowCounts[index];
         }
      }

      // The cursor target is the horizontal centre of the list and the bottom of the selected
      // item.
      Cursor.targetX = listX - 2 + (listW + (scrolling ? 3 : 0) >> 1);
      Cursor.targetY = listY + rowHeight * rowsBeforeSelected - 2 + rowHeight * rowCounts[selected] - 2;
      // An empty hint array means no tooltip.
      if(itemHints != null && itemHints[selected].length != 0) {
         Cursor.setTooltip(itemHints[selected]);
      } else {
         Cursor.setTooltip((short[])null);
      }

      return previousFirst != firstVisible;
   }

   /**
    * In text mode selected is the top shown row. Cancel keys act only with two options. Keys 11, 5
    * and 13 return softKeys[0] as a string.
    */
   private static void handleTextKey(int key) {
      if(key != 12 && key != 14 || softKeys.length != 2) {
         if(key != 11 && key != 5 && key != 13) {
            if(scrolling) {
               if(key == 2) {
                  --selected;
               } else if(key == 8) {
                  ++selected;
                  if(selected > entryCount - visibleRows) {
                     --selected;
                  }
               } else if(key == 3) {
                  selected -= visibleRows;
               } else if(key == 9) {
                  // A page step that would start at or past entryCount is undone. Example:
                  // entryCount 20, visibleRows 6: 12 goes to 18, and 18 stays at 18.
                  selected += visibleRows;
                  if(selected >= entryCount) {
                     selected -= visibleRows;
                  }
               }

               if(selected < 0) {
                  selected = 0;
               }
            }
         } else {
            result = String.valueOf(softKeys[0]);
            GameState.finish();
         }
      } else {
         result = String.valueOf(softKeys[1]);
         GameState.finish();
      }
   }

   private static void handleListKey(int key) {
      if(mode == 2) {
         // In mode 2, key 5, or key 13 without checks, flips the check when hasChecks is set, or
         // else finishes with the index.
         if(key == 5 || key == 13 && !hasChecks) {
            if(hasChecks) {
               checked[selected] ^= true;
               needsRedraw = true;
               redrawNextFrame = true;
               return;
            }

            result = String.valueOf(selected);
            GameState.finish();
            return;
         }

         if(key == 11 || key == 13) {
            if(hasChecks) {
               // The check result is each flag followed by ';'. Example: three items give
               // "true;false;true;".
               StringBuffer buffer = new StringBuffer();

               for(int index = 0; index < checked.length; ++index) {
                  buffer.append(checked[index]).append(';');
               }

               result = buffer.toString();
            } else {
               result = String.valueOf(selected);
            }

            GameState.finish();
            return;
         }

         if((key == 12 || key == 14) && softKeys.length > 1) {
            result = null;
            GameState.finish();
            return;
         }
      }

      // Cancel keys 12 and 14 need more than one soft key; otherwise they fall through and are
      // ignored.
      if(key != 12 && key != 14 || softKeys.length <= 1) {
         if(key != 11 && key != 5 && key != 13) {
            // Up and down wrap from one end of the list to the other.
            if(key == 8) {
               ++selected;
               if(selected >= itemIds.length) {
                  selected = 0;
               }

               if(scrollTo(firstVisible) && scrolling) {
                  needsRedraw = true;
                  redrawNextFrame = GameState.fullRepaint;
               }
            } else if(key == 2) {
               --selected;
               if(selected < 0) {
                  selected = itemIds.length - 1;
               }

               if(scrollTo(firstVisible) && scrolling) {
                  needsRedraw = true;
                  redrawNextFrame = GameState.fullRepaint;
               }
            } else if(key == 3) {
               // Paging past either end wraps to the opposite end rather than clamping. Example:
               // 10 items, pageSize 4, selected 2 goes to 9.
               selected -= pageSize;
               if(selected < 0) {
                  selected = itemIds.length - 1;
               }

               if(scrollTo(firstVisible) && scrolling) {
                  needsRedraw = true;
                  redrawNextFrame = GameState.fullRepaint;
               }
            } else if(key == 9) {
               selected += pageSize;
               if(selected >= itemIds.length) {
                  selected = 0;
               }

               if(scrollTo(firstVisible) && scrolling) {
                  needsRedraw = true;
                  redrawNextFrame = GameState.fullRepaint;
               }
            }
         } else {
            // Reached only in mode 1, since mode 2 has already returned for keys 5, 11 and 13.
            result = new Short(itemIds[selected]);
            GameState.finish();
         }
      } else {
         result = null;
         GameState.finish();
      }
   }

   /**
    * Input grid keys. Keys 11 and 13 finish with the typed text, or "" when nothing was typed.
    * Keys 12 and 14 delete the last character. Key 5 appends the character under the cursor. The other
    * digits 1 to 9 move the cursor with wrap-around; key 10 ('0') moves nothing.
    */
   private static void handleInputKey(int key) {
      if(key != 11 && key != 13) {
         if(key != 14 && key != 12) {
            if(key == 5) {
               // Appends while the text is under 9 characters, or with fullCharset while one more
               // still fits in maxInputLength.
               if(fullCharset && inputText.length() + 1 <= maxInputLength || inputText.length() < 9) {
                  // selected is the grid row itself, scrolled or not, as drawCharCell draws it and the
                  // cursor shows it
                  int row = selected;
                  inputText = inputText + charGrid.charAt(row * columns + cursorColumn);
               }
            } else if(key > 0 && key < 11) {
               // Sets GameState.direction from the keypad digit.
               GameState.setDirectionFromKey(key);
               // Direction index 0..7 for GameData.directionOffsets, whose first row holds the column step and
               // second the row step. None (8, key 10) stays 8, the no-step (0, 0).
               int direction = GameState.direction + 1;
               if(direction == 8) {
                  direction = 0;
               } else if(direction == 9) {
                  direction = 8;
               }

               if(scrolling) {
                  // Moving up from row 0 jumps the view to the last page; otherwise the view
                  // scrolls by one row when the cursor is on its top row. Moving down mirrors
                  // this.
                  if(key == 2) {
                     if(selected == 0) {
                        firstVisible = entryCount - visibleRows;
                        lastVisible = entryCount;
                     } else if(selected <= firstVisible) {
                        --firstVisible;
                        --lastVisible;
                     }

                     needsRedraw = true;
                     redrawNextFrame = GameState.fullRepaint;
                  } else if(key == 8) {
                     if(selected == entryCount - 1) {
                        firstVisible = 0;
                        lastVisible = visibleRows;
                     } else if(selected >= lastVisible - 1) {
                        ++firstVisible;
                        ++lastVisible;
                     }

                     needsRedraw = true;
                     redrawNextFrame = GameState.fullRepaint;
                  }
               }

               cursorColumn += GameData.directionOffsets[0][direction];
               int current = selected;
               selected = GameData.directionOffsets[1][direction] + current;
               // Rows wrap between the first and last grid row.
               if(selected < 0) {
                  selected = entryCount - 1;
               } else if(selected >= entryCount) {
                  selected = 0;
               }

               // Moving left from column 0 wraps to the last column; a column past the grid width
               // or past the final character goes back to 0.
               if(cursorColumn < 0) {
                  cursorColumn = columns - 1;
               } else if(selected * columns + cursorColumn >= totalChars || cursorColumn >= columns) {
                  cursorColumn = 0;
               }

               if(selected * columns + cursorColumn >= totalChars) {
                  // On a partial last row the cursor lands on its last character. Example: 10
                  // characters in 4 columns, row 2, column 3 becomes 10 % 4 - 1 = 1.
                  cursorColumn = totalChars % columns - 1;
               }
            }

            // The cursor target is set after every move so the overlay box and pointer follow at
            // once.
            Cursor.targetX = listX + cellPad + cursorColumn * cellWidth - 2 + (cellWidth >> 1);
            Cursor.targetY = listY + (selected - firstVisible) * cellHeight - 2 + cellHeight - 2;
         } else if(inputText.length() > 0) {
            inputText = inputText.substring(0, inputText.length() - 1);
         }
      } else if(inputText.length() > 0) {
         result = inputText;
         GameState.finish();
      } else {
         result = "";
         GameState.finish();
      }
   }

   private static int widthInChars(int width) {
      // Divides the pixels by the character width and adds Util.roundingCarry for the remainder.
      return width / Util.charWidth + Util.roundingCarry(width, Util.charWidth);
   }
}
