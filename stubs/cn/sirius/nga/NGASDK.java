/* Stand-in for the ad SDK, which cannot be had here: it initialises, and has no ad to give. */
package cn.sirius.nga;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import cn.sirius.nga.properties.NGAProperties;

public class NGASDK {

	public interface InitCallback {
		void success();

		void fail(Throwable e);
	}

	public void init(Activity activity, Map<String, Object> ext, InitCallback callback) {
		Log.i("NGASDK", "init " + ext.get("appId"));
		callback.success();
	}

	public void loadAd(NGAProperties<?> properties) {
		Log.i("NGASDK", "loadAd " + properties.posId);
		properties.listener.onRequestAd();
		properties.listener.onErrorAd(-1, "no ad");
	}
}
