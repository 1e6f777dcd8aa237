/*
 * Builds the query URLs sent to the billing server for each payment route and parses the server's
 * replies. The identifier fields are static and shared by every instance, so they must be filled
 * before any builder runs. Each builder passes its fixed endpoint through extractUrl, appends a
 * query from buildQuery or buildSignParams and strips all spaces. The signed routes also append an
 * MD5 sign.
 */
package com.gl.mul.billing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentUrlBuilder {

	/**
	 * Set once and read by every builder; they go into queries unencoded, and any spaces in them
	 * are removed from the final URL.
	 */
	public static String gliveId = "";
	public static String imei = "";
	public static String ggi = "";
	public static String userAgent = "";
	public static String channel = "";

	public static String igp = "";

	private String mobileSmsUrl = "https://iap.examplegames.example/freemium/cn/china_mobile_sms/result_stat.php";

	private String unicomSmsUrl = "https://iap.examplegames.example/freemium/cn/china_unicom_sms/result_stat.php";

	private String telecomSmsUrl = "https://iap.examplegames.example/freemium/cn/china_telecom_sms/result_stat.php";

	private String mobileGdmmUrl = "http://confirmation.examplegames.example/freemium/cn/china_mobile_gdmm/result_stat.php";

	private String shenzhouOrderUrl = "http://iap.examplegames.example/freemium/cn/shenzhou/order_no_xml.php";

	private String shenzhouBillingUrl = "http://iap.examplegames.example/freemium/cn/shenzhou/billing_no_xml.php";

	private String shenzhouCheckUrl = "http://iap.examplegames.example/freemium/cn/shenzhou/check_valid_no_xml.php";

	private String alipayUrl = "https://iap.examplegames.example/freemium/cn/alipay/trade.php";

	public String description = "";

	/**
	 * The item's price and id go into every query and into the sign string of the signed routes.
	 */
	public String contentPrice = "";

	public String contentId = "";

	/**
	 * Joins each entry as key=value with & between them, drops the final &, then removes spaces.
	 * Entries come in HashMap iteration order, so {a=1, b=x y} gives a=1&b=xy or b=xy&a=1.
	 */
	private static String buildQuery(HashMap params) {

		String queryString = "";
		if (params != null) {
			Iterator it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				queryString += entry.getKey() + "=" + entry.getValue() + "&";
			}
			queryString = queryString.substring(0, queryString.length() - 1);
			queryString = queryString.replaceAll(" ", "");
		}
		return queryString;
	}

	/**
	 * The greedy .{0,} takes the text from the first http to the last php on one line; with no
	 * match the result is an empty string. For the fixed endpoints the result is the whole URL.
	 */
	private static String extractUrl(String response) {
		String url = "";
		Pattern pattern = Pattern.compile("http.{0,}php");
		Matcher matcher = pattern.matcher(response);
		if (matcher.find()) {
			url = matcher.group();
		}
		return url;

	}

	/**
	 * Maps each byte from -128..127 into 0..255 and pads it to two digits, giving 32 lowercase hex
	 * digits: byte -1 becomes ff and byte 10 becomes 0a. The result stays empty if MD5 is
	 * unavailable.
	 */
	private static String md5Hex(String strContent) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strContent.getBytes());
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;

	}

	/**
	 * The first find matches at index 0, so only a reply that starts with SUCCESS counts. Example:
	 * SUCCESS 12345 yields 12345, while SUCCESS done yields an empty string, because the digit
	 * pattern then matches empty at the end.
	 */
	public static String parseSuccessCode(String response) {
		String resultCode = "";
		Pattern pattern = Pattern.compile("[A-Z]{0,}");
		Matcher matcher = pattern.matcher(response);
		if (matcher.find()) {
			if (matcher.group().equals("SUCCESS")) {
				pattern = Pattern.compile("[0-9]{0,}$");
				matcher = pattern.matcher(response);
				if (matcher.find()) {
					resultCode = matcher.group();
				}
			}
		}
		return resultCode;
	}

	/**
	 * Returns the eight shared pairs with spaces removed; the sign is computed separately and is
	 * not derived from this string.
	 */
	private String buildSignParams() {
		HashMap params = new HashMap();
		params.put("contentId", contentId);
		params.put("content_price", contentPrice);
		params.put("imei", imei);
		params.put("gliveId", gliveId);
		params.put("ggi", ggi);
		params.put("ua", userAgent);
		params.put("channel", channel);
		params.put("igp", igp);
		// every pair keeps its trailing "&" so the caller can append the sign
		String queryString = "";
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			queryString += entry.getKey() + "=" + entry.getValue() + "&";
		}
		queryString = queryString.replaceAll(" ", "");
		return queryString;
	}

	/**
	 * Adds purchaseId to the five item and device fields; ua, channel and igp are not sent on this
	 * route.
	 */
	public final String buildShenzhouBillingUrl(String purchaseId) {
		String builtUrl = extractUrl(shenzhouBillingUrl);
		if (builtUrl != "") {
			HashMap params = new HashMap();
			params.put("contentId", contentId);
			params.put("content_price", contentPrice);
			params.put("imei", imei);
			params.put("gliveId", gliveId);
			params.put("ggi", ggi);
			params.put("purchase_id", purchaseId);

			builtUrl = builtUrl + "?" + buildQuery(params);
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	/**
	 * An empty purchaseId returns the bare endpoint with no query.
	 */
	public final String buildShenzhouCheckUrl(String purchaseId) {
		String builtUrl = extractUrl(shenzhouCheckUrl);
		if (builtUrl != "" && !"".equals(purchaseId)) {
			builtUrl = builtUrl + "?purchase_id=" + purchaseId;
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	public final String buildSignedMobileSmsUrl() {
		String builtUrl = "";
		String url = extractUrl(mobileSmsUrl);
		// The sign covers only contentId, contentPrice and a fixed route suffix joined by
		// underscores: for id 42 and price 6 it hashes 42_6_ followed by the suffix. The other
		// query fields are not signed.
		if (!url.equals("")) {
			String signString = contentId + "_" + contentPrice + "_"
					+ "examplegames_china_mobile_sms";
			String signCode = md5Hex(signString);
			builtUrl = url + "?" + buildSignParams();
			builtUrl = builtUrl + "sign=" + signCode;
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	public final String buildSignedTelecomSmsUrl() {
		String builtUrl = "";
		String url = extractUrl(telecomSmsUrl);
		// Differs from buildSignedMobileSmsUrl only in the suffix of the sign string.
		if (!url.equals("")) {
			String signString = contentId + "_" + contentPrice + "_"
					+ "examplegames_china_telecom_sms";
			String signCode = md5Hex(signString);
			builtUrl = url + "?" + buildSignParams();
			builtUrl = builtUrl + "sign=" + signCode;
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	public final String buildSignedMobileGdmmUrl() {
		String builtUrl = "";
		String url = extractUrl(mobileGdmmUrl);
		if (!url.equals("")) {
			String signString = contentId + "_" + contentPrice + "_"
					+ "examplegames_china_mobile_gdmm";
			String signCode = md5Hex(signString);
			builtUrl = url + "?" + buildSignParams();
			builtUrl = builtUrl + "sign=" + signCode;
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	public final String buildSignedUnicomSmsUrl() {
		String builtUrl = "";
		String url = extractUrl(unicomSmsUrl);
		if (!url.equals("")) {
			String signString = contentId + "_" + contentPrice + "_"
					+ "examplegames_china_unicom_sms";
			String signCode = md5Hex(signString);
			builtUrl = url + "?" + buildSignParams();
			builtUrl = builtUrl + "sign=" + signCode;
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	/**
	 * Returns the fields as a map rather than a URL, with the price under the key price instead of
	 * content_price.
	 */
	public final HashMap buildPriceParams() {

		HashMap params = new HashMap();
		params.put("contentId", contentId);
		params.put("price", contentPrice);
		params.put("imei", imei);
		params.put("gliveId", gliveId);
		params.put("ggi", ggi);
		params.put("ua", userAgent);
		params.put("channel", channel);
		params.put("igp", igp);
		return params;
	}

	/**
	 * Sends the eight shared fields through buildQuery, so unlike the signed routes the query has
	 * no trailing & and no sign.
	 */
	public final String buildAlipayUrl() {

		String builtUrl = extractUrl(alipayUrl);
		if (builtUrl != "") {
			HashMap params = new HashMap();
			params.put("contentId", contentId);
			params.put("content_price", contentPrice);
			params.put("imei", imei);
			params.put("gliveId", gliveId);
			params.put("ggi", ggi);
			params.put("ua", userAgent);
			params.put("channel", channel);
			params.put("igp", igp);

			builtUrl = builtUrl + "?" + buildQuery(params);
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

	public final String buildShenzhouOrderUrl() {

		String builtUrl = extractUrl(shenzhouOrderUrl);
		if (builtUrl != "") {
			HashMap params = new HashMap();
			params.put("contentId", contentId);
			params.put("content_price", contentPrice);
			params.put("imei", imei);
			params.put("gliveId", gliveId);
			params.put("ggi", ggi);
			params.put("ua", userAgent);
			params.put("channel", channel);
			params.put("igp", igp);

			builtUrl = builtUrl + "?" + buildQuery(params);
			builtUrl = builtUrl.replaceAll(" ", "");
		}
		return builtUrl;
	}

}
