/*
 * Hosts the game's native view and adds the Android services it relies on: a help WebView faded in
 * and out over the layout, two single-line text fields addressed by id that exchange text as
 * Shift_JIS bytes, and Google Play in-app billing through IabHelper for ten fixed products.
 * onCreate builds the views, passes device identifiers to view().setSenkiUserIDEx and starts
 * billing setup. The purchase, price and restore calls then report back through errorNo,
 * isRequest, priceID and view().setAddOnBitSystemData. Most view changes are posted to layout()
 * rather than made in place. The static isRequest flag ties billing to the lifecycle: onPause and
 * onStop end the process unless it is set.
 */
package jp.co.obnonix.gs1.ssenkisp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabException;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.obnonix.ktgl.android.MediaPlayer;

public class Activity extends SSenkiSPActivity
{
	private static final String TAG = "jp.co.obnonix.gs1.ssenkisp.Activity";
	
	/**
	 * Ten product IDs at indexes 0 to 9. The same index selects the priceID entry, the add-on bit
	 * passed to setAddOnBitSystemData, and the purchaseID checked when a purchase finishes.
	 */
	private static final String[] productID = new String[] {
		"jp.co.obnonix.ssenki.000",
		"jp.co.obnonix.ssenki.001",
		"jp.co.obnonix.ssenki.002",
		"jp.co.obnonix.ssenki.003",
		"jp.co.obnonix.ssenki.004",
		"jp.co.obnonix.ssenki.005",
		"jp.co.obnonix.ssenki.006",
		"jp.co.obnonix.ssenki.007",
		"jp.co.obnonix.ssenki.008",
		"jp.co.obnonix.ssenki.009"
	};
	/**
	 * Static, so it is shared by every instance and is visible to the lifecycle methods. It is
	 * true while a purchase or price query is under way, and isBilling reports it.
	 */
	public static boolean isRequest = false;
	private static String key = "";

	/**
	 * Added to layout() in onCreate and again by showWebView, and removed when a fade-out that has
	 * itself as listener ends.
	 */
	private AlwaysDrawWebView webview;
	private RelativeLayout.LayoutParams webview_params;
	/**
	 * Records which of showWebView or hideWebView switchDisplayWebView called last.
	 */
	private Boolean show_webview;
	private ConnectivityManager connectivityManager;

	/**
	 * An alpha fade that removes the webview from the layout when it ends, but only when it is
	 * also set as its own listener. onCreate and hideWebView do this; the fade-in in showWebView
	 * does not, so the view stays attached after it.
	 */
	public class WebViewAlphaAnimation
		extends AlphaAnimation
		implements Animation.AnimationListener
	{
		private AlwaysDrawWebView webview;
		private RelativeLayout layout;
	 
		WebViewAlphaAnimation(AlwaysDrawWebView _webview, RelativeLayout _layout, float start, float end)
		{
			super(start, end);
			this.webview = _webview;
			this.layout = _layout;
		}
	 
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// The removal is posted to run later on the layout's thread rather than inside the
			// listener callback.
			layout.post(new Runnable()
			{
				@Override
				public void run()
				{
					layout.removeView(webview);
				}
			});
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * A WebView that asks to be drawn again on every draw, so it keeps redrawing while it is
	 * attached.
	 */
	public class AlwaysDrawWebView extends WebView
	{
		public AlwaysDrawWebView(Context context)
		{
			super(context);
		}
		@Override
		public void onDraw(Canvas canvas)
		{
			// Invalidating before drawing schedules the next frame. Without it the view would
			// redraw only when its own content changed.
			invalidate();
			super.onDraw(canvas);
		}
	}

	private EditText[] edittext;
	private RelativeLayout.LayoutParams[] edittext_params;
	/**
	 * Set true by a touch-down on either field. It is cleared by Done, by an Enter key-up, or by
	 * CloseKeyboard, and IsEditing reports it.
	 */
	private Boolean isTextFieldEditing;
	private static final int TEXT_FIELD_NUM = 2;
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int MP = LinearLayout.LayoutParams.MATCH_PARENT;
	/**
	 * Two-byte sequences paired by index with the characters of R.string.extra_text. Both
	 * converters use index j of each, so that string may hold at most these 80 rows' worth of
	 * characters.
	 */
	private static final byte[][] EXTRA_SJIS = {
		{(byte) 0xf0, (byte)0x40},
		{(byte) 0xf0, (byte)0x41},
		{(byte) 0xf0, (byte)0x42},
		{(byte) 0xf0, (byte)0x43},
		{(byte) 0xf0, (byte)0x44},
		{(byte) 0xf0, (byte)0x45},
		{(byte) 0xf0, (byte)0x46},
		{(byte) 0xf0, (byte)0x47},
		{(byte) 0xf0, (byte)0x48},
		{(byte) 0xf0, (byte)0x49},
		{(byte) 0xf0, (byte)0x4a},
		{(byte) 0xf0, (byte)0x4b},
		{(byte) 0xf0, (byte)0x4c},
		{(byte) 0xf0, (byte)0x4d},
		{(byte) 0xf0, (byte)0x4e},
		{(byte) 0xf0, (byte)0x4f},
		{(byte) 0xf0, (byte)0x50},
		{(byte) 0xf0, (byte)0x51},
		{(byte) 0xf0, (byte)0x52},
		{(byte) 0xf0, (byte)0x53},
		{(byte) 0xf0, (byte)0x54},
		{(byte) 0xf0, (byte)0x55},
		{(byte) 0xf0, (byte)0x56},
		{(byte) 0xf0, (byte)0x57},
		{(byte) 0xf0, (byte)0x58},
		{(byte) 0xf0, (byte)0x59},
		{(byte) 0xf0, (byte)0x5a},
		{(byte) 0xf0, (byte)0x5b},
		{(byte) 0xf0, (byte)0x5c},
		{(byte) 0xf0, (byte)0x5d},
		{(byte) 0xf0, (byte)0x5f},
		{(byte) 0xf0, (byte)0x60},
		{(byte) 0xf0, (byte)0x61},
		{(byte) 0xf0, (byte)0x62},
		{(byte) 0xf0, (byte)0x63},
		{(byte) 0xf0, (byte)0x64},
		{(byte) 0xf0, (byte)0x65},
		{(byte) 0xf0, (byte)0x66},
		{(byte) 0xf0, (byte)0x67},
		{(byte) 0xf0, (byte)0x68},
		{(byte) 0xf0, (byte)0x69},
		{(byte) 0xf0, (byte)0x6a},
		{(byte) 0xf0, (byte)0x6b},
		{(byte) 0xf0, (byte)0x6c},
		{(byte) 0xf0, (byte)0x6d},
		{(byte) 0xf0, (byte)0x6e},
		{(byte) 0xf0, (byte)0x6f},
		{(byte) 0xf0, (byte)0x70},
		{(byte) 0xf0, (byte)0x71},
		{(byte) 0xf0, (byte)0x72},
		{(byte) 0xf0, (byte)0x73},
		{(byte) 0xf0, (byte)0x74},
		{(byte) 0xf0, (byte)0x75},
		{(byte) 0xf0, (byte)0x85},
		{(byte) 0xf0, (byte)0x86},
		{(byte) 0xf0, (byte)0x87},
		{(byte) 0xf0, (byte)0x88},
		{(byte) 0xf0, (byte)0x89},
		{(byte) 0xf0, (byte)0x8a},
		{(byte) 0xf0, (byte)0x8b},
		{(byte) 0xf0, (byte)0x8c},
		{(byte) 0xf0, (byte)0x8d},
		{(byte) 0xf0, (byte)0x8e},
		{(byte) 0xf0, (byte)0x8f},
		{(byte) 0xf0, (byte)0x90},
		{(byte) 0xf0, (byte)0x91},
		{(byte) 0xf0, (byte)0x92},
		{(byte) 0xf0, (byte)0x93},
		{(byte) 0xf0, (byte)0x94},
		{(byte) 0xf0, (byte)0x95},
		{(byte) 0xf0, (byte)0x96},
		{(byte) 0xf0, (byte)0x97},
		{(byte) 0xf0, (byte)0x98},
		{(byte) 0xf0, (byte)0x99},
		{(byte) 0xf0, (byte)0x9a},
		{(byte) 0xf0, (byte)0x9b},
		{(byte) 0xf0, (byte)0x9c},
		{(byte) 0xf0, (byte)0x9d},
		{(byte) 0xf0, (byte)0x9e},
		{(byte) 0xf0, (byte)0x9f},
	};

	/**
	 * Help pages selected by loadPage(id), with id from 0 to 18. Entry 0 is loaded in onCreate.
	 */
	private String[] web_url = {
		"file:///android_asset/help/chap01.html",
		"file:///android_asset/help/chap01.html#01",
		"file:///android_asset/help/chap01.html#02",
		"file:///android_asset/help/chap02.html",
		"file:///android_asset/help/chap02.html#01",
		"file:///android_asset/help/chap02.html#02",
		"file:///android_asset/help/chap02.html#03",
		"file:///android_asset/help/chap02.html#04",
		"file:///android_asset/help/chap02.html#05",
		"file:///android_asset/help/chap03.html",
		"file:///android_asset/help/chap03.html#01",
		"file:///android_asset/help/chap03.html#02",
		"file:///android_asset/help/chap03.html#03",
		"file:///android_asset/help/chap03.html#04",
		"file:///android_asset/help/chap04.html",
		"file:///android_asset/help/chap04.html#01",
		"file:///android_asset/help/chap04.html#02",
		"file:///android_asset/help/chap04.html#03",
		"file:///android_asset/help/chap05.html",
	};

	private MediaPlayer mediaPlayer_ = null;



	/** 商品ごとの価格 */
	private int  priceID[] = new int  [] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	/**
	 * Set by requestAddPayment and read by the purchase listener. It goes back to -1 only after a
	 * verified success.
	 */
	private int					purchaseID = -1;		//購入対象のID
	private boolean				isPurchasing   = false;	// 課金処理中か？
	/**
	 * Result of the last billing call, read through getErrorNo. Each billing method first resets
	 * it to ADDON_ERROR_NONE.
	 */
	private int					errorNo = 0;			// エラーの内容
	private boolean				isConnect = false;		// ネット接続の有無
	private final int			ADDON_ERROR_NONE	= 0;
	private final int			ADDON_ERROR_LIMIT	= 1;
	private final int			ADDON_ERROR_FAIL	= 2;
	private final int			ADDON_ERROR_CANCEL	= 3;
	private final int			ADDON_ERROR_OTHER	= 4;
	
	
	private IabHelper mBillingHelper;
	/**
	 * Becomes true only when startSetup's listener reports success. Every billing call checks it
	 * together with mBillingHelper and fails with ADDON_ERROR_OTHER while it is false.
	 */
	private boolean isSetUpBilling = false;
	/**
	 * Set once any account of type com.google is found, and never reset.
	 */
	boolean isHaveAccount = false;
	/**
	 * requestAddPayment overwrites this with 2 before each purchase, so the initial value is never
	 * used.
	 */
	private int REQUEST_CODE_PURCHASE_PREMIUM = 1234;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);

		connectivityManager = (ConnectivityManager)getSystemService(
									  Context.CONNECTIVITY_SERVICE);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		webview = new AlwaysDrawWebView(this);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.loadUrl(this.web_url[0]);
		webview.getSettings().setBuiltInZoomControls(true);
		webview_params = new RelativeLayout.LayoutParams(MP,MP);
		// The scale is the larger of 568 over the width and 320 over the height. For a 1136x640
		// display both ratios are 0.5, so the 164-unit offset becomes a left margin of 328 pixels.
		final float scale = Math.max(568.0f/disp.getWidth(), 320.0f/disp.getHeight());
		final float dp_offset = 82.0f*2.0f;
		final int offset_left = (int)(dp_offset/scale);
		webview_params.setMargins(offset_left,0,0,0);
		// A 1 ms fade from zero to zero alpha, set as its own listener. Right after the webview is
		// added it is removed again, so the help page is already loaded but hidden until
		// showWebView adds it back. This matches show_webview being false.
		WebViewAlphaAnimation animation_alpha = new WebViewAlphaAnimation(webview, layout(), 0.0f, 0.0f);
		animation_alpha.setDuration(1);
		webview.setAnimation(animation_alpha);
		animation_alpha.setAnimationListener(animation_alpha);
		layout().addView(webview, webview_params);
		this.show_webview = false;

		edittext = new EditText[TEXT_FIELD_NUM];
		edittext_params = new RelativeLayout.LayoutParams[TEXT_FIELD_NUM];
		// Each field is created hidden (GONE), and its layout params are only filled in by
		// DisplayStart.
		for(int i=0 ; i<TEXT_FIELD_NUM ; ++i)
		{
			edittext[i] = new EditText(this);
			edittext[i].setBackgroundColor(0xffffffff);
			edittext[i].setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			edittext[i].setInputType(InputType.TYPE_CLASS_TEXT);
			edittext[i].setMaxLines(1);
			edittext[i].setPadding( 10, 0, 10, 0);
			edittext[i].setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			edittext_params[i] = new RelativeLayout.LayoutParams(WC,WC);
			layout().addView(edittext[i]);
			edittext[i].setVisibility(RelativeLayout.GONE);

			edittext[i].setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:	// フィールドがタッチされた場合、編集中とする
						isTextFieldEditing = true;
						break;
					default:
						break;
					}
					// Returning false lets the EditText still take focus and place the cursor as
					// usual.
					return false;
				}
			});

			edittext[i].setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
				{
					boolean ret = false;
					// Soft keyboards send Done with a null event, while a hardware Enter arrives
					// as separate key-down and key-up events. Both Enter events are consumed, but
					// only the key-up hides the keyboard and ends editing, so one press acts once.
					if  (event == null
						  &&  (actionId == EditorInfo.IME_ACTION_DONE))
					{
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						isTextFieldEditing = false;
						ret = true;
					} else if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{
						if (event.getAction() == KeyEvent.ACTION_UP){
							((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							isTextFieldEditing = false;
						}
						ret = true;
					}
					return ret;
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// 選択時のコピー・ペーストメニューを表示しない
				edittext[i].setCustomSelectionActionModeCallback(new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						return false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
					}
				});
			}
		}
		isTextFieldEditing = false;

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//サウンドのlayoutをセット
		MediaPlayer.setLayout(layout());

		view().setActivity(this);

		// Null IMEI or IMSI values become "", so setSenkiUserIDEx always receives three non-null
		// strings.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null)
			imei = "";

		String imsi = tm.getSubscriberId();
		if (imsi == null)
			imsi = "";

		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		String mac;
		if (wifi == null)
			mac = "";
		else
		{
			// Wi-Fi is switched on if it was off so the MAC can be read, then switched off again.
			// The connection info can still be null, in which case mac is "".
			boolean wasWifiEnabled = wifi.isWifiEnabled();
			if (!wasWifiEnabled)
				wifi.setWifiEnabled(true);
			if (wifi.getConnectionInfo() != null)
				mac = wifi.getConnectionInfo().getMacAddress();
			else
				mac = "";
			if (!wasWifiEnabled)
				wifi.setWifiEnabled(false);
		}
		view().setSenkiUserIDEx(imei, imsi, mac);
		
		// Billing setup is asynchronous. Until its listener succeeds, every billing call fails
		// with ADDON_ERROR_OTHER.
		setupBilling(getPublicKey());

	}

	@Override
	protected void onPause()
	{
		// Unless a billing request has set isRequest, leaving the activity disposes billing and
		// kills the whole process.
		if(view().isNowLoading())
		{	// ローディング中に onPause になったが、そのまま終了する。
			// While loading, mediaPlayer_ is not paused and isRequest is not cleared; otherwise
			// the two branches act alike.
			super.onPause();
		    if(!isRequest)
		    {
		        if (mBillingHelper != null) {
		            mBillingHelper.dispose();
		            mBillingHelper = null;
		        }
		    	//止める必要がなくても終了させる。
		    	android.os.Process.killProcess(android.os.Process.myPid());
		    }
		}
		else
		{
			super.onPause();
			if (mediaPlayer_ != null)
			{
				mediaPlayer_.pause();
			}
		    if(!isRequest)
		    {
		        if (mBillingHelper != null) {
		            mBillingHelper.dispose();
		            mBillingHelper = null;
		        }
		    	//止める必要がなくても終了させる。
		    	android.os.Process.killProcess(android.os.Process.myPid());
		    }
		    isRequest = false;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Sound stops before the isRequest check, so it stops even during a purchase.
		if (mediaPlayer_ != null)
		{
			mediaPlayer_.stop();
		}
		if(!isRequest)
		{
			if (mBillingHelper != null) {
				mBillingHelper.dispose();
				mBillingHelper = null;
			}
			//止める必要がなくても終了させる。
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mediaPlayer_ != null)
		{
			// Nulling the player after clear makes the null checks in onPause and onStop skip it.
			mediaPlayer_.clear();
			mediaPlayer_=null;
		}
		
		if (mBillingHelper != null) {
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
	}
	
	public void showWebView()
	{
		layout().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Drops any fade still attached before a new one is set.
				webview.clearAnimation();
				WebViewAlphaAnimation animation_alpha = new WebViewAlphaAnimation(webview, layout(), 0.0f, 1.0f);
				animation_alpha.setDuration(250);
				webview.setAnimation(animation_alpha);
				// Adds the view back, so it must not already be a child of the layout. Calling
				// through switchDisplayWebView keeps shows and hides alternating.
				layout().addView(webview, webview_params);
			}
		});
	}
	public void hideWebView()
	{
		layout().post(new Runnable()
		{
			@Override
			public void run()
			{
				webview.clearAnimation();
				// The fade-out's own listener removes the view after 200 ms.
				webview.setVisibility(View.VISIBLE);
				WebViewAlphaAnimation animation_alpha = new WebViewAlphaAnimation(webview, layout(), 1.0f, 0.0f);
				animation_alpha.setDuration(200);
				webview.setAnimation(animation_alpha);
				animation_alpha.setAnimationListener(animation_alpha);
			}
		});
	}
	/**
	 * Toggles between showWebView and hideWebView and keeps show_webview in step with the call it
	 * made.
	 */
	public void switchDisplayWebView()
	{
		if(this.show_webview)
		{
			hideWebView();
			this.show_webview = false;
		}
		else
		{
			showWebView();
			this.show_webview = true;
		}
	}

	/**
	 * These four methods forward back and forward navigation to the webview's own history.
	 */
	public boolean canGoBack()
	{
		return webview.canGoBack();
	}

	public void goBack()
	{
		webview.goBack();
	}

	public boolean canGoForward()
	{
		return webview.canGoForward();
	}

	public void goForward()
	{
		webview.goForward();
	}

	/**
	 * id indexes web_url, so it must be 0 to 18.
	 */
	public void loadPage(int id)
	{
		webview.loadUrl(web_url[id]);
	}


	/**
	 * The extra-character mapping applies only on API 11 and above. Below that, both converters do
	 * plain Shift_JIS conversion.
	 */
	boolean isSupportedExtraSjis()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * Decodes the whole buffer, then for each index j replaces every occurrence of the decoded
	 * form of EXTRA_SJIS[j] with the j-th character of extra_text. Returns "" if the charset is
	 * unavailable.
	 */
	String convertSjisToUtf(byte[] sjis_text)
	{
		try
		{
			String extra_text = getString(R.string.extra_text);
			String ret = new String(sjis_text, "Shift-JIS");
			if( !isSupportedExtraSjis())
			{
				return ret;
			}

			for (int j = 0; j < extra_text.length(); ++j)
			{
				String utf_string = String.valueOf(extra_text.charAt(j));
				String sjis_string = new String(EXTRA_SJIS[j],"Shift-JIS");
				// A literal replacement: the decoded bytes may hold '\\' or '$'.
				ret = ret.replace(sjis_string, utf_string);
			}

			return ret;

		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}


	/**
	 * Encodes one character at a time, writing EXTRA_SJIS[j] for a character equal to extra_text's
	 * j-th character. The buffer is sized by the default-charset length, and array() returns all
	 * of it. So with UTF-8, a character taking 3 bytes there and 2 in Shift_JIS comes back as
	 * those 2 bytes plus one 0.
	 */
	byte[] convertUtfToSjis(String text)
	{
		try
		{
			if(!isSupportedExtraSjis())
			{
				// Below API 11 the output has exactly the Shift_JIS length, with no trailing
				// bytes.
				return text.getBytes("Shift_JIS");
			}

			String extra_text = getString(R.string.extra_text);
			final int length = text.getBytes().length;
			final ByteBuffer sjis_bytebuf = ByteBuffer.allocate(length);
			for (int i = 0; i < text.length(); ++i)
			{
				final char utf_char = text.charAt(i);
				byte[] sjis_chars = String.valueOf(utf_char).getBytes("Shift_JIS");
				for (int j = 0; j < extra_text.length(); ++j)
				{
					if(utf_char == extra_text.charAt(j))
					{
						// For a matching character the table bytes stand in place of its own
						// Shift_JIS encoding.
						sjis_chars = EXTRA_SJIS[j];
					}
				}

				sjis_bytebuf.put(sjis_chars);
			}
			return sjis_bytebuf.array();

		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * Acts only for id below TEXT_FIELD_NUM. Position, size and text size are in pixels, and the
	 * new layout params are applied after the field is made visible.
	 */
	void DisplayStart(final int id, final float x, final float y, final float w, final float h, final float size, final byte[] sjis_hint, final byte[] sjis_text)
	{
		if(id < TEXT_FIELD_NUM)
		{
			layout().post(new Runnable()
			{
				@Override
				public void run()
				{
					edittext_params[id].width  = (int)w;
					edittext_params[id].height = (int)h;
					edittext_params[id].setMargins((int)x, (int)y, 0, 0);
					edittext[id].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					edittext[id].setHint(convertSjisToUtf(sjis_hint));
					edittext[id].setText(convertSjisToUtf(sjis_text));
					edittext[id].setVisibility(RelativeLayout.VISIBLE);
					edittext[id].setLayoutParams(edittext_params[id]);
				}
			});
		}
	}

	void DisplayEnd(final int id)
	{
		if(id < TEXT_FIELD_NUM)
		{
			layout().post(new Runnable()
			{
				@Override
				public void run()
				{
					edittext[id].setVisibility(RelativeLayout.GONE);
				}
			});
		}
	}

	/**
	 * Reads the visibility directly, so a DisplayStart or DisplayEnd shows up here only after its
	 * posted runnable has run.
	 */
	boolean IsDisplay(int id)
	{
		if(id < TEXT_FIELD_NUM)
		{
			return edittext[id].getVisibility() == RelativeLayout.VISIBLE;
		}
		return false;
	}

	boolean IsEditing()
	{
        return isTextFieldEditing;
	}

	/**
	 * Like DisplayStart, the change is posted, so GetText right after this may still return the
	 * old text.
	 */
	void SetText(final int id, final byte[] sjis_text)
	{
		if(id < TEXT_FIELD_NUM)
		{
			layout().post(new Runnable()
			{
				@Override
				public void run()
				{
					edittext[id].setText(convertSjisToUtf(sjis_text));
				}
			});
		}
	}

	byte[] GetText(int id)
	{
		// Returns null for an id of 2 or more, and null also when convertUtfToSjis fails.
		return id < TEXT_FIELD_NUM ? convertUtfToSjis(edittext[id].getText().toString()) : null;
	}

	/**
	 * Disabling removes both kinds of focus, so the field stays visible but can't be selected for
	 * editing.
	 */
	void SetEnable(final int id, final boolean bEnable)
	{
		if(id < TEXT_FIELD_NUM)
		{
			layout().post(new Runnable()
			{
				@Override
				public void run()
				{
					edittext[id].setFocusable(  bEnable);
					edittext[id].setFocusableInTouchMode(  bEnable);
				}
			});
		}
	}

	boolean IsEnable(int id)
	{
		return id < TEXT_FIELD_NUM ? edittext[id].isFocusable() : false;
	}

	/**
	 * Hides the keyboard for the first focused field only, and clears the editing flag only when a
	 * field was focused.
	 */
	void CloseKeyboard()
	{
		layout().post(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i=0 ; i<TEXT_FIELD_NUM ; ++i)
				{
					if(edittext[i].isFocused())
					{
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(edittext[i].getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						isTextFieldEditing = false;
						break;
					}
				}
			}
		});
	}
	
	/** 現在時刻を秒単位で取得する */
	public static long getNowTime()
	{
        // Milliseconds since the epoch, divided down to whole seconds.
        return new java.util.Date().getTime() / 1000;
	}
	
	
	/**
	 * The parameter is the public key IabHelper uses to check signatures. Without a com.google
	 * account nothing is created. The helper is made once and startSetup runs only until setup has
	 * succeeded, so calling this again is harmless. A failed setup leaves isSetUpBilling false.
	 */
	private void setupBilling(String key)
	{
		android.accounts.Account[] accounts = android.accounts.AccountManager.get(this).getAccounts();
		for(android.accounts.Account ac : accounts)
		{
			if(ac.type.equals("com.google"))
				isHaveAccount = true;
		}

        if(isHaveAccount)
        {
        	// Create the helper, passing it our context and the public key to verify signatures with
        	if(mBillingHelper == null){
        		mBillingHelper = new IabHelper(Activity.this, key);
        	}
			
        	// Start setup. This is asynchronous and the specified listener
        	// will be called once setup completes.
        	if(!isSetUpBilling)
        	{
	        	mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        		public void onIabSetupFinished(IabResult result) {
	        			if (result.isFailure()) {
	        				return;
	        			}		
						isSetUpBilling = true;
					}    		
	        	});
        	}
        }
	}
	
	/**
	 * Returns the device's available memory in bytes.
	 */
	public long getNowMemory()
	{
		ActivityManager activityManager = ( ActivityManager )getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem; //端末のメモリの空きを取得
	}

	/**
	 * Only starts the purchase: errorNo is ADDON_ERROR_NONE when the flow launches, and the
	 * outcome arrives later in the listener. isBilling stays true until then.
	 */
	public void requestAddPayment(final int id)
	{
		purchaseID   = id;
		// Set before the store's purchase screen covers this activity, so onPause and onStop do
		// not kill the process. It is cleared in the finish listener or when no network or
		// set-up billing helper is there.
		isRequest = true;
		errorNo = ADDON_ERROR_NONE;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		if (info == null) {
			errorNo = ADDON_ERROR_OTHER;
			isRequest = false;
			return;
	    }
	    if (!info.isConnected()) {
			errorNo = ADDON_ERROR_OTHER;
			isRequest = false;
			return;
	    }
	    // Without a com.google account there is no helper, and until setup finishes it can't buy.
	    if (mBillingHelper == null || !isSetUpBilling) {
			errorNo = ADDON_ERROR_OTHER;
			isRequest = false;
			return;
	    }
		
		REQUEST_CODE_PURCHASE_PREMIUM = 2;	//固定のリクエストコードを使う

		mBillingHelper.launchPurchaseFlow(this, productID[id], REQUEST_CODE_PURCHASE_PREMIUM,
				   new IabHelper.OnIabPurchaseFinishedListener() {

		    // Clears isRequest for every outcome. On failure purchaseID keeps its value, and info
		    // is only read on success.
		    public void onIabPurchaseFinished(IabResult result, Purchase info) {
			        isRequest = false;
					errorNo = ADDON_ERROR_NONE;
					if (result.isFailure())
					{
						errorNo = ADDON_ERROR_OTHER;
					} else
					{
						errorNo = ADDON_ERROR_NONE;
						
						// The payload must equal the one passed to launchPurchaseFlow below, and
						// the SKU must be the product that was requested, before the add-on bit is
						// set.
						boolean verifyDeveloper = info.getDeveloperPayload().equals("jp.co.obnonix.gs1.ssenkisp");
		
						if(info.getSku().equals(productID[purchaseID]) && verifyDeveloper)
						{
							//成功時の処理
							view().setAddOnBitSystemData(purchaseID, true);
							purchaseID = -1;	//購入成功したときだけリセット
						}
					}
		    		
		        }
			} , "jp.co.obnonix.gs1.ssenkisp");
	}
	
	public boolean isBilling()
	{
		return isRequest;
	}

	/**
	 * Runs queryInventory synchronously, so the calling thread waits for the store. Prices already
	 * stored in priceID stay when a later query fails.
	 */
	public void requestProductData()
	{
		isRequest = true;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		errorNo = ADDON_ERROR_NONE;
		if (info == null) {
			errorNo = ADDON_ERROR_OTHER;
			isRequest = false;
			return;
	    }
	    if (!info.isConnected()) {
			errorNo = ADDON_ERROR_OTHER;
			isRequest = false;
			return;
	    }
	    if (mBillingHelper == null || !isSetUpBilling) {
			errorNo = ADDON_ERROR_OTHER;
			isRequest = false;
			return;
	    }

		//商品設定 より　商品のプライスを取得する
		List<String> productIdList = new ArrayList<String>();
		for(String id : productID)
		{
			productIdList.add(id);
		}
		
		try
		{
			Inventory skuInventory = mBillingHelper.queryInventory(true, productIdList);
			if(skuInventory == null)
			{
				isRequest = false;
				return;
			}
			//購入可能な商品リストを取得
			int i=0;
			// i advances for every product, found or not, so priceID[i] stays aligned with
			// productID.
			for(String id : productID)
			{
				//指定したSKUに対する商品情報を取得
				SkuDetails skuInfo = skuInventory.getSkuDetails(id);
				
				String price = null;
				if(skuInfo != null)
					price = skuInfo.getPrice();
				if (price != null)
				{
			    // Strips commas and the first character, so "¥1,200" becomes "1200" and then 1200.
			    // A price in any other form, such as "$1.99", keeps priceID at -1.
			    price = price.replace(",","").substring(1);
				try {
					priceID[i] = Integer.parseInt(price);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				}
				i++;
			
			}
		} catch (IabException e)
		{
			e.printStackTrace();
			errorNo = ADDON_ERROR_OTHER;
		}
		
		isRequest = false;
	}

	/**
	 * Unlike the other billing calls, this leaves isRequest alone. Every product gets its bit
	 * written: state 0 sets it, while any other state or no purchase clears it.
	 */
	public void restoreCompletedTransactions()
	{
		errorNo = ADDON_ERROR_NONE;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		if (info == null) {
			errorNo = ADDON_ERROR_OTHER;
			return;
	    }
	    if (!info.isConnected()) {
			errorNo = ADDON_ERROR_OTHER;
			return;
	    }
	    if (mBillingHelper == null || !isSetUpBilling) {
			errorNo = ADDON_ERROR_OTHER;
			return;
	    }
	    
		List<String> productIdList = new ArrayList<String>();
		for(String id : productID)
		{
			productIdList.add(id);
		}
	    
		try
		{
			Inventory skuInventory = mBillingHelper.queryInventory(true,productIdList);
			int i=0;
			for(String id : productID)
			{
				//指定したSKUに対する購入情報を取得
				Purchase purchaseInfo  = skuInventory.getPurchase(id);
				if(purchaseInfo != null)
				{
					int purchaseState = purchaseInfo.getPurchaseState();
					view().setAddOnBitSystemData(i++, purchaseState == 0 ? true : false);
				} else
				{
					view().setAddOnBitSystemData(i++, false);
				}
			}
		}
		catch(IabException e)
		{
			e.printStackTrace();
			errorNo = ADDON_ERROR_OTHER;
		}
	}

	public int getErrorNo()
	{
		return errorNo;
	}
	
	/**
	 * -1 until requestProductData has parsed a price. id must be 0 to 9.
	 */
	public int getPrice(int id)
	{
		return priceID[id];
	}
	
    /**
     * Results carrying the helper's request code are handled by IabHelper and go no further.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// 課金の結果は IabHelper で処理する
    	if (mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
    		return;
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    // 戻るボタンの押下を View に通知する
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	if( keyCode==KeyEvent.KEYCODE_BACK )
    	{
    		view().onTouchBackButton();
        	return true;
    	}
    	else
    	{
        	return super.onKeyDown(keyCode,event);
    	}
    }

    // 戻るボタンが離されたことを View に通知する
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	if( keyCode==KeyEvent.KEYCODE_BACK )
    	{
    		view().onUntouchBackButton();
        	return true;
    	}
    	else
    	{
        	return super.onKeyUp(keyCode,event);
    	}
    }
    
    /* ロード時に使用する鍵は固定値としている */
    public void setKey(String key)
    {
		android.accounts.Account[] accounts = android.accounts.AccountManager.get(this).getAccounts();
		for(android.accounts.Account ac : accounts)
		{
			if(ac.type.equals("com.google"))
				isHaveAccount = true;
		}

        if(isHaveAccount)
        {
        	setupBilling(getPublicKey());
        }
    }
    /* 画面を常時点灯にする */
    public void setKeepScreen()
    {
    	// The window flag change is posted to layout() like the other view changes.
    	// resetKeepScreen undoes it.
    	layout().post(new Runnable()
		{
			@Override
			public void run()
			{
				getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
    }
    
    public void resetKeepScreen()
    {
    	layout().post(new Runnable()
		{
			@Override
			public void run()
			{
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
    }
    
	// publicキーの取得
	// 難読化した文字列から復元して返す
    public String getPublicKey()
    {
           // Returns the key for IabHelper, rebuilt from this literal. It takes the literal's
           // bytes, applies fixed subtractions and swaps at set indexes, XORs every byte with
           // 0x0a, and decodes the result as UTF-8. The literal must be at least 257 bytes long
           // because index 256 is used.
           String okey = "GCCHCmKDHma{baD[3}:HK[OLKKEIK[2KGkCHImAIK[OKyce>sO@\u007fl8^d`X"
            +"[DNaNGy?F>NRczM~S3_oSoAB2G3@gHi3;%oXDHX:^M\\SdleE[GI~xzs@=CiNdP\u007fy`SEf@Ks@ok}"
            +"XLff@=zRM<|LcFCM{PIg3mgmgs;CD\\2gBOr\\~:bC{ccI;\u007fOs|3|CEb[o@38!F92H~R3D]"
            +"Hb!%cMso>gC:ZNX@aIhf3InLSsL@RrloeCBsKG}O\\hsfcDiH29i|rSPK:h}fxBx:8O|!x9<r"
            +"B>2s<g=hyp<2Y!EPMy3_;:C\\![ha_zhixy%B?<^^ZaxZHSHkRB@k2PkdLS%9_::fNO!Sl2>S"
            +"P?X{oDn>aY3[kM[EaDz:e!%HL?\\KgoPlFZaG;]_}CNK[KH";
            byte[] keybyte = okey.getBytes();
            // Each subtraction runs before its swap, so the changed byte ends up at the other
            // index. Changing this order changes the key.
            keybyte[15] -=1;
            keybyte[256] -= 3;
            byte tmp = keybyte[15];
            keybyte[15] = keybyte[256];
            keybyte[256] = tmp;
            
            tmp = keybyte[56];
            keybyte[56] = keybyte[5];
            keybyte[5] = tmp;
            
            keybyte[14] -=1;
            tmp = keybyte[45];
            keybyte[45] = keybyte[14];
            keybyte[14] = tmp;
            
            keybyte[66] -= 3;
            tmp = keybyte[33];
            keybyte[33] = keybyte[66];
            keybyte[66] = tmp;
            
            for(int i =0; i< okey.length(); i++)
                keybyte[i]^=0x0a;
            
            String key ="";
            try {
                // If UTF-8 decoding fails, the method returns "".
                key = new String(keybyte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
           return key;
    }

}
