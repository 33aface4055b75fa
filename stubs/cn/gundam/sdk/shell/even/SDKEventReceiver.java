/* Stand-in for the sign-in/exit SDK: base of the objects that receive its events. */
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
