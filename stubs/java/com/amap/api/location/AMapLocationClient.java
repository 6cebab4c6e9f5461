// Stand-in for the AMap location SDK (com.amap.api.location): answers with the last known location, or an error code.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER };
	private final Context context;
	private AMapLocationListener listener;

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String p : PROVIDERS) {
			try {
				last = last != null ? last : lm.getLastKnownLocation(p);
			} catch (SecurityException e) {
				// no location permission: treated as no fix
			}
		}
		final AMapLocation result = last != null ? new AMapLocation(last)
				: new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location available");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLocationChanged(result);
				}
			}
		});
	}

	/** Releases the client: a fix not yet delivered is dropped. */
	public void onDestroy() {
		listener = null;
	}
}
