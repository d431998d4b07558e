import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game loads (placeholder art and a minimal data set).
 * Run: java tools/GenResources.java src/main/resources
 * Formats: see the project's readers (BinaryReader, LookupTable, TaskInfo, SpriteLoader,
 * SpriteManager, TileMap, ScriptRunner, ScriptLoader, GameEngine.loadResources).
 */
public class GenResources {
    static Path root;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        images();
        movieAndSound();
        info();
        items();
        monsters();
        save("go/lywq.dat", shop(1));
        save("go/lyfj.dat", shop(2, 100, 101));
        missions();
        sprites();
        maps();
        wordScript();
        mainScript();
    }

    // ---------------------------------------------------------------- bytes

    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf le16(int v) { write(v); write(v >> 8); return this; }
        Buf le32(int v) { le16(v); return le16(v >> 16); }
        Buf be32(int v) { write(v >>> 24); write(v >> 16); write(v >> 8); write(v); return this; }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        /** Fixed-size ASCII field, NUL padded (the readers trim it). */
        Buf name(String s, int n) { return bytes(Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), n)); }
        /** BinaryReader.readCompressedInt. */
        Buf cint(int v) {
            if (v >= 0 && v < 128) return u8(v);
            if (v >= -128 && v < 0) return u8(v & 0xFF).u8(0);
            if (v >= 128 && v < 256) return u8(v).u8(1);
            if (v >= 256 && v < 32768) return u8(0x80 | (v & 0x7F)).u8(v >> 7);
            throw new IllegalArgumentException("no compressed int for " + v);
        }
        /** BinaryReader.readPrefixedString (it drops 0x20 bytes, so no ASCII spaces). */
        Buf pstr(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return cint(b.length).bytes(b);
        }
    }

    static void save(String path, byte[] data) throws IOException {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    // ---------------------------------------------------------------- PNG

    static byte[] chunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        return new Buf().be32(data.length).bytes(t).bytes(data).be32((int) crc.getValue()).toByteArray();
    }

    static byte[] zlib(byte[] raw) {
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        Buf out = new Buf();
        byte[] tmp = new byte[4096];
        while (!d.finished()) out.write(tmp, 0, d.deflate(tmp));
        return out.toByteArray();
    }

    static byte[] ihdr(int w, int h, int depth, int colourType) {
        return new Buf().be32(w).be32(h).u8(depth).u8(colourType).u8(0).u8(0).u8(0).toByteArray();
    }

    static final byte[] SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

    /** A w x h rectangle of one colour, RGBA 8-bit. */
    static byte[] png(int w, int h, int rgb, int alpha) {
        Buf raw = new Buf();
        for (int y = 0; y < h; y++) {
            raw.u8(0);
            for (int x = 0; x < w; x++) raw.u8(rgb >> 16).u8(rgb >> 8).u8(rgb).u8(alpha);
        }
        return new Buf().bytes(SIGNATURE).bytes(chunk("IHDR", ihdr(w, h, 8, 6)))
                .bytes(chunk("IDAT", zlib(raw.toByteArray()))).bytes(chunk("IEND", new byte[0])).toByteArray();
    }

    static void img(String name, int w, int h, int rgb) throws IOException {
        save("img/" + name + ".png", png(w, h, rgb, 255));
    }

    /** Distinct colours: hue k of n. */
    static int hue(int k, int n, float brightness) {
        return Color.HSBtoRGB(k / (float) n, 0.55f, brightness) & 0xFFFFFF;
    }

    /**
     * SpriteLoader image pieces: palette chunk, shared chunk (tRNS when alpha != 255), then per
     * image W, H, the IHDR CRC and one IDAT chunk of 4-bit palette indices (image k uses index k).
     */
    static byte[] pieces(int[] palette, int alpha, int[][] sizes) {
        if (palette.length > 16) throw new IllegalArgumentException("palette must stay 4-bit");
        Buf plte = new Buf();
        for (int c : palette) plte.u8(c >> 16).u8(c >> 8).u8(c);
        byte[] plteChunk = chunk("PLTE", plte.toByteArray());
        byte[] shared = new byte[0];
        if (alpha != 255) {
            byte[] a = new byte[palette.length];
            Arrays.fill(a, (byte) alpha);
            shared = chunk("tRNS", a);
        }
        Buf out = new Buf().le16(sizes.length);
        out.le16(plteChunk.length).bytes(plteChunk).le16(shared.length).bytes(shared);
        for (int k = 0; k < sizes.length; k++) {
            int w = sizes[k][0], h = sizes[k][1];
            CRC32 crc = new CRC32();
            crc.update("IHDR".getBytes(StandardCharsets.US_ASCII));
            crc.update(ihdr(w, h, 4, 3));
            Buf raw = new Buf();
            for (int y = 0; y < h; y++) {
                raw.u8(0);
                for (int x = 0; x < (w + 1) / 2; x++) raw.u8(k << 4 | k);
            }
            byte[] idat = chunk("IDAT", zlib(raw.toByteArray()));
            out.u8(w).u8(h).be32((int) crc.getValue()).le16(idat.length).bytes(idat);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- /img, /m, /sd, /info.dat

    static void images() throws IOException {
        img("sound_0", 120, 20, 0x4080C0);
        img("sound_1", 120, 20, 0x80C040);
        // Title menu pieces, sized as TitleScreen lays them out on 240x320.
        int[][] menu = { { 240, 320 }, { 160, 60 }, { 60, 20 }, { 100, 16 }, { 8, 12 }, { 200, 8 },
                { 200, 80 }, { 180, 55 }, { 180, 55 }, { 40, 12 }, { 60, 13 }, { 77, 11 }, { 60, 16 },
                { 60, 16 }, { 240, 20 }, { 120, 40 } };
        for (int i = 0; i < menu.length; i++)
            img("Menu_" + i, menu[i][0], menu[i][1], i == 0 ? 0x202040 : hue(i, 16, 0.85f));
        for (int i = 0; i <= 5; i++) img("word_" + i, 60, 16, hue(i, 6, 0.95f));
        img("sphinx", 120, 60, 0xC0A060);
        img("001", 120, 60, 0x6060C0);
        img("002", 120, 60, 0x60C0C0);
        img("huaban", 26, 5, 0xF0A0C0);          // four petal cells, AlphaMaskEffects.flowerFrames
        for (int i = 0; i < 4; i++) img("Head_" + i, 48, 64, hue(i, 4, 0.8f));
        // Canvas images /img/ui_<n>.png: 23 item icons (16x16 cells), 24 money icon, 25/26
        // dialogue corners, 27/28 digit strips, the rest HUD/menu pieces.
        for (int i = 0; i < 23; i++) img("ui_" + i, 40, 20, hue(i, 23, 0.35f + 0.025f * i));
        img("ui_23", 16, 16, 0x40C0F0);
        img("ui_24", 16, 16, 0xF0C020);
        img("ui_25", 24, 24, 0xA07040);
        img("ui_26", 24, 24, 0x70A040);
        img("ui_27", 110, 14, 0xFFFFFF);         // 10 cells of 11x14
        img("ui_28", 180, 26, 0xFF4040);         // 10 cells of 18x26
    }

    static void movieAndSound() throws IOException {
        Buf movie = new Buf().le16(28);
        for (int i = 0; i < 28; i++) {
            save("m/M_" + i + ".png", png(240, 320, (20 + i * 8) * 0x010101, 255));
            movie.u8(i).u8(3).le16(0).le16(0);
        }
        save("movie.dat", movie.toByteArray());
        // Standard MIDI file, format 0: tempo, three notes, end of track.
        Buf track = new Buf().bytes(new byte[] { 0, -1, 0x51, 3, 7, -95, 32, 0, -64, 0 });
        for (int note : new int[] { 60, 64, 67 })
            track.bytes(new byte[] { 0, -112, (byte) note, 96, 96, -128, (byte) note, 0 });
        track.bytes(new byte[] { 0, -1, 0x2F, 0 });
        Buf mid = new Buf().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).be32(6);
        mid.u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        mid.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).be32(track.size()).bytes(track.toByteArray());
        save("sd/fm.mid", mid.toByteArray());
    }

    /** GameEngine.loadResources: 2 header bytes, 9 x (s16 LE len, UTF-8), s16 LE len + PNG. */
    static void info() throws IOException {
        String[] labels = { "demo", "http://localhost/games", "示例发行", "010-00000000", "x", "0", "0", "0",
                "demo@localhost" };
        Buf b = new Buf().u8(0).u8(0);
        for (String s : labels) {
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            b.le16(u.length).bytes(u);
        }
        byte[] splash = png(96, 48, 0xE0E0E0, 255);
        save("info.dat", b.le16(splash.length).bytes(splash).toByteArray());
    }

    // ---------------------------------------------------------------- tables

    /** LookupTable: s16 names, prefixed strings, s16 rows, rows of (u8 len+1, compressed ints). */
    static byte[] table(List<String> names, int[][] rows) {
        Buf b = new Buf().le16(names.size());
        for (String s : names) b.pstr(s);
        b.le16(rows.length);
        for (int[] r : rows) {
            b.u8(r.length + 1);
            for (int v : r) b.cint(v);
        }
        return b.toByteArray();
    }

    static int nameIndex(List<String> names, String s) {
        if (!names.contains(s)) names.add(s);
        return names.indexOf(s);
    }

    /**
     * /item.dat, 127 rows (id = row). Columns: 0 group (0 equipment, 1 consumable, 2 material),
     * 1 name, 2 description, 3 price, 4 icon, 5 stack size, 6 sub-values, 7 attack / HP restored,
     * 8 defense / MP restored, 9 max HP, 10 max MP, 11 agility, 12 level, 13 who, 14 slot.
     */
    static void items() throws IOException {
        List<String> names = new ArrayList<>();
        int[][] rows = new int[127][];
        for (int id = 0; id < rows.length; id++)
            rows[id] = item(names, 2, id == 0 ? "无" : "杂物", "没有用处的东西。", 1, 10, 0, 0, 0, 0, 0);
        rows[1] = item(names, 0, "长剑", "一把普通的铁剑。", 100, 1, 6, 5, 0, 1, 0);
        rows[2] = item(names, 0, "布甲", "粗布缝制的护甲。", 80, 1, 6, 0, 5, 1, 1);
        rows[100] = item(names, 1, "生命药水", "恢复50点生命。", 10, 10, 0, 50, 0, 0, 0);
        rows[101] = item(names, 1, "灵力药水", "恢复30点灵力。", 12, 10, 0, 0, 30, 0, 0);
        rows[102] = item(names, 2, "草药", "山中采来的草药。", 5, 10, 0, 0, 0, 0, 0);
        rows[103] = item(names, 1, "大生命药水", "恢复120点生命。", 30, 10, 0, 120, 0, 0, 0);
        rows[104] = item(names, 1, "回灵丹", "恢复50点生命和50点灵力。", 40, 10, 0, 50, 50, 0, 0);
        rows[105] = item(names, 2, "铁矿石", "可以打造兵器的矿石。", 8, 10, 0, 0, 0, 0, 0);
        rows[106] = item(names, 2, "兽皮", "野兽的毛皮。", 6, 10, 0, 0, 0, 0, 0);
        rows[107] = item(names, 2, "灵石", "蕴含灵气的石头。", 20, 10, 0, 0, 0, 0, 0);
        rows[108] = item(names, 2, "竹简", "记载着古老文字的竹简。", 15, 10, 0, 0, 0, 0, 0);
        save("item.dat", table(names, rows));
    }

    static int[] item(List<String> names, int group, String name, String desc, int price, int stack, int subValues,
            int attackOrHp, int defenseOrMp, int level, int slot) {
        return new int[] { group, nameIndex(names, name), nameIndex(names, desc), price, 0, stack, subValues,
                attackOrHp, defenseOrMp, 0, 0, 0, level, 0, slot };
    }

    /**
     * /monster.dat, row = monster kind (Display.findTemplate): [0] hp, [1] wait, [2] damage,
     * [3] defense, [4] n, then n pairs (cumulative weight out of 100, item id; 1000 + amount is
     * money, as MonsterManager reads drops). The last weight is 100, so summing the weights or
     * reading them as cumulative picks the same item. Other rows are empty.
     */
    static void monsters() throws IOException {
        int[][] rows = new int[302][0];
        // Sea fighters (kind 5) lose 1 HP per shot that hits them and give no experience.
        rows[5] = new int[] { 5, 30, 4, 2, 2, 60, 100, 100, 1010 };
        // Kind 101 (land melee, experience = max HP): hurts through defense 11 by about 5.
        rows[101] = new int[] { 30, 20, 16, 2, 2, 60, 100, 100, 1015 };
        rows[301] = new int[] { 200, 40, 15, 6, 2, 50, 101, 100, 1050 };
        save("monster.dat", table(new ArrayList<>(), rows));
    }

    /** TagStore: s16 count, count x s16 item id. */
    static byte[] shop(int... ids) {
        Buf b = new Buf().le16(ids.length);
        for (int id : ids) b.le16(id);
        return b.toByteArray();
    }

    /** TaskInfo: s16 N, N x s32 absolute offsets, records. */
    static void missions() throws IOException {
        byte[][] recs = {
                task("送信", 2, 19, 1, 0, "q0", "替老者送一封信。", new int[0]),
                task("采药", 1, 19, 1, 0, "q1", "采集一株草药。", new int[] { 102, 1 }) };
        Buf b = new Buf().le16(recs.length);
        int off = 2 + 4 * recs.length;
        for (byte[] r : recs) {
            b.le32(off);
            off += r.length;
        }
        for (byte[] r : recs) b.bytes(r);
        save("mission.dat", b.toByteArray());
    }

    static byte[] task(String title, int type, int npc, int sub, int ex, String script, String desc, int[] pairs) {
        Buf b = new Buf().pstr(title).u8(type).le16(npc).u8(sub).le16(ex).pstr(script).pstr(desc).u8(0).u8(0);
        if (type == 0 || type == 1) {
            b.u8(pairs.length / 2);
            for (int i = 0; i < pairs.length; i += 2) b.le16(pairs[i]).u8(pairs[i + 1]);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    /** One frame: parts {image, dx, dy, transform}, body box, attack box (w 0 = none). */
    static int[][] frame(int[] body, int[] attack, int[]... parts) {
        int[][] f = new int[parts.length + 2][];
        f[0] = body;
        f[1] = attack;
        System.arraycopy(parts, 0, f, 2, parts.length);
        return f;
    }

    static final int[] NONE = { 0, 0, 0, 0 };

    /** Frame record: frame id, ticks, dx, dy per tick, hit state, hit skill (anchor and rest 0). */
    static int[] rec(int frameId, int ticks, int dx, int dy, int hitState, int hitSkill) {
        return new int[] { frameId, ticks, dx, dy, hitState, hitSkill, 0, 0, 0, 0, 0, 0 };
    }

    /** Action: header {next (255 loop), busy}, then frame records. */
    static Object[] act(int next, int busy, int[]... recs) { return new Object[] { next, busy, recs }; }

    static void writeSprite(String name, byte[] data, List<int[][]> frames, List<Object[]> actions) throws IOException {
        save("da/" + name + ".data", data);
        Buf frm = new Buf().name(name, 20).le16(frames.size());
        for (int[][] f : frames) {
            frm.u8(f.length - 2);
            for (int i = 2; i < f.length; i++) frm.le16(f[i][0]).le16(f[i][1]).le16(f[i][2]).u8(f[i][3]);
            for (int v : f[0]) frm.u8(v);
            for (int v : f[1]) frm.u8(v);
        }
        save("sp/" + name + ".frm", frm.toByteArray());
        Buf a = new Buf().name(name, 20).le16(actions.size());
        for (int i = 0; i < actions.size(); i++) {
            Object[] ac = actions.get(i);
            int[][] recs = (int[][]) ac[2];
            a.name("a" + i, 20).u8(recs.length).u8((Integer) ac[0]).u8((Integer) ac[1]).u8(0).u8(0).u8(0);
            for (int[] r : recs) {
                a.u8(r[0]).u8(r[1]);
                for (int k = 2; k < 12; k++) a.le16(r[k]);
            }
        }
        save("sp/" + name + ".act", a.toByteArray());
    }

    /**
     * Hero numbering (types 201, 202, melee monster 101 and boss 301): 0/1/2 idle down/side/up,
     * 3/4/5 walk down/side/up, 6/7/8 attack down/side/up, 9/10/11 fallen down/side/up, 12-14
     * skill 0, 15-17 skill 1, 18-20 skill 2 (down/side/up; the summoned beast strikes, image 2),
     * 21 the orb that circles type 201 in the effect layer (HeroBattle.castBeam), 22 cast (heal,
     * joint skills, leader swap), rest idle. Without melee (type 202, whose skills throw effects)
     * the skill actions 12-20 are casts that hit nothing.
     */
    static void heroSprite(String name, int body, int slash, int w, int h, int s, boolean melee) throws IOException {
        int[] box = { -w / 2 + 2, -h / 2, w - 4, h / 2 };
        int[] bodyPart = { 0, -w / 2, -h, 0 };
        int[] down = { -s / 2, 0, s, s }, side = { w / 2, -h / 2 - s / 2, s, s }, up = { -s / 2, -h - s, s, s };
        int[] down2 = { -s, 0, 2 * s, 2 * s }, side2 = { w / 2, -h / 2 - s, 2 * s, 2 * s }, up2 = { -s, -h - 2 * s, 2 * s, 2 * s };
        int[] orb = { -s / 2, -s / 2, s, s };
        List<int[][]> frames = Arrays.asList(
                frame(box, NONE, bodyPart),
                frame(box, down, bodyPart, new int[] { 1, down[0], down[1], 0 }),
                frame(box, side, bodyPart, new int[] { 1, side[0], side[1], 0 }),
                frame(box, up, bodyPart, new int[] { 1, up[0], up[1], 0 }),
                frame(box, NONE, new int[] { 0, -w / 2, -h, 2 }),
                frame(box, down2, bodyPart, new int[] { 2, down2[0], down2[1], 0 }),
                frame(box, side2, bodyPart, new int[] { 2, side2[0], side2[1], 0 }),
                frame(box, up2, bodyPart, new int[] { 2, up2[0], up2[1], 0 }),
                frame(orb, NONE, new int[] { 1, orb[0], orb[1], 0 }));
        List<Object[]> acts = new ArrayList<>();
        for (int i = 0; i < 32; i++) acts.add(act(255, 0, rec(0, 10, 0, 0, 0, 0)));
        acts.set(3, act(255, 0, rec(0, 4, 0, 2, 0, 0)));
        acts.set(4, act(255, 0, rec(0, 4, 2, 0, 0, 0)));
        acts.set(5, act(255, 0, rec(0, 4, 0, -2, 0, 0)));
        for (int dir = 0; dir < 3; dir++) {
            acts.set(6 + dir, act(dir, 1, rec(0, 2, 0, 0, 0, 0), rec(1 + dir, 1, 0, 0, 0, 0), rec(0, 3, 0, 0, 0, 0)));
            acts.set(9 + dir, act(255, 0, rec(4, 10, 0, 0, 0, 0)));
            for (int skill = 0; skill < 3; skill++)
                acts.set(12 + skill * 3 + dir, melee ? act(dir, 1, rec(0, 3, 0, 0, 0, 0),
                        rec((skill == 2 ? 5 : 1) + dir, skill == 2 ? 4 : 1, 0, 0, 1, skill), rec(0, 4, 0, 0, 2, 0))
                        : act(dir, 1, rec(0, 8, 0, 0, 0, 0)));
        }
        acts.set(21, act(255, 0, rec(8, 10, 0, 0, 0, 0)));
        acts.set(22, act(0, 1, rec(0, 6, 0, 0, 0, 0)));
        writeSprite(name, pieces(new int[] { body, slash, slash ^ 0x808080 }, 255,
                new int[][] { { w, h }, { s, s }, { 2 * s, 2 * s } }), frames, acts);
    }

    /**
     * Type 216, the bombs HeroBattle.castSummon drops Display.viewOffsetY (120) px above their
     * target tiles: action 0 falls 10 px a tick until updateEffect sees the target and sets
     * action 1, a 32 px blast that hurts the monsters it covers; at its end onActionEnd removes it.
     */
    static void bombSprite() throws IOException {
        List<int[][]> frames = Arrays.asList(frame(new int[] { -4, -4, 8, 8 }, NONE, new int[] { 0, -4, -4, 0 }),
                frame(new int[] { -16, -16, 32, 32 }, NONE, new int[] { 1, -16, -16, 0 }));
        List<Object[]> acts = new ArrayList<>();
        for (int i = 0; i < 32; i++) acts.add(act(255, 0, rec(i == 1 ? 1 : 0, i == 1 ? 8 : 12, 0, i == 1 ? 0 : 10, 0, 0)));
        writeSprite("bomb", pieces(new int[] { 0x404040, 0xFF6020 }, 255, new int[][] { { 8, 8 }, { 32, 32 } }), frames, acts);
    }

    /**
     * Type 5 numbering (ship in mode 1, fighter in mode 0, its shots): 0/1/2 idle up/down/side,
     * 3/4/5 walk up/down/side (ship), 6/7/8 stand up/down/side, 9/10/11 walk up/down/side
     * (fighter), 12 shot flying, 13 muzzle flash, 14 impact, rest idle.
     */
    static void shipSprite() throws IOException {
        int[] box = { -6, -8, 12, 8 }, shotBox = { -3, -3, 6, 6 };
        List<int[][]> frames = Arrays.asList(frame(box, NONE, new int[] { 0, -8, -16, 0 }),
                frame(shotBox, NONE, new int[] { 1, -3, -3, 0 }), frame(shotBox, NONE, new int[] { 1, -3, -3, 0 }));
        int[][] walk = { { 0, -2 }, { 0, 2 }, { 2, 0 } };
        List<Object[]> acts = new ArrayList<>();
        for (int i = 0; i < 32; i++) acts.add(act(255, 0, rec(0, 10, 0, 0, 0, 0)));
        for (int dir = 0; dir < 3; dir++) {
            acts.set(3 + dir, act(255, 0, rec(0, 4, walk[dir][0], walk[dir][1], 0, 0)));
            acts.set(9 + dir, act(255, 0, rec(0, 4, walk[dir][0], walk[dir][1], 0, 0)));
        }
        acts.set(12, act(12, 0, rec(1, 16, 0, 0, 0, 0)));   // 16 ticks of 4 px (MonsterManager.updateEffect)
        acts.set(13, act(13, 0, rec(2, 4, 0, 0, 0, 0)));
        acts.set(14, act(14, 0, rec(2, 6, 0, 0, 0, 0)));
        writeSprite("ship", pieces(new int[] { 0xD03030, 0xF0F040 }, 255, new int[][] { { 16, 16 }, { 6, 6 } }),
                frames, acts);
    }

    /**
     * Still units (NPCs, triggers, effects): every action is one frame of 8 ticks whose next
     * action is itself, so the base reports "action finished" every 8 ticks (effects are removed
     * then). Action 1 shows image 1 when there is one (the empty chest). speed is the x step per
     * tick of every action (the dive's walkers, kind 6, turn by flipping).
     */
    static void stillSprite(String name, int[] colours, int alpha, int w, int h, int dx, int dy, int[] box,
            int speed) throws IOException {
        int[][] sizes = new int[colours.length][];
        List<int[][]> frames = new ArrayList<>();
        for (int k = 0; k < colours.length; k++) {
            sizes[k] = new int[] { w, h };
            frames.add(frame(box, NONE, new int[] { k, dx, dy, 0 }));
        }
        List<Object[]> acts = new ArrayList<>();
        for (int i = 0; i < 32; i++) acts.add(act(i, 0, rec(i == 1 ? colours.length - 1 : 0, 8, speed, 0, 0, 0)));
        writeSprite(name, pieces(colours, alpha, sizes), frames, acts);
    }

    static void sprites() throws IOException {
        heroSprite("hero", 0x3060E0, 0xF0E040, 16, 24, 12, true);
        heroSprite("hero2", 0xE04080, 0x40E0F0, 16, 24, 12, false);
        heroSprite("boss", 0x9030C0, 0xF08020, 24, 32, 16, true);
        heroSprite("mob", 0xE07020, 0xFFFFFF, 16, 24, 16, true);   // kind 101
        shipSprite();
        bombSprite();
        stillSprite("npc", new int[] { 0x30B040 }, 255, 16, 24, -8, -24, new int[] { -12, -16, 24, 24 }, 0);
        stillSprite("trig", new int[] { 0xC0C0C0, 0x606060 }, 110, 16, 16, -8, -8, new int[] { -8, -8, 16, 16 }, 0);
        // Fixed slot 0 (type 231): every effect type no map loads. Each action fires the
        // action-finished hook after 8 ticks (onActionEnd removes dust, blood, 39, 40, 203, 207,
        // 218, 220 then); kinds it keeps (37, 214, 215, 217) repeat the action.
        stillSprite("fx", new int[] { 0xFFE040 }, 255, 8, 8, -4, -4, new int[] { -4, -4, 8, 8 }, 0);
        stillSprite("fish", new int[] { 0x40E0E0 }, 255, 20, 10, -10, -10, new int[] { -10, -10, 20, 10 }, 2);
        stillSprite("loot", new int[] { 0xF0C020 }, 255, 12, 12, -6, -12, new int[] { -10, -16, 20, 16 }, 0);
        // Tile images: 1 ground, 2 wall, 3 water, 4 water of a named area.
        save("da/t01.data", pieces(new int[] { 0x5A8A3C, 0x6E5A46, 0x2050A0, 0x3070B8 }, 255,
                new int[][] { { 16, 16 }, { 16, 16 }, { 16, 16 }, { 16, 16 } }));
        // Sprite properties: column 0 type id, columns 1..5 per-unit params (all 0). Row 0 is the
        // default row for ids not listed.
        int[] types = { 0, 3, 5, 19, 20, 26, 28, 34, 201, 202, 301 };
        Buf pro = new Buf().name("sprite.pro", 20).le16(types.length).le16(6);
        for (int t : types) pro.le16(t).le16(0).le16(0).le16(0).le16(0).le16(0);
        save("mp/sprite.pro", pro.toByteArray());
    }

    // ---------------------------------------------------------------- maps

    /** Map unit at tile (col,row): kind = type id, layer 0 triggers / 1 actors, params and flags. */
    static class Unit {
        int kind, layer, col, row, extra, group, flag1, flag2;
        String label;

        Unit(int kind, int layer, int col, int row, int extra, int group, int flag1, int flag2, String label) {
            this.kind = kind; this.layer = layer; this.col = col; this.row = row; this.extra = extra;
            this.group = group; this.flag1 = flag1; this.flag2 = flag2; this.label = label;
        }
    }

    /**
     * Every cell starts as tile 'floor' with attribute 0; a non-zero 'rim' tile lines the edge
     * with attribute 1 (solid); areas {col0, row0, col1, row1, tile, attribute} (inclusive) follow.
     */
    static void map(String file, String sprFile, int cols, int rows, int startCol, int startRow, int floor, int rim,
            int[][] areas, Object[][] typeNames, Unit... us) throws IOException {
        byte[][] tile = new byte[rows][cols], attr = new byte[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                boolean edge = rim != 0 && (r == 0 || c == 0 || r == rows - 1 || c == cols - 1);
                tile[r][c] = (byte) (edge ? rim : floor);
                attr[r][c] = (byte) (edge ? 1 : 0);
            }
        for (int[] a : areas)
            for (int r = a[1]; r <= a[3]; r++)
                for (int c = a[0]; c <= a[2]; c++) {
                    tile[r][c] = (byte) a[4];
                    attr[r][c] = (byte) a[5];
                }
        Buf m = new Buf().u8(0).u8(0).u8(0).name("t01.til", 20).name(sprFile, 20).u8(1).le16(rows).le16(cols)
                .u8(startRow).u8(startCol);
        for (byte[] line : tile) m.bytes(line);
        for (byte[] line : attr) m.bytes(line);
        save("mp/" + file, m.toByteArray());

        Buf spr = new Buf().u8(0).u8(0).le16(typeNames.length);
        for (Object[] t : typeNames) spr.le16((Integer) t[0]).name((String) t[1], 20);
        int[] perLayer = new int[3];
        for (Unit u : us) perLayer[u.layer]++;
        spr.le16(perLayer[0]).le16(perLayer[1]).le16(perLayer[2]);
        for (Unit u : us) {
            // 44-byte record; triggers sit at the tile centre, actors stand on their feet.
            int x = u.col * 16 + 8, y = u.row * 16 + (u.layer == 0 ? 8 : 12);
            spr.le16(x).le16(y).le16(u.extra).u8(u.layer).le16(u.group).le16(0).name(u.label, 20).le16(u.kind)
                    .bytes(new byte[6]).u8(u.flag1).u8(u.flag2).u8(0).u8(0).u8(0);
        }
        save("mp/" + sprFile, spr.toByteArray());
    }

    static void maps() throws IOException {
        // Tileset: tile size 16, 4 x 1 tiles, no mirrored tiles. Tile images: /da/t01.data.
        save("mp/t01.til", new Buf().u8(0).name("t01", 20).u8(16).u8(4).u8(1).le16(0).toByteArray());
        // Map 0: door (26) to map 1 door 1; door to the sea (row 100) arrival 1; arrival point 2
        // (28); chests 0 and 2 (34); NPCs; melee monsters (101, tile column 0: they respawn); boss.
        map("t01.map", "t01.spr", 32, 32, 5, 5, 1, 2,
                new int[][] { { 14, 8, 15, 10, 2, 1 }, { 4, 16, 9, 16, 2, 1 }, { 20, 18, 23, 18, 2, 1 } },
                new Object[][] { { 26, "trig" }, { 28, "trig" }, { 34, "trig" }, { 19, "npc" }, { 20, "npc" },
                        { 101, "mob" }, { 301, "boss" } },
                new Unit(26, 0, 3, 8, 1, 0, 1, 1, ""),
                new Unit(26, 0, 28, 3, 3, 0, 1, 100, ""),
                new Unit(28, 0, 8, 12, 2, 0, 0, 0, ""),
                new Unit(34, 0, 10, 6, 10, 0, 0, 0, ""),
                new Unit(34, 0, 12, 8, 12, 0, 2, 0, ""),
                new Unit(19, 1, 8, 4, 1, 1, 0, 0, "npc1"),
                new Unit(20, 1, 12, 4, 2, 0, 0, 0, "shop"),
                new Unit(101, 1, 20, 10, 3, 0, 0, 0, ""),
                new Unit(101, 1, 24, 14, 4, 0, 0, 0, ""),
                new Unit(101, 1, 18, 22, 5, 0, 0, 0, ""),
                new Unit(301, 1, 26, 26, 6, 0, 1, 1, ""));
        // Map 1: door back to map 0 door 1, exit to map 0 arrival 2, chest 1, the ending NPC.
        map("t02.map", "t02.spr", 20, 20, 4, 10, 1, 2, new int[][] { { 8, 12, 11, 13, 2, 1 } },
                new Object[][] { { 26, "trig" }, { 3, "trig" }, { 34, "trig" }, { 21, "npc" } },
                new Unit(26, 0, 3, 10, 1, 0, 1, 0, ""),
                new Unit(3, 0, 16, 10, 2, 0, 2, 0, ""),
                new Unit(34, 0, 10, 4, 11, 0, 1, 0, ""),
                new Unit(21, 1, 14, 6, 1, 0, 0, 0, "ending"));
        // Map 100, the sea (mode 1, the ship is type 5): water inside land 4 tiles wide (a shot
        // ends at most 79 px from its ship, so its end point stays on the map, where onActionEnd
        // reads the attribute), two named areas (attribute 6 beside the arrival, 7 far off);
        // arrival 1 (28); exit (3) to map 0 arrival 2; sea fighters (5) that respawn.
        map("sea.map", "sea.spr", 40, 40, 7, 7, 3, 0,
                new int[][] { { 0, 0, 39, 3, 1, 1 }, { 0, 0, 3, 39, 1, 1 }, { 36, 0, 39, 39, 1, 1 },
                        { 0, 36, 39, 39, 1, 1 }, { 9, 5, 13, 9, 4, 6 }, { 26, 26, 33, 33, 4, 7 } },
                new Object[][] { { 28, "trig" }, { 3, "trig" } },
                new Unit(28, 0, 6, 7, 1, 0, 0, 0, ""),
                new Unit(3, 0, 5, 12, 2, 0, 2, 0, ""),
                new Unit(5, 1, 16, 9, 3, 0, 0, 0, ""),
                new Unit(5, 1, 22, 17, 4, 0, 0, 0, ""),
                new Unit(5, 1, 13, 25, 5, 0, 0, 0, ""));
        // Map 101, the dive (mode 2): water over a bed of ground; walkers (6) swim sideways at four
        // depths; the catch (8) is put at the bottom by the code when there is one.
        map("dive.map", "dive.spr", 15, 40, 7, 2, 3, 0, new int[][] { { 0, 39, 14, 39, 1, 0 } },
                new Object[][] { { 6, "fish" }, { 8, "loot" } },
                new Unit(6, 1, 2, 9, 1, 0, 0, 0, ""),
                new Unit(6, 1, 11, 17, 2, 0, 0, 0, ""),
                new Unit(6, 1, 5, 25, 3, 0, 0, 0, ""),
                new Unit(6, 1, 13, 32, 4, 0, 0, 0, ""),
                new Unit(8, 1, 7, 38, 5, 0, 0, 0, ""));
    }

    // ---------------------------------------------------------------- scripts

    /** Assembler for the ScriptRunner bytecode (big-endian operands). */
    static class Script {
        Buf code = new Buf();
        List<String> strings = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        List<Integer> entries = new ArrayList<>();
        List<String> skips = new ArrayList<>();          // one skip-target label per class
        Map<String, Integer> labels = new HashMap<>();
        List<Object[]> fixups = new ArrayList<>();

        int s(String text) {
            if (text.isBlank() || text.contains("&") || text.contains("\n") || text.contains("\r"))
                throw new IllegalArgumentException("bad .str line: " + text);
            if (!strings.contains(text)) strings.add(text);
            return strings.indexOf(text);
        }

        /** A second name for class 'of' (same entry and skip target). */
        void alias(String name, String of) {
            int k = classes.indexOf(of);
            classes.add(name);
            entries.add(entries.get(k));
            skips.add(skips.get(k));
        }

        /** Starts a class; skipLabel marks its harmless tail. */
        void cls(String name, String skipLabel) {
            classes.add(name);
            entries.add(code.size());
            skips.add(skipLabel);
        }

        void op(int op, int... args) {
            code.u8(4).u8(op).be32(args.length * 4);
            for (int a : args) code.be32(a);
        }

        /** global[g] = host.readValue(op, args). */
        void get(int g, int op, int... args) {
            code.u8(5).u8(18).u8(1).u8(g).u8(4).u8(op).be32(args.length * 4);
            for (int a : args) code.be32(a);
        }

        /** if (global[g] == value) body, else jump to elseLabel. */
        void ifEq(int g, int value, String elseLabel) {
            code.u8(5).u8(5).u8(16).u8(1).u8(g).u8(6).be32(value);
            addr(elseLabel);
        }

        void jump(String label) {
            code.u8(5).u8(6);
            addr(label);
        }

        void addr(String label) {
            fixups.add(new Object[] { code.size(), label });
            code.be32(0);
        }

        void label(String name) { labels.put(name, code.size()); }

        void end() { code.u8(0xFF); }

        void write(String base) throws IOException {
            byte[] c = code.toByteArray();
            for (Object[] f : fixups) {
                int pos = (Integer) f[0], target = labels.get((String) f[1]);
                for (int k = 0; k < 4; k++) c[pos + k] = (byte) (target >>> (24 - 8 * k));
            }
            Buf sct = new Buf().u8(4).be32(classes.size());
            for (int e : entries) sct.be32(e);
            for (int i = 0; i < classes.size(); i++) sct.be32(i + 1);   // first skip index of class i+1
            sct.be32(skips.size());
            for (String l : skips) sct.be32(labels.get(l));
            sct.be32(c.length).bytes(c);
            save("st/" + base + ".sct", sct.toByteArray());
            save("st/" + base + ".str", lines(strings));
            save("st/" + base + ".stn", lines(classes));
        }

        static byte[] lines(List<String> list) {
            StringBuilder sb = new StringBuilder().append(list.size()).append('\n');
            for (String l : list) sb.append(l).append('\n');
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** /st/word.*: class Credits fills the help table (ops 0/1). */
    static void wordScript() throws IOException {
        String[][] pages = {
                { "移动", "方向键或2、4、6、8键#r控制角色移动。" },
                { "攻击", "5键或确认键攻击，#r也用于确认对话。" },
                { "技能", "1、3、7、9、*、#键#r使用快捷键上设置的#r技能或物品。" },
                { "其他", "0键切换队长。#r左软键打开菜单，#r右软键返回。" } };
        Script sc = new Script();
        sc.cls("Credits", "Credits.tail");
        sc.op(0, pages.length);
        for (int i = 0; i < pages.length; i++) sc.op(1, i, sc.s(pages[i][0]), sc.s(pages[i][1]));
        sc.label("Credits.tail");
        sc.end();
        sc.write("word");
    }

    /** /st/main.*: play script. */
    static void mainScript() throws IOException {
        Script sc = new Script();
        // Start (immediate): skill table and chest table.
        sc.cls("Start", "Start.tail");
        sc.op(39, 15);   // rows 0-4 hero 201, 5-9 joint, 10-14 hero 202 (HeroBattle.doSkill)
        String[] joint = { "风雷击", "裂地斩", "烈焰爆", "穿云刺", "噬魂诀" };
        for (int h = 0; h <= 10; h += 10) {
            // dmg, dmg/level, cost, cost/level, cooldown, points, points/level, prereq, level, prereq2, level.
            // Beam (3/13) and the joint skills hurt on every update their effect lasts.
            sc.op(40, h, 10, 4, 8, 2, 3, 1, 1, -1, 0, -1, 0, sc.s("斩击"));
            sc.op(40, h + 1, 16, 5, 12, 2, 5, 2, 1, h, 1, -1, 0, sc.s("突刺"));
            sc.op(40, h + 2, 24, 6, 15, 3, 6, 2, 1, -1, 0, -1, 0, sc.s("召唤"));
            sc.op(40, h + 3, 8, 3, 18, 3, 12, 2, 1, -1, 0, -1, 0, sc.s("光波"));
            if (h == 0)
                sc.op(40, 4, 40, 15, 12, 2, 10, 2, 1, -1, 0, -1, 0, sc.s("回春"));
            else
                sc.op(40, 14, 30, 10, 0, 0, 10, 2, 1, -1, 0, -1, 0, sc.s("回灵"));   // restores MP
        }
        for (int i = 5; i < 10; i++)
            sc.op(40, i, 6, 2, 20, 4, 15, 3, 1, 0, 1, 10, 1, sc.s(joint[i - 5]));
        sc.op(71, 3);
        sc.op(72, 0, 1, 1);      // chest 0: item 1 (sword) x 1
        sc.op(72, 1, -50, 0);    // chest 1: 50 money
        sc.op(72, 2, -60, 0);    // chest 2 (beside the start of a new game): 60 money
        sc.label("Start.tail");
        sc.end();

        mapClass(sc, "map0", "清风镇", "t01.map");
        mapClass(sc, "map1", "清风客栈", "t02.map");
        mapClass(sc, "map100", "东海", "sea.map");
        mapClass(sc, "map101", "海底", "dive.map");

        // npc1 (queued): thanks after the task is closed, offer while not active, else waiting.
        sc.cls("npc1", "npc1.tail");
        sc.op(14);
        sc.get(0, 56, 0);        // task 0 state (4 = released)
        sc.get(1, 68, 0);        // 1 when task 0 is not active
        sc.ifEq(0, 4, "npc1.offer");
        sc.op(10, 1, sc.s("多谢你替我送信，路上小心。"));
        sc.jump("npc1.tail");
        sc.label("npc1.offer");
        sc.ifEq(1, 1, "npc1.wait");
        sc.op(10, 1, sc.s("年轻人，能替老夫送一封信吗？"));
        sc.op(10, 0, sc.s("老人家请讲。"));
        sc.op(44, 0);
        sc.op(69, sc.s("q0"));
        sc.jump("npc1.tail");
        sc.label("npc1.wait");
        sc.op(10, 1, sc.s("信送到了吗？"));
        sc.label("npc1.tail");
        sc.op(15);
        sc.end();

        talk(sc, "q0_Y");
        sc.op(45, 0);
        sc.op(12, sc.s("你接下了送信的任务。"));
        tail(sc, "q0_Y");
        talk(sc, "q0_N");
        sc.op(12, sc.s("你婉拒了老者的请求。"));
        tail(sc, "q0_N");
        talk(sc, "q0_finish");
        sc.op(10, 1, sc.s("信已送到，多谢！这瓶药水请收下。"));
        sc.op(67, 100);
        sc.op(55, 0);
        tail(sc, "q0_finish");
        sc.alias("q0_end", "q0_finish");   // Display runs <script>_end when a DONE task is handed in
        talk(sc, "shop");
        sc.op(10, 3, sc.s("客官，想买点什么？"));
        sc.op(32);
        tail(sc, "shop");
        talk(sc, "ending");
        sc.op(10, 1, sc.s("你的旅途到此告一段落，多谢一路相伴。"));
        sc.op(74);
        tail(sc, "ending");
        sc.write("main");
    }

    /** Immediate map class: op 60 with the area name and map file, shop lists idx 0. */
    static void mapClass(Script sc, String name, String title, String mapFile) {
        sc.cls(name, name + ".tail");
        sc.op(60, sc.s(title), sc.s("null"), sc.s("null"), sc.s(mapFile), sc.s("null"), 0, 0);
        sc.label(name + ".tail");
        sc.end();
    }

    static void talk(Script sc, String name) {
        sc.cls(name, name + ".tail");
        sc.op(14);
    }

    static void tail(Script sc, String name) {
        sc.label(name + ".tail");
        sc.op(15);
        sc.end();
    }
}
