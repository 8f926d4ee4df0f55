package jp.co.obnonix.gs1.ssenkisp;

import android.content.Context;
import android.view.View;

/**
 * The surface that the game core draws on and talks through. It keeps what the Activity hands
 * it; the game core reads these and calls the Activity's text-field, help and billing jobs back.
 */
public class SSenkiSPView extends View
{
	/** Set by the game core while it loads. */
	boolean nowLoading = false;

	Activity activity;
	String imei = "";
	String imsi = "";
	String mac = "";
	/** Bit id is set while add-on id is owned. */
	int addOnBitSystemData = 0;
	boolean isBackButtonTouched = false;

	public SSenkiSPView(Context context)
	{
		super(context);
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setSenkiUserIDEx(String imei, String imsi, String mac)
	{
		this.imei = imei;
		this.imsi = imsi;
		this.mac = mac;
	}

	public void setAddOnBitSystemData(int id, boolean enable)
	{
		if (enable)
			addOnBitSystemData |= 1 << id;
		else
			addOnBitSystemData &= ~(1 << id);
	}

	public void onTouchBackButton()
	{
		isBackButtonTouched = true;
	}

	public void onUntouchBackButton()
	{
		isBackButtonTouched = false;
	}

	public boolean isNowLoading()
	{
		return nowLoading;
	}
}
