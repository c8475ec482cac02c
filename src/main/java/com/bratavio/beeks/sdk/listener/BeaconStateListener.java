/*
 * Same callbacks as BeaconEventListener, with nothing added.
 */
package com.bratavio.beeks.sdk.listener;

import com.bratavio.beeks.sdk.e.BeaconEventListener;

public interface BeaconStateListener extends BeaconEventListener {
}
