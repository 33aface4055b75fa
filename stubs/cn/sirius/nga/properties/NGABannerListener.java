/* Stand-in for the ad SDK: hears what becomes of a banner ad request. */
package cn.sirius.nga.properties;

public interface NGABannerListener extends NGAdListener {
}
