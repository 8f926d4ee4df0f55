package jp.co.obnonix.gs1.ssenkisp;

import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Base of the game's Activity: a RelativeLayout that fills the window holds the game view.
 * Subclasses add their own views to layout() after super.onCreate.
 */
public class SSenkiSPActivity extends android.app.Activity
{
	private static final int MP = RelativeLayout.LayoutParams.MATCH_PARENT;

	private RelativeLayout layout;
	private SSenkiSPView view;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layout = new RelativeLayout(this);
		view = new SSenkiSPView(this);
		layout.addView(view, new RelativeLayout.LayoutParams(MP, MP));
		setContentView(layout, new RelativeLayout.LayoutParams(MP, MP));
	}

	public RelativeLayout layout()
	{
		return layout;
	}

	public SSenkiSPView view()
	{
		return view;
	}
}
