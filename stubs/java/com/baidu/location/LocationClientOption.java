// Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry): the
// options are accepted and have no effect on the stand-in LocationClient.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setAddrType(String addrType) {
	}

	/**
	 * The real option picks the coordinate system of the fixes, such as bd09ll; here they stay as
	 * Android reports them.
	 */
	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disable) {
	}
}
