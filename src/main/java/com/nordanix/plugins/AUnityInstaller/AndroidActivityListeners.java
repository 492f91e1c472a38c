/*
 * Builds an AndroidActivityListener that forwards each key and lifecycle callback, by reflection,
 * to public static methods of a class named at runtime. At construction, each callback name is
 * looked up on AndroidActivityListener to get its parameter types. The target class is then
 * searched for a method with that exact list, or with the same list minus its leading Activity; if
 * neither exists, a no-op proxy is used. At call time, exceptions from the target are logged as
 * severe and swallowed, so the call yields null.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.logging.Logger;

public class AndroidActivityListeners {
	/**
	 * Only an unknown class name fails here; callbacks the class lacks become no-op proxies rather
	 * than errors.
	 */
	public static AndroidActivityListener createStaticListener(String className) throws ClassNotFoundException {
		Class<?> clazz = Class.forName(className);
		return new AndroidActivityListenerImpl(clazz);
	}

	private static class AndroidActivityListenerImpl extends AndroidActivityListener {
		private final Logger log = Logger.getLogger(getClass().getName());

		private final FunctionProxy onKeyDown;
		private final FunctionProxy onKeyUp;
		private final FunctionProxy onRestart;
		private final FunctionProxy onStart;
		private final FunctionProxy onStop;
		private final FunctionProxy onPause;
		private final FunctionProxy onResume;
		private final FunctionProxy onSaveInstanceState;
		private final FunctionProxy onActivityResult;

		/**
		 * Each callback is resolved once here, so every later call costs only a Method.invoke.
		 */
		public AndroidActivityListenerImpl(Class<?> clazz) {
			// all functions must use same signature as AndroidActivityListener has
			onKeyDown = createFunction(clazz, AndroidActivityListener.class, "onKeyDown");
			onKeyUp = createFunction(clazz, AndroidActivityListener.class, "onKeyUp");
			onRestart = createFunction(clazz, AndroidActivityListener.class, "onRestart");
			onStart = createFunction(clazz, AndroidActivityListener.class, "onStart");
			onStop = createFunction(clazz, AndroidActivityListener.class, "onStop");
			onPause = createFunction(clazz, AndroidActivityListener.class, "onPause");
			onResume = createFunction(clazz, AndroidActivityListener.class, "onResume");
			onSaveInstanceState = createFunction(clazz, AndroidActivityListener.class, "onSaveInstanceState");
			onActivityResult = createFunction(clazz, AndroidActivityListener.class, "onActivityResult");
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
			Boolean result = (Boolean) callFunctionOrLog(log, onKeyDown, activity, keyCode, event);
			// A void target method, a missing method or a logged exception all give null, which
			// maps to false so the key event is not consumed.
			return result != null ? result.booleanValue() : false;
		}

		@Override
		public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
			Boolean result = (Boolean) callFunctionOrLog(log, onKeyUp, activity, keyCode, event);
			return result != null ? result.booleanValue() : false;
		}

		@Override
		public void onRestart(Activity activity) {
			callFunctionOrLog(log, onRestart, activity);
		}

		@Override
		public void onStart(Activity activity) {
			callFunctionOrLog(log, onStart, activity);
		}

		@Override
		public void onStop(Activity activity) {
			callFunctionOrLog(log, onStop, activity);
		}

		@Override
		public void onPause(Activity activity) {
			callFunctionOrLog(log, onPause, activity);
		}

		@Override
		public void onResume(Activity activity) {
			callFunctionOrLog(log, onResume, activity);
		}

		@Override
		public void onSaveInstanceState(Activity activity, Bundle outState) {
			callFunctionOrLog(log, onSaveInstanceState, activity, outState);
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			callFunctionOrLog(log, onActivityResult, activity, requestCode, resultCode, data);
		}
	}

	private interface FunctionProxy {
		public Object call(Object... args) throws Exception;
	}

	/**
	 * Example for onKeyUp, whose types are (Activity, int, KeyEvent): it first tries
	 * onKeyUp(Activity, int, KeyEvent), then onKeyUp(int, KeyEvent). getMethod sees only public
	 * methods, including inherited ones.
	 */
	private static FunctionProxy createFunction(Class<?> clazz, String name, Class<?>... args) {
		try {
			Method method = clazz.getMethod(name, args);
			return new StaticMethodProxy(method);
		} catch (NoSuchMethodException ex) {
			// function may or may not accept Activity as first argument

			try {
				// A method with no parameters has no leading Activity to drop, so it goes straight
				// to the no-op proxy.
				if (args.length > 0) {
					Class<?>[] argsWithoutActivity = new Class<?>[args.length - 1];
					System.arraycopy(args, 1, argsWithoutActivity, 0, argsWithoutActivity.length);

					Method method = clazz.getMethod(name, argsWithoutActivity);
					return new StaticMethodOptionalFirstArgumentProxy(method);
				}
			} catch (NoSuchMethodException ex2) {
			}

			// function is optional, so the call is just ignored
			return new EmptyFunction();
		}
	}

	/**
	 * Parameter types come from the base class, so target signatures must match them exactly; a
	 * primitive int is not matched by Integer.
	 */
	private static FunctionProxy createFunction(Class<?> clazz, Class<?> interfaceClazz, String name) {
		final Class<?>[] parameters = getMethodParameterTypes(interfaceClazz, name);

		return createFunction(clazz, name, parameters);
	}

	private static class StaticMethodProxy implements FunctionProxy {
		private final Method method;

		public StaticMethodProxy(Method method) {
			this.method = method;
		}

		@Override
		public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException,
				InvocationTargetException {
			// The receiver is null because the target methods are expected to be static.
			return method.invoke(null, args);
		}
	}

	private static class StaticMethodOptionalFirstArgumentProxy implements FunctionProxy {
		private final Method method;

		public StaticMethodOptionalFirstArgumentProxy(Method method) {
			this.method = method;
		}

		@Override
		public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException,
				InvocationTargetException {
			// This proxy exists only when the matched method lacked the leading Activity, so args
			// holds at least one element to drop.
			Object[] argsWithoutFirstArgument = new Object[args.length - 1];
			System.arraycopy(args, 1, argsWithoutFirstArgument, 0, argsWithoutFirstArgument.length);

			return method.invoke(null, argsWithoutFirstArgument);
		}
	}

	private static class EmptyFunction implements FunctionProxy {
		@Override
		public Object call(Object... args) {
			return null;
		}
	}

	private static Object callFunctionOrLog(Logger log, FunctionProxy function, Object... args) {
		try {
			// Exceptions thrown inside the target arrive wrapped in InvocationTargetException, so
			// the logged text is the wrapper's toString.
			return function.call(args);
		} catch (Exception ex) {
			log.severe(ex.toString());
			return null;
		}
	}

	/**
	 * Returns the first public method with this name; with overloads the choice would depend on
	 * the order getMethods returns, which is unspecified.
	 */
	private static Class<?>[] getMethodParameterTypes(Class<?> clazz, String methodName) {
		for (Method method : clazz.getMethods()) {
			if (methodName.equals(method.getName())) {
				return method.getParameterTypes();
			}
		}

		// Reached only if the name is absent, which for the fixed names in the constructor means a
		// name there does not match the base class.
		throw new IllegalArgumentException(String.format(Locale.ENGLISH, "No method %s in class %s", methodName,
				clazz.getName()));
	}
}
