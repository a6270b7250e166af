/*
 * Static helper returning a newly constructed DeletionRequest builder from the Android ad services
 * measurement API.
 */
package miroren;

import android.adservices.measurement.DeletionRequest;

public abstract class DeletionRequestBuilders {

  public static DeletionRequest.Builder newDeletionRequestBuilder() {
    return new DeletionRequest.Builder();
  }

}
