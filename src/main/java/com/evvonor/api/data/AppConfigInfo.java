/*
 * Holds four integer flags for Wi-Fi and cellular enabling and compression. Setters store the raw
 * integers, and getters report them as booleans where only the value 1 reads as true, so any other
 * value, including the default 0, reads false.
 */
package com.evvonor.api.data;

public class AppConfigInfo {
	
	private int wifiEnabled;
	private int wifiCompressed;
	private int cellularEnabled;
	private int cellularCompressed;

	/**
	 * For example, a stored 2 or -1 returns false, just as 0 does.
	 */
	public boolean getWifiEnabled() {
		if (wifiEnabled == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setWifiEnabled(int wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	public boolean getWifiCompressed() {
		if (wifiCompressed == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setWifiCompressed(int wifiCompressed) {
		this.wifiCompressed = wifiCompressed;
	}

	public boolean getCellularEnabled() {
		if (cellularEnabled == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setCellularEnabled(int cellularEnabled) {
		this.cellularEnabled = cellularEnabled;
	}

	public boolean getCellularCompressed() {
		if (cellularCompressed == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void setCellularCompressed(int cellularCompressed) {
		this.cellularCompressed = cellularCompressed;
	}
	
}
