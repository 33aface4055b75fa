/* Stand-in for the sign-in/exit SDK: named parameters of a call. */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
