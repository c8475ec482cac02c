/*
 * Screen that holds a Google Play services vision camera source, its preview and overlay views,
 * and a broadcast receiver field; creation only defers to the base activity.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.mimerel.blockchain.mobile.android.uefa.screens.camera.CameraSourcePreview;
import com.mimerel.blockchain.mobile.android.uefa.screens.camera.GraphicOverlay;

public class PictureTakenActivity extends AbstractActivity {
	private com.google.android.gms.vision.CameraSource mCameraSource = null;
	private CameraSourcePreview mPreview;
	private GraphicOverlay mGraphicOverlay;
	private RelativeLayout mTopCorner;
	private RelativeLayout mBottomCorner;
	/**
	 * Public constants, so other classes can name the same image folder and file as this screen.
	 */
	public static final String IMAGE_FOLDER = "UEFAImage";
	public static final String IMAGE_FILE_NAME = "avatar.png";
	private BroadcastReceiver broadcastReceiver;

	private static final int RC_HANDLE_CAMERA_PERM = 2;
	private static final int RC_HANDLE_GMS = 9001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
