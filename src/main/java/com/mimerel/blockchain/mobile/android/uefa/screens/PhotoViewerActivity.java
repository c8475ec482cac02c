/*
 * Screen that acts as a RegisterTask listener. Creation only defers to the base activity, and the
 * result callback leaves the response untouched, so nothing on this screen changes from it.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.mimerel.blockchain.mobile.android.uefa.dao.RegisterInfo;
import com.mimerel.blockchain.mobile.android.uefa.json.RegisterResponse;
import com.mimerel.blockchain.mobile.android.uefa.task.RegisterTask;

import rx.Subscription;

public class PhotoViewerActivity extends AbstractActivity implements RegisterTask.RegisterListener{
	private RegisterInfo curRegisterInfo;
	private final float OPEN_THRESHOLD = 0.4f;
	private final float CLOSE_THRESHOLD = 0.15f;
	private final int IMAGE_HEIGHT = 256;
	private final int IMAGE_WIDTH = 256;
	private ProgressDialog pDialog;
	private Subscription activation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Receives the outcome of a RegisterTask; nothing in the body reads the response.
	 */
	@Override
	public void onRegisterResult(RegisterResponse registerResponse) {
	}
}
