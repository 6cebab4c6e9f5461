// Stand-in for the AMap location SDK (com.amap.api.location): location options (ignored by the stand-in).
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	public void setLocationMode(AMapLocationMode mode) {
	}

	public void setNeedAddress(boolean need) {
	}

	public void setOnceLocation(boolean once) {
	}

	public void setWifiActiveScan(boolean scan) {
	}

	public void setMockEnable(boolean enable) {
	}

	public void setInterval(long millis) {
	}
}
