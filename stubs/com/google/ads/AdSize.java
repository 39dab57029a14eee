// Stand-in for the ad SDK's AdSize: the banner formats an AdView can ask for.
package com.google.ads;

public class AdSize {
	/** 320 x 50 */
	public static final AdSize BANNER = new AdSize();
	/** 468 x 60 */
	public static final AdSize IAB_BANNER = new AdSize();
	/** 728 x 90 */
	public static final AdSize IAB_LEADERBOARD = new AdSize();

	private AdSize() {
	}
}
