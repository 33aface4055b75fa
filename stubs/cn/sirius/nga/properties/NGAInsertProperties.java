/* Stand-in for the ad SDK: a insert ad request. */
package cn.sirius.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGAInsertProperties extends NGAProperties<NGAInsertListener> {
	public NGAInsertProperties(Activity activity, String appId, String posId, ViewGroup container) {
		super(activity, appId, posId, container);
	}
}
