/*
 * Classifies a scanned QR code URL by the connection channels it offers. calculationType turns the
 * URL query into a map with lowercase keys via parseResult. It then derives bluetooth, wifi and
 * hotspot capability from the action parameter, other query values and preference flags read
 * through SpUtil, and reports one TYPE_ code with the map to a listener. The action value is a
 * '|'-separated list of integers split by calAction and tested bit by bit. An empty, "wifi" or "0"
 * action selects older rules that look at the bm and name values instead. A set preference flag
 * makes the matching support check true before the URL is examined.
 */
package net.fennora.sytaren.utils;

import android.app.Application;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.common.base.MainApplication;

public class QrScanUtils {
	/**
	 * Result codes that calculationType hands to OnCalculationListener; at most one is delivered
	 * per call.
	 */
	public static final int TYPE_NOT_SUPPORTED = 0;
	public static final int TYPE_BT = 1;
	public static final int TYPE_WLAN = 2;
	public static final int TYPE_HOTPOINT = 3;
	public static final int TYPE_WLAN_BT = 4;
	public static final int TYPE_HOTPOINT_BT = 5;
	public static final int TYPE_BT_NO_MAC = 6;
	public static final int TYPE_NET_BLE = 7; // 网络蓝牙混合模式

	/**
	 * Bit flags combined inside each numeric action entry, tested by mask compares such as (code &
	 * 8) == 8.
	 */
	public static final int QR_ACTION_DEFAULT = 0x0000;
	public static final int QR_ACTION_USB_ANDROID = 0x0010;// 0b10000, 16
	public static final int QR_ACTION_USB_IPHONE = 0x0020;// 0b100000, 32
	public static final int QR_ACTION_BT = 0x0040;// 0b1000000,64蓝牙连接
	public static final int QR_ACTION_WIFI_STATION_MODE = 0x0004;// 0b100 4,wifi连接方式， station模式
	public static final int QR_ACTION_WIFI_P2P_MODE = 0x0008;// 0b1000 8,wifi连接方式， p2p模式
	public static final int QR_ACTION_WIFI_AP_MODE_CUSTOMIZED = 0x0001;// 0b1, 1
	public static final int QR_ACTION_WIFI_AP_MODE_ACCESS_INTERNET = 0x0002;// 0b10, 2

	/**
	 * Keys of the map built by parseResult, which lowercases every query key, so these must stay
	 * lowercase to match.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_BT_MAC = "bm";
	public static final String KEY_MAC = "mac";
	public static final String KEY_NAME = "name";
	public static final String KEY_SSID = "ssid";
	public static final String KEY_PWD = "pwd";
	public static final String KEY_BLE = "ble";

	/**
	 * Marker that isFordUrl looks for anywhere in a URL.
	 */
	public static final String FT_MAC_END = "_ftpair";

	private static final String TAG = "QrScanUtils";

	/**
	 * Called synchronously on the caller's thread with the parsed map, which may be empty, and the
	 * chosen TYPE_ code.
	 */
	public interface OnCalculationListener {
		/**
		 * resultType：
		 * {@link #TYPE_NOT_SUPPORTED}
		 * {@link #TYPE_BT}
		 * {@link #TYPE_WLAN}
		 * {@link #TYPE_HOTPOINT}
		 * {@link #TYPE_WLAN_BT}
		 * {@link #TYPE_HOTPOINT_BT}
		 * {@link #TYPE_BT_NO_MAC}
		 * {@link #TYPE_NET_BLE}
		 *
		 * @param maps map
		 * @param resultType resultType
		 */
		void calculationBleResult(Map<String, String> maps, int resultType);
	}

	/**
	 * Calls the listener at most once, and with a null listener it only logs. If the wifi and
	 * hotspot checks both hold, none of the branches below matches and no callback is made.
	 */
	public static void calculationType(String url, final OnCalculationListener listener) {
		L.d(TAG, "url = " + url);
		Map<String, String> maps = parseResult(url);

		boolean bleSupported = false;
		String action = maps.get(QrScanUtils.KEY_ACTION);
		if (action != null) {
			int[] result = QrScanUtils.calAction(action);

			// Any positive entry with bit 0x80 set selects TYPE_NET_BLE ahead of every other rule,
			// e.g. "4|132", since 132 & 0x80 = 0x80. Zeros that calAction leaves for empty or
			// unparsed items are skipped.
			for (int i : result) {
				if (i > 0) {
					bleSupported = supportBleNetMode(i);
					if (bleSupported) break;
				}
			}
		}


		if (bleSupported) {//是否支持BLE
			L.d(TAG, "calculationType == TYPE_NET_BLE ");
			if (listener != null) {
				listener.calculationBleResult(maps, TYPE_NET_BLE);
			}
		} else {
			// Each branch matches one combination of bluetooth-connectable, wifi and hotspot.
			// Bluetooth alone gives TYPE_BT, wifi alone TYPE_WLAN, hotspot alone TYPE_HOTPOINT,
			// bluetooth with wifi TYPE_WLAN_BT, and bluetooth with hotspot TYPE_HOTPOINT_BT.
			if ((isBtConnectable(maps)) && !isWifiSupported(maps) && !isHotpointSupported(maps)) {//是否支持bt mac

				L.d(TAG, "calculationType == TYPE_BT ");
				if (listener != null) {
					listener.calculationBleResult(maps, TYPE_BT);
				}

			} else if (!isBtConnectable(maps) && isWifiSupported(maps) && !isHotpointSupported(maps)) {

				L.d(TAG, "calculationType == TYPE_WLAN ");
				if (listener != null) {
					listener.calculationBleResult(maps, TYPE_WLAN);
				}

			} else if (!isBtConnectable(maps) && !isWifiSupported(maps) && isHotpointSupported(maps)) {

				L.d(TAG, "calculationType == TYPE_HOTPOINT ");
				if (listener != null) {
					listener.calculationBleResult(maps, TYPE_HOTPOINT);
				}

			} else if (isBtConnectable(maps) && isWifiSupported(maps) && !isHotpointSupported(maps)) {

				L.d(TAG, "calculationType == TYPE_WLAN_BT ");
				if (listener != null) {
					listener.calculationBleResult(maps, TYPE_WLAN_BT);
				}

			} else if (isBtConnectable(maps) && !isWifiSupported(maps) && isHotpointSupported(maps)) {

				L.d(TAG, "calculationType == TYPE_HOTPOINT_BT ");
				if (listener != null) {
					listener.calculationBleResult(maps, TYPE_HOTPOINT_BT);
				}

			} else if (!isBtConnectable(maps)
					&& !isWifiSupported(maps)
					&& !isHotpointSupported(maps)) {

				// With no channel usable, bluetooth that is supported but lacks a usable bm
				// address becomes TYPE_BT_NO_MAC, e.g. action "64" with bm missing or "NULL".
				if (isBtSupported(maps) && !hasValidBtMac(maps)) {

					L.d(TAG, "calculationType == TYPE_BT_NO_MAC ");
					if (listener != null) {
						listener.calculationBleResult(maps, TYPE_BT_NO_MAC);
					}
				} else {

					L.d(TAG, "calculationType == TYPE_NOT_SUPPORTED ");
					if (listener != null) {
						listener.calculationBleResult(maps, TYPE_NOT_SUPPORTED);
					}
				}
			}
		}
	}

	public static Map<String, String> parseResult(String result) {
		Map<String, String> params = new HashMap<>();
		if (TextUtils.isEmpty(result)) {
			return params;
		}
		try {
			URL url = new URL(result);
			String query = url.getQuery();
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				try {
					// Splits at the first '=', so a value may itself contain '='. A pair without
					// '=' is skipped, and a repeated key keeps its last value.
					int idx = pair.indexOf("=");
					if (idx == -1) {
						continue;
					}
					String key = pair.substring(0, idx).toLowerCase();
					String value = pair.substring(idx + 1);
					String value2 = null;
					try {
						// A malformed percent escape makes decode throw IllegalArgumentException;
						// the catch below drops only that pair.
						value2 = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						L.e(TAG, e);
					}
					if (value2 != null) {
						params.put(key, value2);
					}

				} catch (Exception e) {
					L.e(TAG, "scan qr url parse error:  " + e);
				}
			}
			L.d(TAG, "params parse result:" + params);
		} catch (Exception e) {
			L.e(TAG, "scan qr url parse error:  " + e);
		}
		return params;
	}

	/**
	 * @return true 老模式 false 新模式
	 */
	private static boolean isOldQrAction(String action) {
		// Null, empty, "wifi" and "0" count as the old format; every other action, numeric or not,
		// goes through calAction.
		return TextUtils.isEmpty(action)
				? true
				: TextUtils.equals(action, "wifi")
						|| TextUtils.equals(action, "0")
								? true
								: false;
	}

	/**
	 * In the old format this needs a bm value other than the all-zero address. In the new format
	 * only the first positive entry decides, by bit 64: "0|68" tests 68, and 68 & 64 = 64 gives
	 * true.
	 */
	private static boolean isBtSupported(Map<String, String> maps) {
		if (SpUtil.getBoolean(MainApplication.getInstance(), "sp_connect_support_bt", false)) {
			return true;
		}
		String action = maps.get(KEY_ACTION);
		if (isOldQrAction(action)) {
			String btMac = maps.get(KEY_BT_MAC);
			return !TextUtils.isEmpty(btMac) && !TextUtils.equals(btMac, "00:00:00:00:00:00");
		} else {
			if (action != null) {
				int[] result = calAction(action);
				for (int i : result) {
					if (i > 0) {
						return supportBTMode(i);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Requires support plus a usable bm address, so the bluetooth preference flag alone is not
	 * enough.
	 */
	private static boolean isBtConnectable(Map<String, String> maps) {
		if (isBtSupported(maps)) {
			return hasValidBtMac(maps);
		}
		return false;
	}

	/**
	 * Treats a missing or empty bm, the all-zero address and the literal text NULL as no address;
	 * the old-format test in isBtSupported rejects only the first two.
	 */
	private static boolean hasValidBtMac(Map<String, String> maps) {
		String btMac = maps.get(KEY_BT_MAC);
		return !TextUtils.isEmpty(btMac) && !TextUtils.equals(btMac, "00:00:00:00:00:00") && !TextUtils.equals(btMac, "NULL");
	}

	/**
	 * Hotspot needs the new format with some entry exactly 4, no entry exactly 8, and non-empty
	 * ssid and pwd. Entries are compared whole, not by bit, so 12 counts as neither; the hex round
	 * trip returns non-negative entries unchanged.
	 */
	private static boolean isHotpointSupported(Map<String, String> maps) {
		if (SpUtil.getBoolean(MainApplication.getInstance(), "sp_connect_support_hotpoint", false)) {
			return true;
		}
		String action = maps.get(KEY_ACTION);
		if (isOldQrAction(action)) {
			L.e(TAG, "isOldQrVersion");
			return false;
		}
		if (action != null) {
			int[] result = calAction(action);
			boolean supportHotPointP2P = false;
			boolean supportHotPointSTA = false;
			for (int i : result) {
				String value = Integer.toHexString(i);
				int code = Integer.valueOf(value, 16);
				if (code == QrScanUtils.QR_ACTION_WIFI_P2P_MODE) {
					supportHotPointP2P = supportWifiP2pMode(i);
				}
				if (code == QrScanUtils.QR_ACTION_WIFI_STATION_MODE) {
					supportHotPointSTA = supportStaMode(i);
				}
			}
			return !supportHotPointP2P && supportHotPointSTA && !TextUtils.isEmpty(maps.get(KEY_SSID)) && !TextUtils.isEmpty(maps.get(KEY_PWD));

		}
		return false;
	}

	/**
	 * In the old format a non-empty name suffices; in the new format any positive entry with bit 8
	 * set does, e.g. 12, since 12 & 8 = 8.
	 */
	private static boolean isWifiSupported(Map<String, String> maps) {
		if (SpUtil.getBoolean(MainApplication.getInstance(), "sp_connect_support_wifi", false)) {
			return true;
		}
		String action = maps.get(KEY_ACTION);
		if (isOldQrAction(action)) {
			String name = maps.get(KEY_NAME);
			return !TextUtils.isEmpty(name);
		} else {//新模式
			if (action != null) {
				int[] result = calAction(action);
				for (int i : result) {
					if (i > 0) {
						if (supportWifiP2pMode(i)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Keeps entries in order, with empty items left as 0. The first non-numeric item ends parsing
	 * and leaves it and all later slots 0: "4|x|64" gives [4, 0, 0]. String.split drops trailing
	 * empty items, and a null action throws, so callers check for null first.
	 */
	public static int[] calAction(String action) {
		String[] stringResult = action.split("\\|");
		int[] result = new int[stringResult.length];
		for (int index = 0; index < stringResult.length; index++) {
			String item = stringResult[index];
			if (!TextUtils.isEmpty(item)) {
				try {
					result[index] = Integer.parseInt(item);
				} catch (Exception ignored) {
					return result;
				}
			}
		}
		return result;
	}

	public static boolean supportWifiP2pMode(int code) {
		return (code & QrScanUtils.QR_ACTION_WIFI_P2P_MODE) == QrScanUtils.QR_ACTION_WIFI_P2P_MODE;
	}

	public static boolean supportStaMode(int code) {
		return (code & QrScanUtils.QR_ACTION_WIFI_STATION_MODE) == QrScanUtils.QR_ACTION_WIFI_STATION_MODE;
	}

	public static boolean supportBTMode(int code) {
		return (code & QrScanUtils.QR_ACTION_BT) == QrScanUtils.QR_ACTION_BT;
	}

	/**
	 * Tests bit 0x80, which calculationType checks before any other flag.
	 */
	public static boolean supportBleNetMode(int code) {
		return (code & 0x80) == 0x80;
	}

	/**
	 * Matches the marker anywhere in the text, not only at its end; null gives false.
	 */
	public static boolean isFordUrl(String url) {
		if (url != null && url.contains(FT_MAC_END)) {
			return true;
		}
		return false;
	}
}
