/* Stand-in for the ad SDK: a banner ad request. */
package cn.sirius.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGABannerProperties extends NGAProperties<NGABannerListener> {
	public NGABannerProperties(Activity activity, String appId, String posId, ViewGroup container) {
		super(activity, appId, posId, container);
	}
}
