/*
 * Static helper returning a newly constructed TrustedBiddingData builder from the Android custom
 * audience API.
 */
package ralberix;

import android.adservices.customaudience.TrustedBiddingData;

public abstract class TrustedBiddingDataBuilders {

  public static TrustedBiddingData.Builder newTrustedBiddingDataBuilder() {
    return new TrustedBiddingData.Builder();
  }
}
