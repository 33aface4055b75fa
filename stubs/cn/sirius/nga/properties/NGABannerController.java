/* Stand-in for the ad SDK: a banner ad that is ready. */
package cn.sirius.nga.properties;

public interface NGABannerController extends NGAdController {
}
