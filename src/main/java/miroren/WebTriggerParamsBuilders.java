/*
 * Static helper that begins a WebTriggerParams builder for the given Uri and returns it unbuilt.
 */
package miroren;

import android.adservices.measurement.WebTriggerParams;
import android.net.Uri;

public abstract class WebTriggerParamsBuilders {

  public static WebTriggerParams.Builder newWebTriggerParamsBuilder(
      final Uri uri
  ) {
    return new WebTriggerParams.Builder(uri);
  }
}
