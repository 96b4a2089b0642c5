// Stand-in for the Tapstream SDK's Config (not available here): no-op, as nothing is collected or sent.
package com.tapstream.sdk;

public class Config {
	public void setCollectWifiMac(boolean collect) {
	}

	public void setCollectDeviceId(boolean collect) {
	}

	public void setCollectAndroidId(boolean collect) {
	}

	public void setInstallEventName(String name) {
	}

	public void setOpenEventName(String name) {
	}
}
