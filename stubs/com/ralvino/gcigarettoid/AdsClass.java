/*
 * Stand-in for the ad service wrapper. The ad service is not rebuilt here: this shows no ad and
 * only logs that it was made, so that the app runs without it.
 */
package com.ralvino.gcigarettoid;

import android.app.Activity;
import android.util.Log;

public class AdsClass
{
	public AdsClass(Activity activity, int placement)
	{
		Log.i("AdsClass", "stand-in: no ad service, no ad shown");
	}
}
