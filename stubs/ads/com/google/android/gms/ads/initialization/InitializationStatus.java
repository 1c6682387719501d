// Stand-in for the ad SDK's InitializationStatus, which is not served here: it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
