/*
 * Launches the app's launcher Activity through Launcher.launch and checks the state that its start
 * and lifecycle leave behind: the view tree on screen, the keep-screen window flag, the clock and
 * free-memory readings, the device ids handed to the view, the back key, and whether pause or stop
 * ends the process. Each test works on a freshly launched Activity. It reads state through the
 * Activity's accessors, the view's package fields and, for private fields, ReflectionHelpers.
 */
package jp.co.obnonix.gs1.ssenkisp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	@Test
	public void startBuildsTheScreen() throws Exception
	{
		Activity activity = Launcher.launch();
		RelativeLayout layout = activity.layout();
		// The Activity's own layout must be the first child of the window's content frame, which
		// is where setContentView places it.
		assertSame(layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// There are three children: the game view at index 0, then two EditText fields at 1 and 2,
		// both GONE until the game core shows them. TextFieldTest reaches the fields by these
		// indices, so their order matters.
		assertEquals(3, layout.getChildCount());
		assertSame(activity.view(), layout.getChildAt(0));
		for (int i = 1; i < 3; ++i)
		{
			assertTrue(layout.getChildAt(i) instanceof EditText);
			assertEquals(View.GONE, layout.getChildAt(i).getVisibility());
		}
		assertSame(activity, activity.view().activity);
		// A plain launch leaves no billing helper.
		assertNull(ReflectionHelpers.getField(activity, "mBillingHelper"));
		// The help WebView already holds the first chapter at start, but it has no parent until
		// switchDisplayWebView shows it.
		WebView webview = ReflectionHelpers.getField(activity, "webview");
		assertEquals("file:///android_asset/help/chap01.html", shadowOf(webview).getLastLoadedUrl());
		assertNull(webview.getParent());
	}

	@Test
	public void keepScreenSetsAndClearsTheFlag() throws Exception
	{
		Activity activity = Launcher.launch();
		// The main looper is idled after each call so that any work the call posted runs before
		// the window flag is read.
		activity.setKeepScreen();
		ShadowLooper.idleMainLooper();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.resetKeepScreen();
		ShadowLooper.idleMainLooper();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void clockAndMemory() throws Exception
	{
		Activity activity = Launcher.launch();
		// getNowTime is in whole seconds. Bracketing it between two readings of the same clock,
		// each divided by 1000, still passes if a second boundary falls during the call.
		long before = System.currentTimeMillis() / 1000;
		long now = Activity.getNowTime();
		assertTrue(before <= now && now <= System.currentTimeMillis() / 1000);

		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789L;
		// getNowMemory is expected to return availMem from ActivityManager's MemoryInfo, which is
		// set here to 123456789 through the shadow.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(123456789L, activity.getNowMemory());
	}

	@Test
	public void deviceIdsReachTheView() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off and no telephony ids set, imei and imsi reach the view as empty strings
		// and the mac comes from the connection info. Launching must also leave Wi-Fi switched
		// off.
		wifi.setWifiEnabled(false);
		Activity activity = Launcher.launch();
		assertEquals("", activity.view().imei);
		assertEquals("", activity.view().imsi);
		assertEquals(wifi.getConnectionInfo().getMacAddress(), activity.view().mac);
		assertFalse(wifi.isWifiEnabled());

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Ids set before the second launch reach the view unchanged, so the ids are read at each
		// launch.
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId("440101234567890");
		activity = Launcher.launch();
		assertEquals("356938035643809", activity.view().imei);
		assertEquals("440101234567890", activity.view().imsi);
	}

	@Test
	public void backKeyReachesTheView() throws Exception
	{
		Activity activity = Launcher.launch();
		// KEYCODE_BACK down and up are both consumed; down sets the view's isBackButtonTouched and
		// up clears it. Any other key is not consumed, and none of this finishes the Activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.view().isBackButtonTouched);
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.view().isBackButtonTouched);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void lifecycleEndsTheProcessUnlessBillingIsPending() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// A Google account is added because without one every billing call reports error 4 (see
		// BillingTest).
		shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
		int pid = android.os.Process.myPid();

		// With isRequest true and the view not loading, onPause keeps the process and the billing
		// helper, with no purchase running; onStop then kills the process and drops the helper.
		Activity.isRequest = true;
		Activity activity = Launcher.launch();
		activity.onPause();
		assertFalse(ShadowProcess.wasKilled(pid));
		assertNotNull(ReflectionHelpers.getField(activity, "mBillingHelper"));
		assertFalse(activity.isBilling());
		activity.onStop();
		assertTrue(ShadowProcess.wasKilled(pid));
		assertNull(ReflectionHelpers.getField(activity, "mBillingHelper"));

		ShadowProcess.clearKilledProcesses();
		// With isRequest false, onPause alone kills the process, and no helper was ever made.
		Activity.isRequest = false;
		activity = Launcher.launch();
		activity.onPause();
		assertTrue(ShadowProcess.wasKilled(pid));
		assertNull(ReflectionHelpers.getField(activity, "mBillingHelper"));

		ShadowProcess.clearKilledProcesses();
		activity = Launcher.launch();
		// Even while the view is loading, a pause with isRequest false still kills the process.
		activity.view().nowLoading = true;
		activity.onPause();
		assertTrue(ShadowProcess.wasKilled(pid));
		assertNull(ReflectionHelpers.getField(activity, "mBillingHelper"));

		ShadowProcess.clearKilledProcesses();
		// With isRequest true and the view loading, a pause driven through Instrumentation leaves
		// the process alive and the helper in place.
		Activity.isRequest = true;
		activity = Launcher.launch();
		activity.view().nowLoading = true;
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		assertFalse(ShadowProcess.wasKilled(pid));
		assertNotNull(ReflectionHelpers.getField(activity, "mBillingHelper"));

		activity = Launcher.launch();
		// onDestroy leaves no billing helper.
		activity.onDestroy();
		assertNull(ReflectionHelpers.getField(activity, "mBillingHelper"));
	}
}
