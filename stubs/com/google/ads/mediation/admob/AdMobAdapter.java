// Stand-in for the AdMob mediation adapter of Google Mobile Ads (an ad service): only its name is used.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
