// Stand-in for the ad service's start-up status, handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
