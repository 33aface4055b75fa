/* Stand-in for the ad SDK: hears what becomes of an ad request. */
package cn.sirius.nga.properties;

public interface NGAdListener {
	<T extends NGAdController> void onReadyAd(T adController);

	void onShowAd();

	void onRequestAd();

	void onErrorAd(int code, String error);

	void onClickAd();

	void onCloseAd();
}
