/*
 * Screen opened when the terms are accepted. Creation only defers to the base activity, and back
 * presses are swallowed, so the user stays here.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.os.Bundle;

import com.mimerel.blockchain.mobile.android.uefa.dao.RegisterInfo;

public class PictureRequirementActivity extends AbstractActivity {
	private RegisterInfo curRegisterInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Back navigation is disabled on this screen.
	@Override
	public void onBackPressed() {
	}
}
