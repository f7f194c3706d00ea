/*
 * The start: stands in for the phone and for Unity's C# scripts (neither is here). It runs the
 * game under Robolectric: the device has Play services and the store's billing service (the
 * stand-in, with an empty catalogue); the launcher activity of the manifest is created, started
 * and resumed; then each line of standard input is one call as Unity's scripts make it:
 *   method arg ...                    on UnityPlayer.currentActivity
 *   full.class.Name.method arg ...    a static method
 * Arguments are separated by spaces, "a quoted one" may hold spaces, and each is converted to
 * its parameter's type (String, int, long, float, double, boolean); an overload is chosen by the
 * number of arguments. The return value is printed (a byte array as its length); an empty line
 * only runs the phone's part. Two lines are what the phone's user does:
 *   tap positive|negative|neutral     presses that button of the alert dialog on screen
 *   notice key=value ...              taps a push notice (GCMLaunchActivity with those extras)
 * After the launch and after each line the phone plays its part until nothing is left: services
 * of this app that were started are created and handed their intent; started activities of this
 * app run (the game goes to the background first, and comes back when it is started again);
 * any other started activity prints "started: ACTION DATA"; the main looper runs until it has
 * stayed idle for QUIET_MS. The log goes to standard output. At the end of input the game is
 * paused, stopped and destroyed.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScriptLauncher {
	private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static final long QUIET_MS = 200;

	private Application app;
	private ActivityController<? extends Activity> game;
	private boolean gameInBackground;
	private int startId;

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
		app = RuntimeEnvironment.getApplication();
		setUpDevice(app);
		game = launch(app);
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			try {
				List<String> args = split(line);
				Object[] result = null;
				if (args.isEmpty()) {
					// only the phone's part
				} else if (args.get(0).equals("tap") && args.size() == 2) {
					tap(args.get(1));
				} else if (args.get(0).equals("notice")) {
					notice(args.subList(1, args.size()));
				} else {
					result = call(args);
				}
				settle();
				if (result != null && result.length > 0) {
					System.out.println(result[0] instanceof byte[] ? ((byte[]) result[0]).length : result[0]);
				}
			} catch (InvocationTargetException e) {
				System.out.println("error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		if (!gameInBackground) {
			game.pause().stop();
		}
		game.destroy();
	}

	/** The phone's part: started services and activities, and the main looper until it stays quiet. */
	private void settle() throws Exception {
		ShadowApplication phone = shadowOf(app);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < QUIET_MS) {
			boolean busy = !main.isIdle();
			main.idle();
			Intent service = phone.getNextStartedService();
			if (service != null) {
				busy = true;
				ComponentName component = service.getComponent();
				if (component != null && component.getPackageName().equals(app.getPackageName())) {
					// Each started intent builds and creates a new service instance, whereas
					// Android creates a running service only once and hands later intents to that
					// same instance. This phone also never binds, stops or destroys these
					// services.
					Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), service)
							.create().startCommand(0, ++startId);
				}
			}
			Intent activity = phone.getNextStartedActivity();
			if (activity != null) {
				open(activity);
				busy = true;
			}
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** A started activity, resolved through the manifest. */
	private void open(Intent intent) throws Exception {
		ComponentName component = intent.resolveActivity(app.getPackageManager());
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
		} else if (component.getClassName().equals(game.get().getClass().getName())) {
			// the running game comes back to the front; no second game
			if (gameInBackground) {
				// The intent that brought the game back is not handed to it (no onNewIntent). No
				// second instance is made, whatever the launch mode or flags would do on Android.
				game.restart().resume();
				gameInBackground = false;
			}
		} else {
			if (!gameInBackground) {
				game.pause().stop();
				gameInBackground = true;
			}
			ActivityController<? extends Activity> other = Robolectric.buildActivity(
					Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
			// An activity that does not finish at once is left resumed. Unlike on Android, it is
			// not paused or stopped when the game comes back to the front or when input ends.
			if (other.get().isFinishing()) {
				other.pause().stop().destroy();
			}
		}
	}

	/** The user presses a button of the alert dialog on screen. */
	private static void tap(String which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			throw new IllegalStateException("no dialog showing");
		}
		int id = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
				: which.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
		Button button = id == 0 ? null : dialog.getButton(id);
		if (button == null || button.getVisibility() != View.VISIBLE) {
			throw new IllegalArgumentException("no " + which + " button");
		}
		button.performClick();
	}

	/** The user taps a push notice: its target activity with the notice's extras. */
	private void notice(List<String> extras) throws Exception {
		Intent intent = new Intent().setClassName(app, app.getPackageName() + ".GCMLaunchActivity");
		for (String extra : extras) {
			int eq = extra.indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("\"" + extra + "\" is no key=value");
			}
			intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
		}
		open(intent);
	}

	private static List<String> split(String line) {
		List<String> args = new ArrayList<String>();
		Matcher m = ARG.matcher(line);
		while (m.find()) {
			args.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return args;
	}

	/** One call; gives the return value in an array, empty for a void method. */
	private static Object[] call(List<String> args) throws Exception {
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
		} else if (type == double.class || type == Double.class) {
			return Double.parseDouble(arg);
		} else if ((type == boolean.class || type == Boolean.class) && arg.matches("true|false")) {
			return Boolean.parseBoolean(arg);
		}
		throw new IllegalArgumentException("\"" + arg + "\" is no " + type.getSimpleName());
	}
}
