/*
 * Provides static helpers that the game's other classes call directly: pixel drawing with alpha,
 * bars and outlined lines, tile collision against a 16-pixel grid read through
 * TileMap.getAttribute, box and circle overlap tests, integer math and random values, MIDI
 * playback, and loading of images and a packed resource file. Collision runs from adjustPosition
 * through resolveVertical and resolveHorizontal to the corner probes and hasAttribute, and the
 * snap methods align the body box to tile edges. Each playMidi call brings the static player in
 * line with midiWanted, and stopMidi releases it. loadResources refills the shared labels and
 * headerBytes arrays, and drawScrollingText keeps its position in scrollOffset, so both carry
 * state from one call to the next.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.image.BaseEntity;
import app.image.LayerConfig;
import app.image.TileMap;

/**
 * Every field and method is static, so the public fields act as game-wide state read and written
 * directly by other classes, and no instance is needed.
 */
public class GameEngine extends LayerConfig {
    /**
     * Read by mapTouchToKey to decide which half of the bottom touch row gives which soft key, and
     * once by the volumeLevel initialiser.
     */
    public static boolean leftHanded = true;
    public static final byte leftSoftKey = (byte) -6;
    public static final byte rightSoftKey = (byte) -7;
    public static final byte leftSoftKeyAlt = (byte) -6;
    public static final byte rightSoftKeyAlt = (byte) -7;
    public static boolean publisherMode = true;
    public static String pendingText = "";
    public static String versionTag = "jhy";
    public static String phoneModel = "N73";
    /**
     * Picked once when the class is initialised, so changing leftHanded later does not change this
     * value.
     */
    public static int volumeLevel = leftHanded ? GameSettings.leftHandedLevel : GameSettings.rightHandedLevel;
    public static int frameCounter = 0;
    public static String statusText = "";
    public static boolean running = true;
    public static final byte modeIdle = (byte) 0;
    public static final byte voidState = (byte) 1;
    public static final byte modePlay = (byte) 2;
    public static final byte modeOver = (byte) 3;
    public static final byte modePause = (byte) 3;
    public static final byte modeMenu = (byte) 4;
    public static boolean midiWanted = false;
    public static Player midiPlayer = null;
    /**
     * True from a successful start in playMidi until stopMidi closes the player; it decides
     * whether playMidi creates a player or stops one.
     */
    private static boolean midiLoaded;
    /**
     * Set only while playMidi makes its single nested retry, so a second failure inside that retry
     * does not recurse again.
     */
    private static boolean midiRetrying;
    /**
     * Passed unchanged to VolumeControl.setLevel by applyVolume, whose scale runs from 0 to 100.
     */
    public static byte volume = (byte) 50;
    /**
     * Looked up as a resource under the "/sd/" path when playMidi creates a player.
     */
    public static String midiFileName = "";
    /**
     * One offset shared by every drawScrollingText call, so two texts scrolled in the same frame
     * advance the same counter.
     */
    static int scrollOffset = 0;
    public static final byte key0 = (byte) 48;
    public static final byte key1 = (byte) 49;
    public static final byte key2 = (byte) 50;
    public static final byte key3 = (byte) 51;
    public static final byte key4 = (byte) 52;
    public static final byte key5 = (byte) 53;
    public static final byte key6 = (byte) 54;
    public static final byte key7 = (byte) 55;
    public static final byte key8 = (byte) 56;
    public static final byte key9 = (byte) 57;
    public static final byte starKey = (byte) 42;
    public static final byte hashKey = (byte) 35;
    public static final byte codeOne = (byte) 1;
    public static final byte codeSix = (byte) 6;
    public static final byte codeTwo = (byte) 2;
    public static final byte codeFive = (byte) 5;
    public static final byte codeEight = (byte) 8;
    /**
     * Replaced by a new nine-entry array on each loadResources call; entries after a read failure
     * stay null.
     */
    public static String[] labels;
    public static byte[] headerBytes;
    // Trigonometric lookup tables in 3-degree steps, scaled by 1000
    public static final int[] cosTable = new int[]{998, 994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104, -156, -207, -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809, -838, -866, -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587, -544, -500, -453, -406, -358, -309, -258, -207, -156, -104, -52, 0, 52, 104, 156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000};
    /**
     * Index i in both tables holds the angle (i + 1) * 3 degrees, so index 29 is 90 degrees, index
     * 119 is 360 degrees, and 0 degrees has no entry of its own.
     */
    public static final int[] sineTable = new int[]{52, 104, 156, 207, 258, 309, 358, 406, 453, 500, 544, 587, 629, 669, 707, 743, 777, 809, 838, 866, 891, 913, 933, 951, 965, 978, 987, 994, 998, 1000, 998, 994, 987, 978, 965, 951, 933, 913, 891, 866, 838, 809, 777, 743, 707, 669, 629, 587, 544, 500, 453, 406, 358, 309, 258, 207, 156, 104, 52, 0, -52, -104, -156, -207, -258, -309, -358, -406, -453, -500, -544, -587, -629, -669, -707, -743, -777, -809, -838, -866, -891, -913, -933, -951, -965, -978, -987, -994, -998, -1000, -998, -994, -987, -978, -965, -951, -933, -913, -891, -866, -838, -809, -777, -743, -707, -669, -629, -587, -544, -500, -453, -406, -358, -309, -258, -207, -156, -104, -52, 0};

    public static void drawImageRegion(Image img, Graphics g, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        // Draws the source rectangle with the given transform and anchor straight through
        // Graphics.drawRegion.
        g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    public static void drawPixels(Graphics g, int[] pixels, int x_dest, int y_dest, int width, int height) {
        // Scan length equals width, so pixels must hold width * height values row after row;
        // passing true makes drawRGB honour each pixel's alpha byte.
        g.drawRGB(pixels, 0, width, x_dest, y_dest, width, height, true);
    }

    public static int[] getImagePixels(Image img, int x_src, int y_src, int width, int height) {
        // A fresh array is allocated on each call, with rows packed at a stride of width.
        int[] pixels = new int[(width * height)];
        img.getRGB(pixels, 0, width, x_src, y_src, width, height);
        return pixels;
    }

    public static void drawImageAlpha(Graphics g, Image img, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int alpha) {
        // Copies the region out of the image, rescales its alpha, then draws the copy, so the
        // image itself is never changed, and each call allocates a width * height buffer.
        int[] pixels = getImagePixels(img, x_src, y_src, width, height);
        applyAlpha(pixels, width * height, alpha);
        drawPixels(g, pixels, x_dest, y_dest, width, height);
    }

    // Scales the alpha of each non-transparent pixel; 0 and 255 leave the pixels untouched
    public static void applyAlpha(int[] pixels, int count, int alpha) {
        if (alpha == 255 || alpha == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // The old alpha is saved before the alpha byte is cleared below, keeping the colour
            // bits; pixels that were fully transparent stay at alpha 0.
            int originA = (pixels[i] >> 24) & 255;
            pixels[i] = 16777215 & pixels[i];
            if (originA != 0) {
                int newA;
                if (originA == 255) {
                    newA = alpha;
                } else {
                    // Partly transparent pixels are scaled in proportion, for example old alpha
                    // 128 with alpha 100 gives 12800 / 255 = 50.
                    newA = (originA * alpha) / 255;
                }
                pixels[i] = (pixels[i] | ((newA & 255) << 24));
            }
        }
    }

    // Fills the array by doubling the already filled block on each pass
    public static void fillArray(int[] fillWith, int length, int fillValue) {
        // copyLength never exceeds copyIdx, so each arraycopy reads only the prefix already
        // filled; fillWith must hold at least length entries, and length 0 writes nothing.
        int copyLength = 1;
        int copyIdx = 0;
        int copyFrom = 1;
        while (copyIdx < length) {
            if (copyLength == 1) {
                fillWith[copyIdx] = fillValue;
            } else {
                System.arraycopy(fillWith, 0, fillWith, copyIdx, copyLength);
            }
            // Doubling trace for length 5: index 0 is set, index 1 is set directly because
            // copyLength is still 1, indices 2 and 3 are copied from 0 and 1, the last pass has
            // copyLength trimmed to 1 and sets index 4, and then copyIdx reaches 5 and the loop
            // ends.
            copyIdx = copyFrom;
            copyLength = copyIdx;
            copyFrom = copyIdx + copyLength;
            if (copyFrom >= length) {
                copyLength = length - copyIdx;
                copyFrom = length;
            }
        }
    }

    public static void fillAlphaRect(Graphics g, int x_dest, int y_dest, int width, int height, int alpha) {
        // getColor gives a 0x00RRGGBB value, so OR-ing in the shifted alpha makes one ARGB colour
        // for every pixel of the rectangle.
        int color = g.getColor() | (alpha << 24);
        // The rectangle is trimmed to the range 0 to getClipWidth and 0 to getClipHeight measured
        // from the origin, for example x -10 with width 30 becomes x 0 with width 20.
        if (x_dest < 0) {
            width += x_dest;
            x_dest = 0;
        }
        if (x_dest + width > g.getClipWidth()) {
            width = g.getClipWidth() - x_dest;
        }
        if (y_dest < 0) {
            height += y_dest;
            y_dest = 0;
        }
        if (y_dest + height > g.getClipHeight()) {
            height = g.getClipHeight() - y_dest;
        }
        // Any rectangle left with negative size or lying wholly outside that range draws nothing
        // and allocates no buffer.
        if (width < 0 || height < 0 || x_dest > g.getClipWidth() || y_dest > g.getClipHeight() || x_dest + width < 0 || y_dest + height < 0) {
            return;
        }
        // A buffer for the whole trimmed area is built per call and filled with fillArray before
        // one drawRGB call.
        int[] rgbData = new int[(width * height)];
        fillArray(rgbData, width * height, color);
        drawPixels(g, rgbData, x_dest, y_dest, width, height);
        rgbData = null;
    }

    public static void drawHealthBar(Graphics g, int value, int maxValue, int x, int y, int barWidth, int barHeight, int bgColor, int fillColor, int borderColor) {
        // A zero maximum would divide by zero, so nothing is drawn and the clip and colour stay as
        // they were.
        if (maxValue == 0) {
            return;
        }
        // The ratio is taken in thousandths before scaling, for example value 30 of 120 on a
        // 50-pixel bar gives 30000 / 120 = 250, then 250 * 50 / 1000 = 12 pixels.
        int fillWidth = (((value * 1000) / maxValue) * barWidth) / 1000;
        // x is the centre of the bar; the clip is left set to the bar plus one pixel, so the
        // caller has to reset it, and a value above maxValue draws a fill that this clip trims.
        g.setClip(x - (barWidth / 2), y, barWidth + 1, barHeight + 1);
        g.setColor(bgColor);
        g.fillRect(x - (barWidth / 2), y, barWidth, barHeight);
        g.setColor(fillColor);
        g.fillRect(x - (barWidth / 2), y, fillWidth, barHeight);
        g.setColor(borderColor);
        g.drawRect(x - (barWidth / 2), y, barWidth, barHeight);
    }

    public static int scaleValue(int value, int total, int range) {
        // Zero total returns 0 instead of dividing by zero; zero value would give 0 anyway.
        if (total == 0 || value == 0) {
            return 0;
        }
        // Same per-mille scaling as drawHealthBar, for example 3 of 4 into 80 gives 3000 / 4 =
        // 750, then 750 * 80 / 1000 = 60.
        return (((value * 1000) / total) * range) / 1000;
    }

    /**
     * midiPlayer must exist and be at least realized for getControl to work; playMidi calls this
     * only after prefetch.
     */
    public static void applyVolume() {
        ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(volume);
    }

    public static void playMidi(byte loops) {
        // Nothing changes when the wish and the loaded state already agree, so this can be called
        // again and again to keep the music in step with midiWanted.
        if (midiWanted && !midiLoaded) {
            try {
                Object t = new Object();
                // The path is absolute, so resolving it through Object's class still finds it at
                // the root of the application's resources.
                midiPlayer = Manager.createPlayer(t.getClass().getResourceAsStream(new StringBuffer().append("/sd/").append(midiFileName).toString()), "audio/midi");
                // The loop count is set before prefetch and start so that it covers the first
                // playback.
                midiPlayer.setLoopCount(loops);
                midiPlayer.prefetch();
                applyVolume();
                midiPlayer.start();
                // Set only after start returns; any exception before this leaves the player
                // counted as not loaded.
                midiLoaded = true;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Open mid Err ").append(e).toString());
                // stopMidi closes only a loaded player, so one made before the failure is closed
                // here.
                if (midiPlayer != null) {
                    midiPlayer.close();
                }
                // Only a failure whose full text is this MediaException message with -18 leads to
                // one new attempt at once; later calls try again.
                if (!midiRetrying && e.toString().equals(new StringBuffer().append("javax.microedition.media.MediaException: ").append(-18).toString())) {
                    stopMidi();
                    // The flag is raised around the nested call so that a second failure of the
                    // same kind falls through without another retry, and it is cleared afterwards
                    // for later calls.
                    midiRetrying = true;
                    playMidi(loops);
                    midiRetrying = false;
                }
            }
        } else if (!midiWanted && midiLoaded) {
            // Dropping midiWanted while music is loaded closes the player on the next call.
            stopMidi();
        }
    }

    public static void stopMidi() {
        try {
            // Only a loaded player is touched; if realize or close throws, midiLoaded stays true
            // and a later call tries again.
            if (midiLoaded) {
                midiPlayer.realize();
                midiPlayer.close();
                midiLoaded = false;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Close Mid Err ").append(e).toString());
        }
    }

    /**
     * Returns null when the image under "/img/" cannot be read, so callers must check the result
     * before drawing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/img/").append(name).toString());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("LoadImage ").append(name).append(" Error:").append(e.toString()).toString());
            return null;
        }
    }

    public static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    /**
     * Both resolvers get the speed read here, so resolveHorizontal still sees the original dx even
     * if resolveVertical has already zeroed the speed.
     */
    public static void adjustPosition(BaseEntity entity, int index, boolean fragile) {
        int dx = entity.getSpeedX(index);
        int dy = entity.getSpeedY(index);
        int slipX = resolveVertical(entity, index, dx, dy);
        int slipY = resolveHorizontal(entity, index, dx, dy);
        // A nonzero slip replaces whatever speed the resolvers left; vertical slip becomes the X
        // speed and horizontal slip the Y speed, for example slips 1 and 0 give speed (1, 0).
        if (slipX != 0 || slipY != 0) {
            entity.setSpeed(index, (byte) slipX, (byte) slipY);
        }
    }

    public static void clampToScreen(BaseEntity entity, int index) {
        // Keeps the body box inside the view rectangle that starts at TileMap.getViewX and
        // getViewY and spans the Display screen size, one axis at a time.
        if (entity.getX(index) + entity.getBodyOffsetX(index) < TileMap.getViewX()) {
            // The new x adds the size of the body offset, which puts the body edge exactly on the
            // view edge when the offset is zero or negative.
            entity.setPosition(index, TileMap.getViewX() + abs(entity.getBodyOffsetX(index)), entity.getY(index));
        } else if (entity.getX(index) + entity.getBodyOffsetX(index) + entity.getBodyWidth(index) > TileMap.getViewX() + Display.screenWidth) {
            entity.setPosition(index, ((TileMap.getViewX() + Display.screenWidth) - entity.getBodyWidth(index)) + abs(entity.getBodyOffsetX(index)), entity.getY(index));
        }
        if (entity.getY(index) + entity.getBodyOffsetY(index) < TileMap.getViewY()) {
            entity.setPosition(index, entity.getX(index), TileMap.getViewY() + abs(entity.getBodyOffsetY(index)));
        } else if (entity.getY(index) + entity.getBodyOffsetY(index) + entity.getBodyHeight(index) > TileMap.getViewY() + Display.screenHeight) {
            entity.setPosition(index, entity.getX(index), ((TileMap.getViewY() + Display.screenHeight) - entity.getBodyHeight(index)) + abs(entity.getBodyOffsetY(index)));
        }
    }

    public static int resolveVertical(BaseEntity entity, int index, int dx, int dy) {
        // Slip 1 pushes right and -1 pushes left; it is only returned here, and adjustPosition
        // applies it.
        int slip = 0;
        if (dy > 0) {
            // Moving down with both bottom corners on attribute-1 tiles lands the body: it is
            // snapped to the tile row and both speed axes are zeroed.
            if (touchesBottomLeft(entity, index, (byte) 1) && touchesBottomRight(entity, index, (byte) 1)) {
                snapBottom(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            } else if (touchesBottomLeft(entity, index, (byte) 1) && !touchesTopLeft(entity, index, (byte) 1)) {
                snapBottom(entity, index);
                slip = 1;
            } else if (touchesBottomRight(entity, index, (byte) 1) && !touchesTopRight(entity, index, (byte) 1)) {
                snapBottom(entity, index);
                slip = -1;
            } else if (touchesBottomMiddle(entity, index, (byte) 1)) {
                snapBottom(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            }
        } else if (dy < 0) {
            // Moving up mirrors the downward case with the top corners, checking the bottom corner
            // on the same side for the slip cases.
            if (touchesTopLeft(entity, index, (byte) 1) && touchesTopRight(entity, index, (byte) 1)) {
                snapTop(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            } else if (touchesTopLeft(entity, index, (byte) 1) && !touchesBottomLeft(entity, index, (byte) 1)) {
                snapTop(entity, index);
                slip = 1;
            } else if (touchesTopRight(entity, index, (byte) 1) && !touchesBottomRight(entity, index, (byte) 1)) {
                snapTop(entity, index);
                slip = -1;
            } else if (touchesTopMiddle(entity, index, (byte) 1)) {
                snapTop(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            }
        }
        return slip;
    }

    /**
     * Same scheme as resolveVertical; the returned slip becomes the vertical velocity in
     * adjustPosition.
     */
    public static int resolveHorizontal(BaseEntity entity, int index, int dx, int dy) {
        int slip = 0;
        // Horizontal motion uses the corners on the leading side; here slip 1 and -1 end up as the
        // vertical speed.
        if (dx > 0) {
            if (touchesTopRight(entity, index, (byte) 1) && touchesBottomRight(entity, index, (byte) 1)) {
                snapRight(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            } else if (touchesTopRight(entity, index, (byte) 1) && !touchesTopLeft(entity, index, (byte) 1)) {
                snapRight(entity, index);
                slip = 1;
            } else if (touchesBottomRight(entity, index, (byte) 1) && !touchesBottomLeft(entity, index, (byte) 1)) {
                snapRight(entity, index);
                slip = -1;
            } else if (touchesRightMiddle(entity, index, (byte) 1)) {
                snapRight(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            }
        } else if (dx < 0) {
            if (touchesTopLeft(entity, index, (byte) 1) && touchesBottomLeft(entity, index, (byte) 1)) {
                snapLeft(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            } else if (touchesTopLeft(entity, index, (byte) 1) && !touchesTopRight(entity, index, (byte) 1)) {
                snapLeft(entity, index);
                slip = 1;
            } else if (touchesBottomLeft(entity, index, (byte) 1) && !touchesBottomRight(entity, index, (byte) 1)) {
                snapLeft(entity, index);
                slip = -1;
            } else if (touchesLeftMiddle(entity, index, (byte) 1)) {
                snapLeft(entity, index);
                entity.setSpeed(index, (byte) 0, (byte) 0);
            }
        }
        return slip;
    }

    public static void snapBottom(BaseEntity entity, int index) {
        // Tiles are 16 pixels, so the body bottom is pulled back to the start of its tile row, for
        // example y 40, offset 2, height 12 gives bottom 54, tile edge 48 and new y 34.
        int bottom = (entity.getY(index) + entity.getBodyOffsetY(index)) + entity.getBodyHeight(index);
        entity.setPosition(index, entity.getX(index), (((bottom / 16) * 16) - entity.getBodyHeight(index)) - entity.getBodyOffsetY(index));
    }

    public static void snapTop(BaseEntity entity, int index) {
        // The body top moves to the start of the next tile row, for example y 40 with offset 2
        // gives top 42, edge 48 and new y 46; a top already on 32 also moves to 48.
        entity.setPosition(index, entity.getX(index), (((entity.getY(index) + entity.getBodyOffsetY(index)) / 16 + 1) * 16 - entity.getBodyOffsetY(index)));
    }

    public static void snapRight(BaseEntity entity, int index) {
        // Same rounding as snapBottom on the x axis; integer division truncates toward zero, so
        // negative coordinates round toward zero rather than down.
        int right = (entity.getX(index) + entity.getBodyOffsetX(index)) + entity.getBodyWidth(index);
        entity.setPosition(index, (((right / 16) * 16) - entity.getBodyWidth(index)) - entity.getBodyOffsetX(index), entity.getY(index));
    }

    public static void snapLeft(BaseEntity entity, int index) {
        // Same scheme as snapTop on the x axis: the body's left edge moves to the start of the
        // next tile column.
        entity.setPosition(index, (((entity.getX(index) + entity.getBodyOffsetX(index)) / 16 + 1) * 16 - entity.getBodyOffsetX(index)), entity.getY(index));
    }

    public static boolean touchesTopLeft(BaseEntity entity, int index, byte attribute) {
        // Each probe tests one point of the body box, whose left and top edges are the position
        // plus the body offsets.
        return hasAttribute(entity.getX(index) + entity.getBodyOffsetX(index), entity.getY(index) + entity.getBodyOffsetY(index), attribute);
    }

    public static boolean touchesBottomLeft(BaseEntity entity, int index, byte attribute) {
        // The bottom probes use top plus body height and the right probes use left plus body
        // width, so they test the points on those far edges.
        return hasAttribute(entity.getX(index) + entity.getBodyOffsetX(index), (entity.getY(index) + entity.getBodyOffsetY(index)) + entity.getBodyHeight(index), attribute);
    }

    public static boolean touchesTopRight(BaseEntity entity, int index, byte attribute) {
        return hasAttribute((entity.getX(index) + entity.getBodyOffsetX(index)) + entity.getBodyWidth(index), entity.getY(index) + entity.getBodyOffsetY(index), attribute);
    }

    public static boolean touchesBottomRight(BaseEntity entity, int index, byte attribute) {
        return hasAttribute((entity.getX(index) + entity.getBodyOffsetX(index)) + entity.getBodyWidth(index), (entity.getY(index) + entity.getBodyOffsetY(index)) + entity.getBodyHeight(index), attribute);
    }

    public static boolean touchesTopMiddle(BaseEntity entity, int index, byte attribute) {
        // Middle probes use half the body width or height, truncated, so odd sizes sample one
        // pixel toward the top or left.
        return hasAttribute((entity.getX(index) + entity.getBodyOffsetX(index)) + (entity.getBodyWidth(index) / 2), entity.getY(index) + entity.getBodyOffsetY(index), attribute);
    }

    public static boolean touchesBottomMiddle(BaseEntity entity, int index, byte attribute) {
        return hasAttribute((entity.getX(index) + entity.getBodyOffsetX(index)) + (entity.getBodyWidth(index) / 2), (entity.getY(index) + entity.getBodyOffsetY(index)) + entity.getBodyHeight(index), attribute);
    }

    public static boolean touchesLeftMiddle(BaseEntity entity, int index, byte attribute) {
        return hasAttribute(entity.getX(index) + entity.getBodyOffsetX(index), (entity.getY(index) + entity.getBodyOffsetY(index)) + (entity.getBodyHeight(index) / 2), attribute);
    }

    public static boolean touchesRightMiddle(BaseEntity entity, int index, byte attribute) {
        return hasAttribute((entity.getX(index) + entity.getBodyOffsetX(index)) + entity.getBodyWidth(index), (entity.getY(index) + entity.getBodyOffsetY(index)) + (entity.getBodyHeight(index) / 2), attribute);
    }

    /**
     * True only when the tile attribute at x, y equals attribute exactly; every caller in this class passes 1.
     */
    public static boolean hasAttribute(int x, int y, byte attribute) {
        if (TileMap.getAttribute(x, y) == attribute) {
            return true;
        }
        return false;
    }

    /**
     * Only the first entry that is not removed, with matching kind and group, is reported.
     * Removing it when markDead is set keeps it from matching again.
     */
    public static boolean findOverlap(BaseEntity source, int sourceSlot, BaseEntity target, int kind, int group, boolean markDead) {
        for (int i = 0; i < target.getCount(); i++) {
            // The source entry is not skipped, so when source and target are the same object the
            // entry at sourceSlot can match itself.
            if (!target.isRemoved(i) && target.getKind(i) == kind && target.getGroup(i) == group && overlaps(source, sourceSlot, target, i)) {
                if (markDead) {
                    target.setRemoved(i, true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The boxes overlap when the distance between their centres is below half their summed size on
     * both axes; strict < means boxes that only share an edge do not count.
     */
    public static boolean overlaps(BaseEntity ma, int maIndex, BaseEntity mb, int mbIndex) {
        int sourceLeft = ma.getX(maIndex) + ma.getBodyOffsetX(maIndex);
        int sourceTop = ma.getY(maIndex) + ma.getBodyOffsetY(maIndex);
        int sourceWidth = ma.getBodyWidth(maIndex);
        int sourceHeight = ma.getBodyHeight(maIndex);
        int targetLeft = mb.getX(mbIndex) + mb.getBodyOffsetX(mbIndex);
        int targetTop = mb.getY(mbIndex) + mb.getBodyOffsetY(mbIndex);
        int targetWidth = mb.getBodyWidth(mbIndex);
        int targetHeight = mb.getBodyHeight(mbIndex);
        int dx = abs((sourceLeft + (sourceWidth >> 1)) - (targetLeft + (targetWidth >> 1)));
        int dy = abs((sourceTop + (sourceHeight >> 1)) - (targetTop + (targetHeight >> 1)));
        // For example widths 10 and 6 whose centres are 8 apart give (16 >> 1) = 8, and 8 < 8
        // fails, so they are side by side rather than overlapping.
        if (dx < abs((sourceWidth + targetWidth) >> 1) && dy < abs((sourceHeight + targetHeight) >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * The same centre-distance test as overlaps, with the second box given as a plain rectangle.
     */
    public static boolean overlapsRect(BaseEntity ma, int maIndex, int targetLeft, int targetTop, int targetWidth, int targetHeight) {
        int sourceLeft = ma.getX(maIndex) + ma.getBodyOffsetX(maIndex);
        int sourceTop = ma.getY(maIndex) + ma.getBodyOffsetY(maIndex);
        int sourceWidth = ma.getBodyWidth(maIndex);
        int sourceHeight = ma.getBodyHeight(maIndex);
        int dx = abs((sourceLeft + (sourceWidth >> 1)) - (targetLeft + (targetWidth >> 1)));
        int dy = abs((sourceTop + (sourceHeight >> 1)) - (targetTop + (targetHeight >> 1)));
        if (dx < abs((sourceWidth + targetWidth) >> 1) && dy < abs((sourceHeight + targetHeight) >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * The same test for two plain rectangles; mapTouchToKey passes the touch point as a 1 by 1
     * box.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int dx = abs((ax + (aw >> 1)) - (bx + (bw >> 1)));
        int dy = abs((ay + (ah >> 1)) - (by + (bh >> 1)));
        if (dx < abs((aw + bw) >> 1) && dy < abs((ah + bh) >> 1)) {
            return true;
        }
        return false;
    }

    public static boolean circlesOverlap(int ax, int ay, int ar, int bx, int by, int br) {
        // Squared distance is compared with the squared sum of the radii, so no square root is
        // needed; the strict < means circles that only touch do not overlap.
        if ((((ax - bx) * (ax - bx)) + ((ay - by) * (ay - by))) < ((ar + br) * (ar + br))) {
            return true;
        }
        return false;
    }

    public static int[] directionVector(int targetX, int targetY, int sourceX, int sourceY, int steps, int outRange) {
        int dx = targetX - sourceX;
        int dy = targetY - sourceY;
        // Multiplying before dividing keeps precision, for example target (100, 40) from (20, 0)
        // with steps 80 and outRange 4 gives (4, 2); steps 0 throws ArithmeticException.
        int dirX = (outRange * dx) / steps;
        int dirY = (outRange * dy) / steps;
        return new int[]{dirX, dirY};
    }

    // Integer square root by Newton's iteration
    public static int isqrt(int value) {
        int guess = 0;
        try {
            // Negative input gives 0, while 0, 1 and 2 all give 1.
            if (value < 0) {
                return 0;
            }
            if (value < 3) {
                return 1;
            }
            guess = value / 2;
            int prev = 0;
            // The loop stops once guess squared is within 1 of value or the guess stops changing,
            // for example 50 goes 25, 13, 8, 7 and returns 7 because 49 is within 1.
            while (abs((guess * guess) - value) > 1 && prev != guess) {
                prev = guess;
                guess = (guess + (value / guess)) / 2;
            }
            return guess;
        } catch (Exception e) {
            System.out.println("Sqrt Error");
            return 0;
        }
    }

    public static int[] computeStep(int fromX, int fromY, int toX, int toY, byte speed) {
        int stepXRaw = 0;
        int stepYRaw = 0;
        int[] stepBuf = new int[]{0, 0};
        int absDx = abs(fromX - toX);
        int absDy = abs(fromY - toY);
        // The step is split per axis as speed / (dist / axis distance), all in integer division.
        int dist = isqrt((absDx * absDx) + (absDy * absDy));
        try {
            // A zero axis distance divides by zero; the catch turns that into a zero step, for
            // example (0, 0) to (0, 40) with speed 10 gives dist 40 and steps (0, 10).
            stepXRaw = speed / (dist / absDx);
        } catch (Exception e) {
            stepXRaw = 0;
        }
        // Each step is narrowed to a byte before the sign is applied.
        stepBuf[0] = (byte) stepXRaw;
        try {
            stepYRaw = speed / (dist / absDy);
        } catch (Exception e2) {
            stepYRaw = 0;
        }
        stepBuf[1] = (byte) stepYRaw;
        // Signs are flipped so that the step points from the from point toward the to point.
        if (fromX > toX) {
            stepBuf[0] = -stepBuf[0];
        }
        if (fromY > toY) {
            stepBuf[1] = -stepBuf[1];
        }
        return stepBuf;
    }

    public static int randomRange(int from, int to) {
        if (from == to) {
            return from;
        }
        // randomBelow can return negatives, so abs folds the value into 0 to n - 1; the result
        // runs from from toward to and never reaches to, for example from 5 to 2 gives 3 to 5.
        return from + (to > from ? 1 : -1) * abs(randomBelow(Math.abs(to - from)));
    }

    public static int randomBelow(int limit) {
        if (limit == 0) {
            return 0;
        }
        // Java's remainder keeps the sign of nextInt, so a positive limit gives values from
        // -(limit - 1) to limit - 1.
        return Display.random.nextInt() % limit;
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int viewWidth, int speed, int color) {
        int textWidth = Display.font.stringWidth(text);
        // The clip is a fixed 25 pixels tall and is left set after the call.
        g.setClip(x, y, viewWidth, 25);
        g.setColor(color);
        g.drawString(text, x + scrollOffset, y, 0);
        // The offset moves after drawing, so this frame shows the old position; only movement to
        // the left wraps, back to viewWidth once the whole text has left the view.
        scrollOffset += speed;
        if (scrollOffset < (-textWidth)) {
            scrollOffset = viewWidth;
        }
    }

    public static int rollDamage(int attack, int defense, int missChance) {
        // abs folds the roll into 0 to 99, so a miss happens when it is above 90 - missChance, for
        // example 9 rolls in 100 with missChance 0 and 19 with missChance 10.
        if (abs(Display.random.nextInt() % 100) > 90 - missChance) {
            return 0;
        }
        // Adds -4..4 to attack - defense and never returns less than 1. For example, attack 10 and
        // defense 3 give 3 to 11.
        int damage = (attack - defense) + (Display.random.nextInt() % 5);
        if (damage <= 0) {
            return 1;
        }
        return damage;
    }

    public static byte[] computeDelta(int srcX, int srcY, int dstX, int dstY, int step) {
        int deltaX = 0;
        int deltaY = 0;
        // Each axis moves by the sign of src - dst in three bands: more than two steps away gives
        // 2 * step, more than one step gives step, otherwise the exact gap, so src 10, dst 50,
        // step 8 gives -16.
        if (srcX < dstX && abs(srcX - dstX) > step * 2) {
            deltaX = -(step * 2);
        } else if (srcX < dstX && abs(srcX - dstX) > step) {
            deltaX = -step;
        } else if (srcX < dstX && abs(srcX - dstX) <= step) {
            deltaX = -abs(srcX - dstX);
        } else if (srcX > dstX && abs(srcX - dstX) > step * 2) {
            deltaX = step * 2;
        } else if (srcX > dstX && abs(srcX - dstX) > step) {
            deltaX = step;
        } else if (srcX > dstX && abs(srcX - dstX) <= step) {
            // Equal coordinates match no branch and leave the delta at 0.
            deltaX = abs(srcX - dstX);
        }
        if (srcY < dstY && abs(srcY - dstY) > step * 2) {
            deltaY = -(step * 2);
        } else if (srcY < dstY && abs(srcY - dstY) > step) {
            deltaY = -step;
        } else if (srcY < dstY && abs(srcY - dstY) <= step) {
            deltaY = -abs(srcY - dstY);
        } else if (srcY > dstY && abs(srcY - dstY) > step * 2) {
            deltaY = step * 2;
        } else if (srcY > dstY && abs(srcY - dstY) > step) {
            deltaY = step;
        } else if (srcY > dstY && abs(srcY - dstY) <= step) {
            deltaY = abs(srcY - dstY);
        }
        // Both values are narrowed to byte, so 2 * step has to fit in a byte for the result to
        // keep its sign and size.
        return new byte[]{(byte) deltaX, (byte) deltaY};
    }

    public static void drawOutlinedLine(Graphics g, int x_src, int y_src, int x_dest, int y_dest, int frontColor, int shadowColor) {
        int[][] offsets = new int[][]{new int[]{-1, 0}, new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}};
        // The shadow is drawn at the four one-pixel neighbours first so that the front line drawn
        // last sits on top; the colour is left at frontColor.
        g.setColor(shadowColor);
        for (int i = 0; i < offsets.length; i++) {
            g.drawLine(x_src + offsets[i][0], y_src + offsets[i][1], x_dest + offsets[i][0], y_dest + offsets[i][1]);
        }
        g.setColor(frontColor);
        g.drawLine(x_src, y_src, x_dest, y_dest);
    }

    public static int percent(int value, int percentage) {
        // Truncates toward zero, for example percent(7, 50) gives 3.
        return (value * percentage) / 100;
    }

    // Reads two header bytes, nine length-prefixed strings and an optional embedded image
    public static Image loadResources(String name) {
        Image img = null;
        int strCount = 9;
        labels = new String[strCount];
        // Both shared arrays are replaced before reading starts, so a failed load leaves the
        // header bytes at 0 and the remaining labels null.
        headerBytes = new byte[2];
        try {
            Object c = new Object();
            DataInputStream input = new DataInputStream(c.getClass().getResourceAsStream(name));
            byte[] oneByte = new byte[1];
            input.readFully(oneByte);
            headerBytes[0] = oneByte[0];
            input.readFully(oneByte);
            headerBytes[1] = oneByte[0];
            for (int i = 0; i < strCount; i++) {
                byte[] len = new byte[2];
                input.readFully(len);
                // Each string is a two-byte little-endian length followed by that many UTF-8
                // bytes, read in order for all nine slots.
                int strlen = readShort(len);
                byte[] strBytes = new byte[strlen];
                input.readFully(strBytes);
                labels[i] = decodeUtf8(strBytes);
                System.out.println(new StringBuffer().append("data=").append(labels[i]).toString());
            }
            byte[] flaglen = new byte[2];
            input.readFully(flaglen);
            // A zero length means no embedded image, and the method then returns null.
            int imageFlagLen = readShort(flaglen);
            if (imageFlagLen != 0) {
                byte[] imgdata = new byte[imageFlagLen];
                input.readFully(imgdata);
                img = Image.createImage(imgdata, 0, imgdata.length);
            }
            input.close();
            c = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadData:").append(e.toString()).toString());
            e.printStackTrace();
        }
        return img;
    }

    // Little-endian 16-bit value
    public static short readShort(byte[] b) {
        // The low byte comes first, for example {5, 1} gives 5 + 256 = 261; the cast to short
        // makes values from 32768 up negative.
        return (short) ((b[0] & 255) | ((b[1] & 255) << 8));
    }

    public static String decodeUtf8(byte[] bs) {
        String result = "";
        try {
            // Trimming removes leading and trailing spaces and control characters; on an encoding
            // error the empty result is returned.
            result = new String(bs, "UTF-8").trim();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getString:").append(e.toString()).toString());
        }
        return result;
    }

    // Maps a touch point on a 3x3 keypad grid plus a bottom row of two soft keys to a key code
    public static int mapTouchToKey(int x, int y) {
        int key = 0;
        // The screen is split into three equal columns and four equal rows; rows 0 to 2 give keys
        // 1 to 9 in reading order, and row 3 is split into two halves for the soft keys.
        int grid = Display.screenWidth / 3;
        int barH = Display.screenHeight / 4;
        int[][] logicalKeys = new int[][]{new int[]{0, 0}, new int[]{grid, 0}, new int[]{grid * 2, 0}, new int[]{0, barH}, new int[]{grid, barH}, new int[]{grid * 2, barH}, new int[]{0, barH * 2}, new int[]{grid, barH * 2}, new int[]{grid * 2, barH * 2}, new int[]{0, barH * 3}, new int[]{Display.screenWidth / 2, barH * 3}};
        // The first matching cell wins, and with the centre test a touch exactly on a cell's far
        // edge belongs to the next cell, for example x 80 when the column width is 80.
        if (rectsOverlap(x, y, 1, 1, logicalKeys[0][0], logicalKeys[0][1], grid, barH)) {
            key = key1;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[1][0], logicalKeys[1][1], grid, barH)) {
            key = key2;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[2][0], logicalKeys[2][1], grid, barH)) {
            key = key3;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[3][0], logicalKeys[3][1], grid, barH)) {
            key = key4;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[4][0], logicalKeys[4][1], grid, barH)) {
            key = key5;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[5][0], logicalKeys[5][1], grid, barH)) {
            key = key6;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[6][0], logicalKeys[6][1], grid, barH)) {
            key = key7;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[7][0], logicalKeys[7][1], grid, barH)) {
            key = key8;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[8][0], logicalKeys[8][1], grid, barH)) {
            key = key9;
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[9][0], logicalKeys[9][1], Display.screenWidth / 2, barH)) {
            // leftHanded swaps the two soft keys between the halves of the bottom row.
            if (leftHanded) {
                key = leftSoftKey;
            } else {
                key = rightSoftKey;
            }
        } else if (rectsOverlap(x, y, 1, 1, logicalKeys[10][0], logicalKeys[10][1], Display.screenWidth / 2, barH)) {
            if (leftHanded) {
                key = rightSoftKey;
            } else {
                key = leftSoftKey;
            }
        }
        // A touch matching no cell, such as one outside the screen, returns 0.
        return key;
    }
}
