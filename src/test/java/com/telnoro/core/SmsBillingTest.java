package com.telnoro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import billing.BillingServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsBillingTest {

    private static final String UNICOM_IMSI = "460010000000001";

    private final List<Integer> results = new ArrayList<Integer>();
    private final ResultCallback callback = new ResultCallback() {
        public void onResult(int result) {
            results.add(result);
        }
    };
    private BillingServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sim(UNICOM_IMSI, TelephonyManager.SIM_STATE_READY);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        BillingServer.stop();
    }

    private void sim(String imsi, int state) {
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(imsi);
        shadowOf(tm).setSimState(state);
    }

    /** As BillingChannel.launchConfirm does; the confirmation dialog comes up. */
    private View buy() {
        SmsBilling.getInstance().setSimCheckDone(true);
        SmsBilling.getInstance().initialize(game, "10000001", "010-00000000", "7", "Gold", "6", "shop", callback);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
    }

    private static void tap(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The platform's answer to the SMS's sent-intent. */
    private void deliver(TextSmsParams sms, int resultCode) {
        Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
        game.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean listening() {
        return !shadowOf(game.getApplication()).getReceiversForIntent(new Intent("com.infinit.multimodebilling.sms")).isEmpty();
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(game.getFilesDir(), "smsSdkLog.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void confirmSendsTheSmsAndItsSentOkIsSuccess() {
        tap(buy());

        assertTrue(listening());
        TextSmsParams sms = lastSms();
        assertEquals("10690000000", sms.getDestinationAddress());
        // command, channel, the manifest's cpId, the item, premessable.txt, trailer, "105", IMSI, time
        assertTrue(sms.getText(), sms.getText().matches("00" + "00000000" + "20000002" + "7" + "30000003" + "0" + "105" + UNICOM_IMSI + "\\d{14}"));
        assertTrue(results.isEmpty());

        deliver(sms, Activity.RESULT_OK);
        assertEquals(List.of(1), results);
        assertTrue(!listening());
    }

    @Test
    public void landscapeGameGetsTheLandscapeDialog() {
        game.setRequestedOrientation(0);
        View confirm = buy();

        assertTrue(ShadowDialog.getLatestDialog() instanceof LandscapeDialog);
        tap(confirm);
        assertEquals("10690000000", lastSms().getDestinationAddress());
    }

    @Test
    public void anotherSentCodeIsFailureWithTheSimMessage() {
        tap(buy());

        deliver(lastSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(List.of(2), results);
        assertEquals("支付失败，请确保您的联通卡插入卡槽1中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerFor10SecondsIsSuccess() {
        tap(buy());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(1), results);
        assertTrue(!listening());
    }

    @Test
    public void cancelReportsCancel() {
        buy();
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2));

        assertEquals(List.of(4), results);
        assertNull(lastSms());
    }

    @Test
    public void refusedWithoutUnicomSimReadySimOrConfig() throws Exception {
        sim(null, TelephonyManager.SIM_STATE_ABSENT);
        tap(buy());
        assertTrue(log().contains("S45:状态检测失败，配置文件错误"));

        sim("460001234567890", TelephonyManager.SIM_STATE_READY);
        tap(buy());
        assertTrue(log().contains("S44:状态检测失败,非LT卡"));

        sim(UNICOM_IMSI, TelephonyManager.SIM_STATE_NOT_READY);
        tap(buy());
        assertTrue(log().contains("S42:状态检测失败,卡不可用"));

        sim(UNICOM_IMSI, TelephonyManager.SIM_STATE_READY);
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData.remove("cpId");
        tap(buy());

        assertEquals(List.of(2, 2, 2, 2), results);
        assertNull(lastSms());
        assertTrue(!listening());
    }

    @Test
    public void logUploadsOnlyWhileTheNetworkIsUp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        sim(null, TelephonyManager.SIM_STATE_ABSENT);
        tap(buy());
        assertEquals(List.of(2), results);
        assertNull(server.await("/log-app/sendLog", 300));

        shadowOf(cm).setActiveNetworkInfo(up);
        sim(UNICOM_IMSI, TelephonyManager.SIM_STATE_READY);
        buy();

        BillingServer.Request upload = server.await(r -> r.form.containsKey("log"), 5000);
        assertNotNull(upload);
        assertTrue(upload.form.get("log").contains("S45:状态检测失败，配置文件错误"));
        assertEquals(UNICOM_IMSI, upload.form.get("imsi"));
        assertEquals("OK", upload.answer);
    }
}
