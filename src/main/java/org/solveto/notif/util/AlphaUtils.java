/*
 * Maps a 0..1 alpha to 0..255, truncating and capping at 255.
 */
package org.solveto.notif.util;

public class AlphaUtils
{

	public static int alphaToInt(float alpha)
	{
		return Math.min((int) (alpha * 255), 255);
	}

}
