package com.belnovio.asdlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a mail to the mail apps: a new mail to an address, or a mail with a file attached.
 */
public class ASDSendEmail {

	private Activity m_activity;
	private Uri mAttachmentUri = null;
	/**
	 * The subject for a mail with no attachment; attachFile replaces it with the file's name.
	 */
	private String mSubject = AmazingApplication.getAppName();

	public ASDSendEmail(Activity activity) {
		m_activity = activity;
	}

	public void sendTo(String address) {
		// A mailto Uri limits the chooser to mail apps. Uri.fromParts encodes the address as the
		// scheme-specific part.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		startMailActivity(intent);
	}

	/**
	 * The file goes with the mail by its file Uri, which other apps may read at targetSdk 23.
	 */
	public void attachFile(String path) {
		File file = new File(path);
		mAttachmentUri = Uri.fromFile(file);
		mSubject = file.getName();
	}

	public void send() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type is declared as audio/mpeg whatever file is attached.
		intent.setType("audio/mpeg");
		intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		if (mAttachmentUri != null) intent.putExtra(Intent.EXTRA_STREAM, mAttachmentUri);
		startMailActivity(intent);
	}

	// The export thread sends too, so the activity is started on the UI thread.
	private void startMailActivity(final Intent intent) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				m_activity.startActivity(Intent.createChooser(intent, "Send mail"));
			}
		});
	}
}
