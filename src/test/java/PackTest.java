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

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/pack-server" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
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
        game = Phone.playToTheChiefsBattle();
        Phone.fight();
        Phone.readDialogsUntil("free play", Phone::freePlay);
        Phone.hold(Phone.DOWN, "the road north", () -> game.ui.state == GameUi.STATE_MESSAGE);
        Phone.readDialogsUntil("the save offer", () -> game.ui.state == GameUi.STATE_LIST);
    }

    static int downRecords() throws Exception {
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
        Phone.choose(0);
        Phone.await("the save", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("存档成功", game.ui.message);
        assertPackStoryRuns();
    }

    @Test
    public void b_continuingThePackSaveDownloadsThePackAgainAndRunsScript101() throws Exception {
        RecordStore.deleteRecordStore("down");
        Phone.choose(1);
        Phone.await("the notice", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("存档所在的资源包需要重新下载", game.ui.message);
        assertPackStoryRuns();
    }

    @Test
    public void c_aFailedDownloadOffersARetryOrLeave() throws Exception {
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
