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
	private TextView durationView;

	private String phoneNumber;
	private String filePath;
	private CallRecord entry;
	private String duration = null;

	private boolean loadDuration = false;
	private boolean loadPhoto = false;
	
	public ContactPhotoTask(Context context, CallRecord entry, ImageView photoView, TextView durationView, String phoneNumber, String filePath, boolean loadPhoto, boolean loadDuration) {
		this.context = context;
		this.entry = entry;
		this.photoView = photoView;
		this.durationView = durationView;
		this.phoneNumber = phoneNumber;
		this.filePath = filePath;
		this.loadPhoto = loadPhoto;
		this.loadDuration = loadDuration;
	}

	/**
	 * Runs on a background thread, so it must not touch the views. Each step has its own try, so a
	 * failed duration lookup still lets the photo load and the record save.
	 */
	protected Bitmap loadContactInfo(Object... args) {
		try {
			if (loadDuration) {				
				duration = CallUtils.getAudioDuration(filePath);				
				// The looked-up value is also kept in duration so applyContactInfo can show it
				// on the UI thread.
				entry.setDuration(duration);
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
			CallRecorderApplication.getInstance().getDatabase().updateCall(entry);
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
		if (loadDuration && (duration != null) ){		
			if (durationView!=null) {
				durationView.setText(this.duration);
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
