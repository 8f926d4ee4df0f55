package jp.co.obnonix.gs1.ssenkisp;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would: the manifest's launcher Activity, through
 * its whole start. Run by itself (mvn -q test -Dtest=Launcher), it prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	static Activity launch() throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
			Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void start() throws Exception
	{
		Activity activity = launch();
		ViewGroup content = activity.layout();
		System.out.println(activity.getClass().getName() + " shows " + content.getChildCount() + " views:");
		for (int i = 0; i < content.getChildCount(); ++i)
		{
			View child = content.getChildAt(i);
			System.out.println("  " + child.getClass().getSimpleName() + " "
				+ (child.getVisibility() == View.VISIBLE ? "visible"
					: child.getVisibility() == View.INVISIBLE ? "invisible" : "gone") + " "
				+ child.getWidth() + "x" + child.getHeight());
		}
	}
}
