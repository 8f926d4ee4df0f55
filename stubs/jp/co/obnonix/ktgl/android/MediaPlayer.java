/*
 * Stand-in for the game engine library's MediaPlayer, which can't be had here. It has only the
 * members that the Activity calls and plays no sound; setLayout keeps the layout that the
 * engine's players would show in.
 */
package jp.co.obnonix.ktgl.android;

import android.widget.RelativeLayout;

public class MediaPlayer
{
	private static RelativeLayout layout;

	public static void setLayout(RelativeLayout layout)
	{
		MediaPlayer.layout = layout;
	}

	public void pause()
	{
	}

	public void stop()
	{
	}

	public void clear()
	{
	}
}
