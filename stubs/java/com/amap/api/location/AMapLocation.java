// Stand-in for the AMap location SDK (com.amap.api.location): a location fix, or an error code when there is none.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public static final int LOCATION_TYPE_GPS = 1;
	public static final int LOCATION_TYPE_NETWORK = 5;
	public static final int ERROR_CODE_FAILURE_LOCATION = 12;

	private int errorCode;
	private String errorInfo = "success";

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocation(int errorCode, String errorInfo) {
		super("lbs");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public int getLocationType() {
		return android.location.LocationManager.GPS_PROVIDER.equals(getProvider()) ? LOCATION_TYPE_GPS
				: LOCATION_TYPE_NETWORK;
	}
}
