// Stand-in for the licence check, whose licence server can't be had here. check() always
// refuses: it answers "not licensed" and contacts nothing.
package com.belnovio.asdlite;

import android.app.Activity;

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
