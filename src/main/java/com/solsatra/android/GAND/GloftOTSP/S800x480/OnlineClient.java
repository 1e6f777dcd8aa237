package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.os.Handler;
import android.os.Looper;

import app.ui.popup.MessagePopup;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;

/**
 * The client of the game's server (S480's BillingClient): the account SessionManager sets up, the
 * log-in, the CD-key exchange and a friend's city. Each request runs on its own HttpDownloader; a
 * poll on the main looper hands the answer on. The server answers "OK" or "FAIL" on the first line
 * and the rest below it. Any answer sets SessionManager.networkAvailable, a request without one
 * clears it; the end of a request the user made clears SessionManager.loading.
 */
final class OnlineClient {
    /** The game's server; the hosts file of the runs and tests points it at this machine. */
    private static final String SERVER = "http://online.examplegames.example:8080/";

    private static final int LOGIN = 0;
    private static final int EXCHANGE = 1;
    private static final int CITY = 2;

    private static String gameId, channelId, version, region, platform;
    private static String accountName, token, nickname, deviceId;
    private static boolean loggedIn;
    private static Handler handler;
    /** The requests out: {HttpDownloader, kind, argument}. */
    private static final Vector pending = new Vector();

    private static final Runnable poll = new Runnable() {
        public void run() {
            for (int i = 0; i < pending.size(); ) {
                Object[] request = (Object[]) pending.elementAt(i);
                HttpDownloader downloader = (HttpDownloader) request[0];
                if (downloader.result != null || downloader.finished) {
                    pending.removeElementAt(i);
                    answer(((Integer) request[1]).intValue(), (String) request[2], downloader.result);
                } else {
                    i++;
                }
            }
            if (!pending.isEmpty()) {
                handler.postDelayed(this, 50L);
            }
        }
    };

    static void setGameId(String id) {
        gameId = id;
    }

    static void setChannelId(String id) {
        channelId = id;
    }

    static void setVersion(String v) {
        version = v;
    }

    static void setRegion(String r) {
        region = r;
    }

    static void setPlatform(String p) {
        platform = p;
    }

    static void setAccountName(String name) {
        accountName = name;
    }

    static void setToken(String t) {
        token = t;
    }

    static void setNickname(String name) {
        nickname = name;
    }

    static void setDeviceId(String id) {
        deviceId = id;
    }

    static boolean isLoggedIn() {
        return loggedIn;
    }

    /** A new anonymous account name. */
    static String generateAccountName() {
        return "android" + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }

    /** The account's token: SHA-1 of the name, game and channel, in hex. */
    static String generateToken(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((name + gameId + channelId).getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hex.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Starts the session anew: not logged in until the server says so. */
    static void connect() {
        loggedIn = false;
    }

    /** Logs the account in; the answer tells whether the server is there. */
    static void refreshState() {
        send(LOGIN, null, "login?game=" + encode(gameId) + "&channel=" + encode(channelId)
                + "&version=" + encode(version) + "&region=" + encode(region)
                + "&platform=" + encode(platform) + "&account=" + encode(accountName)
                + "&token=" + encode(token) + "&nickname=" + encode(nickname)
                + "&device=" + encode(deviceId));
    }

    /** Asks the server to exchange a CD key. */
    static void sendRequest(String key) {
        send(EXCHANGE, key, "exchange?account=" + encode(accountName) + "&token=" + encode(token)
                + "&key=" + encode(key));
    }

    /** Asks the server for a friend's city. */
    static void requestCity(String friend) {
        send(CITY, friend, "city?account=" + encode(accountName) + "&token=" + encode(token)
                + "&friend=" + encode(friend));
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void send(int kind, String argument, String query) {
        HttpDownloader downloader = new HttpDownloader();
        downloader.requestGet(SERVER, query);
        pending.addElement(new Object[] {downloader, Integer.valueOf(kind), argument});
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 50L);
    }

    private static void answer(int kind, String argument, String text) {
        if (kind != LOGIN) {
            SessionManager.loading = false;
        }
        if (text == null) {
            // No answer: the network is down. A request the user made shows SessionManager's
            // failure message, which also logs in again.
            SessionManager.networkAvailable = false;
            if (kind == LOGIN) {
                loggedIn = false;
            } else {
                SessionManager.showRetry(argument);
            }
            return;
        }
        SessionManager.networkAvailable = true;
        int end = text.indexOf('\n');
        boolean ok = (end < 0 ? text : text.substring(0, end)).trim().equals("OK");
        String body = end < 0 ? "" : text.substring(end + 1);
        if (kind == LOGIN) {
            loggedIn = ok;
        } else if (!ok) {
            new MessagePopup(body.trim());
        } else if (kind == EXCHANGE) {
            SessionManager.showDialog(body);
        } else {
            GameCore.enterFriendCity(body);
        }
    }
}
