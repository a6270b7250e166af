/*
 * Static helper that starts a WebSourceParams builder for the given Uri; callers set the remaining
 * fields on the returned builder.
 */
package miroren;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

public abstract class WebSourceParamsBuilders {

  public static WebSourceParams.Builder newWebSourceParamsBuilder(
      final Uri itemUri
  ) {
    return new WebSourceParams.Builder(itemUri);
  }
}
