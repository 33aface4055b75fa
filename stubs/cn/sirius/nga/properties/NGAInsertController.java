/* Stand-in for the ad SDK: a insert ad that is ready. */
package cn.sirius.nga.properties;

public interface NGAInsertController extends NGAdController {
}
