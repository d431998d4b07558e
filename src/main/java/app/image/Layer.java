/*
 * Queues sprite draws into horizontal layers chosen by each item's screen y, keeping per-layer
 * parallel arrays of position, frame, flip, slot, type and id. Call clearCounts once before the
 * first insertItem, add items during a frame, then paint, which draws layer 0 first, calls
 * paintItem after each sprite and empties every layer. The counts array is the state these steps
 * share: each entry is the index of a layer's last item, and -1 means the layer is empty.
 */
package app.image;

import javax.microedition.lcdui.Graphics;

public class Layer{

    /**
     * Counts loop steps taken by insertItem since the last paint, which resets it to 0.
     */
    public int opCount=0;
    private short xs[][];
    private short ys[][];
    private boolean flips[][];
    private byte spriteSlots[][];
    private short frames[][];
    private int spacing;
    /**
     * Holds the last used index per layer, not a size; a new array starts at 0, which reads as one
     * item until clearCounts sets -1.
     */
    private int counts[];
    /**
     * Divided by layerCount with integer division to get each layer's band height in screen y.
     */
    private int keyRange;
    private short ids[][];
    private byte types[][];
    private int layerCount=0;

    public Layer(int cntLayer, int max, int spacing, int keyRange){

        this.layerCount =cntLayer;

        ids = new short[this.layerCount][max];
        types = new byte[this.layerCount][max];

        xs = new short[this.layerCount][max];
        ys = new short[this.layerCount][max];
        frames = new short[this.layerCount][max];
        flips = new boolean[this.layerCount][max];
        spriteSlots = new byte[this.layerCount][max];
        counts = new int[this.layerCount];

        this.spacing = spacing;
        this.keyRange = keyRange;
    }

    public void clearCounts(){

        for(int i=0;i< this.layerCount;i++)
        {
            counts[i]=-1;
        }
    }

    public int getLayerCount(){
        return this.layerCount;
    }

    public int getCount(int l){
        return counts[l];
    }

    public short getId(int l, int i){
        return ids[l][i];
    }

    public byte getType(int l, int i){
        return types[l][i];
    }

    public void paint(Graphics g){
        try {
            for (int l = 0; l < this.layerCount; l++) {

                // Uses <= because counts holds the last index; with -1 nothing is drawn.
                for (int i = 0; i <=counts[l]; i++) {
                    SpriteManager.drawSprite(g, xs[l][i], ys[l][i], spriteSlots[l][i], frames[l][i], flips[l][i]);
                    paintItem(g,l,i);
                }
                // Empties the layer once drawn, so every frame must insert its items again.
                counts[l] = -1;
            }
            opCount = 0;
        }
        catch (Exception e) {
            System.out.println("Layer PaintVisible Expection " + e);
        }
    }

    /**
     * Runs after each sprite with its layer and index, so a subclass can read getId or getType to
     * draw extras; it does nothing here.
     */
    public void paintItem(Graphics g, int l, int i){

    }

    // Picks the layer from the mapped y key; when sorted is set the item is inserted sorted by y, otherwise appended.
    public void insertItem(boolean sorted, byte type, short id, short x, short y, short frame, byte spriteSlot, boolean flip) {
        boolean inserted = false;
        int layer = 0;
        // Negative keys go straight to layer 0 without dividing.
        short key = TileMap.toScreenY(y);
        try {
            if (key < 0) {
                layer = 0;
            } else {
                // With keyRange 320 and 4 layers the band is 80, so key 170 maps to layer 2.
                layer = key / (keyRange / layerCount);
            }
            // Keys past the last full band, and so past the range, are clamped into the last layer.
            if (layer >= layerCount) {
                layer = layerCount-1;
            }
            if (sorted) {
                // An empty layer (-1) skips this loop and the item is appended at index 0.
                for (int i = 0; i <= counts[layer]; i++) {
                    opCount++;
                    // When y is not below the last item's y, appending already keeps the ascending
                    // order.
                    if (y >= ys[layer][counts[layer]]) {
                        inserted = false;
                    } else if (y < ys[layer][i]) {
                        inserted = true;
                        // Moves items from the end down to i one slot right to free slot i; a full
                        // layer throws here and the empty catch drops the item.
                        for (int j = counts[layer] + 1; j > i; j--) {
                            opCount++;
                            xs[layer][j] = xs[layer][j - 1];
                            ys[layer][j] = ys[layer][j - 1];
                            frames[layer][j] = frames[layer][j - 1];
                            flips[layer][j] = flips[layer][j - 1];
                            spriteSlots[layer][j] = spriteSlots[layer][j - 1];
                            types[layer][j] = types[layer][j - 1];
                            ids[layer][j] = ids[layer][j - 1];
                        }
                        counts[layer]++;

                        xs[layer][i] = x;
                        ys[layer][i] = y;
                        frames[layer][i] = frame;
                        flips[layer][i] = flip;
                        spriteSlots[layer][i] = spriteSlot;
                        types[layer][i] = type;
                        ids[layer][i] = id;
                        break;
                    }
                }
            }
            // Appends at counts+1, which overflows the same way when the layer's max slots are
            // used.
            if (!inserted) {
                xs[layer][counts[layer] + 1] = x;
                ys[layer][counts[layer] + 1] = y;
                frames[layer][counts[layer] + 1] = frame;
                flips[layer][counts[layer] + 1] = flip;
                spriteSlots[layer][counts[layer] + 1] = spriteSlot;
                types[layer][counts[layer] + 1] = type;
                ids[layer][counts[layer] + 1] = id;
                counts[layer]++;
            }
        } catch (Exception e) {
        }
    }
}
