/* Stand-in for the ad SDK: hands out its one instance. */
package cn.sirius.nga;

public class NGASDKFactory {
	private static final NGASDK sdk = new NGASDK();

	public static NGASDK getNGASDK() {
		return sdk;
	}
}
