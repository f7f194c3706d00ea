/*
 * The start: stands in for the phone and for Unity's C# scripts (neither is here). It runs the
 * game under Robolectric: the device has Play services and the store's billing service (the
 * stand-in, with an empty catalogue); the launcher activity of the manifest is created, started
 * and resumed; then each line of standard input is one call as Unity's scripts make it:
 *   method arg ...                    on UnityPlayer.currentActivity
 *   full.class.Name.method arg ...    a static method
 * Arguments are separated by spaces, "a quoted one" may hold spaces, and each is converted to
 * its parameter's type (String, int, long, float, boolean); an overload is chosen by the number
 * of arguments. After each call the main looper runs until idle and the return value is printed
 * (a byte array as its length); an empty line only runs the looper. The log goes to standard
 * output. At the end of input the activity is paused, stopped and destroyed.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingStoreService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScriptLauncher {
	private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	public static void main(String[] args) {
		Result result = new JUnitCore().run(ScriptLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The phone: Play services installed, the store's billing service bound (its catalogue empty). */
	public static BillingStoreService setUpDevice(Application app) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		BillingStoreService store = new BillingStoreService();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingStoreService.class.getName()), store.onBind(bind));
		return store;
	}

	/** The launcher activity named in the manifest, created, started and resumed. */
	public static ActivityController<? extends Activity> launch(Application app) throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		setUpDevice(app);
		ActivityController<? extends Activity> game = launch(app);
		shadowOf(Looper.getMainLooper()).idle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			try {
				Object[] result = line.trim().isEmpty() ? null : call(line);
				shadowOf(Looper.getMainLooper()).idle();
				if (result != null && result.length > 0) {
					System.out.println(result[0] instanceof byte[] ? ((byte[]) result[0]).length : result[0]);
				}
			} catch (InvocationTargetException e) {
				System.out.println("error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		game.pause().stop().destroy();
	}

	/** One call; gives the return value in an array, empty for a void method. */
	private static Object[] call(String line) throws Exception {
		List<String> args = new ArrayList<String>();
		Matcher m = ARG.matcher(line);
		while (m.find()) {
			args.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		String name = args.remove(0);
		Object target = UnityPlayer.currentActivity;
		Class<?> cls = target.getClass();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			cls = Class.forName(name.substring(0, dot));
			name = name.substring(dot + 1);
			target = null;
		}
		Exception bad = new NoSuchMethodException(name + " with " + args.size() + " arguments");
		for (Method method : cls.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.size()
					|| (target == null && !Modifier.isStatic(method.getModifiers()))) {
				continue;
			}
			Object[] values = new Object[args.size()];
			try {
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), method.getParameterTypes()[i]);
				}
			} catch (IllegalArgumentException e) {
				bad = e;
				continue;
			}
			Object result = method.invoke(target, values);
			return method.getReturnType() == void.class ? new Object[0] : new Object[] { result };
		}
		throw bad;
	}

	private static Object convert(String arg, Class<?> type) {
		if (type == String.class) {
			return arg;
		} else if (type == int.class || type == Integer.class) {
			return Integer.parseInt(arg);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(arg);
		} else if (type == float.class || type == Float.class) {
			return Float.parseFloat(arg);
		} else if ((type == boolean.class || type == Boolean.class) && arg.matches("true|false")) {
			return Boolean.parseBoolean(arg);
		}
		throw new IllegalArgumentException("\"" + arg + "\" is no " + type.getSimpleName());
	}
}
