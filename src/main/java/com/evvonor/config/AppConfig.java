package com.evvonor.config;

/**
 * Acceleration and compression start enabled on both networks.
 */
public class AppConfig {

	private boolean wifiAccelerated = true;
	private boolean wifiCompressed = true;
	private boolean cellularAccelerated = true;
	private boolean cellularCompressed = true;
	
	private int debug = 0;  //0:不开启debug; 1:开启debug
	
	public boolean isWifiAccelerated() {
		return wifiAccelerated;
	}
	public void setWifiAccelerated(boolean wifiAccelerated) {
		this.wifiAccelerated = wifiAccelerated;
	}
	public boolean isWifiCompressed() {
		return wifiCompressed;
	}
	public void setWifiCompressed(boolean wifiCompressed) {
		this.wifiCompressed = wifiCompressed;
	}
	public boolean isCellularAccelerated() {
		return cellularAccelerated;
	}
	public void setCellularAccelerated(boolean cellularAccelerated) {
		this.cellularAccelerated = cellularAccelerated;
	}
	public boolean isCellularCompressed() {
		return cellularCompressed;
	}
	public void setCellularCompressed(boolean cellularCompressed) {
		this.cellularCompressed = cellularCompressed;
	}
	public boolean isDebug() {
		if (debug == 1){
			return true;
		}else {
			return false;
		}
		
	}
	
	/**
	 * debug holds a single value, so 2 means upload and isDebug() and isUpload() are never both
	 * true. Any value other than 1 or 2 turns both off.
	 */
	public boolean isUpload() {
		if (debug == 2){
			return true;
		}else {
			return false;
		}
		
	}
	
	public void setDebug(int debug) {
		this.debug = debug;
	}
	
	
}
