package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.os.Handler;
import android.os.Looper;

import app.ui.popup.MessagePopup;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * The client of the game's server (S800's OnlineClient): the account BillingHelper sets up, the
 * log-in, the CD-key exchange and a friend's city. Each request runs on its own HttpFetcher; a poll
 * on the main looper hands the answer on. The server answers "OK" or "FAIL" on the first line and
 * the rest below it. Any answer sets BillingHelper.networkOk, a request without one clears it; the
 * end of a request the user made clears BillingHelper.waiting.
 */
final class BillingClient
{
    /** The game's server; the hosts file of the runs and tests points it at this machine. */
    private static final String SERVER = "http://online.examplegames.example:8080/";

    private static final int LOGIN = 0;
    private static final int EXCHANGE = 1;
    private static final int CITY = 2;

    private static String versionCode, gameId, gameVersion, region, platform;
    private static String token, encodedToken, userName, deviceId;
    private static boolean ready;
    private static Handler handler;
    /** The requests out: {HttpFetcher, kind, argument}. */
    private static final Vector pending = new Vector();

    private static final Runnable poll = new Runnable()
    {
        public void run()
        {
            for (int i = 0; i < pending.size();)
            {
                Object[] request = (Object[]) pending.elementAt(i);
                HttpFetcher fetcher = (HttpFetcher) request[0];
                if (fetcher.responseBody != null || fetcher.failed)
                {
                    pending.removeElementAt(i);
                    answer(((Integer) request[1]).intValue(), (String) request[2], fetcher.responseBody);
                }
                else
                {
                    i++;
                }
            }
            if (!pending.isEmpty())
            {
                handler.postDelayed(this, 50L);
            }
        }
    };

    static void setVersionCode(String code)
    {
        versionCode = code;
    }

    static void setGameId(String id)
    {
        gameId = id;
    }

    static void setGameVersion(String version)
    {
        gameVersion = version;
    }

    static void setRegion(String r)
    {
        region = r;
    }

    static void setPlatform(String p)
    {
        platform = p;
    }

    static void setToken(String t)
    {
        token = t;
    }

    static void setEncodedToken(String t)
    {
        encodedToken = t;
    }

    static void setUserName(String name)
    {
        userName = name;
    }

    static void setDeviceId(String id)
    {
        deviceId = id;
    }

    static boolean isReady()
    {
        return ready;
    }

    /** A new anonymous account token, from eight random bytes. */
    static String createToken()
    {
        byte[] bytes = new byte[8];
        new SHA1Random().nextBytes(bytes);
        return "android" + hex(bytes);
    }

    /** The token's encoded form: SHA-1 of the token, version code and game, in hex. */
    static String encodeToken(String value)
    {
        try
        {
            return hex(MessageDigest.getInstance("SHA-1").digest((value + versionCode + gameId).getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            out.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return out.toString();
    }

    /** Starts the session anew: not ready until the server says so. */
    static void prepare()
    {
        ready = false;
    }

    /** Logs the account in; the answer tells whether the server is there. */
    static void send()
    {
        send(LOGIN, null, "login?game=" + encode(versionCode) + "&channel=" + encode(gameId)
                + "&version=" + encode(gameVersion) + "&region=" + encode(region)
                + "&platform=" + encode(platform) + "&account=" + encode(token)
                + "&token=" + encode(encodedToken) + "&nickname=" + encode(userName)
                + "&device=" + encode(deviceId));
    }

    /** Asks the server to exchange a CD key. */
    static void submitCode(String key)
    {
        send(EXCHANGE, key, "exchange?account=" + encode(token) + "&token=" + encode(encodedToken)
                + "&key=" + encode(key));
    }

    /** Asks the server for a friend's city. */
    static void requestCity(String friend)
    {
        send(CITY, friend, "city?account=" + encode(token) + "&token=" + encode(encodedToken)
                + "&friend=" + encode(friend));
    }

    private static String encode(String value)
    {
        try
        {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void send(int kind, String argument, String query)
    {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.startGet(SERVER, query);
        pending.addElement(new Object[]{fetcher, Integer.valueOf(kind), argument});
        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 50L);
    }

    private static void answer(int kind, String argument, String text)
    {
        if (kind != LOGIN)
        {
            BillingHelper.waiting = false;
        }
        if (text == null)
        {
            // No answer: the network is down. A request the user made shows BillingHelper's
            // failure message, which also logs in again.
            BillingHelper.networkOk = false;
            if (kind == LOGIN)
            {
                ready = false;
            }
            else
            {
                BillingHelper.requestOrFail(argument);
            }
            return;
        }
        BillingHelper.networkOk = true;
        int end = text.indexOf('\n');
        boolean ok = (end < 0 ? text : text.substring(0, end)).trim().equals("OK");
        String body = end < 0 ? "" : text.substring(end + 1);
        if (kind == LOGIN)
        {
            ready = ok;
        }
        else if (!ok)
        {
            new MessagePopup(body.trim());
        }
        else if (kind == EXCHANGE)
        {
            BillingHelper.showPay(body);
        }
        else
        {
            CanvasState.enterFriendCity(body);
        }
    }
}
