/*
 * Checks the help WebView that the Activity owns. switchDisplayWebView adds it to the layout and
 * later removes it, loadPage maps a page number to one of 19 asset URLs, and the back and forward
 * calls follow the WebView's history. A last test matches every URL against the packaged HTML.
 */
package jp.co.obnonix.gs1.ssenkisp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpPageTest
{
	@Test
	public void switchShowsThenFadesOutTheHelp() throws Exception
	{
		Activity activity = Launcher.launch();
		WebView webview = ReflectionHelpers.getField(activity, "webview");
		activity.switchDisplayWebView();
		// One second of looper time lets the show or the fade run to its end before the parent is
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertSame(activity.layout(), webview.getParent());

		activity.switchDisplayWebView();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(webview.getParent());
	}

	@Test
	public void pagesLoadAndNavigate() throws Exception
	{
		Activity activity = Launcher.launch();
		WebView webview = ReflectionHelpers.getField(activity, "webview");
		// Page 3 maps to chap02.html and page 10 to chap03.html#01, so page numbers index the
		// web_url table rather than chapter numbers.
		activity.loadPage(3);
		assertEquals("file:///android_asset/help/chap02.html", shadowOf(webview).getLastLoadedUrl());
		activity.loadPage(10);
		assertEquals("file:///android_asset/help/chap03.html#01", shadowOf(webview).getLastLoadedUrl());

		// canGoBack and canGoForward reflect the WebView's history: back is false before any
		// entries exist, and true once two are pushed.
		assertFalse(activity.canGoBack());
		shadowOf(webview).pushEntryToHistory("file:///android_asset/help/chap02.html");
		shadowOf(webview).pushEntryToHistory("file:///android_asset/help/chap03.html#01");
		assertTrue(activity.canGoBack());
		assertFalse(activity.canGoForward());
		activity.goBack();
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
		assertTrue(activity.canGoForward());
		activity.goForward();
		assertEquals(1, shadowOf(webview).getGoForwardInvocations());
	}

	@Test
	public void everyPageNamesAnAssetWithItsAnchor() throws Exception
	{
		Activity activity = Launcher.launch();
		String[] urls = ReflectionHelpers.getField(activity, "web_url");
		assertEquals(19, urls.length);
		for (String url : urls)
		{
			// Each URL, with the asset prefix stripped, must open as an asset. If it carries an
			// anchor, the page must contain that id, so a renamed anchor fails here.
			String[] parts = url.substring("file:///android_asset/".length()).split("#");
			try (InputStream in = activity.getAssets().open(parts[0]))
			{
				// The \A delimiter makes the Scanner return the whole stream as one token.
				String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
				if (parts.length > 1)
					assertTrue(url, html.contains("id=\"" + parts[1] + "\""));
			}
		}
	}
}
