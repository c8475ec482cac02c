package com.google.android.gms.vision;

/**
 * Stand-in for Google vision's CameraSource, which no registry serves. The app only holds a
 * reference to one (PictureTakenActivity, an unreached screen) and calls none of its members.
 */
public class CameraSource {
}
