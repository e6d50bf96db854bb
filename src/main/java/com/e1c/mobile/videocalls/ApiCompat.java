/*
 * Static helpers that each switch on one flag of a platform builder: expedited for a job, and
 * other-UID networks for a network request.
 */
package com.e1c.mobile.videocalls;

import android.app.job.JobInfo;
import android.net.NetworkRequest;

public abstract class ApiCompat {

  public static void setJobExpedited(final JobInfo.Builder builder) {
    builder.setExpedited(true);
  }

  public static void setIncludeOtherUidNetworks(final NetworkRequest.Builder builder) {
    builder.setIncludeOtherUidNetworks(true);
  }
}
