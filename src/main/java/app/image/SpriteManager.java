/*
 * Keeps loaded character sprites in numbered slots and draws them with MIDP Graphics. Each slot
 * holds parallel entries in images, frames, actions, names and types. The load methods fill a slot
 * from a /da/ image resource and from /sp/ .frm and .act resources, which loadFrames and
 * loadActions repack into compact little-endian index tables that drawSprite, getAction and the
 * other readers decode. A second layer keyed by cloth sprite id (loadClothSpriteList, then
 * loadShadowList and setShadowIndices) maps keys to per-part actions that drawShadow draws from
 * other slots. A ring queue set up by initQueue records recent positions through enqueueSprite,
 * and drawQueue redraws them from slot 0 with per-step colour masks; all state is static, so every
 * caller shares one set of slots.
 */
package app.image;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteManager {

   /**
    * Per slot, repacked .frm data: bytes 0-1 hold the frame count, then 3 bytes per frame
    * (little-endian offset, part count), then each frame's 7-byte parts followed by 8 extra bytes.
    */
   private static byte[][] frames = null;
   /**
    * Per slot, repacked .act data: bytes 0-1 hold the action count, then 8 bytes per action
    * (little-endian offset, five header bytes, frame count), then 12 bytes for each frame of each
    * action.
    */
   private static byte[][] actions = null;
   /**
    * Shared scratch returned by getAction; each call overwrites it, so callers must use or copy
    * the bytes before the next call.
    */
   private static byte[] actionBuf = new byte[8];
   /**
    * Shared 12-byte scratch returned by getActionFrame, overwritten on each call.
    */
   private static byte[] frameBuf = new byte[12];
   /**
    * Per slot, part images indexed by the image index stored in each frame part.
    */
   private static Image[][] images = null;
   /**
    * Per slot, the resource name loaded there; null marks an empty slot.
    */
   private static String[] names = null;
   /**
    * Per slot, the type id matched by findTypeById; released slots get 1000, removed ones 0, and
    * never-loaded ones keep the default 0.
    */
   private static short[] types = null;
   /**
    * Shared 8-byte scratch returned by getFrameEntry, overwritten on each call.
    */
   private static byte[] frameTemp = new byte[8];
   /**
    * Number of leading slots that releaseAll(false) leaves loaded.
    */
   private static int typeCount = 0;
   /**
    * Rows whose first column is an id; getTableRow returns the remaining columns.
    */
   protected static short[][] idTable;
   /**
    * Cloth sprite ids from loadClothSpriteList; a cloth's position in this array is the first
    * index of every shadow table.
    */
   private static short[] clothSpriteIds;
   /**
    * Indexed [cloth][part][variant]: the resource name to load into that part's slot.
    */
   private static String[][][] shadowNames;
   /**
    * Indexed [cloth][keyPosition]: the key byte that findShadowSlot matches.
    */
   private static byte[][] shadowKeys;
   /**
    * Indexed [cloth][keyPosition][part]: the action number drawn for that part, or a negative
    * value to skip it.
    */
   private static byte[][][] shadowActions;
   /**
    * Indexed [cloth][part]: the sprite slot whose data draws that part.
    */
   private static byte[][] shadowIndices;
   /**
    * Shared pixel buffers for drawTintedImage, sized by initQueue; each must hold width times
    * height of any image tinted.
    */
   private static int[] pixelBuf;
   private static int[] outPixels;
   /**
    * Entry count of the ring queue, taken from the length of the mask array.
    */
   private static int queueSize = 0;
   /**
    * Position of the newest queue entry; enqueueSprite advances it before writing.
    */
   private static int queueHead = 0;
   /**
    * Parallel per-entry fields of the ring queue.
    */
   private static int[] queueX;
   private static int[] queueY;
   private static byte[] queueAction;
   private static short[] queueFrame;
   private static boolean[] queueFlip;
   /**
    * Action type of the previous enqueueSprite call; -1 before any call.
    */
   private static int lastActionType = -1;
   /**
    * Limit for the current action type, and how many consecutive calls have used that type.
    */
   private static int repeatLimit = 0;
   private static int repeatCount = 0;
   /**
    * Parallel arrays: action type ids and their repeat limits.
    */
   private static int[] typeIds;
   private static int[] typeLimits;
   /**
    * Per queue step, the OR and AND colour values applied by drawTintedImage.
    */
   private static int[] colorAdd;
   private static int[] colorMask;

   /**
    * Finds the row whose first column equals id and returns a fresh copy of its other columns. Id
    * 0 takes the 999 branch and yields row 0; an id that matches no row also leaves row at 0, so
    * both cases fall back to the first row. For a row {7, 3, 4} and id 7 the result is {3, 4}.
    */
   protected static final short[] getTableRow(int id) {
      int row = 0;
      short[] result;
      if(id != 0) {
         for(int i = 0; i < idTable.length; ++i) {
            if(id == idTable[i][0]) {
               row = i;
               break;
            }
         }
      } else {
         row = 999;
      }

      if(row == 999) {
         result = new short[idTable[0].length - 1];
         System.arraycopy(idTable[0], 1, result, 0, result.length);
      } else {
         result = new short[idTable[row].length - 1];
         System.arraycopy(idTable[row], 1, result, 0, result.length);
      }

      return result;
   }

   /**
    * Allocates capacity empty slots and discards any loaded before; types start at 0. fixedCount
    * is only recorded, as the number of slots releaseAll(false) keeps. Errors are printed, not
    * thrown.
    */
   public static void initSpriteTypes(int capacity, int fixedCount) {
      try {
         typeCount = fixedCount;
         images = new Image[capacity][];
         frames = new byte[capacity][];
         actions = new byte[capacity][];
         names = new String[capacity];
         types = new short[capacity];
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("NewSpriteTypeList Err: ").append(ex.toString()).toString());
      }
   }

   public static int getTypeCount() {
      return typeCount;
   }

   /**
    * Empties either all slots or only those from typeCount on, and sets their type to 1000 so
    * findTypeById no longer matches the old id.
    */
   public static void releaseAll(boolean all) {
      try {
         int i;
         if(!all) {
            // keep the first typeCount slots
            for(i = typeCount; i < images.length; ++i) {
               images[i] = null;
               frames[i] = null;
               actions[i] = null;
               names[i] = null;
               types[i] = 1000;
            }
         } else {
            for(i = 0; i < images.length; ++i) {
               images[i] = null;
               frames[i] = null;
               actions[i] = null;
               names[i] = null;
               types[i] = 1000;
            }
         }

         // Requests a garbage collection and blocks the caller for 500 ms; the other release
         // methods here end with the same pair.
         System.gc();
         Thread.sleep(500L);
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("DestoryCharacterData Err: ").append(ex.toString()).toString());
      }
   }

   /**
    * Fills an empty slot from /da/<name>.data, /sp/<name>.frm and /sp/<name>.act. An occupied slot
    * is left unchanged and only a message is printed, so callers must remove or reload it first.
    * loadFrames and loadActions print their own read errors instead of throwing, so a slot can end
    * up with images but missing or partial frame or action data.
    */
   public static void loadCharacterData(short type, String name, int slot) {
      try {
         if(images[slot] != null) {
            System.out.println(new StringBuffer().append("LoadCharacterData Err: SpriteImg[").append(slot).append("] is not empty").toString());
         } else {
            images[slot] = SpriteLoader.loadImages(new StringBuffer().append("/da/").append(name).append(".data").toString(), null);
            frames[slot] = loadFrames(new StringBuffer().append("/sp/").append(name).append(".frm").toString());
            actions[slot] = loadActions(new StringBuffer().append("/sp/").append(name).append(".act").toString());
            names[slot] = name;
            types[slot] = type;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("LoadCharacterData Err").append(ex.toString()).append("FileName: ").append(name).toString());
      }
   }

   /**
    * Works like loadCharacterData but takes images from imageName and frames and actions from
    * spriteName; the slot's name becomes spriteName, which is the name findTypeByName matches.
    */
   public static void loadCharacterDataSeparate(short type, String imageName, String spriteName, int slot) {
      try {
         if(images[slot] != null) {
            System.out.println(new StringBuffer().append("LoadCharacterData Err: SpriteImg[").append(slot).append("] is not empty").toString());
         } else {
            images[slot] = SpriteLoader.loadImages(new StringBuffer().append("/da/").append(imageName).append(".data").toString(), null);
            frames[slot] = loadFrames(new StringBuffer().append("/sp/").append(spriteName).append(".frm").toString());
            actions[slot] = loadActions(new StringBuffer().append("/sp/").append(spriteName).append(".act").toString());
            names[slot] = spriteName;
            types[slot] = type;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("LoadCharacterData Err").append(ex.toString()).append("FileName: ").append(imageName).toString());
      }
   }

   /**
    * Unlike loadCharacterData, replaces whatever the slot holds: an occupied slot is first cleared
    * (type 1000, collection, 500 ms pause) and then loaded. A non-null paletteName passes
    * /da/<paletteName>.pla as the second argument of SpriteLoader.loadImages; a null paletteName
    * passes null.
    */
   public static void reloadCharacterData(short type, String name, String paletteName, int slot) {
      try {
         if(images[slot] != null) {
            images[slot] = null;
            frames[slot] = null;
            actions[slot] = null;
            names[slot] = null;
            types[slot] = 1000;
            System.gc();
            Thread.sleep(500L);
         }

         String palettePath = paletteName == null?null:new StringBuffer().append("/da/").append(paletteName).append(".pla").toString();
         images[slot] = SpriteLoader.loadImages(new StringBuffer().append("/da/").append(name).append(".data").toString(), palettePath);
         frames[slot] = loadFrames(new StringBuffer().append("/sp/").append(name).append(".frm").toString());
         actions[slot] = loadActions(new StringBuffer().append("/sp/").append(name).append(".act").toString());
         names[slot] = name;
         types[slot] = type;
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("ReLoadCharacterData Err").append(ex.toString()).append("FileName: ").append(name).toString());
      }
   }

   /**
    * Clears an occupied slot and sets its type to 0, not 1000 as releaseAll does, so
    * findTypeById(0) can match it. An empty slot is left untouched.
    */
   public static void removeCharacterData(int slot) {
      try {
         if(images[slot] != null) {
            images[slot] = null;
            frames[slot] = null;
            actions[slot] = null;
            names[slot] = null;
            types[slot] = 0;
            System.gc();
            Thread.sleep(500L);
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("RemoveCharacterData Err").append(ex.toString()).toString());
      }
   }

   /**
    * Slot count set by initSpriteTypes.
    */
   public static int getCapacity() {
      return images.length;
   }

   /**
    * Returns the first slot whose name equals name. When none matches the result is also 0, so a
    * miss cannot be told apart from slot 0.
    */
   protected static byte findTypeByName(String name) {
      byte slot = 0;

      for(int i = 0; i < names.length; ++i) {
         if(name.equals(names[i])) {
            slot = (byte)i;
            break;
         }
      }

      return slot;
   }

   /**
    * Returns the first slot holding type, or 0 when none does. After releaseAll every emptied slot
    * holds 1000, so asking for 1000 returns the first of them.
    */
   public static byte findTypeById(short type) {
      byte slot = 0;

      for(int i = 0; i < types.length; ++i) {
         if(types[i] == type) {
            slot = (byte)i;
            break;
         }
      }

      return slot;
   }

   /**
    * Builds the action's 8-byte header in actionBuf: bytes 0-1 are the little-endian offset of its
    * frame records in actions[slot], bytes 2-6 are the five header bytes from the file, and byte 7
    * is its frame count. For action 3 the entry starts at 3*8+2 = 26.
    */
   protected static byte[] getAction(int slot, int action) {
      // Masking the low byte with 255 stops its sign from spreading into the high byte.
      short offset = (short)((actions[slot][action * 8 + 2] & 255) | actions[slot][action * 8 + 3] << 8);
      actionBuf[0] = (byte)(offset << 8 >> 8 & 255);
      actionBuf[1] = (byte)(offset >> 8 & 255);
      System.arraycopy(actions[slot], action * 8 + 4, actionBuf, 2, 6);
      return actionBuf;
   }

   /**
    * Copies the 12-byte record of frame number frame from an action whose frame data starts at
    * offset, the value held in bytes 0-1 of getAction's result. The sum is cut to a short, so the
    * offset plus frame*12 must stay below 32768.
    */
   protected static byte[] getActionFrame(int slot, int frame, short offset) {
      System.arraycopy(actions[slot], (short)(offset + frame * 12), frameBuf, 0, 12);
      return frameBuf;
   }

   /**
    * Returns, in frameTemp, the 8 bytes stored after the last part of frame. A negative frame, as
    * read from a signed byte, is mapped into 0-255, so -1 becomes 255. For a frame at offset 40
    * with 2 parts, the copy starts at 40 + 2*7 = 54.
    */
   protected static byte[] getFrameEntry(int slot, int frame) {
      int index = frame < 0?frame + 256:frame;
      short offset = (short)((frames[slot][index * 3 + 2] & 255) | frames[slot][index * 3 + 3] << 8);
      byte count = frames[slot][index * 3 + 4];
      System.arraycopy(frames[slot], offset + count * 7, frameTemp, 0, 8);
      return frameTemp;
   }

   /**
    * Draws every part of one frame at world position x, y, converted with TileMap. With flip, the
    * frame is mirrored around screenX: a part at offset dx with width w lands at screenX - dx - w.
    * For example, screenX 100, dx 10 and w 16 give 74.
    */
   protected static void drawSprite(Graphics g, int x, int y, int slot, int frame, boolean flip) {
      short screenX = TileMap.toScreenX(x);
      short screenY = TileMap.toScreenY(y);
      // Frame numbers arrive as signed bytes; values below 0 map to 128-255.
      int index = frame < 0?frame + 256:frame;
      short offset = (short)((frames[slot][index * 3 + 2] & 255) | frames[slot][index * 3 + 3] << 8);
      short count = frames[slot][index * 3 + 4];
      // Sets the clip to the whole view on every call, replacing any clip g had.
      g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());

      // each part: image index, x offset, y offset (little-endian shorts), transform
      for(int part = 0; part < count; ++part) {
         short imageIndex = (short)((frames[slot][offset + part * 7] & 255) | frames[slot][offset + part * 7 + 1] << 8);
         short dx = (short)((frames[slot][offset + part * 7 + 2] & 255) | frames[slot][offset + part * 7 + 3] << 8);
         short dy = (short)((frames[slot][offset + part * 7 + 4] & 255) | frames[slot][offset + part * 7 + 5] << 8);
         short transform = frames[slot][offset + part * 7 + 6];
         Image image = images[slot][imageIndex];
         // Part transforms 0-3 map to the MIDP Sprite transforms none, mirror, mirror-rot180 and
         // rot180. When flipped, each is combined with a mirror, so 0 and 1 swap and 2 and 3 swap.
         // Anchor 20 is TOP|LEFT, and a transform outside 0-3 draws nothing.
         if(flip) {
            switch(transform) {
            case 0:
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, screenX - dx - image.getWidth(), screenY + dy, 20);
               break;
            case 1:
               g.drawImage(image, screenX - dx - image.getWidth(), screenY + dy, 20);
               break;
            case 2:
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, screenX - dx - image.getWidth(), screenY + dy, 20);
               break;
            case 3:
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, screenX - dx - image.getWidth(), screenY + dy, 20);
            }
         } else {
            switch(transform) {
            case 0:
               g.drawImage(image, screenX + dx, screenY + dy, 20);
               break;
            case 1:
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, screenX + dx, screenY + dy, 20);
               break;
            case 2:
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, screenX + dx, screenY + dy, 20);
               break;
            case 3:
               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, screenX + dx, screenY + dy, 20);
            }
         }
      }

   }

   /**
    * Resolves type with findTypeById, so an unknown type draws from slot 0.
    */
   public static void drawSpriteById(Graphics g, int x, int y, short type, int frame, boolean flip) {
      drawSprite(g, x, y, findTypeById(type), frame, flip);
   }

   /**
    * Reads a .frm resource into the layout described at frames. It returns null if the first pass
    * fails and a partly filled buffer if the second pass fails. Two frames with 3 and 1 parts give
    * 2*3+2 = 8 index bytes plus 29 and 15 data bytes, so size is 52 and the offsets are 8 and 37.
    */
   protected static byte[] loadFrames(String path) {
      byte[] data = null;
      byte[] header = new byte[2];

      try {
         // Resources are looked up through java.lang.Object's class, so paths must be absolute and
         // start with /.
         Object loader = new Object();
         // first pass: measure the buffer size
         InputStream in = loader.getClass().getResourceAsStream(path);
         // The first 20 bytes of the file are not used.
         in.skip(20L);
         header[0] = (byte)in.read();
         header[1] = (byte)in.read();
         // The frame count is little-endian: header[1] is the high byte and header[0] the masked
         // low byte.
         short count = (short)(header[1] << 8 | header[0] & 255);
         short size = (short)(count * 3 + 2);

         int i;
         short partCount;
         for(i = 0; i < count; ++i) {
            partCount = (short)in.read();
            // Each frame takes its parts at 7 bytes each plus 8 extra bytes.
            size += partCount * 7 + 8;
            in.skip(partCount * 7 + 8);
         }

         in.close();
         in = null;
         System.gc();
         // second pass: fill the index table and frame data
         in = loader.getClass().getResourceAsStream(path);
         data = new byte[size];
         in.skip(20L);
         header[0] = (byte)in.read();
         header[1] = (byte)in.read();
         count = (short)(header[1] << 8 | header[0] & 255);
         data[0] = header[0];
         data[1] = header[1];
         size = (short)(count * 3 + 2);

         for(i = 0; i < count; ++i) {
            partCount = (short)in.read();
            // Writes the index entry: this frame's data offset as low and high byte, then the part
            // count. From here on, size is the write position.
            data[i * 3 + 2] = (byte)(size << 8 >> 8 & 255);
            data[i * 3 + 3] = (byte)(size >> 8 & 255);
            data[i * 3 + 4] = (byte)partCount;
            // Copies the parts and extra bytes right after the previous frame's block; a short
            // read throws and ends loading.
            new DataInputStream(in).readFully(data, size, partCount * 7 + 8);
            size += partCount * 7 + 8;
         }

         in.close();
         in = null;
         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("LoadFrames Err: ").append(ex.toString()).append(path).toString());
      }

      return data;
   }

   /**
    * Reads a .act resource into the layout described at actions, measuring on a first opening and
    * filling on a second. In the file, each action is 20 skipped bytes, a frame-count byte, five
    * header bytes and 22 bytes per frame, of which 12 are kept. Two actions with 4 and 2 frames
    * give 2*8+2 = 18 index bytes plus 48 and 24 frame bytes, so the total is 90 and the offsets
    * are 18 and 66.
    */
   protected static byte[] loadActions(String path) {
      byte[] data = null;
      byte[] header = new byte[2];

      try {
         Object loader = new Object();
         // first pass: measure the buffer size
         InputStream in = loader.getClass().getResourceAsStream(path);
         in.skip(20L);
         header[0] = (byte)in.read();
         header[1] = (byte)in.read();
         short count = (short)(header[1] << 8 | header[0] & 255);
         short size = (short)(count * 8 + 2);

         int i;
         short frameCount;
         for(i = 0; i < count; ++i) {
            in.skip(20L);
            frameCount = (short)in.read();
            size += frameCount * 12;
            // Skips the five header bytes and the 22 file bytes of each frame.
            in.skip(frameCount * 12 + frameCount * 10 + 5);
         }

         in.close();
         in = null;
         System.gc();
         // second pass: fill the index table and frame data, dropping every padding byte
         in = loader.getClass().getResourceAsStream(path);
         data = new byte[size];
         in.skip(20L);
         header[0] = (byte)in.read();
         header[1] = (byte)in.read();
         count = (short)(header[1] << 8 | header[0] & 255);
         data[0] = header[0];
         data[1] = header[1];
         size = (short)(count * 8 + 2);

         for(i = 0; i < count; ++i) {
            in.skip(20L);
            frameCount = (short)in.read();
            data[i * 8 + 2] = (byte)(size << 8 >> 8 & 255);
            data[i * 8 + 3] = (byte)(size >> 8 & 255);
            // Fills the entry after its two offset bytes with the five header bytes, followed by
            // the frame count.
            new DataInputStream(in).readFully(data, i * 8 + 4, 5);
            data[i * 8 + 9] = (byte)frameCount;

            for(int frame = 0; frame < frameCount; ++frame) {
               // Of each frame's 22 file bytes, bytes 0, 1 and 2 and every even byte from 4 to 20
               // are kept; the odd bytes from 3 to 21 are read and dropped.
               data[size + frame * 12] = (byte)in.read();
               data[size + frame * 12 + 1] = (byte)in.read();
               data[size + frame * 12 + 2] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 3] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 4] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 5] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 6] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 7] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 8] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 9] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 10] = (byte)in.read();
               in.read();
               data[size + frame * 12 + 11] = (byte)in.read();
               in.read();
            }

            size += frameCount * 12;
         }

         in.close();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("LoadAction Err: ").append(ex.toString()).append(path).toString());
      }

      return data;
   }

   /**
    * Reads /sp/<fileName>: a count byte followed by that many little-endian cloth sprite ids,
    * which replace clothSpriteIds. loadShadowList and every shadow lookup depend on this list.
    */
   public static void loadClothSpriteList(String fileName) {
      byte[] buf = new byte[2];

      try {
         Object loader = new Object();
         InputStream in = loader.getClass().getResourceAsStream(new StringBuffer().append("/sp/").append(fileName).toString());
         clothSpriteIds = new short[in.read()];

         for(int i = 0; i < clothSpriteIds.length; ++i) {
            buf[0] = (byte)in.read();
            buf[1] = (byte)in.read();
            clothSpriteIds[i] = (short)(buf[1] << 8 | buf[0] & 255);
         }

         in.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("LoadChangeClothSpriteList Err: ").append(ex.toString()).append(fileName).toString());
      }

   }

   /**
    * Reads the shadow data of one cloth from /sp/<fileName>. The file starts with a little-endian
    * cloth id; if loadClothSpriteList has not listed that id, nothing changes. Otherwise all four
    * shadow tables are reallocated for every listed cloth, so only this cloth's entries hold data
    * afterwards and any earlier load is dropped.
    */
   public static void loadShadowList(String fileName) {
      byte[] buf = new byte[2];

      try {
         Object loader = new Object();
         InputStream in = loader.getClass().getResourceAsStream(new StringBuffer().append("/sp/").append(fileName).toString());
         buf[0] = (byte)in.read();
         buf[1] = (byte)in.read();
         short clothId = (short)(buf[1] << 8 | buf[0] & 255);
         int clothIndex = findClothIndex(clothId);
         if(clothIndex == -1) {
            in.close();
            return;
         }

         // partCount and nameCount size the tables, so each name record's part must stay below
         // partCount and its variant below nameCount.
         int partCount = in.read();
         int nameCount = in.read();
         shadowNames = new String[clothSpriteIds.length][partCount][nameCount];
         shadowIndices = new byte[clothSpriteIds.length][partCount];
         shadowKeys = new byte[clothSpriteIds.length][];
         shadowActions = new byte[clothSpriteIds.length][][];

         // Each name record is a part byte, a variant byte and a 20-byte name trimmed by
         // bytesToString.
         for(int i = 0; i < nameCount; ++i) {
            int part = in.read();
            int variant = in.read();
            byte[] nameBytes = new byte[20];
            new DataInputStream(in).readFully(nameBytes, 0, 20);
            shadowNames[clothIndex][part][variant] = bytesToString(nameBytes);
         }

         // Next come keyCount records, each a key byte followed by one action byte per part.
         int keyCount = in.read();
         shadowKeys[clothIndex] = new byte[keyCount];
         shadowActions[clothIndex] = new byte[keyCount][partCount];

         for(int key = 0; key < keyCount; ++key) {
            shadowKeys[clothIndex][key] = (byte)in.read();

            for(int part = 0; part < partCount; ++part) {
               shadowActions[clothIndex][key][part] = (byte)in.read();
            }
         }

         in.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("LoadChangeClothSpriteList Err: ").append(ex.toString()).append(fileName).toString());
      }

   }

   /**
    * Copies the slot number of each part for a listed cloth; indices must hold at least as many
    * entries as the cloth has parts. An unlisted cloth is ignored.
    */
   public static void setShadowIndices(int clothId, byte[] indices) {
      int clothIndex = findClothIndex((short)clothId);
      if(clothIndex > -1) {
         for(int i = 0; i < shadowIndices[clothIndex].length; ++i) {
            shadowIndices[clothIndex][i] = indices[i];
         }
      }

   }

   /**
    * For each part, takes the name of the variant chosen in variants and compares it with the name
    * held by that part's slot. When the comparison reports a change, the slot is reloaded with
    * that name, type 999 and no palette. Needs loadShadowList and setShadowIndices first, and
    * variants must not be longer than the part count.
    */
   public static void checkShadowChange(short clothId, byte[] variants) {
      int clothIndex = findClothIndex(clothId);
      if(clothIndex != -1) {

         for(int part = 0; part < variants.length; ++part) {
            if(shadowNames[clothIndex][part][variants[part]] != names[shadowIndices[clothIndex][part]]) {
               System.out.println(new StringBuffer().append("").append(part).append("Change!").toString());
               reloadCharacterData((short)999, shadowNames[clothIndex][part][variants[part]], null, shadowIndices[clothIndex][part]);
            } else {
               System.out.println(new StringBuffer().append("").append(part).append("not Change").toString());
            }
         }

      }
   }

   /**
    * Drops every shadow table and the cloth list. If loadShadowList never allocated the tables,
    * the first loop throws, the exception is printed, and only clothSpriteIds has been cleared.
    */
   public static void destroyShadow() {
      try {
         clothSpriteIds = null;

         int i;
         int j;
         for(i = 0; i < shadowNames.length; ++i) {
            for(j = 0; j < shadowNames[i].length; ++j) {
               shadowNames[i][j] = null;
            }

            shadowNames[i] = null;
         }

         shadowNames = null;

         for(i = 0; i < shadowActions.length; ++i) {
            for(j = 0; j < shadowActions[i].length; ++j) {
               shadowActions[i][j] = null;
            }

            shadowActions[i] = null;
         }

         shadowActions = null;

         for(i = 0; i < shadowKeys.length; ++i) {
            shadowKeys[i] = null;
         }

         shadowKeys = null;

         for(i = 0; i < shadowIndices.length; ++i) {
            shadowIndices[i] = null;
         }

         shadowIndices = null;
         System.gc();
         Thread.sleep(500L);
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("DestoryShadow Err: ").append(ex.toString()).toString());
      }

   }

   /**
    * Returns the position of clothId in the cloth list, or -1 when it is absent or no list is
    * loaded.
    */
   protected static int findClothIndex(short clothId) {
      int index = -1;
      if(clothSpriteIds != null) {
         for(int i = 0; i < clothSpriteIds.length; ++i) {
            if(clothSpriteIds[i] == clothId) {
               index = i;
               break;
            }
         }
      }

      return index;
   }

   /**
    * Returns the position of key among the cloth's keys, or -1 when it is absent; the cloth must
    * have shadow data from loadShadowList.
    */
   protected static int findShadowSlot(byte clothIndex, byte key) {
      int slot = -1;

      for(int i = 0; i < shadowKeys[clothIndex].length; ++i) {
         if(shadowKeys[clothIndex][i] == key) {
            slot = i;
            break;
         }
      }

      return slot;
   }

   /**
    * For each part, takes the action from shadowActions, reads that action's frame record at
    * position frame, and draws the frame id stored in its first byte.
    */
   protected static void drawShadow(Graphics g, byte clothIndex, byte keySlot, int x, int y, int unusedA, int frame, boolean flip) {
      for(int part = 0; part < shadowActions[clothIndex][keySlot].length; ++part) {
         // A negative action byte leaves that part undrawn.
         if(shadowActions[clothIndex][keySlot][part] > -1) {
            byte slot = shadowIndices[clothIndex][part];
            // The action's offset from its index entry plus 12 bytes per frame addresses the frame
            // record; its first byte is passed on as the frame number, which drawSprite maps into
            // 0-255.
            short offset = (short)((short)((actions[slot][shadowActions[clothIndex][keySlot][part] * 8 + 2] & 255) | actions[slot][shadowActions[clothIndex][keySlot][part] * 8 + 3] << 8) + frame * 12);
            drawSprite(g, x, y, slot, actions[slot][offset], flip);
         }
      }

   }

   /**
    * Turns each byte into a char; trim then removes leading and trailing characters at or below
    * space, such as zero padding.
    */
   private static String bytesToString(byte[] bytes) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < bytes.length; ++i) {
         buffer.append((char)bytes[i]);
      }

      return buffer.toString().trim();
   }

   /**
    * Sets up the ring queue with masks.length entries, all empty (-1). adds must be at least as
    * long as masks because drawQueue indexes both by step, and ids and limits are the parallel
    * lookup used by enqueueSprite. The arrays passed in are stored as given.
    */
   public static void initQueue(int bufferSize, int[] masks, int[] adds, int[] ids, int[] limits) {
      pixelBuf = new int[bufferSize];
      outPixels = new int[bufferSize];
      queueSize = masks.length;
      colorMask = masks;
      colorAdd = adds;
      queueX = new int[queueSize];
      queueY = new int[queueSize];
      queueAction = new byte[queueSize];
      queueFrame = new short[queueSize];
      queueFlip = new boolean[queueSize];
      for(int i = 0; i < queueSize; ++i) {
         queueAction[i] = -1;
      }
      typeIds = ids;
      typeLimits = limits;
   }

   /**
    * Drops the pixel buffers and per-entry queue arrays, then collects garbage and pauses 500 ms.
    */
   public static void destroyQueue() {
      try {
         pixelBuf = null;
         outPixels = null;
         queueX = null;
         queueY = null;
         queueAction = null;
         queueFrame = null;
         queueFlip = null;
         queueX = null;
         queueY = null;
         queueAction = null;
         queueFrame = null;
         queueFlip = null;
         System.gc();
         Thread.sleep(500L);
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("DestoryShadow Err: ").append(ex.toString()).toString());
      }

   }

   /**
    * Returns the position of typeId in typeIds, or -1 when it is absent.
    */
   private static int findTypeIndex(int typeId) {
      int index = -1;

      for(int i = 0; i < typeIds.length; ++i) {
         if(typeIds[i] == typeId) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Advances the ring head and either stores the entry there or marks that position empty.
    * Consecutive calls with the same action type are counted, and only calls counted below the
    * type's limit are stored; a type with no limit stores nothing. With limit 3 and four entries,
    * calls 1 and 2 fill positions 1 and 2, call 3 empties position 3 and call 5 empties position
    * 1, so the trail fades once one type has repeated long enough.
    */
   protected static void enqueueSprite(int x, int y, byte actionType, short frame, boolean flip) {
      if(lastActionType != actionType) {
         lastActionType = actionType;
         int typeIndex = findTypeIndex(actionType);
         if(typeIndex > -1) {
            repeatLimit = typeLimits[typeIndex];
            repeatCount = 0;
         } else {
            repeatCount = 0;
            repeatLimit = 0;
         }
      }

      ++repeatCount;
      // The head moves on every call, whether or not the entry is stored, so older entries are
      // overwritten in order.
      ++queueHead;
      queueHead = queueHead >= queueSize?0:queueHead;
      if(repeatCount < repeatLimit) {
         queueX[queueHead] = x;
         queueY[queueHead] = y;
         queueAction[queueHead] = actionType;
         queueFrame[queueHead] = frame;
         queueFlip[queueHead] = flip;
      } else {
         // -1 marks an empty queue entry
         queueAction[queueHead] = -1;
         // Pinning the count at the limit stops it from growing while the same type keeps
         // repeating.
         repeatCount = repeatLimit;
      }

   }

   /**
    * Draws every non-empty queue entry with the slot 0 sprite data, visiting positions from
    * queueHead onward. Step 0 is the newest entry, the next position holds the oldest write, and
    * later steps are newer. Each step uses its own colorMask and colorAdd, so the tint follows
    * this visiting order, not the stored position. With head 2 and four entries, the positions
    * visited are 2, 3, 0, 1.
    */
   public static void drawQueue(Graphics g) {
      byte slot = 0;

      for(int step = 0; step < queueSize; ++step) {
         int entry = (queueHead + step) % queueSize;
         int action = queueAction[entry];
         if(action != -1) {
            int x = queueX[entry];
            int y = queueY[entry];
            short frame = queueFrame[entry];
            boolean flip = queueFlip[entry];
            // As in drawShadow, locates the action's frame record and takes its first byte as the
            // frame number.
            short frameOffset = (short)((short)((actions[slot][action * 8 + 2] & 255) | actions[slot][action * 8 + 3] << 8) + frame * 12);
            byte frameId = actions[slot][frameOffset];
            short screenX = TileMap.toScreenX(x);
            short screenY = TileMap.toScreenY(y);
            int index = frameId < 0?frameId + 256:frameId;
            short offset = (short)((frames[slot][index * 3 + 2] & 255) | frames[slot][index * 3 + 3] << 8);
            short count = frames[slot][index * 3 + 4];
            g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());

            for(int part = 0; part < count; ++part) {
               short imageIndex = (short)((frames[slot][offset + part * 7] & 255) | frames[slot][offset + part * 7 + 1] << 8);
               short dx = (short)((frames[slot][offset + part * 7 + 2] & 255) | frames[slot][offset + part * 7 + 3] << 8);
               short dy = (short)((frames[slot][offset + part * 7 + 4] & 255) | frames[slot][offset + part * 7 + 5] << 8);
               short transform = frames[slot][offset + part * 7 + 6];
               // Only transform 1 counts as mirrored here and flip inverts that choice; the other
               // transforms draw without rotation.
               if(flip) {
                  if(transform == 1) {
                     drawTintedImage(g, images[slot][imageIndex], colorMask[step], colorAdd[step], screenX - dx - images[slot][imageIndex].getWidth(), screenY + dy, false);
                  } else {
                     drawTintedImage(g, images[slot][imageIndex], colorMask[step], colorAdd[step], screenX - dx - images[slot][imageIndex].getWidth(), screenY + dy, true);
                  }
               } else if(transform == 1) {
                  drawTintedImage(g, images[slot][imageIndex], colorMask[step], colorAdd[step], screenX + dx, screenY + dy, true);
               } else {
                  drawTintedImage(g, images[slot][imageIndex], colorMask[step], colorAdd[step], screenX + dx, screenY + dy, false);
               }
            }
         }
      }

   }

   /**
    * Draws image through an ARGB copy: each pixel is ANDed with mask and ORed with add, optionally
    * mirrored left to right, then drawn with alpha at top-left x, y. For example, mask 0xFF000000
    * with add 0x00FFFFFF keeps each pixel's alpha and turns its colour white. Width times height
    * must fit both shared buffers sized by initQueue.
    */
   protected static void drawTintedImage(Graphics g, Image image, int mask, int add, int x, int y, boolean mirror) {
      int width = image.getWidth();
      int height = image.getHeight();
      image.getRGB(pixelBuf, 0, image.getWidth(), 0, 0, width, height);
      if(mirror) {
         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               // Column col is written to width-1-col, reversing each row.
               outPixels[row * width + width - 1 - col] = pixelBuf[row * width + col] & mask | add;
            }
         }
      } else {
         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               int pos = row * width + col;
               outPixels[pos] = pixelBuf[pos] & mask | add;
            }
         }
      }

      g.drawRGB(outPixels, 0, width, x, y, width, height, true);
   }
}
