/*
 * Keeps the user's per-network acceleration and compression switches and an image compression
 * ratio, backed by the default SharedPreferences when built with a Context. Setters change only
 * the in-memory fields, and save() writes all of them to preferences. Each getter rereads its own
 * preference when sp exists, so a value that was set but not saved is replaced on the next get.
 * With the no-argument constructor, sp is null and the fields act as plain in-memory values. A
 * static host table, shared by all instances, records hosts to filter.
 */
package com.evvonor.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvonor.util.DeviceUtils;
import com.evvonor.util.StringUtils;

import java.util.Hashtable;

public class UserConfig {

	public static String WIFI_ACCELERATED_KEY = "wifi_accelerated";
	public static String WIFI_COMPRESSED_KEY = "wifi_compressed";
	public static String CELLULAR_ACCELERATED_KEY = "cellular_accelerated";
	public static String CELLULAR_COMPRESSED_KEY = "cellular_compressed";
	
	public static String IMAGE_COMPRESS_RADIO_KEY = "image_compress_radio";
	public static String IMAGE_COMPRESS_RADIO_HIGH = "60";
	public static String IMAGE_COMPRESS_RADIO_MIDDLE = "25";
	public static String IMAGE_COMPRESS_RADIO_LOW = "15";
	public static String IMAGE_COMPRESS_RADIO_ZERO = "00"; // 0 关闭
	
	/**
	 * Because the table is static, a host added through any instance is seen by every other
	 * instance; Hashtable synchronizes each put and lookup.
	 */
	private static Hashtable<String, String> filterHostTable = new Hashtable<String, String>();
	
	private boolean wifiAccelerated = true;
	private boolean wifiCompressed = true;
	private boolean cellularAccelerated = true;
	private boolean cellularCompressed = true;
	/**
	 * MIDDLE is only the in-memory default; reads from preferences fall back to HIGH when the key
	 * is missing.
	 */
	private String imageCompressRadio = IMAGE_COMPRESS_RADIO_MIDDLE;
	
	SharedPreferences sp = null;
	
	public UserConfig() {
		
	}
	
	public UserConfig(Context context){
		
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void save() {
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(WIFI_ACCELERATED_KEY, wifiAccelerated);
			editor.putBoolean(WIFI_COMPRESSED_KEY, wifiCompressed);
			editor.putBoolean(CELLULAR_ACCELERATED_KEY, cellularAccelerated);
			editor.putBoolean(CELLULAR_COMPRESSED_KEY, cellularCompressed);
			editor.putString(IMAGE_COMPRESS_RADIO_KEY, imageCompressRadio);
			// commit writes synchronously and returns only after the values are stored.
			editor.commit();
		}
	}
	
	public boolean isInit() {
		if (sp != null) {
			// Only the Wi-Fi key is checked, because save() writes all five keys together.
			return sp.contains(WIFI_ACCELERATED_KEY);
		} else {
			return false;
		}
	}
	
	public void init() {
		if (sp != null) {
			wifiAccelerated = sp.getBoolean(WIFI_ACCELERATED_KEY, true);
			wifiCompressed = sp.getBoolean(WIFI_COMPRESSED_KEY, true);
			cellularAccelerated = sp.getBoolean(CELLULAR_ACCELERATED_KEY, true);
			cellularCompressed = sp.getBoolean(CELLULAR_COMPRESSED_KEY, true);
			imageCompressRadio = sp.getString(IMAGE_COMPRESS_RADIO_KEY, IMAGE_COMPRESS_RADIO_HIGH);
		}
	}
	
	public boolean isWifiAccelerated() {
		if (sp != null) {
			// Rereading here means that after setWifiAccelerated(false) without save(), this still
			// returns the stored value, or true if nothing has been stored.
			wifiAccelerated = sp.getBoolean(WIFI_ACCELERATED_KEY, true);
		}
		return wifiAccelerated;
	}
	public void setWifiAccelerated(boolean wifiAccelerated) {
		this.wifiAccelerated = wifiAccelerated;
	}
	public boolean isWifiCompressed() {
		if (sp != null) {
			wifiCompressed = sp.getBoolean(WIFI_COMPRESSED_KEY, true);
		}
		return wifiCompressed;
	}
	public void setWifiCompressed(boolean wifiCompressed) {
		this.wifiCompressed = wifiCompressed;
	}
	public boolean isCellularAccelerated() {
		if (sp != null) {
			cellularAccelerated = sp.getBoolean(CELLULAR_ACCELERATED_KEY, true);
		}
		return cellularAccelerated;
	}
	public void setCellularAccelerated(boolean cellularAccelerated) {
		this.cellularAccelerated = cellularAccelerated;
	}
	public boolean isCellularCompressed() {
		if (sp != null) {
			cellularCompressed = sp.getBoolean(CELLULAR_COMPRESSED_KEY, true);
		}
		return cellularCompressed;
	}
	public void setCellularCompressed(boolean cellularCompressed) {
		this.cellularCompressed = cellularCompressed;
	}
	public String getImageCompressRadio() {
		if (sp != null) {
			imageCompressRadio = sp.getString(IMAGE_COMPRESS_RADIO_KEY, IMAGE_COMPRESS_RADIO_HIGH);
		}
		return imageCompressRadio;
	}
	public void setImageCompressRadio(String imageCompressRadio) {
		this.imageCompressRadio = imageCompressRadio;
	}
	
	public String getImageCompressRadioValue() {
		// On cellular with compression off, the result is "00"; when the network is neither
		// cellular nor Wi-Fi, the stored ratio is returned regardless of either switch.
		if (DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_CELLULAR)) {
			if (isCellularCompressed()) {
				return getImageCompressRadio();
			} else {
				return IMAGE_COMPRESS_RADIO_ZERO;
			}
		} else if (DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_WIFI)) {
			if (isWifiCompressed()) {
				return getImageCompressRadio();
			} else {
				return IMAGE_COMPRESS_RADIO_ZERO;
			}
		} else {
			return getImageCompressRadio();
		}
	}
	
	public void addFilterHost(String host){
		// Hosts that StringUtils.isEmpty flags are not stored, and the stored value "1" is only a
		// marker.
		if (!StringUtils.isEmpty(host)) {
			filterHostTable.put(host, "1");
		}
	}
	
	public boolean isFilterHost(String host){
		// A null host makes Hashtable.containsKey throw NullPointerException.
		return filterHostTable.containsKey(host);
	}
}
