/*
 * Static helper returning a new AdData builder from Android ad services.
 */
package ralberix;

import android.adservices.common.AdData;

public abstract class AdDataBuilders {

  public static AdData.Builder newAdDataBuilder() {
    return new AdData.Builder();
  }

}
