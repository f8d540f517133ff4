/* Stand-in for the AppLovin MAX SDK (not served by a registry here): the revenue listener. */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
