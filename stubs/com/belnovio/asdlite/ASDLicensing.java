package com.belnovio.asdlite;

import android.app.Activity;

/**
 * Stand-in for the licence check, whose licence server can't be had here. check() always
 * refuses: it answers "not licensed" and contacts nothing.
 */
public class ASDLicensing {

	public ASDLicensing(Activity activity) {
	}

	/**
	 * @return false: never licensed.
	 */
	public boolean check() {
		return false;
	}
}
