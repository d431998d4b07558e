package app.image;

import javax.microedition.lcdui.Graphics;

/**
 * Holds drawable items sorted into layers by their mapped y key. Each layer keeps parallel arrays
 * indexed by slot and is painted in slot order.
 */
public class Layer{

    /**
     * Counts loop steps taken by insertItem and is zeroed after each full paint.
     */
    public int opCount=0;
    private short xs[][];
    private short ys[][];
    private boolean flags[][];
    private byte frames[][];
    private short sizes[][];
    private int spacing;
    /**
     * Holds the index of each layer's last filled slot, not a size. A value of -1 means the layer
     * is empty.
     */
    private int counts[];
    private int keyRange;
    private short ids[][];
    private byte types[][];
    private int layerCount=0;

    public Layer(int cntLayer, int max, int spacing, int count){

        this.layerCount =cntLayer;

        ids = new short[this.layerCount][max];
        types = new byte[this.layerCount][max];

        xs = new short[this.layerCount][max];
        ys = new short[this.layerCount][max];
        sizes = new short[this.layerCount][max];
        flags = new boolean[this.layerCount][max];
        frames = new byte[this.layerCount][max];
        counts = new int[this.layerCount];

        this.spacing = spacing;
        this.keyRange = count;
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

    /**
     * This is the last index, so the layer holds this value plus one items.
     */
    public int getCount(int l){
        return counts[l];
    }

    public short getId(int l, int i){
        return ids[l][i];
    }

    public byte getType(int l, int i){
        return types[l][i];
    }

    /**
     * Layers paint in order, each through slot counts inclusive, and every painted layer is
     * emptied afterwards. Items must therefore be inserted again before each paint.
     */
    public void paint(Graphics g){
        try {
            for (int kt = 0; kt < this.layerCount; kt++) {

                for (int tt = 0; tt <=counts[kt]; tt++) {
                    SpriteManager.drawSprite(g, xs[kt][tt], ys[kt][tt], frames[kt][tt], sizes[kt][tt], flags[kt][tt]);
                    paintItem(g,kt,tt);
                }
                counts[kt] = -1;
            }
            opCount = 0;
        }
        catch (Exception e) {
            System.out.println("Layer PaintVisible Expection " + e);
        }
    }

    /**
     * Runs after each item is drawn; it does nothing here.
     */
    public void paintItem(Graphics g, int l, int i){

    }

    // Picks the layer from the mapped y key; when z is set the item is inserted sorted by y, otherwise appended.
    public void insertItem(boolean z, byte type, short i, short j, short k, short l, byte interval, boolean flag) {
        boolean inserted = false;
        int layer = 0;
        short key = TileMap.toScreenY(k);
        // Any exception here, such as appending to a full layer, is swallowed silently.
        try {
            if (key < 0) {
                layer = 0;
            } else {
                // Splits keyRange into equal bands, e.g. keyRange 300 with 3 layers gives 100 per
                // band, so key 250 goes to layer 2.
                layer = key / (keyRange / layerCount);
            }
            // Keys past the last full band, and so past the range, are clamped into the last layer.
            if (layer >= layerCount) {
                layer = layerCount-1;
            }
            if (z) {
                for (int i1 = 0; i1 <= counts[layer]; i1++) {
                    opCount++;
                    // When k is not below the last item's y, appending already keeps the ascending
                    // order.
                    if (k >= ys[layer][counts[layer]]) {
                        inserted = false;
                    } else if (k < ys[layer][i1]) {
                        inserted = true;
                        for (int j1 = counts[layer] + 1; j1 > i1; j1--) {
                            opCount++;
                            xs[layer][j1] = xs[layer][j1 - 1];
                            ys[layer][j1] = ys[layer][j1 - 1];
                            sizes[layer][j1] = sizes[layer][j1 - 1];
                            flags[layer][j1] = flags[layer][j1 - 1];
                            frames[layer][j1] = frames[layer][j1 - 1];
                            types[layer][j1] = types[layer][j1 - 1];
                            ids[layer][j1] = ids[layer][j1 - 1];
                        }
                        counts[layer]++;

                        xs[layer][i1] = j;
                        ys[layer][i1] = k;
                        sizes[layer][i1] = l;
                        flags[layer][i1] = flag;
                        frames[layer][i1] = interval;
                        types[layer][i1] = type;
                        ids[layer][i1] = i;
                        break;
                    }
                }
            }
            if (!inserted) {
                xs[layer][counts[layer] + 1] = j;
                ys[layer][counts[layer] + 1] = k;
                sizes[layer][counts[layer] + 1] = l;
                flags[layer][counts[layer] + 1] = flag;
                frames[layer][counts[layer] + 1] = interval;
                types[layer][counts[layer] + 1] = type;
                ids[layer][counts[layer] + 1] = i;
                counts[layer]++;
            }
        } catch (Exception e) {
        }
    }
}
