// Stand-in for the AdMob SDK (ad service, not rebuilt): the outcome of initialisation.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
