// Stand-in for the ad SDK (not served here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
