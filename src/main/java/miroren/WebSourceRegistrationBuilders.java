/*
 * Static helper that starts a WebSourceRegistrationRequest builder from a source params list and
 * the top origin Uri. The list is a raw List, so its element type is not checked at compile time
 * here.
 */
package miroren;

import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebSourceRegistrationBuilders {

  public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationBuilder(
      List sourceParamList,
      Uri topOriginUri
  ) {
    return new WebSourceRegistrationRequest.Builder(sourceParamList, topOriginUri);
  }
}
