/*
 * Provides the screen and resource layer for a MIDP game canvas. It draws modal dialogs (message
 * boxes, menus, scrolling text, one-shot progress lines) that block the calling thread until
 * onKeyPressed resets state, with frames drawn through Nokia DirectGraphics. Resources come either
 * from pak files in the jar or from packs downloaded over HTTP into the "down" record store.
 * openEntry chooses the source by comparing an index with pakOffsets, LZSS-unpacks some entries,
 * and returns a stream positioned at the entry. MIDI tracks play through three preloaded players
 * plus one reloadable player, and table and string lookups read a block that the constructor loads
 * once.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One instance serves one canvas. Its dialog fields (state, selectedIndex, keyAction, message,
 * items, lines) are written both by the thread running a show* loop and by the thread delivering
 * key presses to onKeyPressed.
 */
public class GameUi {

    /**
     * Supplies the screen size, the game-action mapping for key codes, and the repaint calls that
     * every dialog loop relies on.
     */
    private Canvas canvas = null;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen-x offset used by the iso conversions; it is added after the division in isoToScreen
     * and subtracted back in screenToIso.
     */
    public int isoOrigin;
    public int mapHeight;
    /**
     * Iso units per screen cell. The constants 12 and 6 in screenToIso are 24/2 and 24/4, which is
     * what makes that method the inverse of isoToScreen.
     */
    private static final int isoDivisor = 24;
    // download and music state
    public static String serverHost = "203.0.113.10";
    /**
     * Any download shorter than this many bytes is rejected by downloadPack with result 1, before
     * the record store is touched.
     */
    private static final int minPackSize = 5120;
    protected Sound sound;
    /**
     * -1 means nothing is playing. Otherwise it holds the id last passed to playMusic, which lets
     * playMusic skip a restart and tells stopMusic which player to stop.
     */
    public static int currentTrack;
    /**
     * Id of the track currently loaded into longPlayer, so replaying the same long track does not
     * read and prefetch it again.
     */
    public static int longTrackId;
    /**
     * Holds whichever track id above 2 was loaded last; loadTrack closes it before replacing it.
     */
    static Player longPlayer = null;
    static Player player0 = null;
    static Player player1 = null;
    static Player player2 = null;
    // font
    public Font font = null;
    public int fontHeight = 0;

    /**
     * Raw key code of the last press. onKeyPressed rewrites any code whose game action is FIRE to
     * -6, so the fire key and -6 behave the same in every dialog.
     */
    public int keyAction;

    /**
     * 0 means no dialog. Any other value selects what paintDialogs draws and which keys
     * onKeyPressed acts on, and each blocking show* method loops until it changes.
     */
    public int state;

    public static final int STATE_LIST = 1;
    public static final int STATE_MESSAGE = 2;
    public static final int STATE_IMAGE = 3;
    public static final int STATE_IMAGE_LIST = 4;

    /**
     * Painted like STATE_MESSAGE, but showProgress clears it right after one synchronous paint, so
     * no key ever handles it.
     */
    public static final int STATE_PROGRESS = 16;

    public static final int STATE_SCROLL = 19;
    public static final int STATE_TEXT_SCROLL = 22;

    // image stuff
    public Image image = null;
    public Image bgImage = null;
    public Image frameImage = null;
    public Image cornerImage = null;
    // message box
    public int boxX = 0;
    public int boxY = 0;
    public int boxW = 0;
    public int boxH = 0;
    /** message icon sprite */
    public SpriteAnimation messageIcon = null;
    /** number of message characters drawn by the last paint */
    public int charsShown = 0;
    /**
     * Text for the message and progress boxes; in STATE_LIST a non-null value is drawn as a label
     * box near the top.
     */
    public String message = null;

    private String[] items = null;
    /**
     * Cached length of items, used for the wrap-around in list navigation.
     */
    private int itemCount = 0;
    /**
     * Shared meaning by state: the highlighted row in lists, or the first visible line in text
     * scroll. It is set to -1 when a list is cancelled.
     */
    public int selectedIndex = 0;
    /**
     * showMenu resets this to false on exit, so it must be set again before every menu that should
     * hide and ignore the cancel key.
     */
    public boolean noCancel = false;
    /**
     * When true, an up or down move also closes the list, so the menu returns the new index
     * straight away.
     */
    public boolean closeOnMove = false;

    /**
     * Records which of -6, -2 or -7 dismissed the last message box.
     */
    public int pressedKey;

    /**
     * Text lines for STATE_TEXT_SCROLL; showText sets them and clears them on exit.
     */
    public String[] lines = null;

    /**
     * Decoded by the layout noted below, this is pack 1, pak file 0, entry 0.
     */
    public static final int RES_PACK1_DATA = 0x10000;
    public static final int RES_OBJECT_IMAGES = 0x20001;

    // resource ids (pack << 16 | pak file << 8 | entry)
    public static final int RES_PACK3_DATA = 0x30100;
    public static final int RES_PACK4_PACKED = 0x40101;
    public static final int RES_PACK5_INDEXED = 0x50102;

    /**
     * Pack 0, pak file 1, entry 3. The constructor loads this whole block into pakData for
     * getTableRow and readStringAt.
     */
    public static final int RES_TABLES = 0x103;
    /**
     * Pack 0, pak file 1, entry 4. Because pakOffsets[0] is 0x7f, music indexes below 127 are
     * always read from the jar.
     */
    public static final int RES_MUSIC = 0x104;

    /** per pack: first index that is read from the downloaded record store */
    public static byte[] pakOffsets = {0x7f, 0x08, 0x3d, 0x10, 0x14, 0x65};

    // internal pak files
    private static final int PAK_IMAGE = 0;
    private static final int PAK_DATA = 1;
    private static final int PAK_AUX = 2;

    /**
     * Indexed by bits 8–15 of a resource id; only indexes 0 and 1 have a file here.
     */
    private final String[] pakFiles = {"/image.pak", "/data.pak"};

    /**
     * downloadPack fills this store with records 1–5, one block per pack number, and record 6,
     * which holds the id of the installed pack.
     */
    public final String packStoreName = "down";
    
    public final String saveStoreName = "rc";

    /**
     * Record id of the installed-pack marker, which is also the minimum record count at which
     * readSavedFlag trusts it.
     */
    private static final int RECORD_COUNT = 6;

    private static final int UNPACK_STEPS = 6;
    /**
     * Table block loaded once by the constructor; openAt wraps it in a fresh stream for every
     * lookup.
     */
    private static byte[] pakData = null;

    /**
     * Order matters here. The font and screen size come first because later calls may paint,
     * cornerImage must exist before any drawFrame, and pakData must exist before any table lookup.
     * Resource 4 is pack 0, pak file 0, entry 4, so the corner image comes from "/image.pak".
     */
    public GameUi(Canvas canvas) {
        sound = new Sound(1, 100L);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        state = 0;
        this.canvas = canvas;
        screenWidth = this.canvas.getWidth();
        screenHeight = this.canvas.getHeight();
        cornerImage = loadImage(4, 0);
        pakData = loadPakBlock(RES_TABLES);
        loadMusic();
        currentTrack = -1;
    }

    /**
     * Preloads tracks 0–2, which stay realized and prefetched for the life of the object so
     * playMusic can start them with no load delay. Each entry is a 2-byte little-endian length
     * followed by that many MIDI bytes, and each track has its own try so that one failure leaves
     * the others loaded.
     */
    public void loadMusic() {
        try {
            InputStream in = openEntry(RES_MUSIC, 0);
            int len = readLittleEndian(in, 2);
            byte[] bytes = new byte[len];
            readFully(in, bytes, 0, bytes.length);
            player0 = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
            player0.realize();
            player0.prefetch();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputStream in = openEntry(RES_MUSIC, 1);
            int len = readLittleEndian(in, 2);
            byte[] bytes = new byte[len];
            readFully(in, bytes, 0, bytes.length);
            player1 = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
            player1.realize();
            player1.prefetch();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputStream in = openEntry(RES_MUSIC, 2);
            int len = readLittleEndian(in, 2);
            byte[] bytes = new byte[len];
            readFully(in, bytes, 0, bytes.length);
            player2 = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
            player2.realize();
            player2.prefetch();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one long track in memory. The previous player is closed, and the pauses around
     * System.gc give the device time to release its audio resources before a new player is created
     * from the entry bytes.
     */
    public void loadTrack(int track) {
        try {
            if (longPlayer != null) {
                longPlayer.close();
                sleepMs(0x64);
                System.gc();
                sleepMs(0x64);
            }
            InputStream inputstream = openEntry(RES_MUSIC, track);
            int len = readLittleEndian(inputstream, 2);
            byte[] bytes = new byte[len];
            readFully(inputstream, bytes, 0, bytes.length);
            longPlayer = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
            longPlayer.realize();
            longPlayer.prefetch();
            while (longPlayer.getState() != Player.PREFETCHED);
            inputstream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling this again with the id already playing does nothing. Ids 0–2 reuse the preloaded
     * players, and any other id goes through longPlayer, which is reloaded only when the id
     * differs from longTrackId.
     */
    public void playMusic(int tid) {
        if (currentTrack == tid) {
            return;
        }
        if (currentTrack != -1) {
            stopMusic();
        }
        // Fixed 200 ms pause between stopping the old track and starting the new one.
        sleepMs(0xc8);
        try {
            Player player = null;
            switch (tid) {
                case 0:
                    player = player0;
                    break;
                case 1:
                    player = player1;
                    break;
                case 2:
                    player = player2;
                    break;
                default:
                    if (longTrackId != tid) {
                        loadTrack(tid);
                    }
                    longTrackId = tid;
                    player = longPlayer;
                    break;
            }
            // Rewinds to the start, and a loop count of -1 makes the player repeat until stopped.
            player.setMediaTime(0L);
            player.setLoopCount(-1);
            while (player.getState() != Player.PREFETCHED) {
                showWait("has not prefecthed");
            }
            player.start();
            while (player.getState() != Player.STARTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentTrack = tid;
    }

    /**
     * Stops only the player that matches currentTrack; players are kept open so they can be
     * restarted later.
     */
    public void stopMusic() {
        if (currentTrack == -1) {
            return;
        }
        try {
            switch (currentTrack) {
                case 0:
                    player0.stop();
                    break;
                case 1:
                    player1.stop();
                    break;
                case 2:
                    player2.stop();
                    break;
                default:
                    longPlayer.stop();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentTrack = -1;
    }

    /**
     * An interruption only ends the sleep early; the exception is printed and not passed on.
     */
    public static void sleepMs(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
    }

    /**
     * Fetches a file by name and returns its bytes, or null on any failure. The progress box is
     * repainted at fixed steps while the download runs.
     */
    public byte[] downloadResource(String url) {
        byte[] bytes;
        InputStream inputstream = null;
        HttpConnection httpconnection = null;
        try {
            // The system property "gateway" (host:port) replaces the phone's gateway address.
            String gateway = System.getProperty("gateway");
            // The request goes to the host:port from the "gateway" property or to a built-in
            // default, with the name placed under the res/ path. The X-Online-Host header then
            // names serverHost as the real destination.
            url = (new StringBuffer()).append("http://").append(gateway != null ? gateway : "10.0.0.172:80")
                    .append("/hero4/res/").append(url).toString();
            httpconnection = (HttpConnection) Connector.open(url, Connector.READ, true);
            httpconnection.setRequestProperty("X-Online-Host", serverHost);
            httpconnection.setRequestProperty("Accept", "*/*");
            showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530510%.....");
            inputstream = httpconnection.openInputStream();
            showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530512%.....");
            // getLength is -1 when the server sends no content length. In that case the body is
            // read byte by byte until end of stream; otherwise it is read into a buffer of exactly
            // that size.
            int len = (int) httpconnection.getLength();
            if (len == -1) {
                showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530515%.....");
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530525%.....");
                int i = 0;
                while ((i = inputstream.read()) != -1) {
                    bytearrayoutputstream.write(i);
                }
                showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530565%....");
                byte[] collected = bytearrayoutputstream.toByteArray();
                bytearrayoutputstream.close();
                bytes = collected;
            } else {
                showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530525%......");
                byte[] buffer = new byte[len];
                readFully(inputstream, buffer, 0, buffer.length);
                bytes = buffer;
                showProgress("\u4e0b\u8f7d\u8d44\u6e90\u530545%.....");
            }
            inputstream.close();
            httpconnection.close();
        } catch (Exception exception) {
            // Any failure gives null, which downloadPack reports as -1; both streams are closed
            // when they were opened.
            bytes = null;
            try {
                if (inputstream != null) {
                    inputstream.close();
                }
                if (httpconnection != null) {
                    httpconnection.close();
                }
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Combines len bytes, least significant first. Example: bytes 0x34 0x12 with len 2 give 0x1234
     * (4660). With len 1 the result is 0–255.
     */
    public int readLittleEndian(InputStream in, int len) {
        byte[] buf = new byte[len];
        try {
            int ret = 0;
            readFully(in, buf, 0, buf.length);
            ret += (buf[0] & 0xff);
            for (int i = 1; i < len; i++) {
                ret += ((buf[i] & 0xff) << (i * 8));
            }
            return ret;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return -1;
    }

    /**
     * readUTF reads its own 2-byte big-endian length followed by modified UTF-8, unlike the
     * little-endian lengths used everywhere else here.
     */
    public String readUtf(InputStream in) {
        try {
            DataInputStream din = new DataInputStream(in);
            return din.readUTF();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * The header is a table of 2-byte values. The value in slot targetIndex counts bytes from the
     * end of that slot to the entry. Example: index 1 skips 2 bytes, reads slot bytes 2–3 (say
     * 40), and leaves the stream at byte 4+40=44, where the entry starts with its own 2-byte
     * length.
     */
    public void skipEntry(InputStream in, int targetIndex) {
        try {
            in.skip(targetIndex * 2);
            int size = readLittleEndian(in, 2);
            in.skip(size);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Layout: a 1-byte count, then for each entry a 1-byte id, a 2-byte length and the payload.
     * The stream is left at the payload of the first matching id. If no id matches, it is left
     * past the last entry.
     */
    public void seekEntry(InputStream in, int targetIndex) {
        try {
            int count = readLittleEndian(in, 1);
            for (int i = 0; i < count; i++) {
                int entryId = readLittleEndian(in, 1);
                int totalLen = readLittleEndian(in, 2);
                if (targetIndex == entryId) {
                    return;
                }
                in.skip(totalLen);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns a stream placed at the 2-byte length of item index inside resource entry; callers
     * read that length next. Jar data is nested two levels: the pak file's header selects a block,
     * and the block's header selects the item.
     */
    public InputStream openEntry(int entry, int index) {
        InputStream in = null;
        // Example: RES_OBJECT_IMAGES is pack 2, and pakOffsets[2] is 0x3d (61). Index 70 is read
        // from record 2 of the pack store and rebased to item 9, while index 10 is read from the
        // jar.
        if (index >= pakOffsets[entry >> 16 & 0xff]) {
            // entry is stored in the downloaded record store
            in = openRecordInput(entry >> 16 & 0xff);
            // Items in indexed packs are found by their stored id through seekEntry, so their
            // index is not rebased.
            if (entry != RES_PACK5_INDEXED) {
                index -= pakOffsets[entry >> 16];
            }
            if (entry == RES_PACK4_PACKED || entry == RES_PACK5_INDEXED) {
                // Packed records hold a 2-byte size, then size+2 bytes: the 2-byte unpacked length
                // that decompressLzss reads first, followed by the bit stream.
                int size = readLittleEndian(in, 2);
                byte[] data = new byte[Math.max(size, 0) + 2];
                try {
                    readFully(in, data, 0, data.length);
                    in.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                byte[] unpacked = decompressLzss(data);
                System.gc();
                in = new ByteArrayInputStream(unpacked);
                System.gc();
            }
        } else {
            // Jar path: the pak file is chosen by bits 8–15, its block by bits 0–7, and the
            // block's 2-byte length is read and dropped so the stream sits on the block's own
            // header table.
            try {
                in = getClass().getResourceAsStream(pakFiles[entry >> 8 & 0xff]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            skipEntry(in, entry & 0xff);
            readLittleEndian(in, 2);
        }
        // Only indexed packs use id lookup. Every other source, unpacked or not, uses the
        // slot-offset table.
        switch (entry) {
            case RES_PACK5_INDEXED:
                seekEntry(in, index);
                break;
            default:
                skipEntry(in, index);
                break;
        }
        return in;
    }

    /**
     * Reads until len bytes are in or the stream ends. A short stream leaves the rest of buf as it
     * was and is not reported.
     */
    public void readFully(InputStream in, byte[] buf, int offset, int len) {
        int total = 0;
        try {
            while (true) {
                int read = in.read(buf, offset + total, len - total);
                if (read == -1) {
                    break;
                }
                total += read;
                if (total >= len) {
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void skipFully(InputStream in, long n) {
        long total = 0L;
        try {
            while (true) {
                long skipped = in.skip(n);
                if (skipped == -1L) {
                    break;
                }
                total += skipped;
                if (total >= n) {
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * getRecord returns the number of bytes it copied, which is added up until the record size is
     * reached. Any exception, such as a missing record id, gives null.
     */
    public byte[] readRecord(RecordStore store, int index) {
        int total = 0;
        byte[] buf = null;
        try {
            int size = store.getRecordSize(index);
            buf = new byte[size];
            while (true) {
                int offset = store.getRecord(index, buf, total);
                if (offset == -1) {
                    break;
                }
                total += offset;
                if (total >= size) {
                    break;
                }
            }
        } catch (Exception exception) {
            buf = null;
        }
        return buf;
    }

    /**
     * Object images below pakOffsets[2] are separate GIF files at "/object/<index>.gif".
     * Everything else is a 2-byte length plus encoded image bytes taken from openEntry.
     */
    public Image loadImage(int resource, int index) {
        Image image = null;
        byte[] data = null;
        int size = 0;
        if (resource == RES_OBJECT_IMAGES && index < pakOffsets[2]) {
            try {
                String url = (new StringBuffer()).append("/object/").append(index).append(".gif").toString();
                image = Image.createImage(url);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return image;
        }
        // A null stream or a failed read leaves image null; callers receive null instead of an
        // exception.
        InputStream in = openEntry(resource, index);
        size = readLittleEndian(in, 2);
        data = new byte[size];
        try {
            readFully(in, data, 0, data.length);
            image = Image.createImage(data, 0, size);
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return image;
    }

    /**
     * The record id equals the pack number, which lines up with the ids 1–5 that downloadPack
     * assigns. The store is closed after the bytes are copied, so the returned stream does not
     * depend on it.
     */
    public InputStream openRecordInput(int recordId) {
        ByteArrayInputStream stream = null;
        byte[] data = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore(packStoreName, true);
            data = readRecord(recordstore, recordId);
            stream = new ByteArrayInputStream(data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return stream;
    }

    /**
     * Positions a new stream on the given block at slot entry; callers still have to read that
     * item's 2-byte length.
     */
    public InputStream openAt(byte[] block, int entry) {
        ByteArrayInputStream in = new ByteArrayInputStream(block);
        skipEntry(in, entry);
        return in;
    }

    /**
     * Returns the bytes of one block in a jar pak file without its length prefix; the constructor
     * uses it for RES_TABLES.
     */
    public byte[] loadPakBlock(int entry) {
        byte[] data = null;
        try {
            InputStream in = getClass().getResourceAsStream(pakFiles[entry >> 8 & 0xff]);
            skipEntry(in, entry & 0xff);
            int size = readLittleEndian(in, 2);
            data = new byte[size];
            readFully(in, data, 0, data.length);
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the installed pack id from record 6. It returns 0 when the store has fewer than 6
     * records, and -1 when the store cannot be read.
     */
    protected int readSavedFlag() {
        RecordStore recordstore = null;
        int i = 0;
        try {
            recordstore = RecordStore.openRecordStore(packStoreName, true);
            if (recordstore.getNumRecords() < RECORD_COUNT) {
                i = 0;
            } else {
                byte[] data = readRecord(recordstore, RECORD_COUNT);
                i = data[0];
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            i = -1;
        }
        return i;
    }

    /**
     * Results: 0 if the pack is already installed or was stored fully, -1 if the download failed,
     * 1 if it was under minPackSize, 2 if the store filled up, and minus ten times the number of
     * stored records on any other error.
     */
    public int downloadPack(int packId) {
        RecordStore recordstore = null;
        if (readSavedFlag() == packId) {
            return 0;
        }

        showProgress("请选择移动梦网网络接入点..");
        sleepMs(600);
        showProgress((new StringBuffer()).append("\u6b63\u5728\u4e0b\u8f7d\u8d44\u6e90\u5305").append(packId).append(".......").toString());
        sleepMs(0x3e8);
        // The remote file name is the pack id followed by ".src4", for example "3.src4".
        byte[] data = downloadResource((new StringBuffer()).append(packId).append(".src4").toString());
        if (data == null) {
            return -1;
        }
        if (data.length < minPackSize) {
            return 1;
        }
        int result = 0;
        showProgress("\u6b63\u5728\u89e3\u5f00\u8d44\u6e90\u5305....");
        int saved = 0;
        boolean open = false;
        try {
            // The store is opened first so that it surely exists, closed because deleteRecordStore
            // refuses an open store, then deleted and recreated empty so the new records get ids
            // 1–6 and match pack numbers.
            recordstore = RecordStore.openRecordStore(packStoreName, true);
            recordstore.closeRecordStore();
            RecordStore.deleteRecordStore(packStoreName);
            recordstore = RecordStore.openRecordStore(packStoreName, true);
            open = true;
            for (int k = 0; k < 5; k++) {
                showProgress((new StringBuffer()).append("\u6b63\u5728\u89e3\u5f00\u8d44\u6e90\u5305").append(k).append("/").append(UNPACK_STEPS).append("....").toString());
                // The download starts with a table of 2-byte offsets in the same form skipEntry
                // reads. Example: k=1 with slot bytes 20 00 gives pos = 4+32 = 36, where a 2-byte
                // length precedes the record body.
                int pos = (k + 1) * 2 + (data[k * 2] & 0xff) + ((data[k * 2 + 1] & 0xff) << 8);
                int length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                pos += 2;
                recordstore.addRecord(data, pos, length);
                saved++;
            }

            showProgress("\u6b63\u5728\u89e3\u5f00\u8d44\u6e90\u53056/6....");
            // the last record holds the id of the installed pack
            data[0] = (byte) packId;
            recordstore.addRecord(data, 0, 1);
            recordstore.closeRecordStore();
            open = false;
            saved = 0;
        } catch (RecordStoreFullException recordstorefullexception) {
            saved = 2;
        } catch (Exception exception) {
            exception.printStackTrace();
            // Example: a failure after three records were added returns -30.
            saved = -saved * 10;
        }
        // open is still true only when an exception skipped the normal close.
        if (open == true) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        System.gc();
        return saved;
    }

    /**
     * Runs on the canvas key thread. It is the only code that resets state, which is what ends the
     * wait loops in the show* methods. -1 and -2 and number keys 2 and 8 move up and down, -6
     * confirms, and -7 cancels.
     */
    public void onKeyPressed(int key) {
        keyAction = key;
        if (canvas.getGameAction(keyAction) == Canvas.FIRE) {
            keyAction = -6;
        }
        switch (state) {
            case STATE_TEXT_SCROLL:
                switch (keyAction) {
                    case -7:
                        state = 0;
                        break;
                    case Canvas.KEY_NUM2:
                    case -1:
                        // In text scroll the first visible line is clamped to 0 through
                        // lines.length-1 and does not wrap.
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        break;
                    case Canvas.KEY_NUM8:
                    case -2:
                        if (selectedIndex < lines.length - 1) {
                            selectedIndex++;
                        }
                        break;
                }
                break;
            case STATE_LIST:
            case STATE_IMAGE_LIST:
                switch (keyAction) {
                    case Canvas.KEY_NUM2:
                    case -1:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            // Lists wrap around. With itemCount 3, moving up from 0 gives 2 and
                            // moving down from 2 gives 0.
                            selectedIndex = itemCount - 1;
                        }
                        if (closeOnMove) {
                            state = 0;
                        }
                        break;
                    case Canvas.KEY_NUM8:
                    case -2:
                        selectedIndex++;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                        if (closeOnMove) {
                            state = 0;
                        }
                        break;
                    case -6:
                        state = 0;
                        break;
                    case -7:
                        // Image lists ignore cancel. A normal list closes with -1, so callers must
                        // handle a negative result.
                        if (!noCancel && state != STATE_IMAGE_LIST) {
                            state = 0;
                            selectedIndex = -1;
                        }
                        break;
                }
                break;
            case STATE_MESSAGE:
                // Any other key leaves the box open.
                if (keyAction == -6 || keyAction == -2 || keyAction == -7) {
                    state = 0;
                    pressedKey = keyAction;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from the canvas paint with whatever state the current dialog set; state 0 draws
     * nothing, so the game screen beneath stays visible.
     */
    public void paintDialogs(Graphics g) {
        if (state == 0) {
            return;
        }
        switch (state) {
            case STATE_LIST:
                drawFrame(g, boxX, boxY, boxW, boxH);
                for (int i = 0; i < itemCount; i++) {
                    if (i == selectedIndex) {
                        g.setColor(255, 255, 0);
                    } else {
                        g.setColor(255, 255, 255);
                    }
                    // Rows start 8 px inside the frame and are 14 px apart whatever the font
                    // height, so boxH has to fit itemCount*14 plus margins.
                    g.drawString(items[i], boxX + 8, boxY + 8 + i * 14, Graphics.TOP | Graphics.LEFT);
                }
                if (message != null) {
                    drawFrame(g, screenWidth / 2 - 8, 16, screenWidth / 2 + 8, fontHeight + 16);
                    g.setColor(255, 255, 255);
                    g.drawString(message, screenWidth / 2 - 2, 21, Graphics.TOP | Graphics.LEFT);
                }
                if (!noCancel) {
                    if (closeOnMove) {
                        drawSoftKeys(g, "\u9009\u62e9", "\u8fd4\u56de", 0xffffff);
                        break;
                    }
                    drawSoftKeys(g, "\u9009\u62e9", "\u8fd4\u56de", 0xffffff);
                } else {
                    drawSoftKeys(g, "\u9009\u62e9", null, 0xffffff);
                }
                break;
            case STATE_MESSAGE:
            case STATE_PROGRESS:
                drawMessage(g);
                break;
            case STATE_IMAGE:
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case STATE_IMAGE_LIST:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xffffff);
                g.drawString(items[selectedIndex], 60, 185, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(g, "\u9009\u62e9", null, 0xffffff);
                break;
            case STATE_TEXT_SCROLL:
                int sx = 4;
                int sy = 4;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(3250175);
                for (int i = selectedIndex; i < lines.length; i++) {
                    g.drawString(lines[i], sx, sy, Graphics.TOP | Graphics.LEFT);
                    sy += fontHeight + 4;
                    // Stops before a line would reach the band one font height above the bottom,
                    // where drawSoftKeys writes. Example: screen 208 and font 14 stop once sy+14
                    // reaches 194.
                    if (sy + fontHeight >= screenHeight - fontHeight) {
                        break;
                    }
                }
                drawSoftKeys(g, "\u4e0a/\u4e0a\u7ffb \u4e0b/\u4e0b\u7ffb", "\u8fd4\u56de", 0xffffff);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps message into the box and returns nothing, but leaves in charsShown how many characters
     * fit, so showMessageBox can tell its caller where the text was cut.
     */
    public void drawMessage(Graphics g) {
        // Lines are font height plus 4 apart. Example: showWait with a 12 px font gives boxH 60,
        // so (60-8)/16 = 3 lines.
        int maxLines = (boxH - 8) / (font.getHeight() + 4);
        int w = 0;
        int len = 0;
        int ci = 0;
        int chars = message.length();
        int x = boxX + 5;
        int y = boxY + 5;
        drawFrame(g, boxX, boxY, boxW, boxH);
        if (messageIcon != null) {
            messageIcon.draw(g, boxX + 6, boxY + boxH - 25);
            x += 15;
        }
        g.setColor(255, 255, 255);
        for (int i = 0; i < maxLines; i++) {
            w = 0;
            len = 0;
            while (ci + len < chars) {
                w += font.charWidth(message.charAt(ci + len));
                // The available width is the frame's inner right edge minus x. The character that
                // would fill it is left for the next line, and rows after the text ends draw empty
                // strings.
                if (w >= boxX + boxW - 5 - x) {
                    break;
                }
                len++;
            }
            g.drawString(message.substring(ci, ci + len), x, y, Graphics.TOP | Graphics.LEFT);
            ci += len;
            y += font.getHeight() + 4;
        }
        charsShown = ci;
    }

    /**
     * Draws a filled box with a double border. One corner image is drawn four times with mirroring
     * and rotation, so it supplies all four corners, and its width and height set where the
     * straight edges start.
     */
    public void drawFrame(Graphics g, int left, int top, int w, int h) {
        // Clipping to the frame keeps the corner images and border lines inside it; the
        // full-screen clip is restored at the end so later drawing is unaffected.
        g.setClip(left, top, w, h);
        int corner = cornerImage.getWidth();
        int edge = cornerImage.getHeight();
        g.setColor(4934469);
        g.fillRect(left, top, w, h);
        // border lines
        g.setColor(14518352);
        g.drawLine(left + corner, top, left + w - corner - 1, top);
        g.drawLine(left + corner, top + edge - 3, left + w - corner - 1, top + edge - 3);
        g.drawLine(left + corner, top + h - 1 - edge + 3, left + w - corner - 1, top + h - 1 - edge + 3);
        g.drawLine(left + corner, top + h - 1, left + w - corner - 1, top + h - 1);

        // Three-pixel side bands run between the top and bottom corner images, with a lighter line
        // just inside them.
        g.drawLine(left + 1, top + edge, left + 1, top + h - edge - 1);
        g.drawLine(left + 2, top + edge, left + 2, top + h - edge - 1);
        g.drawLine(left + 3, top + edge, left + 3, top + h - edge - 1);
        g.drawLine(left + w - 4, top + edge, left + w - 4, top + h - edge - 1);
        g.drawLine(left + w - 3, top + edge, left + w - 3, top + h - edge - 1);
        g.drawLine(left + w - 2, top + edge, left + w - 2, top + h - edge - 1);

        // inner lines
        g.setColor(16769168);
        g.drawLine(left + 4, top + edge, left + 4, top + h - edge - 1);
        g.drawLine(left + w - 5, top + edge, left + w - 5, top + h - edge - 1);
        DirectGraphics d = DirectUtils.getDirectGraphics(g);
        d.drawImage(cornerImage, left, top, Graphics.TOP | Graphics.LEFT, 0);
        d.drawImage(cornerImage, left + w - corner, top, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_HORIZONTAL);
        d.drawImage(cornerImage, left, top + h - edge, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_VERTICAL);
        d.drawImage(cornerImage, left + w - corner, top + h - edge, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.ROTATE_180);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The left label sits 2 px from the left edge and the right label is right-aligned 2 px from
     * the right edge, both fontHeight+3 above the bottom. A null label is skipped.
     */
    public void drawSoftKeys(Graphics g, String left, String right, int color) {
        g.setColor(color);
        if (left != null) {
            g.drawString(left, 2, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, screenWidth - font.stringWidth(right) - 2, screenHeight - fontHeight - 3,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Blocks the caller, repainting every 30 ms until onKeyPressed leaves STATE_MESSAGE. It must
     * therefore not run on the thread that delivers key events, or it never returns.
     */
    public int showMessageBox(String message, int x, int y, int w, int h, SpriteAnimation messageIcon) {
        this.message = message;
        boxX = x;
        this.boxY = y;
        boxW = w;
        boxH = h;
        this.messageIcon = messageIcon;
        state = STATE_MESSAGE;
        while (state == STATE_MESSAGE) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(0x1e);
        }
        this.message = null;
        keyAction = 0;
        return charsShown;
    }

    /**
     * Box height is 3*(font+8), which fits three wrapped lines (see drawMessage).
     */
    public int showWait(String message) {
        showMessageBox(message, screenWidth / 16, screenHeight / 2 - screenHeight / 12, screenWidth * 7 / 8, (font.getHeight() + 8) * 3, null);
        return 0;
    }

    /**
     * Height font+12 gives (font+4)/(font+4) = 1 line, so text wider than the fixed 106 px is cut
     * off.
     */
    public int showCenteredMessage(String message) {
        int w = 106;
        showMessageBox(message, screenWidth / 2 - w / 2, screenHeight / 2 - screenHeight / 12, w, font.getHeight() + 12, null);
        return 0;
    }

    /**
     * Blocks until the list is confirmed or cancelled and returns the chosen index, or -1 on
     * cancel. It clears message and noCancel so they do not carry over to the next menu.
     */
    public int showMenu(String[] items, int left, int top, int w, int h) {
        this.items = items;
        itemCount = this.items.length;
        selectedIndex = 0;
        boxX = left;
        boxY = top;
        boxW = w;
        boxH = h;
        canvas.repaint();
        canvas.serviceRepaints();
        state = STATE_LIST;
        while (state == STATE_LIST) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(0x1e);
        }
        this.items = null;
        message = null;
        noCancel = false;
        keyAction = 0;
        return selectedIndex;
    }

    /**
     * Paints image0 once as a plain full-screen image, then switches to the image list that keeps
     * the picture with the selected item's label below it.
     */
    public int showImageMenu(String[] items, Image image0, Image image1, Image image2) {
        this.items = items;
        itemCount = this.items.length;
        selectedIndex = 0;
        image = image0;
        state = STATE_IMAGE;
        canvas.repaint();
        canvas.serviceRepaints();
        state = STATE_IMAGE_LIST;
        while (state == STATE_IMAGE_LIST) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(0x1e);
        }
        image = null;
        bgImage = null;
        frameImage = null;
        keyAction = 0;
        this.items = null;
        return selectedIndex;
    }

    /**
     * Does not block and takes no input: it forces one synchronous paint of a one-line box and
     * then clears state, so key presses between calls are ignored.
     */
    public void showProgress(String message) {
        state = STATE_PROGRESS;
        this.message = message;
        boxX = screenWidth / 10;
        boxY = screenHeight / 2 - fontHeight / 2;
        boxW = screenWidth * 4 / 5;
        boxH = fontHeight + 12;
        messageIcon = null;
        canvas.repaint();
        canvas.serviceRepaints();
        state = 0;
        keyAction = 0;
        this.message = null;
    }

    /**
     * Blocks until the cancel key clears STATE_TEXT_SCROLL and returns the first visible line at
     * that moment.
     */
    public int showText(String[] scrollLines) {
        lines = scrollLines;
        selectedIndex = 0;
        state = STATE_TEXT_SCROLL;
        while (state == STATE_TEXT_SCROLL) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(0x1e);
        }
        lines = null;
        keyAction = 0;
        return selectedIndex;
    }

    /**
     * Example with isoOrigin 5: iso (48, 24) gives x = (48-48+120)/24 = 5 and y = (48+48)/24 = 4.
     * Integer division drops remainders, so only multiples line up exactly.
     */
    public int[] isoToScreen(int[] iso) {
        int[] screen = new int[2];
        screen[0] = ((iso[1] << 1) - iso[0] + isoOrigin * isoDivisor) / isoDivisor;
        screen[1] = ((iso[1] << 1) + iso[0]) / isoDivisor;
        return screen;
    }

    /**
     * Same formula as isoToScreen, but it writes into the caller's array instead of allocating
     * one.
     */
    public void isoToScreenInto(int iso0, int iso1, int[] screen) {
        screen[0] = ((iso1 << 1) - iso0 + isoOrigin * isoDivisor) / isoDivisor;
        screen[1] = ((iso1 << 1) + iso0) / isoDivisor;
    }

    /**
     * Inverse of isoToScreen: screen (5, 4) with isoOrigin 5 gives iso0 = 12*(5+4-5) = 48 and iso1
     * = 6*(5+4-5) = 24, which is the example above.
     */
    public int[] screenToIso(int[] screen) {
        int[] iso = new int[2];
        iso[0] = 12 * (isoOrigin + screen[1] - screen[0]);
        iso[1] = 6 * (screen[0] + screen[1] - isoOrigin);
        return iso;
    }

    // fills a rectangle with a 4444 ARGB colour, row by row
    protected void fillTranslucent(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // Alpha goes in the top 4 bits and color's low 12 bits supply 4 bits each of red, green
        // and blue, so alpha is meant to be 0–15. One row of pixels is built once and drawn h
        // times, one line lower each time.
        short[] pixels = new short[w];
        for (int j = 0; j < w; j++) {
            pixels[j] = (short) ((alpha << 12) + (color & 0xfff));
        }
        for (int i = 0; i < h; i++) {
            DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, w, x, y + i, w, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * The table entry in pakData is treated as rows of byteSize bytes, each split into
     * little-endian values of elementSize bytes. Example: byteSize 6, elementSize 2, index 3 skips
     * 18 bytes and returns three values; bytes beyond a whole number of elements are ignored.
     */
    public int[] getTableRow(int entry, int index, int byteSize, int elementSize) {
        int[] table = null;
        InputStream in = openAt(pakData, entry);
        readLittleEndian(in, 2);
        try {
            table = new int[byteSize / elementSize];
            in.skip(index * byteSize);
            for (int i = 0; i < byteSize / elementSize; i++) {
                table[i] = readLittleEndian(in, elementSize);
            }
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Strings are stored back to back in readUTF form with no index, so the earlier ones are read
     * and thrown away; cost grows with index.
     */
    public String readStringAt(int entry, int index) {
        String value = null;
        InputStream in = openAt(pakData, entry);
        readLittleEndian(in, 2);
        try {
            for (int i = 0; i < index; i++) {
                readUtf(in);
            }
            value = readUtf(in);
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return value;
    }

    // reads bits LSB first; cursor holds the byte index and the bit index
    protected int readBits(byte[] data, int[] cursor, int bits) {
        // Example: byte 0x06 read 3 bits from bit 0 gives bits 0, 1, 1, which is 6. Past the end
        // of data the loop stops and the missing high bits stay 0.
        int value = 0;
        byte bit = 0;
        for (int i = 0; i < bits; i++) {
            if (cursor[0] < 0 || cursor[0] >= data.length) {
                break;
            }
            bit = (byte) (data[cursor[0]] >> cursor[1] & 1);
            value |= bit << i;
            cursor[1]++;
            if (cursor[1] >= 8) {
                cursor[0]++;
                cursor[1] = 0;
            }
        }
        return value;
    }

    // LZSS: a 1-bit flag, then either a literal byte or a 4-bit length and a 12-bit offset
    protected byte[] decompressLzss(byte[] src) {
        // mask is the 12-bit window size, 4095.
        byte flag = 0;
        int[] cursor = new int[2];
        int outLen = 0;
        int pos = 0;
        int offset = 0;
        int mask = 4095;
        // Input that is too short still yields a 32-byte zeroed buffer, so callers always get
        // something to wrap in a stream.
        if (src == null || src.length < 2) {
            return new byte[32];
        }
        // The first two bytes give the unpacked length, little-endian, and the bit stream starts
        // at byte 2.
        int srcLen = src[pos] & 255 | (src[pos + 1] & 255) << 8;
        // The 32 spare bytes leave room for a final match that runs past the stated length; the
        // buffer is returned without trimming.
        byte[] out = new byte[srcLen + 32];
        cursor[0] += 2;
        while (outLen < srcLen) {
            if (cursor[0] >= src.length) {
                break;
            }
            flag = (byte) readBits(src, cursor, 1);
            if (flag == 0) {
                out[outLen] = (byte) readBits(src, cursor, 8);
                outLen++;
                continue;
            }
            // Matches copy 2 to 17 bytes, since the 4-bit field is stored minus 2.
            pos = readBits(src, cursor, 4) + 2;
            offset = readBits(src, cursor, 12);
            // Up to 4095 bytes of output the offset is an absolute position; after that it is
            // relative to the window start. Example: outLen 5000 and offset 100 give from =
            // 5000-4095+100 = 1005.
            int from = (outLen <= mask) ? offset : outLen - mask + offset;
            // A match that would read or write outside the buffer ends decoding, and the output
            // produced so far is returned.
            if (from < 0 || from + pos > out.length || outLen + pos > out.length) {
                break;
            }
            // byte by byte, so a copy that overlaps its own output repeats the bytes just written
            for (int k = 0; k < pos; k++) {
                out[outLen + k] = out[from + k];
            }
            outLen += pos;
        }
        return out;
    }
}
