/*
 * Lays out and draws a string with inline '#' style tags inside a fixed-width area of whole lines.
 * drawText shows it page by page, optionally revealing one more character per call, and drawPage
 * shows it as a continuously scrolling block. setText stores the characters and runs layoutText,
 * which walks the text twice through drawText with no Graphics: the first pass counts lines, and
 * the second records in lineInfo the offset and style state where each later page starts. Later
 * drawText calls resume from the record for pageIndex, which nextPage, tryNextPage and
 * previousPage move. Static helpers draw outlined strings, triangle arrows and digits from an
 * image strip.
 */
package app.text;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPager {

    /**
     * Static, so a font passed to any constructor replaces the one every instance draws with.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Number of lineInfo rows filled so far by the second layout pass.
     */
    private int savedCount = 0;
    // True while the text is being measured (layout pass), false afterwards.
    private boolean layingOut = true;

    /**
     * Line count from the first layout pass; the line counter starts at 1, so an empty text still
     * counts one line.
     */
    private int totalLines = 0;
    /**
     * 1-based number of the line the current pass is on; breakLine increments it.
     */
    private int layoutLine = 0;

    /**
     * First line of the current page, kept as a multiple of linesPerPage; drawing itself resumes
     * from lineInfo, not from this value.
     */
    private int scrollPos = 0;
    private int linesPerPage = 0;
    private int pageCount = 0;
    /**
     * 1-based page drawn by drawText: page 1 starts at index 0, and page n above 1 starts at
     * lineInfo[n - 2].
     */
    private int pageIndex = 0;
    private int charWidth = 0;
    private int lineHeight = 0;

    private char[] text = null;
    /**
     * One row per page start after the first: character offset, color, underline flag and blink
     * flag as 1 or -1, then the two shadow colors or -1.
     */
    private int[][] lineInfo;

    private int originX = 0;
    /**
     * Top y of the current line, already including scrollOffset; breakLine adds lineHeight.
     */
    private int baselineY = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Area origin, taken from the first startLine call while both are 0; the layout passes pass
     * (0, 0), so the first real draw sets it, and clearText zeroes it again.
     */
    private int clipX = 0;
    private int clipY = 0;

    /**
     * Shared by all instances: each constructor resets it, setColors and releaseColors replace it
     * for every instance, and tag digits index into it.
     */
    private static int[] colors;
    /**
     * Color for '#b' text; startLine advances it by one and wraps to 0 on each pass, so such text
     * cycles through the table frame by frame.
     */
    private int colorIndex = 0;

    private int defaultColor = 0x00FFFFFF;
    private int currentColor = 0x00FFFFFF;

    /**
     * Horizontal pen offset from originX on the current line.
     */
    private int penX = 0;
    private boolean underline = false;
    private boolean colorOn = false;

    /**
     * Set by '#s'; shadowColor1 becomes the outlined string's main color and shadowColor2 its
     * outline.
     */
    private boolean shadowOn = false;
    private int shadowColor1 = 0;
    private int shadowColor2 = 0;

    /**
     * Word built by readWord; the caller draws it, advances the pen and clears it.
     */
    private String wordBuffer = "";
    /**
     * Set once a break moves below the area; outside layout drawText stops at the next word.
     */
    private boolean wrapped = false;
    private boolean autoScroll = false;

    /**
     * Exclusive end of the characters drawText processes; in auto-scroll mode it grows by one per
     * call.
     */
    private int charPos = 0;

    private final byte modePlain = 0;
    private final byte modeTag = 1;
    private final byte modeBreak = 2;
    private final byte modeHash = 3;
    private final byte modeEnd = 4;

    /**
     * Codes that make readWord end a word before a '#'; these have to match the cases in
     * handleEscape for '#' to be read the same way in both places.
     */
    private char[] tagCodes = new char[]{'c', 'u', 'b', 's', 'n', 't', 'r'};

    /**
     * Page whose reveal start has been set; -1 means none, so the next drawText restarts the
     * reveal on the current page.
     */
    private byte pagePosition = -1;
    /**
     * Set with wrapped; makes isTextDone true once the revealed text has filled the page.
     */
    private boolean overflow = false;

    /**
     * Counts drawPage calls; scrolling starts once it exceeds frameDelay.
     */
    private int frameCounter = 0;
    private int scrollOffset = 0;
    /**
     * Set when drawPage wraps the text around; without alwaysRun, scrolling then stops.
     */
    private boolean scrolledOut = false;

    public TextPager(Font font, int charWidth, int lineHeight) {
        if (font != null) {
            TextPager.font = font;
        }

        if (charWidth == 0) {
            charWidth = TextPager.font.charWidth('\u56fd');
        }

        if (lineHeight == 0) {
            lineHeight = TextPager.font.getHeight();
        }

        this.charWidth = charWidth;
        this.lineHeight = lineHeight;

        colors = new int[]{
            0xFFFFFF,
            0xFF0000,
            0x00FF00,
            0x0000FF,
            0xFFFF00,
            0xFF00FF,
            0x00FFFF
        };
    }

    /**
     * Replaces the table for every instance; digits in '#c' and '#s' tags must stay below its
     * length.
     */
    public static void setColors(int[] newColors) {
        if (colors != null) {
            colors = null;
        }
        colors = newColors;
    }

    public void releaseColors() {
        if (colors != null) {
            colors = null;
        }
    }

    public void releaseResources() {
        releaseColors();
        if (lineInfo != null) {
            for (int i = 0; i < lineInfo.length; i++) {
                if (lineInfo[i] != null) {
                    lineInfo[i] = null;
                }
            }
            lineInfo = null;
        }
        text = null;
    }

    /**
     * Returns false and changes nothing while text is held, so clearText has to come first. A
     * failure, such as a null value, leaves text null and returns false.
     */
    public boolean setText(String value, int width, int areaHeight, boolean autoScroll, int scrollOffset, int defaultColor) {
        if (text != null) {
            return false;
        }

        try {
            text = value.toCharArray();

            this.width = width;
            // Area height is cut to whole lines: 100 with lines of 12 gives 96, which is 8 lines
            // per page.
            this.height = (areaHeight / lineHeight) * lineHeight;
            this.defaultColor = defaultColor;
            this.currentColor = defaultColor;
            this.autoScroll = autoScroll;
            this.pagePosition = -1;
            this.charPos = 0;
            this.overflow = false;
            this.scrollOffset = scrollOffset;
            this.frameCounter = 0;
            this.scrolledOut = false;

            // Runs after width and height are stored, since both decide where lines and pages
            // break.
            layoutText();
            return true;
        } catch (Exception e) {
            System.out.println("CString Init Error:" + e);
            text = null;
            return false;
        }
    }

    /**
     * Zeroing the clip origin lets the next draw take its own position as the area.
     */
    public void clearText() {
        text = null;
        clipX = 0;
        clipY = 0;
    }

    /**
     * Lays out the whole text on every call, then moves it by scrollStep pixels per call once more
     * than frameDelay calls have passed. The clip stays set to the area afterwards.
     */
    public void drawPage(Graphics g, int x, int y, int scrollStep, int frameDelay, boolean alwaysRun) {
        if (text == null) return;

        g.setClip(clipX, clipY, width, height);
        g.setFont(font);
        startLine(x, y);

        for (int i = 0; i < text.length; i++) {
            if (text[i] == '#') {
                int next = handleEscape(i + 1);
                if (next != -1) {
                    i = next;
                    continue;
                }
            } else if (text[i] == '\n') {
                breakLine(i, true);
                continue;
            }

            if (i > text.length - 1) break;

            i = readWord(i);

            if (originX + penX + font.stringWidth(wordBuffer) + 1 > originX + width) {
                breakLine(i, false);
            }

            // Only words whose line overlaps the area vertically are drawn; the others still move
            // the pen and the line.
            if (baselineY + lineHeight >= clipY && baselineY <= clipY + height) {
                drawWord(g);
            }

            penX += font.stringWidth(wordBuffer) + 1;
            wordBuffer = "";
        }

        if (!alwaysRun && scrolledOut) return;

        if (scrollStep != 0 && frameCounter > frameDelay) {
            scrollOffset += scrollStep;
            if (scrollStep < 0) {
                // Upward scroll: with 10 lines of 12 pixels, an offset of -120 puts the text fully
                // above the area, so it restarts at height, just below it.
                if (scrollOffset < 0 && abs(scrollOffset) >= totalLines * lineHeight) {
                    scrollOffset = height;
                    scrolledOut = true;
                }
            } else if (scrollStep > 0) {
                // Downward scroll: once the top passes the bottom edge, the text restarts its full
                // height above the area.
                if (scrollOffset > 0 && scrollOffset > height) {
                    scrollOffset = -(totalLines * lineHeight);
                    scrolledOut = true;
                }
            }
        }

        frameCounter++;
    }

    private int abs(int n) {
        return n >= 0 ? n : -n;
    }

    /**
     * Resets the pen, styles and flags before each pass; every drawText and drawPage call starts
     * with it.
     */
    private void startLine(int x, int y) {
        layoutLine = 1;
        colorIndex = (++colorIndex) > colors.length - 1 ? 0 : colorIndex;

        underline = false;
        colorOn = false;
        shadowOn = false;
        penX = 0;

        originX = x;
        baselineY = y + scrollOffset;
        wordBuffer = "";
        wrapped = false;
        currentColor = defaultColor;
        overflow = false;

        if (clipX == 0 && clipY == 0) {
            clipX = x;
            clipY = y;
        }
    }

    // With a null Graphics only the layout is computed, nothing is drawn.
    public void drawText(Graphics g, int x, int y) {
        // From page 2 on, drawing starts at the recorded offset with restored styles. Outside
        // layout it stops at the first word after a break has passed the bottom of the area.
        boolean draw = g != null;

        if (text == null) return;

        if (draw) {
            g.setFont(font);
        }

        startLine(x, y);

        int startIndex = 0;
        int fromRestore = restoreLineState();
        if (fromRestore != -1) {
            startIndex = fromRestore;
        }

        // Reveal mode: on the first draw of page 1 charPos restarts at 0, and each call shows one
        // more character. Layout passes and plain mode process all of the text.
        if (!layingOut && autoScroll) {
            if (pageIndex == 1 && pagePosition != pageIndex) {
                pagePosition = (byte) pageIndex;
                charPos = 0;
            }

            if (charPos < text.length) {
                charPos++;
            }
        } else {
            charPos = text.length;
        }

        for (int i = startIndex; i < charPos; i++) {
            if (text[i] == '#') {
                int next = handleEscape(i + 1);
                if (next != -1) {
                    i = next;
                    continue;
                }
            } else if (text[i] == '\n') {
                breakLine(i, true);
                continue;
            }

            if (i > text.length - 1) return;

            i = readWord(i);

            // A word that does not fit the rest of the line moves to the next one. Example: width
            // 100, penX 70 and a word 35 wide give 70 + 35 + 1 > 100, so a break.
            if (originX + penX + font.stringWidth(wordBuffer) + 1 > originX + width) {
                breakLine(i, false);
            }

            if (wrapped && !layingOut) return;

            if (draw) {
                drawWord(g);
            }

            // Each word advances the pen by its width plus one pixel; a space reads as an empty
            // word and adds just one more pixel.
            penX += font.stringWidth(wordBuffer) + 1;
            wordBuffer = "";
        }
    }

    // Collects the next word (ASCII run) or a single wide character into wordBuffer; returns the last consumed index.
    private int readWord(int i) {
        if (text[i] < 127) {
            int k;
            for (k = i; k < text.length; k++) {
                // A space ends the word and is left out, and its index is returned so the caller's
                // i++ skips it. A character of 127 or above, or a newline, is stepped back over so
                // the next iteration handles it.
                if (text[k] >= 127 || text[k] == ' ' || text[k] == '#' || text[k] == '\n') {
                    if (text[k] < 127 && text[k] != '\n') {
                        // A '#' followed by a tag code ends the word just before the '#', so the
                        // tag is handled next; any other '#', or one at the very end, is kept as
                        // the word's last character.
                        if (text[k] == '#') {
                            if (k + 1 <= text.length - 1) {
                                boolean matched = false;
                                for (int j = 0; j < tagCodes.length; j++) {
                                    if (text[k + 1] == tagCodes[j]) {
                                        k--;
                                        matched = true;
                                        break;
                                    }
                                }
                                if (matched) break;
                            }
                            wordBuffer += text[k];
                        }
                    } else {
                        k--;
                    }
                    break;
                } else if (font.stringWidth(wordBuffer) + font.stringWidth(text[k] + "") + 1 > width) {
                    k--;
                    break;
                } else {
                    wordBuffer += text[k];
                }
            }
            i = k;
        } else {
            // Characters of 127 or above each form a one-character word, so a line may break
            // between any two of them.
            wordBuffer = "" + text[i];
        }
        return i;
    }

    // Handles the code following '#'; returns the last index consumed or -1 if it is not a tag.
    private int handleEscape(int i) {
        int next = -1;
        if (i >= text.length) return next;
        // Each case returns the index of the tag's last character, so the caller's loop resumes
        // after it; for "#c2" that is the '2'.
        switch (text[i]) {
            case 'c':
                next = setColorIndex(i + 1);
                break;
            case 'u':
                next = toggleUnderline(i);
                break;
            case 'b':
                next = toggleColorFlag(i);
                break;
            case 's':
                next = handleShadow(i + 1);
                break;
            case 'n':
                next = resetStyle(i);
                break;
            case 't':
                next = addSpace(i);
                break;
            case 'r':
                next = breakLine(i, true);
                break;
        }
        return next;
    }

    private int setColorIndex(int i) {
        // Subtracting 48 maps an ASCII digit to 0..9, and that number indexes colors.
        currentColor = colors[text[i] - 48];
        return i;
    }

    private int toggleUnderline(int i) {
        underline = !underline;
        return i;
    }

    private int toggleColorFlag(int i) {
        colorOn = !colorOn;
        return i;
    }

    /**
     * '#s' toggles. Turning on reads two digits: "#s35" takes colors[3] as main color and
     * colors[5] as outline and returns the index of '5'. Turning off reads none, and i - 1 is the
     * 's' itself.
     */
    private int handleShadow(int i) {
        if (!shadowOn) {
            shadowOn = true;
            shadowColor1 = colors[text[i] - 48];
            shadowColor2 = colors[text[i + 1] - 48];
            return i + 1;
        } else {
            shadowOn = false;
            shadowColor1 = -1;
            shadowColor2 = -1;
            return i - 1;
        }
    }

    private int resetStyle(int i) {
        shadowOn = false;
        colorOn = false;
        underline = false;
        shadowColor1 = -1;
        shadowColor2 = -1;
        currentColor = defaultColor;
        return i;
    }

    private int addSpace(int i) {
        // '#t' leaves a gap of charWidth + 1 pixels.
        penX += charWidth + 1;
        return i;
    }

    /**
     * A newline or '#r' records i + 1, the character after it, as a possible page start, and an
     * automatic wrap records the moved word. It returns i, so '#r' consumes only the 'r'.
     */
    private int breakLine(int i, boolean explicit) {
        penX = 0;
        baselineY += lineHeight;
        layoutLine++;
        if (explicit == true) {
            recordLineState(i + 1);
        } else {
            recordLineState(i);
        }
        // With clipY 0, height 96 and lines of 12, the break to y 96, the ninth line, sets both
        // flags.
        if (baselineY + lineHeight > clipY + height) {
            wrapped = true;
            overflow = true;
        }
        return i;
    }

    /**
     * A shadowed word is first drawn as an outlined string, then drawn again on top in
     * currentColor, or in the cycling color while '#b' is on. The underline sits on the line's
     * last pixel row.
     */
    private void drawWord(Graphics g) {
        if (shadowOn) {
            drawOutlinedString(g, wordBuffer, originX + penX, baselineY, shadowColor1, shadowColor2, 0);
        }

        g.setColor(currentColor);
        if (colorOn) {
            g.setColor(colors[colorIndex]);
        }
        g.drawString(wordBuffer, originX + penX, baselineY, 0);

        if (underline) {
            g.drawLine(originX + penX, baselineY + lineHeight - 1,
                originX + penX + font.stringWidth(wordBuffer), baselineY + lineHeight - 1);
        }
    }

    private void recordLineState(int absIndex) {
        // Recording happens only in the second layout pass, because lineInfo is null during the
        // first and layingOut is false once layout ends.
        if (lineInfo == null || !layingOut) return;
        if ((layoutLine - 1) % linesPerPage == 0) {
            int offset = absIndex;
            // After an automatic wrap, absIndex is the last index of the word moved to the new
            // line, so the offset goes back to its first character: a word "hello" ending at index
            // 9 gives 5. A word ended by a space or by the text's end is one further on.
            if (wordBuffer.length() > 0) {
                if (absIndex == text.length || text[absIndex] == ' ') {
                    offset -= wordBuffer.length();
                } else {
                    offset -= wordBuffer.length() - 1;
                }
            }

            lineInfo[savedCount][0] = offset;
            lineInfo[savedCount][1] = currentColor;
            lineInfo[savedCount][2] = underline ? 1 : -1;
            lineInfo[savedCount][3] = colorOn ? 1 : -1;
            lineInfo[savedCount][4] = shadowOn ? shadowColor1 : -1;
            lineInfo[savedCount][5] = shadowOn ? shadowColor2 : -1;

            savedCount++;
        }
    }

    /**
     * Loads the styles saved for pageIndex and returns its start offset, or -1 on page 1 and
     * during layout. On the first reveal-mode draw of that page, charPos also jumps to the offset
     * so the reveal starts there.
     */
    private int restoreLineState() {
        if (pageIndex > 1 && !layingOut) {
            int idx = pageIndex - 2;
            currentColor = lineInfo[idx][1];
            underline = lineInfo[idx][2] == 1;
            colorOn = lineInfo[idx][3] == 1;
            shadowOn = lineInfo[idx][4] != -1;
            shadowColor1 = lineInfo[idx][4];
            shadowColor2 = lineInfo[idx][5];

            if (!layingOut && autoScroll && pagePosition != pageIndex) {
                pagePosition = (byte) pageIndex;
                charPos = lineInfo[idx][0];
            }

            return lineInfo[idx][0];
        } else {
            return -1;
        }
    }

    private void layoutText() {
        layingOut = true;

        if (lineInfo != null) {
            for (int i = 0; i < lineInfo.length; i++) {
                if (lineInfo[i] != null) {
                    lineInfo[i] = null;
                }
            }
            lineInfo = null;
        }

        drawText(null, 0, 0);
        totalLines = layoutLine;

        // Example: 8 lines per page and 19 lines make 2 full pages plus 1, so 3 pages.
        linesPerPage = (short) (height / lineHeight);
        pageCount = (short) (totalLines / linesPerPage);
        pageCount += (totalLines % linesPerPage != 0 ? 1 : 0);

        pageIndex = 1;
        scrollPos = 0;

        // The first pass ran with lineInfo null, so it recorded nothing; this pass fills rows now
        // that linesPerPage is known.
        lineInfo = new int[pageCount + 1][6];
        savedCount = 0;

        // Second pass records the style state at the start of each page.
        drawText(null, 0, 0);
        // Clearing the flag puts drawText into viewing mode and stops further recording.
        layingOut = false;
    }

    /**
     * The string is drawn in shadowColor at the four one-pixel neighbor offsets, then in mainColor
     * in the middle.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int mainColor, int shadowColor, int anchor) {
        int[][] offsets = new int[][]{{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        g.setColor(shadowColor);
        for (int i = 0; i < offsets.length; i++) {
            g.drawString(s, x + offsets[i][0], y + offsets[i][1], anchor);
        }
        g.setColor(mainColor);
        g.drawString(s, x, y, anchor);
    }

    public boolean isEmpty() {
        return text == null;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public int getScrollPos() {
        return scrollPos;
    }

    public int getLinesPerPage() {
        return linesPerPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public boolean hasNextPage() {
        return (scrollPos + linesPerPage) < totalLines;
    }

    public boolean canScrollUp() {
        return (scrollPos > 0);
    }

    /**
     * While the current page is still being revealed, a call only completes it. Otherwise it moves
     * a page on, and after the last page it returns to the first.
     */
    public void nextPage() {
        if (isTextDone()) {
            if ((scrollPos + linesPerPage) < totalLines) {
                scrollPos += linesPerPage;
                pageIndex++;
            } else {
                scrollPos = 0;
                pageIndex = 1;
            }
        } else {
            finishText();
        }
    }

    /**
     * Same as nextPage, except that on the last page it returns true without moving, which tells
     * the caller the text has ended.
     */
    public boolean tryNextPage() {
        if (isTextDone()) {
            if ((scrollPos + linesPerPage) < totalLines) {
                scrollPos += linesPerPage;
                pageIndex++;
                return false;
            } else {
                return true;
            }
        } else {
            finishText();
            return false;
        }
    }

    /**
     * From page 1 it wraps to the last page: 19 lines at 8 per page give scrollPos 16 and page 3,
     * and 16 lines give 16 minus 8, so 8 and page 2.
     */
    public void previousPage() {
        if (scrollPos > 0) {
            scrollPos -= linesPerPage;
            pageIndex--;
        } else if (scrollPos == 0) {
            scrollPos = (short) ((totalLines / linesPerPage) * linesPerPage);
            pageIndex = pageCount;
            if (totalLines % linesPerPage == 0) {
                scrollPos -= linesPerPage;
            }
        }
    }

    public void setAutoScroll(boolean state) {
        autoScroll = state;
        // Resetting pagePosition makes the next drawText restart the reveal on the current page.
        pagePosition = -1;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    /**
     * True once every character is revealed or the revealed text has filled the page.
     */
    public boolean isTextDone() {
        return charPos == text.length || overflow;
    }

    public void finishText() {
        charPos = text.length;
    }

    /**
     * Fills a triangle column by column: column x + size - i spans 2i + 1 pixels, so the tip is on
     * the right. c1 fills it, and c2 marks both ends of each column and the whole widest column.
     * The clip stays set to the arrow's box.
     */
    public static void drawArrowRight(Graphics g, int x, int y, int c1, int c2, int size) {
        g.setClip(x, y, size + 1, size * 2 + 1);
        for (int i = 0; i <= size; i++) {
            g.setColor(c1);
            g.drawLine(x - i + size, y + i + size, x - i + size, y - i + size);
            g.setColor(c2);
            g.drawLine(x - i + size, y + i + size, x - i + size, y + i + size);
            g.drawLine(x - i + size, y - i + size, x - i + size, y - i + size);
            if (i == size) g.drawLine(x - i + size, y + i + size, x - i + size, y - i + size);
        }
    }

    /**
     * Mirror of drawArrowRight: column x + i spans 2i + 1 pixels, so the tip is at x on the left.
     */
    public static void drawArrowLeft(Graphics g, int x, int y, int c1, int c2, int size) {
        g.setClip(x, y, size + 1, size * 2 + 1);
        for (int i = 0; i <= size; i++) {
            g.setColor(c1);
            g.drawLine(x + i, y + i + size, x + i, y - i + size);
            g.setColor(c2);
            g.drawLine(x + i, y + i + size, x + i, y + i + size);
            g.drawLine(x + i, y - i + size, x + i, y - i + size);
            if (i == size) g.drawLine(x + i, y + i + size, x + i, y - i + size);
        }
    }

    /**
     * Row y + i spans 2i + 1 pixels, so the tip is at the top; the box is 2size + 1 wide and size
     * + 1 high.
     */
    public static void drawArrowUp(Graphics g, int x, int y, int c1, int c2, int size) {
        g.setClip(x, y, size * 2 + 1, size + 1);
        for (int i = 0; i <= size; i++) {
            g.setColor(c1);
            g.drawLine(x - i + size, y + i, x + i + size, y + i);
            g.setColor(c2);
            g.drawLine(x - i + size, y + i, x - i + size, y + i);
            g.drawLine(x + i + size, y + i, x + i + size, y + i);
            if (i == size) g.drawLine(x - i + size, y + i, x + i + size, y + i);
        }
    }

    /**
     * Row y + size - i spans 2i + 1 pixels, so the tip is at the bottom.
     */
    public static void drawArrowDown(Graphics g, int x, int y, int c1, int c2, int size) {
        g.setClip(x, y, size * 2 + 1, size + 1);
        for (int i = 0; i <= size; i++) {
            g.setColor(c1);
            g.drawLine(x - i + size, y - i + size, x + i + size, y - i + size);
            g.setColor(c2);
            g.drawLine(x - i + size, y - i + size, x - i + size, y - i + size);
            g.drawLine(x + i + size, y - i + size, x + i + size, y - i + size);
            if (i == size) g.drawLine(x - i + size, y - i + size, x + i + size, y - i + size);
        }
    }

    public int getCharWidth() {
        return charWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public boolean isScrolledOut() {
        return scrolledOut;
    }

    /**
     * img holds glyphs 0 to 9 side by side, each w wide. A digit is drawn by clipping to one cell
     * and shifting the image left by digit * w. The least significant digit goes in the rightmost
     * cell: 305 in 5 cells puts 5, 0 and 3 in cells 4, 3 and 2.
     */
    public static void drawDigits(Graphics g, Image img, int value, int x, int y, int w, int h, int digits, boolean forcePad) {
        int divisor = 1;
        byte digit = 0;
        int quotient;

        for (int i = 0; i < digits; i++) {
            if (value >= divisor) {
                quotient = value / divisor;
                digit = (byte) (quotient % 10);
            }

            if (forcePad) {
                g.setClip(x + (digits - 1 - i) * w, y, w, h);
                g.drawImage(img, x + (digits - 1 - i) * w - digit * w, y, 0);
            } else if (divisor <= value || (value == 0 && i == 0)) {
                g.setClip(x + (digits - 1 - i) * w, y, w, h);
                g.drawImage(img, x + (digits - 1 - i) * w - digit * w, y, 0);
            }

            divisor *= 10;
            digit = 0;
        }
    }
}
