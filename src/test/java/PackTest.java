/*
 * Plays past the chief to the pack offer and lets the game download a pack over HTTP from a local
 * server built on stubs/pack-server. It then checks that the story continues on map 20 and returns
 * to the title. The tests run in name order and share game and the server. a saves and downloads.
 * b deletes the down store and continues that save. c does the same with a pack grown past 32 KB.
 * d unpacks bytes with the game's decompressor. e stops the server and takes the failure path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Script 188 and the resource server stand-in (stubs/pack-server), reached through the gateway setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PackTest {
    static HttpServer server;
    static GameCanvas game;
    /** Served in place of the files when set. */
    static byte[] pack;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the one picked is written into the gateway
        // property once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/pack-server" + exchange.getRequestURI().getPath());
            // A set pack answers every path. Otherwise the file under stubs/pack-server at the
            // request path is served, and an empty body becomes a 404 sent with length -1, meaning
            // no body.
            byte[] body = pack != null ? pack : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("gateway", "127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A new game played through the village to the road north, where script 4 reaches 188. */
    static void playToThePackOffer() {
        // Wins the chief's battle, then holding DOWN reaches the road north, whose messages lead
        // to the list that offers the save.
        game = Phone.playToTheChiefsBattle();
        Phone.fight();
        Phone.readDialogsUntil("free play", Phone::freePlay);
        Phone.hold(Phone.DOWN, "the road north", () -> game.ui.state == GameUi.STATE_MESSAGE);
        Phone.readDialogsUntil("the save offer", () -> game.ui.state == GameUi.STATE_LIST);
    }

    static int downRecords() throws Exception {
        // Opening with create set to true turns a deleted store into an empty one, so the count
        // after a delete is 0 rather than an exception.
        RecordStore down = RecordStore.openRecordStore("down", true);
        int n = down.getNumRecords();
        down.closeRecordStore();
        return n;
    }

    /** Map 20 with the pack's unit, scenery and music, then the ending back to the title. */
    static void assertPackStoryRuns() throws Exception {
        Phone.readDialogsUntil("the stranger on map 20",
                () -> game.ui.state == GameUi.STATE_MESSAGE && game.ui.message.startsWith("神秘人"));
        assertEquals(20, game.chapter);
        // Six records in the down store and saved flag 2 mark the installed pack; the sheet index
        // 8, scenery image 61 and track 4 are checked as the pack's.
        assertEquals(6, downRecords());
        assertEquals(2, game.ui.readSavedFlag());
        assertEquals("the pack's sprite sheet", 8, Phone.units()[2][0].imageIndex);
        assertNotNull("the pack's scenery", ((Image[]) Phone.get("itemImages"))[61]);
        Phone.await("the pack's music", () -> Phone.playing(4));
        Phone.readDialogsUntil("the ending's title", () -> Phone.atTitle(game));
    }

    @Test
    public void a_thePackDownloadsAndTheStoryGoesOnInItsMap() throws Exception {
        playToThePackOffer();
        // Entry 0 saves first, and the download follows the save message.
        Phone.choose(0);
        Phone.await("the save", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("存档成功", game.ui.message);
        assertPackStoryRuns();
    }

    @Test
    public void b_continuingThePackSaveDownloadsThePackAgainAndRunsScript101() throws Exception {
        // With the stored pack removed, continuing from title entry 1 must fetch it again, and the
        // game says so first.
        RecordStore.deleteRecordStore("down");
        Phone.choose(1);
        Phone.await("the notice", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("存档所在的资源包需要重新下载", game.ui.message);
        assertPackStoryRuns();
    }

    @Test
    public void c_aPackPast32KbInstalls() throws Exception {
        byte[] file = Files.readAllBytes(new File("stubs/pack-server/hero4/res/2.src4").toPath());
        // A gap after the five distances moves every record past offset 32767.
        int gap = 33000;
        pack = new byte[file.length + gap];
        System.arraycopy(file, 0, pack, 0, 10);
        System.arraycopy(file, 10, pack, 10 + gap, file.length - 10);
        for (int k = 0; k < 5; k++) {
            // Each distance is read little-endian, raised by the gap and written back; e.g. a
            // distance of 10 becomes 33010, past the 32767 that a signed short can hold.
            int distance = (file[2 * k] & 0xff | (file[2 * k + 1] & 0xff) << 8) + gap;
            pack[2 * k] = (byte) distance;
            pack[2 * k + 1] = (byte) (distance >> 8);
        }
        RecordStore.deleteRecordStore("down");
        Phone.choose(1);
        Phone.await("the notice", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertPackStoryRuns();
        // Cleared so that the tests after this one are served the files again.
        pack = null;
    }

    @Test
    public void d_anLzssCopyOverlappingItsOutputRepeatsTheBytesJustWritten() {
        // Unpacked length 6: the literal 'a', then 5 bytes copied from position 0.
        byte[] packed = {6, 0, (byte) 0xc2, 0x0e, 0, 0};
        // Only the first six bytes of the result are compared.
        assertEquals("aaaaaa", new String(game.ui.decompressLzss(packed), 0, 6));
    }

    @Test
    public void e_aFailedDownloadOffersARetryOrLeave() throws Exception {
        // With no stored pack and the server stopped the download fails. The message leads to a
        // list whose entry 1 returns to the title, and the saved flag then reads 0, not the 2 that
        // follows an install.
        RecordStore.deleteRecordStore("down");
        server.stop(0);
        playToThePackOffer();
        Phone.choose(1);
        Phone.await("the failure", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertTrue(game.ui.message.startsWith("连接服务器失败"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("retry or leave", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.choose(1);
        Phone.await("the title", () -> Phone.atTitle(game));
        assertEquals(0, game.ui.readSavedFlag());
    }
}
