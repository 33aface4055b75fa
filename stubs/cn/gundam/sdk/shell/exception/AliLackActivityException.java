/* Stand-in for the sign-in/exit SDK: thrown when a call has no activity. */
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}
