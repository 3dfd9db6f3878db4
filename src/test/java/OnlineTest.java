import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The network tasks, started with GameScreen.startNetworkTask, against the score server stand-in. */
public class OnlineTest {

    private static final String PASSWORD = "secret";
    private static int port;

    @BeforeClass
    public static void startServerAndGame() throws IOException {
        port = ScoreServer.start(0).getAddress().getPort();
        Emulator.start();
        Emulator.waitUntil(() -> GameScreen.screenState == 1 && GameMenu.currentScreen == 9);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.MAIN);
    }

    @Before
    public void online() {
        useServer(port);
    }

    /** Turns online play on with the server on port p. */
    private static void useServer(int p) {
        MathUtil.setProperty("HCOC", "true");
        MathUtil.setProperty("HCPORT", "" + p);
        Audio.init();
        Network.session = null;
    }

    /** Runs task type for the account name (password given) and waits for the screen it ends on. */
    private static void task(int type, String name, String password) {
        Level.current.accountName = name;
        Level.current.accountPassword = password;
        GameScreen.startNetworkTask(type, false);
        Emulator.waitUntil(() -> GameMenu.currentScreen != GameMenu.CONNECTING && GameMenu.title != null);
        World.sleep(100);
    }

    private static void register(String name) {
        Audio.registering = true;
        task(0, name, PASSWORD);
        Audio.registering = false;
        assertEquals(GameMenu.SIGNED_IN, GameMenu.currentScreen);
    }

    @Test
    public void logInAfterRegisteringAndAWrongPasswordIsRefused() {
        register("Ann");
        task(0, "Ann", "wrong");
        assertEquals(MathUtil.getProperty("ERR_2"), GameMenu.text);
        task(0, "Ann", PASSWORD);
        assertEquals(GameMenu.SIGNED_IN, GameMenu.currentScreen);
        assertEquals(MathUtil.getProperty("LOGGED_IN") + " Ann", GameMenu.text);
    }

    @Test
    public void syncedAchievementsComeBackAtLogIn() {
        register("Bob");
        task(0, "Bob", PASSWORD);
        Level.current.unsentAchievements[3] = 2;
        task(1, "Bob", PASSWORD);
        assertEquals(GameMenu.SYNCED, GameMenu.currentScreen);
        assertEquals(0, Level.current.unsentAchievements[3]);
        assertEquals(2, Level.current.syncedAchievements[3]);
        Level.current.syncedAchievements[3] = 0;
        task(0, "Bob", PASSWORD);
        assertEquals(2, Level.current.syncedAchievements[3]);
    }

    @Test
    public void aSubmittedScoreAnswersItsRanks() {
        GameMenu.soloTable = "submit";
        register("Cid");
        Level.current.triples[0].value = 300;
        task(2, "Cid", PASSWORD);
        register("Dan");
        Level.current.triples[0].value = 200;
        task(2, "Dan", PASSWORD);
        assertTrue(GameMenu.text.startsWith(MathUtil.getProperty("STATS_PLACE") + " 2 / 2."));
        assertEquals(2, Level.current.lastRank);
    }

    @Test
    public void theLeaderboardShowsTheSubmittedScore() {
        GameMenu.soloTable = "board";
        register("Eve");
        Level.current.triples[0].value = 700;
        task(2, "Eve", PASSWORD);
        task(4, "Eve", PASSWORD);
        assertEquals("1. Eve 700", GameMenu.labels[0]);
    }

    @Test
    public void badRepliesAndNoServerEndInTheirMessages() throws IOException {
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", e -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (e.getRequestURI().getPath().equals("/session")) {
                out.writeBytes("s");
            } else if (String.valueOf(e.getRequestURI().getQuery()).contains("achievements")) {
                out.writeInt(0);
                out.writeInt(16);
                out.write(new byte[3]);
            } else {
                out.writeInt(0);
                out.writeUTF("1|2");
            }
            e.sendResponseHeaders(200, bytes.size());
            e.getResponseBody().write(bytes.toByteArray());
            e.close();
        });
        bad.start();
        useServer(bad.getAddress().getPort());
        task(2, "Ann", PASSWORD);
        assertEquals(MathUtil.getProperty("ERR_BAD_REPLY"), GameMenu.text);
        task(1, "Ann", PASSWORD);
        assertEquals(MathUtil.getProperty("ERR_BAD_REPLY"), GameMenu.text);
        bad.stop(0);
        task(4, "Ann", PASSWORD);
        assertEquals(MathUtil.getProperty("ERR_NO_CONNECTION"), GameMenu.text);
    }
}
