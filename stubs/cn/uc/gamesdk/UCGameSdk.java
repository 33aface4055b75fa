/*
 * Stand-in for the sign-in/exit SDK, which cannot be had here. It keeps the registered receivers
 * and calls their @Subscribe(event = N) methods: initSdk delivers event 1, exit delivers event 15.
 */
package cn.uc.gamesdk;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.param.SDKParams;

public class UCGameSdk {
	private static final UCGameSdk sdk = new UCGameSdk();

	// One receiver per class: a new instance of an activity replaces the one it registered before.
	private final Map<Class<?>, SDKEventReceiver> receivers = new LinkedHashMap<Class<?>, SDKEventReceiver>();

	public static UCGameSdk defaultSdk() {
		return sdk;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.put(receiver.getClass(), receiver);
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
		if (activity == null)
			throw new AliLackActivityException();
		deliver(1, null);
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException {
		if (activity == null)
			throw new AliLackActivityException();
		deliver(15, "exit");
	}

	private void deliver(int event, String msg) {
		for (SDKEventReceiver receiver : receivers.values().toArray(new SDKEventReceiver[0])) {
			for (Method m : receiver.getClass().getDeclaredMethods()) {
				Subscribe s = m.getAnnotation(Subscribe.class);
				if (s == null || s.event() != event)
					continue;
				m.setAccessible(true);
				try {
					m.invoke(receiver, m.getParameterTypes().length == 0 ? new Object[0] : new Object[] { msg });
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
