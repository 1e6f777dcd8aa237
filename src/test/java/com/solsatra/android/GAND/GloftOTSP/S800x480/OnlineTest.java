package com.solsatra.android.GAND.GloftOTSP.S800x480;

import static com.solsatra.android.GAND.GloftOTSP.S800x480.TestScreen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.gl.mul.billing.CdKeyInputDialog;
import com.gl.mul.billing.ExchangeSuccessDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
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
 * The S800x480 game's online session with the game's server's stand-in: the CD-key exchange from
 * the key dialog to the grant, its refusals and the network failure, and a visit to a friend's city.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineTest
{
	private static final String NETWORK_FAILED = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01";
	private GloftOTSP app;
	private OnlineServer server;

	@Before
	public void setUp() throws Exception
	{
		server = OnlineServer.start();
		GloftOTSP.engine = null;
	}

	@After
	public void tearDown()
	{
		OnlineServer.stop();
	}

	/** The game as GloftOTSP starts it, in a session of its own, once its log-in is answered. */
	private void start()
	{
		app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
		// Each engine in this process gets the session a new process would start with.
		SessionManager.initSession(true);
		if (server != null)
		{
			await(OnlineClient::isLoggedIn);
		}
	}

	/** Runs the game for 10 ms, and gives the server, which answers in real time, 5 ms. */
	private static void step()
	{
		idle(10);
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
		int premium = GameCore.amountOf(1);

		tapChoice(app, "Menu");
		tapChoice(app, "Enter a key");
		enterKey("GIFT-2024");
		assertTrue(SessionManager.loading);
		boolean boxShown = false;
		for (int i = 0; i < 500 && SessionManager.loading; i++)
		{
			step();
			// The box, with its text's second and third characters (not ASCII) drawn in the game's font
			Bitmap screen = shot(app);
			int[] text = new int[20 * 16];
			screen.getPixels(text, 0, 20, 348, 220, 20, 16);
			boxShown |= screen.getPixel(270, 185) == 0xFFFFCC33 && IntStream.of(text).anyMatch(c -> c != 0xFFFFCC33);
		}
		assertTrue(boxShown);
		assertEquals("GIFT-2024", server.received().get(server.received().size() - 1).query.get("key"));

		Dialog success = ShadowDialog.getLatestDialog();
		assertTrue(success instanceof ExchangeSuccessDialog && success.isShowing());
		assertEquals(premium, GameCore.amountOf(1));
		success.findViewById(id("btn_success")).performClick();
		assertEquals(premium + 50, GameCore.amountOf(1));
		assertTrue(GameCore.indexOfItem(1253) >= 0);
		assertTrue(new File(app.getFilesDir(), "city.sav").exists());
	}

	@Test
	public void anUnknownKeyAndAnEmptyOneGetTheServersRefusalAndNothing()
	{
		start();
		int[] stock = GameCore.stock.clone();
		for (String key : new String[]{"NOT-A-KEY", ""})
		{
			SessionManager.showBillingDialog();
			enterKey(key);
			await(() -> !SessionManager.loading);
			assertEquals(key, server.received().get(server.received().size() - 1).query.get("key"));
			assertEquals(OnlineServer.REFUSED, ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowDialog.getLatestDialog() instanceof CdKeyInputDialog);
			ShadowToast.reset();
		}
		assertArrayEquals(stock, GameCore.stock);
	}

	@Test
	public void withTheServerDownAKeyGetsTheNetworkFailureMessage()
	{
		OnlineServer.stop();
		server = null;
		start();
		int premium = GameCore.amountOf(1);

		SessionManager.showBillingDialog();
		enterKey("GIFT-2024");
		await(() -> NETWORK_FAILED.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(SessionManager.loading);
		assertFalse(SessionManager.networkAvailable);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CdKeyInputDialog);
		assertEquals(premium, GameCore.amountOf(1));
	}

	@Test
	public void aRequestFinishesWithItsAnswerAndAnAddressWithoutAPathAsksForTheRoot()
	{
		HttpDownloader login = new HttpDownloader();
		login.requestGet("http://online.examplegames.example:8080/", "login");
		await(() -> login.finished);
		assertEquals("OK\n", login.result);
		HttpDownloader root = new HttpDownloader();
		root.requestGet("http://online.examplegames.example:8080", "");
		await(() -> root.finished);
		assertEquals("/", server.received().get(server.received().size() - 1).path);
		assertEquals(404, root.responseCode);
	}

	@Test
	public void aStreamThatEndsInsideAPacketEndsItsReaderQuietly() throws Exception
	{
		Vector queue = new Vector();
		Connection connection = new Connection();
		byte[] stream = {0, 2, 'O', 'K', 0, 9, 'p', 'a', 'r'};
		StreamReader reader = new StreamReader(connection, new ByteArrayInputStream(stream), queue, true, connection);
		Throwable[] thrown = new Throwable[1];
		reader.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		reader.start();
		reader.join(5000);
		assertNull(thrown[0]);
		assertEquals(1, queue.size());
		assertArrayEquals("OK".getBytes(), (byte[]) queue.elementAt(0));
	}

	@Test
	public void aVisitShowsTheFriendsCityWithoutHomeCostsAndComesHome()
	{
		start();
		int homeBuildings = buildingCount();
		Building homeStatue = find(230);

		tapChoice(app, "Menu");
		tapChoice(app, "Visit a friend");
		assertTrue(SessionManager.loading);
		await(() -> !GameCore.isHomeCity());
		assertFalse(SessionManager.loading);
		assertEquals(6, buildingCount());
		assertNotEquals(homeStatue.x, find(230).x);

		// The player helps on the friend's field: the tap costs the visit's resource 7, not the home
		// cost (resource 5), and the field opens no menu.
		idle(100);
		Building field = find(201);
		int energy = GameCore.amountOf(5);
		int visits = GameCore.amountOf(7);
		int state = field.lifeState;
		touch(app, field.screenX, field.screenY - 10);
		idle(4000);
		assertNotEquals(state, field.lifeState);
		assertEquals(energy, GameCore.amountOf(5));
		assertEquals(visits - 1, GameCore.amountOf(7));
		assertEquals(0, GameCore.menu);

		// Away, the menu goes home.
		assertFalse(GameCore.isHomeCity());
		tapChoice(app, "Menu");
		tapChoice(app, "Go home");
		assertTrue(GameCore.isHomeCity());
		assertEquals(homeBuildings, buildingCount());
		assertEquals(homeStatue.x, find(230).x);
	}

	@Test
	public void leavingTheGameDuringAVisitKeepsTheHomeCitySaved()
	{
		start();
		int homeBuildings = buildingCount();
		GameCore.visitFriend("neighbour");
		await(() -> !GameCore.isHomeCity());
		// What exitGame does in state 16 before the process ends.
		GameCore.shutdown();
		GameCore.saveGame();

		// The next process starts at home.
		GloftOTSP.engine = null;
		GameCore.mode = 0;
		start();
		assertEquals(homeBuildings, buildingCount());
	}
}
