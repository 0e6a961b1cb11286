// Stand-in for play-services-ads' InterstitialAd, which is not served here and whose ad service
// is not rebuilt: HomeActivity only declares a field of this type.
package com.google.android.gms.ads.interstitial

/**
 * Empty here, while the library's class has a static load method and ad members.
 */
abstract class InterstitialAd
