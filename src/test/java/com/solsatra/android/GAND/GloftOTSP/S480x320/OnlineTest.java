package com.solsatra.android.GAND.GloftOTSP.S480x320;

import static com.solsatra.android.GAND.GloftOTSP.S480x320.TestScreen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.gl.mul.billing.CdKeyInputDialog;
import com.gl.mul.billing.ExchangeSuccessDialog;
import com.solsatra.android.screen.ResourcePath;
import game.engine.graphics.ScreenTransform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import online.OnlineServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The S480x320 game's online session with the game's server's stand-in: the CD-key exchange from
 * the key dialog to the grant, its refusals and the network failure, and a visit to a friend's city;
 * and the HTTP, JSON and stream helpers beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class OnlineTest
{
    private static final String NETWORK_FAILED = "网络连接失败，请稍后再试！";
    private GloftOTSP app;
    private OnlineServer server;

    @Before
    public void setUp() throws Exception
    {
        ResourcePath.prefix = "480x320/";
        ScreenTransform.setViewport(0, 0, 480, 320);
        GloftOTSP.engine = null;
        server = OnlineServer.start();
    }

    @After
    public void tearDown()
    {
        OnlineServer.stop();
        CanvasState.stopAllSounds();
        ScreenTransform.setViewport(0, 0, 0, 0);
        ResourcePath.prefix = "";
    }

    /** The game as GloftOTSP starts it, in a session of its own, once its log-in is answered. */
    private void start()
    {
        app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
        // Each engine in this process gets the session a new process would start with.
        BillingHelper.init(true);
        if (server != null)
        {
            await(BillingClient::isReady);
        }
    }

    /** Runs the game for 10 ms, and gives the server, which answers in real time, 5 ms. */
    private static void step()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try
        {
            Thread.sleep(5);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition)
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            step();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int id(String name)
    {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Types the key into the key dialog the game shows and taps OK. */
    private void enterKey(String key)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CdKeyInputDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(id("txt_input"))).setText(key);
        dialog.findViewById(id("btn_OK")).performClick();
    }

    @Test
    public void aRegisteredKeyIsExchangedAndGrantedOnConfirmation()
    {
        server.registerKey("GIFT-2024", "resource 1 50\nitem 12 1253 1");
        start();
        int gems = CanvasState.countOf(1);

        tapChoice(app, "Menu");
        tapChoice(app, "Enter a key");
        enterKey("GIFT-2024");
        assertTrue(BillingHelper.waiting);
        boolean boxShown = false;
        for (int i = 0; i < 500 && BillingHelper.waiting; i++)
        {
            step();
            // The box, with its text's second and third characters (not ASCII) drawn in the game's font
            Bitmap screen = shot(app);
            int[] text = new int[24 * 12];
            screen.getPixels(text, 0, 24, 212, 146, 24, 12);
            boxShown |= screen.getPixel(165, 125) == 0xFFFFCC33 && IntStream.of(text).anyMatch(c -> c != 0xFFFFCC33);
        }
        assertTrue(boxShown);
        assertEquals("GIFT-2024", server.received().get(server.received().size() - 1).query.get("key"));

        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success instanceof ExchangeSuccessDialog && success.isShowing());
        assertEquals(gems, CanvasState.countOf(1));
        success.findViewById(id("btn_success")).performClick();
        assertEquals(gems + 50, CanvasState.countOf(1));
        assertTrue(CanvasState.inventoryIndex(1253) >= 0);
        assertTrue(new File(app.getFilesDir(), "city.sav").exists());
    }

    @Test
    public void anUnknownKeyAndAnEmptyOneGetTheServersRefusalAndNothing()
    {
        start();
        int[] held = CanvasState.committed.clone();
        for (String key : new String[]{"NOT-A-KEY", ""})
        {
            BillingHelper.showDialog();
            enterKey(key);
            await(() -> !BillingHelper.waiting);
            assertEquals(key, server.received().get(server.received().size() - 1).query.get("key"));
            assertEquals(OnlineServer.REFUSED, ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog() instanceof CdKeyInputDialog);
            ShadowToast.reset();
        }
        assertArrayEquals(held, CanvasState.committed);
    }

    @Test
    public void withTheServerDownAKeyGetsTheNetworkFailureMessage()
    {
        OnlineServer.stop();
        server = null;
        start();
        await(() -> !BillingHelper.networkOk);
        int gems = CanvasState.countOf(1);

        BillingHelper.showDialog();
        enterKey("GIFT-2024");
        await(() -> NETWORK_FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BillingHelper.waiting);
        assertFalse(BillingHelper.networkOk);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CdKeyInputDialog);
        assertEquals(gems, CanvasState.countOf(1));
    }

    @Test
    public void theAccountTokensGeneratorDrawsEveryKindOfNumberFromItsSeed()
    {
        SHA1Random first = new SHA1Random();
        SHA1Random second = new SHA1Random();
        // Seeded with more than the clock, a generator draws numbers of every kind of its own
        second.setSeed(29L);
        assertNotEquals(first.nextInt(1 << 30), second.nextInt(1 << 30));
        assertNotEquals(first.nextLong(), second.nextLong());
    }

    @Test
    public void aVisitShowsTheFriendsCityUnsavedAndComesHome()
    {
        start();
        int homeBuildings = buildingCount();

        tapChoice(app, "Menu");
        tapChoice(app, "Visit a friend");
        assertTrue(BillingHelper.waiting);
        await(() -> !CanvasState.isHomeCity());
        assertFalse(BillingHelper.waiting);
        assertEquals(6, buildingCount());
        // A save while away (exitGame's, say) leaves the home city's.
        CanvasState.saveData();

        // Away, the bar shows only Menu, and the menu goes home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, CanvasState.choiceCount);
        tapChoice(app, "Menu");
        tapChoice(app, "Go home");
        assertTrue(CanvasState.isHomeCity());
        assertEquals(homeBuildings, buildingCount());
    }

    /**
     * BillingClient's HttpFetcher on an address with no path, on a posted text that isn't ASCII, and
     * on a request started as soon as the one before was cancelled, the old run not yet ended.
     */
    @Test
    public void theFetcherTakesAHostAloneAWholeTextAndANewRequestAfterACancel()
    {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.startGet("http://online.examplegames.example:8080", "");
        await(() -> fetcher.failed);
        assertEquals(404, fetcher.responseCode);

        fetcher.startPost("http://online.examplegames.example:8080/login", "\u90bb\u5c45");
        await(() -> fetcher.responseBody != null);
        assertEquals("b=\u90bb\u5c45", server.received().get(server.received().size() - 1).body);

        // The old run's last step, its cancel, waits for the fetcher until the new one is started.
        synchronized (fetcher)
        {
            fetcher.startGet("http://online.examplegames.example:8080/", "login");
            await(() -> fetcher.responseBody != null);
            fetcher.cancel();
            fetcher.startGet("http://online.examplegames.example:8080/", "login");
        }
        await(() -> fetcher.responseBody != null || fetcher.failed);
        assertEquals("OK\n", fetcher.responseBody);
    }

    /** JsonObject on a text printed over lines, with escapes in a key and in a value. */
    @Test
    public void jsonOverLinesAndWithEscapesReadsAsWritten()
    {
        JsonObject json = new JsonObject("{\"na\\\"me\": \"say \\\"hi\\\"\\n\",\n \"cities\": [\n  {\"id\": \"1\"},\n  \"home\"\n ]\n}");
        assertEquals("say \"hi\"\n", json.get("na\"me"));
        Object[] cities = (Object[]) json.get("cities");
        assertEquals(2, cities.length);
        assertEquals("1", ((JsonObject) cities[0]).get("id"));
        assertEquals("home", cities[1]);
    }

    /** The framed reader on a stream that gives a byte a read and ends inside its second message. */
    @Test
    public void aFramedReaderTakesHeadersByTheByteAndStopsInACutMessage()
    {
        InputStream stream = new ByteArrayInputStream(new byte[]{0, 3, 'a', 'b', 'c', 0, 5, 'd'})
        {
            @Override
            public int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Vector received = new Vector();
        StreamConnection owner = new StreamConnection(null, true);
        MessageReader reader = new MessageReader(owner, stream, received, true, owner);
        reader.running = true;
        reader.run();
        assertEquals(1, received.size());
        assertArrayEquals("abc".getBytes(), (byte[]) received.get(0));
    }
}
