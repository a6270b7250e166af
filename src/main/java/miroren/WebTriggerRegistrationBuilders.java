/*
 * Static helper that starts a WebTriggerRegistrationRequest builder from a trigger params list and
 * a destination Uri. The list is a raw List, so its element type is not checked at compile time
 * here.
 */
package miroren;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebTriggerRegistrationBuilders {

  public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationBuilder(
      List triggerParamsList,
      Uri destination
  ) {
    return new WebTriggerRegistrationRequest.Builder(triggerParamsList, destination);
  }
}
