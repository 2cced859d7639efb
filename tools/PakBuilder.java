// Not part of the game: writes the game's data files from the content described here.
// Run from the repository root with `java tools/PakBuilder.java`; it writes
// src/main/resources/image.pak, data.pak, title.gif and object/N.gif in the layout of
// GameUi.openEntry, and pack 2 for the resource server stand-in,
// stubs/pack-server/hero4/res/2.src4 (see the README). Art is placeholder shapes only.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PakBuilder {
    /**
     * Paths are relative to the working directory; write creates any missing folders below it.
     */
    static final String RES = "src/main/resources/";

    // ---- byte helpers -------------------------------------------------------------------

    static class Bytes {
        /**
         * This is the one buffer every writer appends to; each writer returns this so calls chain,
         * and all multi-byte numbers go out low byte first.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            // Only the low 8 bits are kept, so u8(-12) writes 244; regions depend on this for
            // their negative offsets.
            out.write(v & 0xff);
            return this;
        }

        Bytes u16(int v) {
            // Little-endian: u16(0x1234) writes 0x34 then 0x12, and bits above 16 are dropped
            // without a check.
            return u8(v).u8(v >> 8);
        }

        Bytes u32(int v) {
            // The low half goes first, so u32(0x2a5a8a) writes 8a 5a 2a 00.
            return u16(v).u16(v >> 16);
        }

        Bytes str(String s) {
            try {
                // writeUTF puts a u16 byte count high byte first, unlike u16, then modified UTF-8,
                // where each Chinese character takes three bytes. A string over 65535 encoded
                // bytes throws, and the exception is rethrown unchecked. The wrapper keeps no
                // buffer, so wrapping the stream anew on each call loses nothing.
                new DataOutputStream(out).writeUTF(s);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        Bytes raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** A table of u16 distances (the one at 2k reaches from 2k + 2 to item k), then each item as u16 length + bytes. */
    static byte[] table(List<byte[]> items) {
        // Distances are relative: each is measured from the end of its own two header bytes to the
        // item's u16 length. For items of 3 and 5 bytes, the header takes 4 bytes. Item 0 starts
        // at 4, so its distance is 4 - 2 = 2. Item 1 starts at 4 + 2 + 3 = 9, so its distance is 9
        // - 4 = 5. An empty list gives an empty array.
        Bytes b = new Bytes();
        // pos is the running offset of the next item's length prefix, starting just past the
        // two-bytes-per-item header.
        int pos = items.size() * 2;
        for (int k = 0; k < items.size(); k++) {
            int distance = pos - (2 * k + 2);
            // Distance and length are both written as u16, so every item must start within 16-bit
            // reach; outer tables of nested ones grow fastest, since each of their items is a
            // whole inner table.
            if (distance > 0xffff || items.get(k).length > 0xffff) {
                throw new IllegalStateException("pak offsets are 16-bit: item " + k + " too far");
            }
            b.u16(distance);
            pos += 2 + items.get(k).length;
        }
        for (byte[] item : items) {
            b.u16(item.length).raw(item);
        }
        return b.bytes();
    }

    // ---- images -------------------------------------------------------------------------

    static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static byte[] png(BufferedImage img) {
        return encode(img, "png");
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedImage target = img;
            // PNG keeps the ARGB image as it is; only GIF is converted to an indexed image first.
            if (format.equals("gif")) {
                // GIF needs a palette: index 0 is transparent, the others are the image's colours.
                List<Integer> colors = new ArrayList<>();
                colors.add(0);
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int argb = img.getRGB(x, y);
                        // Any pixel with nonzero alpha counts as opaque and gets alpha 0xff, so
                        // half-transparent pixels come out solid, while fully transparent ones all
                        // share index 0.
                        if ((argb >>> 24) != 0 && !colors.contains(argb | 0xff000000)) {
                            colors.add(argb | 0xff000000);
                        }
                    }
                }
                int[] palette = new int[colors.size()];
                for (int i = 0; i < palette.length; i++) {
                    palette[i] = colors.get(i);
                }
                // The model uses 8-bit indexes, no per-colour alpha and index 0 as transparent;
                // since samples are bytes, the image may hold at most 255 opaque colours besides
                // index 0.
                IndexColorModel model = new IndexColorModel(8, palette.length, palette, 0, false, 0,
                        DataBuffer.TYPE_BYTE);
                target = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, model);
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int argb = img.getRGB(x, y);
                        // indexOf finds the index given in the first pass, so the palette order is
                        // the order in which colours are first met, row by row.
                        target.getRaster().setSample(x, y, 0,
                                (argb >>> 24) == 0 ? 0 : colors.indexOf(argb | 0xff000000));
                    }
                }
            }
            ImageIO.write(target, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static BufferedImage box(int w, int h, Color fill, Color edge) {
        BufferedImage img = canvas(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(edge);
        // Java2D's drawRect covers width + 1 pixels, so w - 1 puts the one-pixel edge on the
        // image's last column and row.
        g.drawRect(0, 0, w - 1, h - 1);
        return img;
    }

    static BufferedImage diamond(int w, int h, Color fill) {
        BufferedImage img = canvas(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        // The corners sit at the midpoints of the four sides; imagePak uses this shape for its 48
        // x 24 tiles.
        g.fillPolygon(new int[]{w / 2, w, w / 2, 0}, new int[]{0, h / 2, h, h / 2}, 4);
        return img;
    }

    /** A sprite sheet: four 16 x 24 frames side by side (stand, step, and two attack poses). */
    static BufferedImage sheet(Color body) {
        BufferedImage img = canvas(64, 24);
        Graphics2D g = img.createGraphics();
        // Frame f occupies columns 16f to 16f + 15, so frames start at 0, 16, 32 and 48; part()
        // assumes this 64-pixel layout.
        for (int f = 0; f < 4; f++) {
            int x = f * 16;
            g.setColor(body);
            g.fillRect(x + 4, 8, 8, 12);
            g.setColor(new Color(0xf0c090));
            g.fillOval(x + 4, 1, 8, 8);
            g.setColor(body.darker());
            // Only frame 1 steps: its left leg is two rows shorter, and its right leg starts two
            // rows higher.
            int step = f == 1 ? 2 : 0;
            g.fillRect(x + 4, 20, 3, 4 - step);
            g.fillRect(x + 9, 20 - step, 3, 4);
            if (f >= 2) {
                g.setColor(Color.WHITE);
                // Frame 2 draws the white bar at the right edge (x + 12) and frame 3 at the left
                // edge (x + 0).
                g.fillRect(x + (f == 2 ? 12 : 0), 10, 4, 2);
            }
        }
        return img;
    }

    static BufferedImage spellStrip(Color color, int frames) {
        BufferedImage img = canvas(24 * frames, 24);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        for (int f = 0; f < frames; f++) {
            // The radius grows by 2 per frame: for five frames it is 4, 6, 8, 10 and 12, and the
            // last just fills its 24-pixel cell centred at f * 24 + 12.
            int r = 4 + f * 2;
            g.fillOval(f * 24 + 12 - r, 12 - r, r * 2, r * 2);
        }
        return img;
    }

    static BufferedImage scenery(int kind) {
        BufferedImage img = canvas(24, 32);
        Graphics2D g = img.createGraphics();
        // Each kind draws inside the 24 x 32 canvas, and any kind above 2 gives the flag.
        switch (kind) {
            case 0: // tree
                g.setColor(new Color(0x70482a));
                g.fillRect(10, 20, 4, 12);
                g.setColor(new Color(0x2f8f3a));
                g.fillPolygon(new int[]{12, 23, 1}, new int[]{0, 22, 22}, 3);
                break;
            case 1: // rock
                g.setColor(new Color(0x888888));
                g.fillOval(1, 14, 22, 18);
                break;
            case 2: // house
                g.setColor(new Color(0xc8a070));
                g.fillRect(2, 14, 20, 18);
                g.setColor(new Color(0xa03020));
                g.fillPolygon(new int[]{12, 24, 0}, new int[]{2, 14, 14}, 3);
                break;
            default: // flag
                g.setColor(new Color(0x604020));
                g.fillRect(4, 4, 2, 28);
                g.setColor(new Color(0xe0e020));
                g.fillRect(6, 4, 14, 10);
                break;
        }
        return img;
    }

    static BufferedImage logo(Color color) {
        // 176 x 208 is the same size as the title image that main draws.
        BufferedImage img = canvas(176, 208);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillOval(48, 64, 80, 80);
        return img;
    }

    // ---- sprite animations --------------------------------------------------------------

    /** One part showing sheet frame f (16 x 24) with its anchor at the feet. */
    static void part(Bytes b, int f) {
        // Each part is 28 bytes: seven values, then 21 zeros. For f = 2 (sx = 32), the values are
        // 8, 24, 8, 0, 40, 24, 24. The fifth is the frame's centre measured from the sheet's left
        // edge. The seventh, 56 - sx, is the same centre measured from the right edge of the
        // 64-pixel sheet, so both fit only sheet() layouts.
        int sx = f * 16;
        b.u8(8).u8(24).u8(8).u8(0).u8(sx + 8).u8(24).u8(64 - sx - 16 + 8);
        for (int i = 0; i < 21; i++) {
            b.u8(0);
        }
    }

    static byte[] animation(int sheet) {
        // The header is the sheet number, then the count 3 of animations that follow, each written
        // as a u8 part count and its parts. With 2 + 2 + 4 parts the result is 2 + 3 + 8 * 28 =
        // 229 bytes.
        Bytes b = new Bytes().u8(sheet).u8(3);
        int[][] anims = {{0, 1}, {0, 1}, {0, 2, 3, 2}};
        for (int[] frames : anims) {
            b.u8(frames.length);
            for (int f : frames) {
                part(b, f);
            }
        }
        return b.bytes();
    }


    // ---- maps ---------------------------------------------------------------------------

    /**
     * A 12-column, 24-row map. Cells are named (a, r) with column c = 288 + a: the playable
     * square is a 0..12, r 12..24, its edge blocked but for the exits.
     */
    static class MapBuilder {
        static final int COLS = 12;
        static final int ROWS = 24;
        /**
         * The array is indexed [a][r - 12], so a 0..12 and r 12..24 give 13 x 13 cells. Every cell
         * starts blocked, and a later call overrides an earlier one on the same cell.
         */
        final boolean[][] walkable = new boolean[13][13];
        /**
         * Each record list is filled in call order, and bytes() writes its count as a single byte
         * ahead of it.
         */
        final Bytes triggers = new Bytes();
        int triggerCount;
        final Bytes regions = new Bytes();
        int regionCount;
        final Bytes objects = new Bytes();
        int objectCount;
        final Bytes pickups = new Bytes();
        int pickupCount;
        final int background;
        final int ground;
        final int backdrop;

        MapBuilder(int background, int ground, int backdrop) {
            this.background = background;
            this.ground = ground;
            this.backdrop = backdrop;
            // Only the interior (a 1..11, r 13..23) opens, leaving the outer ring blocked until
            // exit() opens a cell on it.
            for (int a = 1; a < 12; a++) {
                for (int r = 13; r < 24; r++) {
                    walkable[a][r - 12] = true;
                }
            }
        }

        static int c(int a) {
            // 12 * 24 = 288 plus a, so c(0) = 288 and c(12) = 300.
            return COLS * 24 + a;
        }

        MapBuilder exit(int a, int r, int map, int arrival, int dir) {
            // This opens the cell even on the blocked edge; a later scenery() on the same cell
            // would close it again.
            walkable[a][r - 12] = true;
            // Each trigger is seven bytes: column, row, target map, arrival and dir.
            triggers.u16(c(a)).u16(r).u8(map).u8(arrival).u8(dir);
            triggerCount++;
            return this;
        }

        /** Scenery image (object/N.gif, 24 x 32) standing on cell (a, r); blocks the cell. */
        MapBuilder scenery(int a, int r, int image) {
            walkable[a][r - 12] = false;
            // Each region is nine bytes. First comes the u16 pair 12(r - a) and 6(r + a), then 12,
            // 12 and 1. Then come the offsets -12 and -26 (written as 244 and 230), a 0, and the
            // image. For (7, 18) the pair is 132 and 150; inside the square r is never below a, so
            // the first value is never negative.
            regions.u16(12 * (r - a)).u16(6 * (r + a)).u8(12).u8(12).u8(1);
            regions.u8(-12).u8(-26).u8(0).u8(image);
            regionCount++;
            return this;
        }

        Bytes object(int type, int a, int r, int a2, int r2, int facing, int animation) {
            // Each object is ten bytes. The objects buffer itself, not the builder, is returned,
            // so the caller can append the type's own bytes straight after (enemy numbers, shop
            // stock, a talker's text). That must happen before the next object() call.
            objects.u8(type).u16(c(a)).u16(r).u16(c(a2)).u16(r2).u8(facing).u8(animation);
            objectCount++;
            return objects;
        }

        MapBuilder pickup(int a, int r, int item) {
            // Each pickup is five bytes: column, row, item.
            pickups.u16(c(a)).u16(r).u8(item);
            pickupCount++;
            return this;
        }

        byte[] bytes() {
            // The layout is: size, triggers, the square's corner cells (c(0), 12) and (c(12), 24),
            // the u32 background, the ground and backdrop bytes, regions, the walk bitmap,
            // objects, then pickups.
            Bytes b = new Bytes().u16(COLS).u16(ROWS);
            b.u8(triggerCount).raw(triggers.bytes());
            b.u16(c(0)).u16(12).u16(c(12)).u16(24).u32(background).u8(ground).u8(backdrop);
            b.u8(regionCount).raw(regions.bytes());
            int mapWidth = COLS * 24;
            // 24 * 25 + 12 = 612 bits, so the bitmap is always (612 + 7) / 8 = 77 bytes, whichever
            // cells are set.
            int area = ROWS * (2 * COLS + 1) + COLS;
            byte[] bits = new byte[(area + 7) / 8];
            for (int a = 0; a <= 12; a++) {
                for (int r = 12; r <= 24; r++) {
                    if (walkable[a][r - 12]) {
                        // GameCanvas.canStandAt's index of cell (c, r)
                        int row = c(a) + r + 1 - mapWidth;
                        // The two row >> 1 terms cancel, so index = 12 * row + r, with row = a + r
                        // + 1. For the start cell (3, 18): row 22, index 282, byte 35, bit 2. The
                        // largest cell, (12, 24), gives 468, inside the 612 bits.
                        int index = row * COLS + (row >> 1) + (r - (row >> 1));
                        // Bits fill each byte from its lowest bit up.
                        bits[index >> 3] |= 1 << (index & 7);
                    }
                }
            }
            b.raw(bits);
            b.u8(objectCount).raw(objects.bytes());
            b.u8(pickupCount).raw(pickups.bytes());
            return b.bytes();
        }
    }

    // Map 0, the hero's village. Walking from the start (3, 18): up stops beside the merchant,
    // down stops at the rock, right reaches the elder's cell; the north exit is (3, 12) and the
    // east exit (12, 23).
    static byte[] map0() {
        MapBuilder m = new MapBuilder(0x2a5a8a, 0, 1);
        // Both exits lead to map 1, with arrivals 0 and 1.
        m.exit(12, 23, 1, 0, 1).exit(3, 12, 1, 1, 0);
        // Only (7, 18) blocks an interior cell; the other four lie on the edge, which is already
        // blocked.
        m.scenery(7, 18, 1).scenery(0, 14, 0).scenery(0, 21, 0).scenery(9, 12, 0).scenery(12, 15, 0);
        // The 40 and 60 here are the same two u16 values that script 3 passes after opcode 26.
        m.object(ENEMY, 7, 13, 9, 14, 0, 5).u8(5).u8(6).u8(255).u16(40).u16(60);
        Bytes shop = m.object(SHOP, 1, 18, 1, 18, 1, 4);
        int[] stock = {1, 2, 3, 0, 6};
        // The stock is a count byte, then one item number per byte, written directly after the
        // shop's ten object bytes.
        shop.u8(stock.length);
        for (int item : stock) {
            shop.u8(item);
        }
        m.pickup(4, 13, 7).pickup(6, 17, 0);
        return m.bytes();
    }

    // Map 1, the village to the east: the traveller up the west side, the chief by the road.
    static byte[] map1() {
        MapBuilder m = new MapBuilder(0x5a4a2a, 2, 4);
        // The exits lie on the a = 0 and r = 24 edges, and both lead back to map 0.
        m.exit(0, 23, 0, 0, 2).exit(3, 24, 0, 1, 3);
        m.scenery(8, 17, 2).scenery(9, 17, 2).scenery(12, 14, 0).scenery(0, 15, 0);
        // The talker's text goes in by writeUTF right after its object bytes, so it carries its
        // own length.
        m.object(TALKER, 1, 15, 1, 15, 1, 3).str(
                "旅人: 听说大圣堂八年前遭到了袭击, 一对兄妹带着神宝逃了出来。"
                + "哥哥四处寻找失散的妹妹, 至今没有消息。往北去的路上魔物很多, 千万小心。");
        m.object(TALKER, 6, 22, 6, 22, 3, 3).str("村长: 年轻人, 过来说话。");
        m.pickup(2, 16, 5);
        return m.bytes();
    }

    /**
     * These are object type bytes; as compile-time constants, they can be used above their
     * declaration.
     */
    static final int ENEMY = 0;
    static final int TALKER = 1;
    static final int SHOP = 2;


    // ---- scripts (GameCanvas.runScript) -------------------------------------------------

    static int c(int a) {
        return MapBuilder.c(a);
    }

    /** OP_1 with the block's length, the conditional skip (34, 35 or 46), then the block. */
    static Bytes skipIf(Bytes s, int op, int counter, int value, Bytes block) {
        // The length counts only the block, not the four condition bytes before it. For example,
        // skipIf(s, 35, 0, 2, block 49 + u16 1000) writes 01 03 00 23 00 02 00 31 e8 03.
        byte[] b = block.bytes();
        return s.u8(1).u16(b.length).u8(op).u8(counter).u16(value).raw(b);
    }

    static Bytes stats(Bytes s, int side, int index, int attack, int mpBase, int hpBase, int defense) {
        // This writes five 6-byte opcode-19 records for fields 6, 7, 8, 9 and 13, the last always
        // set to 1. Then comes opcode 40 with the same side and index, 33 bytes in all.
        return s.u8(19).u8(side).u8(index).u8(6).u16(attack)
                .u8(19).u8(side).u8(index).u8(7).u16(mpBase)
                .u8(19).u8(side).u8(index).u8(8).u16(hpBase)
                .u8(19).u8(side).u8(index).u8(9).u16(defense)
                .u8(19).u8(side).u8(index).u8(13).u16(1)
                .u8(40).u8(side).u8(index);
    }

    static byte[] scripts() {
        List<byte[]> list = new ArrayList<>();
        // ids runs parallel to list; the written entry is keyed by these ids, not by position.
        List<Integer> ids = new ArrayList<>();
        // 0: the opening. Map 0, the hero and two companions (who travel hidden, state[1] 1),
        // their stats and spells (none yet for the third), gold and herbs, the exits locked until
        // the elder is met.
        Bytes s = new Bytes().u8(16).u8(0);
        s.u8(18).u8(0).u8(0).u16(c(3)).u16(18).u8(1).str("艾文").u8(0);
        s.u8(18).u8(0).u8(1).u16(c(2)).u16(17).u8(1).str("艾梅尔").u8(1);
        s.u8(18).u8(0).u8(2).u16(c(2)).u16(19).u8(1).str("雷慕").u8(1);
        stats(s, 0, 0, 12, 4, 12, 8);
        stats(s, 0, 1, 7, 8, 9, 5);
        stats(s, 0, 2, 10, 5, 10, 6);
        s.u8(27).u8(0).u8(0).u8(0).u8(27).u8(0).u8(1).u8(6).u8(27).u8(0).u8(1).u8(1);
        s.u8(49).u16(100).u8(28).u8(0).u8(2).u8(25).u8(0).u8(0);
        s.u8(21).u8(0).u8(0).str("艾文: 八年了, 妹妹, 你在哪里? 先去东边见见长老吧。");
        s.u8(50).str("还是先去见长老吧。");
        s.u8(17).u8(0).u8(1).u8(1).u8(0).u16(c(3)).u16(23);
        s.u8(17).u8(1).u8(2).u8(2).u8(1).u16(2).u16(1);
        s.u8(20);
        ids.add(0);
        list.add(s.bytes());

        // 1: the elder (side 1, index 0, outside battle) walks up, bows, talks, counts his
        // gifts with counter 0 and blesses the hero; the exits open.
        s = new Bytes().u8(45).u8(0);
        s.u8(18).u8(1).u8(3).u16(c(8)).u16(23).u8(2).str("长老").u8(0);
        s.u8(25).u8(1).u8(0).u8(22).u8(1).u8(0).u16(c(4)).u16(23).u8(23);
        s.u8(24).u8(1).u8(0).u8(2).u8(0).u8(23);
        s.u8(21).u8(1).u8(0).str("长老: 艾文, 你终于来了。你妹妹的消息, 东边村子的村长也许知道。");
        s.u8(36).u8(0).u16(1).u8(32).u8(0).u16(2).u8(33).u8(0).u16(1);
        // Writing each guarded block through skipIf computes its length from the block itself, so
        // none has to be counted by hand.
        skipIf(s, 35, 0, 2, new Bytes().u8(49).u16(1000));
        skipIf(s, 46, 0, 2, new Bytes().u8(49).u16(50).u8(21).u8(255).u8(255).str("长老给了你 50 金币。"));
        skipIf(s, 34, 0, 5, new Bytes().u8(28).u8(6).u8(1));
        s.u8(24).u8(1).u8(0).u8(2).u8(1);
        s.u8(37).u8(6).u8(5).u16(c(3)).u16(23);
        s.u8(44).u8(1).u8(0);
        // By MapBuilder.scenery's formula, the first pair is cell (5, 22): 12 * 17 = 204 and 6 *
        // 27 = 162. The second pair is 12 further along: 216 and 162.
        s.u8(38).u16(12 * (22 - 5)).u16(6 * (22 + 5)).u8(3).u8(52).u8(0).u16(12 * (22 - 5) + 12).u16(6 * (22 + 5));
        s.u8(42).u8(1).u8(41).u8(39).u8(0);
        s.u8(43).u8(1).u8(0).u16(c(8)).u16(23).u8(29).u8(1).u8(0);
        s.u8(25).u8(0).u8(0).u8(51);
        s.u8(21).u8(0).u8(0).str("艾文: 沿着南边的路往东, 去村子找村长吧。");
        s.u8(20);
        ids.add(1);
        list.add(s.bytes());

        // 2: beside the chief (map 1, object 1): his plea, the hero's stats kept, the battle
        // called, the stats given back, a reward, music, and the road home becomes the ending.
        s = new Bytes().u8(45).u8(1);
        s.u8(21).u8(2).u8(1).str("村长: 村外的魔物又来了, 请帮帮我们!");
        s.u8(47).u8(0).u8(0).u8(0).u8(101).u8(3).u8(48).u8(0).u8(0).u8(0);
        s.u8(21).u8(2).u8(1).str("村长: 谢谢你们! 你妹妹往北边去了。这个护身符送给你。");
        s.u8(28).u8(5).u8(1).u8(53).u8(0);
        s.u8(17).u8(2).u8(1).u8(4).u8(1).u16(c(11)).u16(23);
        s.u8(20);
        ids.add(2);
        list.add(s.bytes());

        // 3: the scripted battle against two script-made enemies; the wolf, acting last, knows a spell.
        // A defeat lets the story go on (retry 0).
        s = new Bytes();
        s.u8(18).u8(1).u8(6).u16(c(10)).u16(20).u8(3).str("石怪").u8(0);
        s.u8(18).u8(1).u8(5).u16(c(9)).u16(20).u8(3).str("魔狼").u8(0);
        stats(s, 1, 0, 8, 0, 6, 4);
        stats(s, 1, 1, 9, 0, 5, 3);
        s.u8(27).u8(1).u8(1).u8(0);
        // These are the same 40 and 60 that map 0's enemy object carries after its 5, 6 and 255.
        s.u8(26).u8(0).u16(40).u16(60);
        s.u8(21).u8(0).u8(0).str("艾文: 总算打退了它们。");
        s.u8(31).u8(1).u8(30).u8(0).u8(1);
        s.u8(20);
        ids.add(3);
        list.add(s.bytes());

        // 4: at the east end of the village road the story needs pack 2 (save offered,
        // download), then goes on with the pack's script 101.
        s = new Bytes().u8(45).u8(255).u8(54).u8(43).u8(0).u8(0).u16(c(11)).u16(22);
        // Unlike scripts 0 to 3, this one has no closing 20; it ends with 188, 2, 100 and 101.
        s.u8(21).u8(0).u8(0).str("艾文: 往北去, 就是妹妹去的方向。").u8(188).u8(2).u8(100).u8(101);
        ids.add(4);
        list.add(s.bytes());
        // 5: the ending, jumped to from pack 2's story.
        s = new Bytes().u8(21).u8(0).u8(0).str("艾文: 妹妹, 等着我, 我一定会找到你!").u8(55).str("第一章 完");
        ids.add(5);
        list.add(s.bytes());

        // The entry is a u8 script count, then each script's id, u16 length and bytes; pack2
        // writes its scripts in the same form, and each script must stay under 65536 bytes.
        Bytes entry = new Bytes().u8(list.size());
        for (int i = 0; i < list.size(); i++) {
            entry.u8(ids.get(i)).u16(list.get(i).length).raw(list.get(i));
        }
        return entry.bytes();
    }


    // ---- pack 2, served by the resource server stand-in (GameUi.downloadPack) -----------

    /**
     * LZSS as GameUi.decompressLzss reads it: u16 unpacked length, then bits LSB first; flag 0
     * and an 8-bit literal, or flag 1, 4 bits of length - 2 and a 12-bit position (absolute
     * while the output is at most 4095 bytes, else from output length - 4095). A copy never
     * reaches past the output written so far.
     */
    static byte[] lzss(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // acc[0] holds the bits not yet written and acc[1] how many there are; putBits updates
        // both in place.
        int[] acc = new int[2];
        int pos = 0;
        while (pos < in.length) {
            // base is the start of the 4095-byte window, and positions are written relative to it.
            // At pos 5000 the base is 905, so a match at 1000 is written as 95.
            int base = pos <= 4095 ? 0 : pos - 4095;
            int bestLen = 0;
            int bestFrom = 0;
            // Every start in the window is tried, and only a strictly longer match replaces the
            // best, so ties keep the earliest start; the work grows with window size times match
            // length.
            for (int from = base; from < pos; from++) {
                int len = 0;
                // 17 is the longest copy, because length - 2 has only 4 bits (up to 15).
                while (len < 17 && pos + len < in.length && from + len < pos && in[from + len] == in[pos + len]) {
                    len++;
                }
                if (len > bestLen) {
                    bestLen = len;
                    bestFrom = from;
                }
            }
            // Matches of 1 or 2 bytes go out as literals. A copy always costs 17 bits, and a
            // literal costs 9 bits per byte.
            if (bestLen >= 3) {
                putBits(out, acc, 1, 1);
                putBits(out, acc, bestLen - 2, 4);
                // from is at least base and pos - base is at most 4095, so bestFrom - base stays
                // below 4095 and fits in 12 bits.
                putBits(out, acc, bestFrom - base, 12);
                pos += bestLen;
            } else {
                putBits(out, acc, 0, 1);
                putBits(out, acc, in[pos] & 0xff, 8);
                pos++;
            }
        }
        // This flushes the last partial byte, with its unused high bits left zero.
        if (acc[1] > 0) {
            out.write(acc[0]);
        }
        byte[] stream = out.toByteArray();
        // The header is the packed stream's byte count, then the unpacked length, both as u16.
        return new Bytes().u16(stream.length).u16(in.length).raw(stream).bytes();
    }

    static void putBits(ByteArrayOutputStream out, int[] acc, int value, int count) {
        // Value bits go in from low to high, each byte filled from bit 0. Flag 1 followed by
        // length code 3 (a 5-byte copy) gives bits 1, 1, 1, 0, 0, that is 0b00111 in the low five
        // bits.
        for (int i = 0; i < count; i++) {
            acc[0] |= (value >> i & 1) << acc[1];
            if (++acc[1] == 8) {
                out.write(acc[0]);
                acc[0] = 0;
                acc[1] = 0;
            }
        }
    }

    // Map 20, north of the village: the pack's scenery (image 61) beside the road.
    static byte[] map20() {
        MapBuilder m = new MapBuilder(0x203020, 3, 1);
        // With no exits, objects or pickups, only the bounds, regions and walk bitmap carry data.
        m.scenery(5, 16, 61).scenery(8, 20, 61).scenery(0, 18, 0).scenery(12, 20, 0);
        return m.bytes();
    }

    static byte[] pack2() {
        // There are five bodies in order: a one-sheet table, a one-image table, a one-animation
        // table, and then the map table and the scripts, both run through lzss.
        List<byte[]> bodies = new ArrayList<>();
        bodies.add(table(Arrays.asList(png(sheet(new Color(0x20a0a0))))));
        BufferedImage shrine = canvas(24, 32);
        Graphics2D g = shrine.createGraphics();
        g.setColor(new Color(0xd0d0f0));
        g.fillRect(4, 6, 16, 26);
        g.setColor(new Color(0x8080c0));
        g.fillRect(2, 2, 20, 6);
        bodies.add(table(Arrays.asList(png(shrine))));
        bodies.add(table(Arrays.asList(animation(8))));
        bodies.add(lzss(table(Arrays.asList(map20()))));
        // 101: map 20, the stranger (animation 16) by the shrine, the pack's music, a call to 102,
        // then the ending (script 5 of data.pak).
        Bytes s = new Bytes().u8(16).u8(20).u8(43).u8(0).u8(0).u16(c(3)).u16(18).u8(25).u8(0).u8(0);
        s.u8(18).u8(2).u8(16).u16(c(6)).u16(18).u8(2).str("神秘人").u8(0).u8(53).u8(0);
        s.u8(21).u8(2).u8(0).str("神秘人: 你就是艾文吧? 你妹妹曾在这座神殿前停留过。");
        s.u8(101).u8(102).u8(100).u8(5);
        Bytes s2 = new Bytes().u8(22).u8(0).u8(0).u16(c(5)).u16(18).u8(23);
        s2.u8(21).u8(0).u8(0).str("艾文: 她还活着! 我这就去追她。").u8(20);
        // This uses the same id-keyed form as scripts(): count 2, then the id, u16 length and
        // bytes for 101 and 102.
        Bytes scripts = new Bytes().u8(2);
        scripts.u8(101).u16(s.bytes().length).raw(s.bytes());
        scripts.u8(102).u16(s2.bytes().length).raw(s2.bytes());
        bodies.add(lzss(scripts.bytes()));
        byte[] pack = table(bodies);
        // A pack under 5120 bytes counts as "no new pack": the rest is padding.
        byte[] padded = new byte[Math.max(pack.length, 5120)];
        System.arraycopy(pack, 0, padded, 0, pack.length);
        return padded;
    }

    // ---- music --------------------------------------------------------------------------

    static byte[] midi(int[] notes) {
        // This builds a standard MIDI file, which is big-endian, so its headers are written as raw
        // bytes instead of with u16 or u32.
        Bytes track = new Bytes();
        // Delta 0, then a program change on channel 0 to program 0.
        track.u8(0).u8(0xc0).u8(0);
        for (int n : notes) {
            // Each note is a note-on at velocity 0x50, then its note-off after 0x60 = 96 ticks;
            // one-byte deltas like this work only below 128.
            track.u8(0).u8(0x90).u8(n).u8(0x50);
            track.u8(0x60).u8(0x80).u8(n).u8(0);
        }
        // This is the end-of-track meta event. Six notes make 3 + 6 * 8 + 4 = 55 track bytes.
        track.u8(0).u8(0xff).u8(0x2f).u8(0);
        byte[] t = track.bytes();
        Bytes b = new Bytes();
        // The header gives length 6, format 0, one track and 96 ticks per quarter note, so each
        // note lasts one quarter.
        b.raw("MThd".getBytes()).raw(new byte[]{0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60});
        // The four-byte length carries only the low 16 bits of t.length, so a track must stay
        // under 65536 bytes.
        b.raw("MTrk".getBytes()).raw(new byte[]{0, 0, (byte) (t.length >> 8), (byte) t.length}).raw(t);
        return b.bytes();
    }

    // ---- tables -------------------------------------------------------------------------

    static final String[] SPELL_NAMES = {"火球", "雷暴", "冰箭", "地裂", "风刃", "毒雾", "治愈"};
    // [strip image, motion, copies (low nibble columns, high nibble rows), whole side, frames, power, MP cost]
    static final int[][] SPELLS = {
        {0, 0, 0x12, 0, 5, 12, 4},
        {1, 0, 0x12, 1, 5, 8, 8},
        {2, 0, 0x12, 0, 5, 15, 6},
        {3, 0, 0x12, 1, 5, 12, 12},
        {4, 0, 0x12, 0, 5, 18, 9},
        {5, 0, 0x12, 1, 5, 14, 14},
        {6, 0, 0x12, 0, 5, 0, 5},
    };
    /**
     * There are 29 names but only 8 ITEMS rows; tables() fills the rest with {0, 5, 0, 0}.
     */
    static final String[] ITEM_NAMES = {
        "药草", "铜剑", "皮甲", "木盾", "古老钥匙", "护身符", "铁剑", "长老的信",
        "面包", "清水", "火把", "绳索", "草帽", "布鞋", "木棍", "石块", "羽毛", "骨头",
        "兽皮", "铁矿", "银矿", "金矿", "水晶", "蘑菇", "花朵", "果实", "鱼干", "蜂蜜", "陶罐",
    };
    // [kind (1 quest, 14 shield, 15 body, 16 hand, 17 worn), price, attack, defense]
    static final int[][] ITEMS = {
        {0, 10, 0, 0}, {16, 40, 5, 0}, {15, 30, 0, 4}, {14, 25, 0, 3},
        {1, 100, 0, 0}, {17, 50, 1, 1}, {16, 120, 10, 0}, {1, 0, 0, 0},
    };

    static byte[] tables() {
        List<byte[]> t = new ArrayList<>();
        // Each spell is seven u8 values, so 7 spells give 49 bytes; every value must fit in a
        // byte, with 0x12 meaning 2 columns and 1 row.
        Bytes spells = new Bytes();
        for (int[] row : SPELLS) {
            for (int v : row) {
                spells.u8(v);
            }
        }
        t.add(spells.bytes());
        t.add(strings(SPELL_NAMES));
        Bytes items = new Bytes();
        for (int i = 0; i < ITEM_NAMES.length; i++) {
            // Each item is four u16 values, so 29 items give 232 bytes.
            int[] row = i < ITEMS.length ? ITEMS[i] : new int[]{0, 5, 0, 0};
            for (int v : row) {
                items.u16(v);
            }
        }
        t.add(items.bytes());
        t.add(strings(ITEM_NAMES));
        // There are four entries, in order: spell rows, spell names, item rows and item names.
        return table(t);
    }

    static byte[] strings(String[] list) {
        // Strings are written back to back with no count; only the matching rows give how many
        // names there are.
        Bytes b = new Bytes();
        for (String s : list) {
            b.str(s);
        }
        return b.bytes();
    }

    // ---- output -------------------------------------------------------------------------

    static void write(String path, byte[] data) throws IOException {
        File f = new File(path);
        // Every path here has a folder, so getParentFile is never null, and mkdirs leaves an
        // existing folder alone.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        System.out.println(path + ": " + data.length + " bytes");
    }

    /**
     * These are sheets 0 to 7; dataPak's animations 0 to 6 name sheets 0 to 6.
     */
    static final Color[] SHEET_COLORS = {
        new Color(0x3050d0), new Color(0x30a050), new Color(0x9040c0), new Color(0xd0c030),
        new Color(0xe08020), new Color(0xc02020), new Color(0x606060), new Color(0x20a0a0),
    };

    static byte[] imagePak() {
        List<byte[]> sheets = new ArrayList<>();
        for (Color c : SHEET_COLORS) {
            sheets.add(png(sheet(c)));
        }
        List<byte[]> tiles = new ArrayList<>();
        Color[] tileColors = {new Color(0x4a9a3a), new Color(0x285a8a), new Color(0xb09a60),
            new Color(0x3a3a3a), new Color(0x8a6a4a)};
        for (Color c : tileColors) {
            tiles.add(png(diamond(48, 24, c)));
        }
        List<byte[]> spells = new ArrayList<>();
        Color[] spellColors = {Color.RED, Color.YELLOW, Color.CYAN, new Color(0x8a5a2a), Color.WHITE,
            new Color(0x60c040), Color.GREEN, Color.ORANGE, Color.MAGENTA, Color.PINK};
        for (Color c : spellColors) {
            // There are ten strips of five frames each, matching the frames column of SPELLS,
            // whose rows use strips 0 to 6.
            spells.add(png(spellStrip(c, 5)));
        }
        List<byte[]> ui = new ArrayList<>();
        ui.add(png(box(8, 8, new Color(0xe0a050), new Color(0x603010))));
        BufferedImage panel = canvas(34, 26);
        Graphics2D g = panel.createGraphics();
        g.setColor(new Color(0x806040));
        int[][] squares = {{19, 5}, {0, 5}, {10, 11}, {10, -1}};
        for (int[] sq : squares) {
            // This draws four 11 x 11 squares at (20, 7), (1, 7), (11, 13) and (11, 1) inside the
            // 34 x 26 panel.
            g.fillRect(sq[0] + 1, sq[1] + 2, 11, 11);
        }
        ui.add(png(panel));
        BufferedImage cursor = canvas(8, 8);
        g = cursor.createGraphics();
        g.setColor(Color.YELLOW);
        g.fillPolygon(new int[]{0, 8, 4}, new int[]{0, 0, 8}, 3);
        ui.add(png(cursor));
        ui.add(png(logo(new Color(0x3050d0))));
        ui.add(png(logo(new Color(0xd05030))));
        ui.add(png(box(88, 15, new Color(0x925c38), new Color(0x0c0909))));
        ui.add(png(box(88, 60, new Color(0x925c38), new Color(0x0c0909))));
        List<byte[]> entries = new ArrayList<>();
        // The entries are 0 sheets, 1 an empty table of zero bytes, 2 tiles, 3 spell strips and 4
        // interface images; each entry is a whole table stored as one item of the outer table.
        entries.add(table(sheets));
        entries.add(table(new ArrayList<>()));
        entries.add(table(tiles));
        entries.add(table(spells));
        entries.add(table(ui));
        return table(entries);
    }

    static byte[] dataPak() {
        List<byte[]> anims = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            anims.add(animation(i));
        }
        List<byte[]> maps = new ArrayList<>();
        maps.add(map0());
        maps.add(map1());
        List<byte[]> music = new ArrayList<>();
        music.add(midi(new int[]{60, 64, 67, 72, 67, 64}));
        music.add(midi(new int[]{48, 48, 55, 55, 50, 53}));
        music.add(midi(new int[]{64, 62, 60, 62, 64, 64, 64}));
        music.add(midi(new int[]{57, 60, 64, 60}));
        music.add(midi(new int[]{72, 71, 69, 67, 69, 71, 72}));
        // scripts() goes in as its own id-keyed block and tables() is already a table, so only the
        // other three are wrapped here.
        List<byte[]> entries = new ArrayList<>();
        entries.add(table(anims));
        entries.add(table(maps));
        entries.add(scripts());
        entries.add(tables());
        entries.add(table(music));
        return table(entries);
    }

    public static void main(String[] args) throws IOException {
        // pack2 is written first, outside src/main/resources.
        write("stubs/pack-server/hero4/res/2.src4", pack2());
        write(RES + "image.pak", imagePak());
        write(RES + "data.pak", dataPak());
        BufferedImage title = canvas(176, 208);
        Graphics2D g = title.createGraphics();
        g.setColor(new Color(0x203060));
        g.fillRect(0, 0, 176, 208);
        g.setColor(new Color(0xd0b040));
        g.fillRect(38, 40, 100, 30);
        // The title has no transparent pixels, so its palette is the unused index 0 plus its two
        // colours.
        write(RES + "title.gif", encode(title, "gif"));
        for (int i = 0; i < 4; i++) {
            // This writes object/0.gif to 3.gif, the image numbers MapBuilder.scenery takes: tree,
            // rock, house and flag.
            write(RES + "object/" + i + ".gif", encode(scenery(i), "gif"));
        }
    }
}
