package com.bradador.call_autocallrecorder.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.utils.CallUtils;

public class ContactPhotoTask extends AsyncTask<Object, Object, Bitmap> {

	private Context context;

	private ImageView photoView;
	private TextView nameView;

	private String phoneNumber;
	private String fileName;
	private CallRecord entry;
	private String contactName = null;

	private boolean loadName = false;
	private boolean loadPhoto = false;
	
	public ContactPhotoTask(Context context, CallRecord entry, ImageView photoView, TextView nameView, String phonumber, String filename, boolean loadPhoto, boolean loadName) {
		this.context = context;
		this.entry = entry;
		this.photoView = photoView;
		this.nameView = nameView;
		this.phoneNumber = phonumber;
		this.fileName = filename;
		this.loadPhoto = loadPhoto;
		this.loadName = loadName;
	}

	/**
	 * Runs on a background thread, so it must not touch the views. Each step has its own try, so a
	 * failed name lookup still lets the photo load and the record save.
	 */
	protected Bitmap loadContactInfo(Object... args) {
		try {
			if (loadName) {				
				contactName = CallUtils.getAudioDuration(fileName);				
				// The looked-up value is also kept in contactName so applyContactInfo can show it
				// on the UI thread.
				entry.setDuration(contactName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Bitmap contactPhoto = null;
		try {
			if (loadPhoto) {

				contactPhoto = CallUtils.getContactPhoto(context, phoneNumber,	false);

				if (contactPhoto != null) {
					contactPhoto = CallUtils.createAvatarBitmap(context,	contactPhoto, false);
					// avatar holds "1" when a contact photo exists and "0" otherwise; the
					// scan and save tasks set the same flag.
					entry.setAvatar("1");
				} else {					
					entry.setAvatar("0");
				}
			}
		}
		catch (Exception e) {
		}

		try {
			// The record is written back even when neither flag is set or a lookup failed, keeping
			// whatever fields entry already holds.
			CallRecorderApplication.getInstance().getAppSettings().updateCall(entry);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return contactPhoto;
	}

	/**
	 * Runs on the UI thread. Either view may be null, and a view is left unchanged when its lookup
	 * returned null or when its row now shows another record.
	 */
	protected void applyContactInfo(Bitmap contactPhoto) {
		if (photoView != null && photoView.getTag() != entry) {
			return;
		}
		if (loadPhoto && (contactPhoto!=null)) {			
			if (this.photoView != null) {
				photoView.setVisibility(View.VISIBLE);
				photoView.setImageBitmap(contactPhoto);
			}
		} 
		if (loadName && (contactName != null) ){		
			if (nameView!=null) {
				nameView.setText(this.contactName);
			}
		}
    }
	
	@Override
	protected Bitmap doInBackground(Object... args) {
		return loadContactInfo(args);
	}

	@Override
	protected void onPostExecute(Bitmap contactPhoto) {
		applyContactInfo( contactPhoto);
	}
}
