// Stand-in for the Chartboost ad SDK (an ad network, not rebuilt here): shows nothing.
package com.chartboost.sdk;

public class Chartboost {
	public static void showInterstitial(String location) {
	}
}
