/*
 * Exercises the Activity's two native text fields, with ids 0 and 1 placed as layout children 1
 * and 2. DisplayStart positions and shows a field, with its hint and text given as Shift_JIS
 * bytes, and GetText and SetText move text in and out as bytes. The enable and editing flags
 * follow touches, IME actions, the Enter key and CloseKeyboard. Changes made through the Activity
 * are checked only after the main looper is idled.
 */
package jp.co.obnonix.gs1.ssenkisp;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TextFieldTest
{
	/**
	 * Six Shift_JIS bytes, used as text in every test.
	 */
	private static final byte[] A_1_2 = { (byte) 0x82, (byte) 0xa0, (byte) 0xf0, 0x40, (byte) 0xf0, 0x41 };

	@Test
	public void displayShowsShiftJisTextAndGetTextEncodesIt() throws Exception
	{
		Activity activity = Launcher.launch();
		EditText field = (EditText) activity.layout().getChildAt(1);
		// The arguments run id, left, top, width, height, a further size value, hint bytes and
		// text bytes. Left and top become the layout margins.
		activity.DisplayStart(0, 10, 20, 300, 40, 24, "name".getBytes("Shift_JIS"), A_1_2);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.IsDisplay(0));
		assertEquals(View.VISIBLE, field.getVisibility());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(300, params.width);
		assertEquals(40, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals("name", field.getHint().toString());
		assertEquals("あ①②", field.getText().toString());
		// For field 0, GetText returns the text as Shift_JIS bytes followed by three zero bytes.
		assertArrayEquals(new byte[] { (byte) 0x82, (byte) 0xa0, (byte) 0xf0, 0x40, (byte) 0xf0, 0x41, 0, 0, 0 },
			activity.GetText(0));

		// SetText works on field 1 without a DisplayStart, and here GetText returns exactly the
		// bytes given, with no zeros appended.
		activity.SetText(1, "Player1".getBytes("Shift_JIS"));
		ShadowLooper.idleMainLooper();
		assertArrayEquals("Player1".getBytes("Shift_JIS"), activity.GetText(1));

		activity.DisplayEnd(0);
		ShadowLooper.idleMainLooper();
		assertFalse(activity.IsDisplay(0));
	}

	@Test
	public void idsFromTwoUpAreIgnored() throws Exception
	{
		Activity activity = Launcher.launch();
		// Only ids 0 and 1 exist. Every call passes over id 2 without throwing, GetText returns
		// null, and both flags read false.
		activity.DisplayStart(2, 0, 0, 100, 40, 24, A_1_2, A_1_2);
		activity.SetText(2, A_1_2);
		ShadowLooper.idleMainLooper();
		assertNull(activity.GetText(2));
		assertFalse(activity.IsDisplay(2));
		assertFalse(activity.IsEnable(2));
	}

	@Test
	public void enableAndEditing() throws Exception
	{
		Activity activity = Launcher.launch();
		EditText field = (EditText) activity.layout().getChildAt(1);
		activity.DisplayStart(0, 0, 0, 300, 40, 24, A_1_2, A_1_2);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.IsEnable(0));
		assertFalse(activity.IsEditing());

		// A touch starts editing and IME_ACTION_DONE ends it.
		touch(field);
		assertTrue(activity.IsEditing());
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(activity.IsEditing());

		touch(field);
		// Editing continues while Enter is held down and ends only on Enter up.
		field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(activity.IsEditing());
		field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertFalse(activity.IsEditing());

		touch(field);
		// CloseKeyboard ends editing even while the field holds focus.
		field.requestFocus();
		activity.CloseKeyboard();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.IsEditing());

		activity.SetEnable(0, false);
		ShadowLooper.idleMainLooper();
		assertFalse(activity.IsEnable(0));
	}

	private static void touch(View field)
	{
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) is enough to start editing; no ACTION_UP follows.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}
}
