/* Stand-in for the sign-in/exit SDK: screen orientation. */
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
	PORTRAIT
}
