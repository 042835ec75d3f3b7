/*
 * Each helper loads a typeface from the app's bundled font assets by file name, creating a new
 * Typeface on every call because nothing is cached here, so callers that need it often should keep
 * the result.
 */
package com.calsatix.base;

import android.content.Context;
import android.graphics.Typeface;

public class FontsUtils {
	public static Typeface getHelveticaTypeface(Context context)
	{return Typeface.createFromAsset(context.getAssets(), "helveticaneue.ttf");}
	
	public static Typeface getHelveticaLightTypeface(Context context)
	{return Typeface.createFromAsset(context.getAssets(), "HelveticaNeueCE-Light.otf");}
	
	public static Typeface getHelveticaMediumTypeface(Context context)
	{return Typeface.createFromAsset(context.getAssets(), "Helvetica-Neue-Medium.ttf");}	
	
	public static Typeface getHelveticaUltraLightTypeface(Context context)
	{return Typeface.createFromAsset(context.getAssets(), "Helvetica-Neue-Ultra-Light.ttf");}	
}
