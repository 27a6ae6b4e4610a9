/*
 * Holds the calculator's shared state in static fields and persists it through Android
 * SharedPreferences, using a separate preferences file for each key, named "CalcInfo_" plus the
 * key. saveAllData writes each field with the typed save helper for its type, and loadAllData
 * reads them back with the matching loader, then clamps out-of-range values and restores fixed
 * settings. Lists and maps are flattened into a "_size" entry plus indexed entries, and
 * CalcDecimal values into their plain string plus an optional valid scale. Until loadAllData runs,
 * the fields hold their initializer values. changeData rewrites line breaks in a text to the
 * platform separator.
 */
package com.talvotra.imaginarycalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalcInfo {
	/**
	 * Platform line separator used by changeData; loadAllData sets it again on each load.
	 */
	public static String BR = System.getProperty("line.separator");
	public static List<String> historyList = new ArrayList<>();
	/**
	 * clearMemoryList removes keys of the form "[1]" to "[99]" from this map, so memory slots
	 * share it with other entries.
	 */
	public static Map<String, CalcDecimal> calcInfoMap = new HashMap<>();
	public static String calculateValue = "";
	public static String answerValue = "";
	public static CalcDecimal answer;
	public static int cursorPosition;
	/**
	 * Holds memory slots under "title[n]" and "calc[n]" keys, with n from 1 to 99 as removed by
	 * clearMemoryList.
	 */
	public static Map<String, String> memoryListDataMap = new HashMap<>();
	public static int memoryListViewCnt = MemoryListActivity.DEFAULT_LIST_CNT;
	public static String dataFileName = "";
	public static String openFileData = "";
	public static boolean changeDataFlg;
	public static String memoryData = "";
	public static boolean trigonometricFunctionsUnitChangeFlg = false;
	public static int addAccuracy = 3;
	/**
	 * Number of digits; loadAllData keeps it between 1 and 100 and caps significantDigits at it.
	 */
	public static int accuracy = 15;
	public static int accuracyBefore = 15;
	public static int accuracyMax = 100;
	/**
	 * loadAllData maps 0 and anything below -1 to -1, so -1 is the only non-positive value it
	 * leaves.
	 */
	public static int significantDigits = -1;
	public static boolean stripTrailingZerosFlg = true;
	public static String trigonometricFunctionsUnit     = "Degree";
	public static String trigonometricFunctionsUnitBefore = "Degree";
	public static int buttonColor1 = Color.rgb(192, 192, 255);
	public static int buttonColor2 = Color.rgb(248, 232, 216);
	/**
	 * Zero means no density has been stored yet; loadAllData then takes it from the display
	 * metrics.
	 */
	public static float density = 0.0f;
	public static String leftAndRightFlick = "Disuse";
	public static int openMemoryListMode = 0;

	/**
	 * Marker appended by saveDataString and stripped by loadDataString.
	 */
	public static String endStr = "#";


	/**
	 * クリアメモリリスト
	 */
	public static void clearMemoryList() {
		// Slots are numbered from 1, so the loop index i stands for slot i + 1 and covers slots 1
		// to 99, the same upper bound loadAllData puts on memoryListViewCnt.
		CalcInfo.memoryListViewCnt = MemoryListActivity.DEFAULT_LIST_CNT;
		for (int i = 0; i < 99; i++) {
			CalcInfo.memoryListDataMap.remove("title[" + String.valueOf(i + 1) + "]");
			CalcInfo.memoryListDataMap.remove("calc[" + String.valueOf(i + 1) + "]");
			CalcInfo.calcInfoMap.remove("[" + String.valueOf(i + 1) + "]");
		}
	}
	
	/**
	 * アプリ保存データセット
	 * @param context
	 */
	public static void saveAllData(Context context) {
		// Every value goes to its own preferences file, and each loader reads the same key, so a
		// key renamed here must also be renamed in loadAllData.
		CalcInfo.saveDataFloat(context, "density", CalcInfo.density);
		CalcInfo.saveDataList(context, "historyList", CalcInfo.historyList);
		CalcInfo.saveDataMapCalcDecimal(context, "calcInfoMap", CalcInfo.calcInfoMap);
		CalcInfo.saveDataString(context, "calculateValue", CalcInfo.calculateValue);
		CalcInfo.saveDataString(context, "answerValue", CalcInfo.answerValue);
		CalcInfo.saveDataCalcDecimal(context, "answer", CalcInfo.answer);
		CalcInfo.saveDataInt(context, "cursorPosition", CalcInfo.cursorPosition);
		CalcInfo.saveDataMapString(context, "memoryListDataMap", CalcInfo.memoryListDataMap);
		CalcInfo.saveDataInt(context, "memoryListViewCnt", CalcInfo.memoryListViewCnt);
		CalcInfo.saveDataString(context, "dataFileName", CalcInfo.dataFileName);
		CalcInfo.saveDataString(context, "openFileData", CalcInfo.openFileData);
		CalcInfo.saveDataBoolean(context, "changeDataFlg", CalcInfo.changeDataFlg);
		CalcInfo.saveDataString(context, "memoryData", CalcInfo.memoryData);
		CalcInfo.saveDataBoolean(context, "trigonometricFunctionsUnitChangeFlg", CalcInfo.trigonometricFunctionsUnitChangeFlg);
		CalcInfo.saveDataInt(context, "accuracy", CalcInfo.accuracy);
		CalcInfo.saveDataInt(context, "accuracyBefore", CalcInfo.accuracyBefore);
		CalcInfo.saveDataInt(context, "significantDigits", CalcInfo.significantDigits);
		CalcInfo.saveDataBoolean(context, "stripTrailingZerosFlg", CalcInfo.stripTrailingZerosFlg);
		CalcInfo.saveDataString(context, "trigonometricFunctionsUnit", CalcInfo.trigonometricFunctionsUnit);
		CalcInfo.saveDataString(context, "trigonometricFunctionsUnitBefore", CalcInfo.trigonometricFunctionsUnitBefore);
		CalcInfo.saveDataString(context, "leftAndRightFlick", CalcInfo.leftAndRightFlick);
		CalcInfo.saveDataInt(context, "openMemoryListMode", CalcInfo.openMemoryListMode);
	}

	/**
	 * アプリ保存データロード
	 * @param context
	 */
	public static void loadAllData(Context context) {
		// These two are not persisted and are set again on each load.
		CalcInfo.BR = System.getProperty("line.separator");
		CalcInfo.endStr = "#";
		CalcInfo.density = CalcInfo.loadDataFloat(context, "density", 0.0f);
		// A stored 0.0f, or no stored value at all, falls back to the display density, with one
		// exact density value replaced by a fixed one.
		if (CalcInfo.density == 0.0f) {
			DisplayMetrics disp = context.getResources().getDisplayMetrics();
			if (disp.density == 1.3312501f) {
				CalcInfo.density = 2.222222f;
			} else {
				CalcInfo.density = disp.density;
			}
		}
		CalcInfo.historyList = CalcInfo.loadDataList(context, "historyList");
		if (CalcInfo.historyList == null) {
			CalcInfo.historyList = new ArrayList<>();
		}
		// An empty history is given one empty entry, so after loading the list always has at least
		// one element.
		if (CalcInfo.historyList.isEmpty()) {
			CalcInfo.historyList.add("");
		}
		CalcInfo.calcInfoMap = CalcInfo.loadDataMapCalcDecimal(context, "calcInfoMap");
		if (CalcInfo.calcInfoMap == null) {
			CalcInfo.calcInfoMap = new HashMap<>();
		}
		CalcInfo.calculateValue = CalcInfo.loadDataString(context, "calculateValue", "");
		CalcInfo.answerValue = CalcInfo.loadDataString(context, "answerValue", "");
		CalcInfo.answer = CalcInfo.loadDataCalcDecimal(context, "answer");
		CalcInfo.cursorPosition = CalcInfo.loadDataInt(context, "cursorPosition", 0);
		// The cursor is clamped against calculateValue, so calculateValue must be loaded first;
		// for example, a stored position of 12 with a 5-character expression becomes 5.
		if (CalcInfo.cursorPosition < 0) {
			CalcInfo.cursorPosition = 0;
		}
		if (CalcInfo.cursorPosition > CalcInfo.calculateValue.length()) {
			CalcInfo.cursorPosition = CalcInfo.calculateValue.length();
		}
		CalcInfo.memoryListDataMap = CalcInfo.loadDataMapString(context, "memoryListDataMap");
		if (CalcInfo.memoryListDataMap == null) {
			CalcInfo.memoryListDataMap = new HashMap<>();
		}
		CalcInfo.memoryListViewCnt = CalcInfo.loadDataInt(context, "memoryListViewCnt", MemoryListActivity.DEFAULT_LIST_CNT);
		// The count is kept between 0 and 99, the same range of slot numbers that clearMemoryList
		// removes.
		if (CalcInfo.memoryListViewCnt < 0) {
			CalcInfo.memoryListViewCnt = 0;
		} 
		if (CalcInfo.memoryListViewCnt > 99) {
			CalcInfo.memoryListViewCnt = 99;
		}
		CalcInfo.dataFileName = CalcInfo.loadDataString(context, "dataFileName", "");
		CalcInfo.openFileData = CalcInfo.loadDataString(context, "openFileData", "");
		CalcInfo.changeDataFlg = CalcInfo.loadDataBoolean(context, "changeDataFlg", false);
		CalcInfo.memoryData = CalcInfo.loadDataString(context, "memoryData", "");
		CalcInfo.trigonometricFunctionsUnitChangeFlg = CalcInfo.loadDataBoolean(context, "trigonometricFunctionsUnitChangeFlg", false);
		CalcInfo.accuracy = CalcInfo.loadDataInt(context, "accuracy", 15);
		// accuracy is clamped to 1..100 before significantDigits is checked against it; for
		// example, a stored accuracy of 150 becomes 100, while with accuracy 20 a stored
		// significantDigits of 40 becomes 20.
		if (CalcInfo.accuracy < 1) {
			CalcInfo.accuracy = 1;
		}
		if (CalcInfo.accuracy > 100) {
			CalcInfo.accuracy = 100;
		}
		CalcInfo.accuracyBefore = CalcInfo.loadDataInt(context, "accuracyBefore", 15);
		if (CalcInfo.accuracyBefore < 1) {
			CalcInfo.accuracyBefore = 1;
		}
		if (CalcInfo.accuracyBefore > 100) {
			CalcInfo.accuracyBefore = 100;
		}
		// accuracyMax and addAccuracy are not persisted and are set to fixed values on every load.
		CalcInfo.accuracyMax = 100;
		CalcInfo.addAccuracy = 3;
		CalcInfo.significantDigits = CalcInfo.loadDataInt(context, "significantDigits", -1);
		if (CalcInfo.significantDigits < -1) {
			CalcInfo.significantDigits = -1;
		}
		if (CalcInfo.significantDigits == 0) {
			CalcInfo.significantDigits = -1;
		}
		if (CalcInfo.significantDigits > CalcInfo.accuracy) {
			CalcInfo.significantDigits = CalcInfo.accuracy;
		}
		CalcInfo.stripTrailingZerosFlg = CalcInfo.loadDataBoolean(context, "stripTrailingZerosFlg", true);
		CalcInfo.trigonometricFunctionsUnit = CalcInfo.loadDataString(context, "trigonometricFunctionsUnit", "Degree");
		CalcInfo.trigonometricFunctionsUnitBefore = CalcInfo.loadDataString(context, "trigonometricFunctionsUnitBefore", "Degree");
		CalcInfo.leftAndRightFlick = CalcInfo.loadDataString(context, "leftAndRightFlick", "Disuse");
		CalcInfo.openMemoryListMode = CalcInfo.loadDataInt(context, "openMemoryListMode", 0);
		// Button colours are not persisted and are set again on every load.
		CalcInfo.buttonColor1 = Color.rgb(192, 192, 255);
		CalcInfo.buttonColor2 = Color.rgb(248, 232, 216);
	}


	/**
	 * 文字列セットデータ保存
	 */
	public static void saveDataString(Context context, String key, String data) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing the key's own preferences file first leaves only the entries written now.
		editor.clear();
		// The end marker is added here and removed again by loadDataString.
		editor.putString(key, data + CalcInfo.endStr);
		editor.apply();
	}
	
	/**
	 * 数値セットデータ保存
	 */
	private static void saveDataInt(Context context, String key, int n) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.putInt(key, n);
		editor.apply();
	}

	/**
	 * 数値セットデータ保存
	 */
	private static void saveDataFloat(Context context, String key, float n) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.putFloat(key, n);
		editor.apply();
	}

	/**
	 * ブールセットデータ保存
	 */
	public static void saveDataBoolean(Context context, String key, boolean b) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.putBoolean(key, b);
		editor.apply();
	}

	/**
	 * リスト保存データセット
	 * @param key キー
	 * @param list リスト
	 * @param context 
	 */
	private static void saveDataList(Context context, String key, List<String> list) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// The list is stored as "key_size" plus "key[0]" to "key[size-1]"; clearing first drops
		// entries left over from a longer list saved earlier.
		int size = list.size();
		editor.putInt(key + "_size", size);
		for (int i = 0; i < size; i++) {
			editor.putString(key + "[" + i + "]", list.get(i));
		}
		editor.apply();
	}

	/**
	 * マップ保存データセット
	 * @param key キー
	 * @param mapDataSource データマップ
	 */
	private static void saveDataMapString(Context context, String key, Map<String, String>mapDataSource) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// Entries are indexed in the map's iteration order; key and value share index i, so
		// loadDataMapString pairs them by that index.
		String[] mapKeys = mapDataSource.keySet().toArray(new String[]{});
		int mapSize = mapKeys.length;
		editor.putInt(key + "_size", mapSize);
		for (int i = 0; i < mapSize; i++) {
			String mapKey = mapKeys[i];
			String mapValue = mapDataSource.get(mapKey);
			editor.putString(key + "_key[" + i +"]", mapKey);
			editor.putString(key + "_value[" + i + "]", mapValue);
		}
		editor.apply();
	}

	/**
	 * マップ保存データセット
	 * @param key キー
	 * @param mapDataSource データマップ
	 */
	private static void saveDataMapCalcDecimal(Context context, String key, Map<String, CalcDecimal>mapDataSource) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		String[] mapKeys = mapDataSource.keySet().toArray(new String[]{});
		int mapSize = mapKeys.length;
		editor.putInt(key + "_size", mapSize);
		for (int i = 0; i < mapSize; i++) {
			String mapKey = mapKeys[i];
			CalcDecimal mapValue = mapDataSource.get(mapKey);
			editor.putString(key + "_key[" + i +"]", mapKey);
			// For a null value, neither the plain string nor the scale entry is left, and
			// loadDataMapCalcDecimal reads the missing string back as a null value.
			if (mapValue == null) {
				editor.remove(key + "_plainString[" + i + "]");
				editor.remove(key + "_validScale[" + i + "]");
			} else {
				editor.putString(key + "_plainString[" + i + "]", mapValue.toPlainString());
				Integer wki = mapValue.getValidScale();
				// A null valid scale is stored as an absent entry, which the loader reads back as
				// null.
				if (wki == null) {
					editor.remove(key + "_validScale[" + i + "]");
				} else {
					editor.putInt(key + "_validScale[" + i + "]", wki);
				}
			}
		}
		editor.apply();
	}

	/**
	 * 有効小数桁数付き数値セットデータ保存
	 */
	private static void saveDataCalcDecimal(Context context, String key, CalcDecimal n) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// A null number leaves the file empty, so loadDataCalcDecimal returns null for it.
		if (n == null) {
			editor.remove(key + "_plainString");
			editor.remove(key + "_validScale");
			editor.apply();
			return;
		}
		// The plain string keeps the number's digits and scale without exponent notation, and the
		// CalcDecimal(String) constructor parses it back.
		editor.putString(key + "_plainString", n.toPlainString());
		Integer wki = n.getValidScale();
		if (wki == null) {
			editor.remove(key + "_validScale");
		} else {
			editor.putInt(key + "_validScale", wki);
		}
		editor.apply();
	}

	
	/**
	 * 文字列セットデータ取り出し
	 */
	public static String loadDataString(Context context, String key, String ret) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		String wk = pref.getString(key, ret);
		// Only one trailing marker is removed, so a value saved with the marker comes back as it
		// was saved, while a value stored without the marker is returned unchanged.
		if (wk.endsWith(endStr)) {
			wk = wk.substring(0, wk.length() - 1);
		}
		return wk;
	}

	
	/**
	 * 数値セットデータ取り出し
	 */
	private static int loadDataInt(Context context, String key, int ret) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		return pref.getInt(key, ret);
	}

	/**
	 * 数値セットデータ取り出し
	 */
	private static float loadDataFloat(Context context, String key, float ret) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		return pref.getFloat(key, ret);
	}

	/**
	 * ブールセットデータ取り出し
	 */
	public static boolean loadDataBoolean(Context context, String key, boolean ret) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		return pref.getBoolean(key, ret);
	}

	/**
	 * リスト保存データ生成
	 * @param key キー
	 * @param context 
	 * @return ロードリスト
	 */
	private static List<String> loadDataList(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		List<String> resultList = new ArrayList<>();
		// A missing size reads as 0 and gives an empty list; reading stops at the first missing
		// index, so a partly written list loads only up to that point.
		int mapSize = pref.getInt(key + "_size", 0);
		for (int i = 0; i < mapSize; i++) {
			String mapValue = pref.getString(key + "[" + i + "]", null);
			if (mapValue == null) {
				break;
			}
			resultList.add(mapValue);
		}
		return resultList;
	}

	/**
	 * 有効小数桁数付き数値セットデータ取り出し
	 */
	private static CalcDecimal loadDataCalcDecimal(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		String plainData = pref.getString(key + "_plainString", null);
		if (plainData == null) {
			return null;
		}
		CalcDecimal n = new CalcDecimal(plainData);
		// An absent scale entry reads as -1 and becomes a null valid scale; a stored scale of -1
		// is also read back as null.
		int validScale = pref.getInt(key + "_validScale", -1);
		if (validScale == -1) {
			n.setValidScale(null);
		} else {
			n.setValidScale(validScale);
		}
		return n;
	}

	/**
	 * マップ保存データ生成
	 * @param key キー
	 * @param context 
	 * @return マップロードデータ
	 */
	private static Map<String, String> loadDataMapString(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		Map<String, String> resultMap = new HashMap<>();
		int mapSize = pref.getInt(key + "_size", 0);
		for (int i = 0; i < mapSize; i++) {
			String mapKey = pref.getString(key + "_key[" + i +"]", null);
			String mapValue = pref.getString(key + "_value[" + i +"]", null);
			// A missing key ends the loop, while a missing value is kept as a null entry for its
			// key.
			if (mapKey == null) {
				break;
			}
			resultMap.put(mapKey, mapValue);
		}
		return resultMap;
	}

	/**
	 * マップ保存データ生成
	 * @param key キー
	 * @param context 
	 * @return マップロードデータ
	 */
	private static Map<String, CalcDecimal> loadDataMapCalcDecimal(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("CalcInfo_" + key, Context.MODE_PRIVATE);
		Map<String, CalcDecimal> resultMap = new HashMap<>();
		int mapSize = pref.getInt(key + "_size", 0);
		for (int i = 0; i < mapSize; i++) {
			String mapKey = pref.getString(key + "_key[" + i +"]", null);
			String mapCalcData = pref.getString(key + "_plainString[" + i +"]", null);
			// The scale uses the same -1 sentinel as loadDataCalcDecimal, so an absent entry gives
			// a null valid scale.
			int wki = pref.getInt(key + "_validScale[" + i + "]", -1);
			if (mapKey == null) {
				break;
			}
			CalcDecimal mapValue = null;
			// With no stored plain string, the key is kept with a null value, as
			// saveDataMapCalcDecimal writes for null values.
			if (mapCalcData != null) {
				mapValue = new CalcDecimal(mapCalcData);
				if (wki == -1) {
					mapValue.setValidScale(null);
				} else {
					mapValue.setValidScale(wki);
				}
			}
			resultMap.put(mapKey, mapValue);
		}
		return resultMap;
	}

	
	/**
	 * データ文字列変換
	 * @param data データ文字列
	 * @return 変換後文字列
	 */
	public static String changeData(String data) {
		// Each character starts out empty, and the length checks below skip its replacement unless
		// its bytes decoded to exactly one character.
		String bomStr = "";
		String nbStr = "";
		try {
			byte[] bomArray = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
			bomStr = new String(bomArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			byte[] nbArray = {(byte) 0xC2, (byte) 0xA0};
			nbStr = new String(nbArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String wks = data;
		if (bomStr.length() == 1) {
			// replaceAll takes its first argument as a regular expression; a single decoded
			// character is matched as that literal character.
			wks = wks.replaceAll(bomStr, "");
		}
		if (nbStr.length() == 1) {
			wks = wks.replaceAll(nbStr, " ");
		}
		// CRLF pairs are joined first so that each one gives a single line break; for example,
		// "a\r\nb\rc" becomes "a\nb\nc" and then uses BR between the lines.
		wks = wks.replaceAll("\r\n", "\n");
		wks = wks.replaceAll("\r", "\n");
		wks = wks.replaceAll("\n", BR);
		return wks;
	}

}
