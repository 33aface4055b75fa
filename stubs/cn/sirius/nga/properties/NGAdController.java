/* Stand-in for the ad SDK: an ad that is ready to show. */
package cn.sirius.nga.properties;

public interface NGAdController {
	void showAd();

	void closeAd();
}
