package com.ralrano.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen's listener hub: others register as listeners of some interfaces, and a caller gets one object that
 * implements all of them and hands each call on to every registered listener that implements the called interface.
 */
public class MPSMonitorProxy {

	private final Class<?>[] mInterfaces;
	private final List<Object> mListeners = new CopyOnWriteArrayList<Object>();

	public MPSMonitorProxy(Class<?>... interfaces) {
		mInterfaces = interfaces;
	}

	public void addListener(Object listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Object listener) {
		mListeners.remove(listener);
	}

	public void removeAllListeners() {
		mListeners.clear();
	}

	/** The fan-out object, or null when nobody listens. */
	public Object getListener() {
		if (mListeners.isEmpty()) {
			return null;
		}
		return Proxy.newProxyInstance(getClass().getClassLoader(), mInterfaces, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(MPSMonitorProxy.this, args);
				}
				for (Object l : mListeners) {
					if (method.getDeclaringClass().isInstance(l)) {
						method.invoke(l, args);
					}
				}
				return null;
			}
		});
	}
}
