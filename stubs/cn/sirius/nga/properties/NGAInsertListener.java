/* Stand-in for the ad SDK: hears what becomes of a insert ad request. */
package cn.sirius.nga.properties;

public interface NGAInsertListener extends NGAdListener {
}
