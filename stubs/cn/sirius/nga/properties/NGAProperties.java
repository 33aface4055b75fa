/* Stand-in for the ad SDK: what an ad request names, and who hears the answer. */
package cn.sirius.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGAProperties<L extends NGAdListener> {
	public final String posId;
	public L listener;

	NGAProperties(Activity activity, String appId, String posId, ViewGroup container) {
		this.posId = posId;
	}

	public void setListener(L listener) {
		this.listener = listener;
	}
}
