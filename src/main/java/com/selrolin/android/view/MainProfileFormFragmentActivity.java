/*
 * Hosts the profile form and feeds it document images returned from other activities. The six
 * request codes fall into two groups. Scan results carry a Bitmap under the "data" extra, which is
 * re-encoded as PNG bytes. Open results carry a content URI whose stream is copied byte for byte.
 * Both groups pass the bytes and the original request code to
 * ProfileFormFragment.handleDocumentScanned, so the fragment can tell recto, verso and passport
 * apart. The soft keyboard starts hidden, and the static activity field holds the instance from
 * onCreate until finish.
 */
package com.selrolin.android.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;
import com.selrolin.android.view.fragments.ProfileFormFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainProfileFormFragmentActivity extends MainFragmentActivity {

	public static MainProfileFormFragmentActivity activity = null;
	/**
	 * Codes 2 to 4 take the Bitmap path in onActivityResult and codes 5 to 7 the content-stream
	 * path; any other code is ignored.
	 */
	public static final int REQUEST_ID_SCAN_IDENTITY_CARD_RECTO = 2;
	public static final int REQUEST_ID_SCAN_IDENTITY_CARD_VERSO = 3;
	public static final int REQUEST_ID_SCAN_PASSPORT = 4;
	public static final int REQUEST_ID_OPEN_IDENTITY_CARD_RECTO = 5;
	public static final int REQUEST_ID_OPEN_IDENTITY_CARD_VERSO = 6;
	public static final int REQUEST_ID_OPEN_PASSPORT = 7;
	private ProfileFormFragment profileFormFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		profileFormFragment = new ProfileFormFragment();
		addFragment(profileFormFragment, true, 0, false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		activity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Update current menu item opened
		UserManager.getInstance().setCurrentMenuItemOpened(MenuItemsEnum.MENU_ITEM_REGISTER_CARD);
		popToHome(this, false);
	}

	@Override
	public void onMenuHomeItemClicked() {
		popToHome(this);
	}

	@Override
	public void finish() {
		super.finish();
		activity = null;
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode){
			case REQUEST_ID_SCAN_IDENTITY_CARD_RECTO :
			case REQUEST_ID_SCAN_IDENTITY_CARD_VERSO :
			case REQUEST_ID_SCAN_PASSPORT: {
					if (resultCode == RESULT_OK) {
						// A missing result, extras or "data" extra is skipped by the image check.
						Bitmap image = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
						if (image != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value of 100 has no effect; the
							// fragment receives the full encoded image.
							image.compress(Bitmap.CompressFormat.PNG, 100, stream);
							profileFormFragment.handleDocumentScanned(requestCode, stream.toByteArray());
						}
					}
				}
				break;
			case REQUEST_ID_OPEN_IDENTITY_CARD_RECTO :
			case REQUEST_ID_OPEN_IDENTITY_CARD_VERSO  :
			case REQUEST_ID_OPEN_PASSPORT:
				if (resultCode == RESULT_OK) {
					// A cancelled or empty pick breaks out with no call to the fragment.
					if (data == null) {
						break;
					}
					try {
						final ByteArrayOutputStream os = new ByteArrayOutputStream();
						final InputStream iStream = getContentResolver().openInputStream(data.getData());
						// openInputStream can return null, which skips the handoff without an
						// error.
						if (iStream != null) {
							try {
								final byte[] buffer = new byte[4096];
								int n;
								// Copies up to 4096 bytes at a time until read returns -1, so the
								// whole file is held in memory before the handoff.
								while ((n = iStream.read(buffer)) != -1)
									os.write(buffer, 0, n);
								profileFormFragment.handleDocumentScanned(requestCode, os.toByteArray());
							} finally {
								// Closed in finally so the stream is released even if reading or
								// the fragment call throws.
								iStream.close();
							}
						}
					} catch (IOException e) {
						// A failed open or read is only logged, and the fragment gets no call.
						Log.e("PROFILE_FORM","Error while opening external image", e);
					}
				}
				break;
		}
	}
}
