/*
 * Stores a call that has just been recorded. The constructor inserts a placeholder row at once, on
 * the calling thread. The background step then looks up the contact name and avatar flag and
 * updates the same row. onPostExecute hands its always-null result to an empty hook.
 */
package com.bradador.call_autocallrecorder.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.database.CallDatabaseHelper;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.utils.CallUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingSaveTask extends AsyncTask<Object, Object, Bitmap> {

		private Context context;
		CallRecord entry = new CallRecord();

		/**
		 * The phone number stands in as the name until the contact lookup replaces it. callType is
		 * 0 for incoming and 1 for outgoing. The date is day, month and year separated by spaces,
		 * and the time is 24-hour hours and minutes.
		 */
		public RecordingSaveTask(Context context, String phoneNumber, String filePath, String fileName,	boolean incoming) {
			this.context = context;
			CallDatabaseHelper database = CallRecorderApplication.getInstance().getDatabase();
			// create a temporary call record placeholder
			entry.setName(phoneNumber);
			entry.setPhone(CallUtils.removeSpaces(phoneNumber));
			entry.setCallType(incoming?0:1);
			entry.setPhoneState(1);

			String createdDate = new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date());				
			entry.setCreatedAt(createdDate);
			
			String createdTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());				
			entry.setCreateTime(createdTime);
			
			entry.setTimeInMilis(System.currentTimeMillis());
			entry.setLink(filePath);
			entry.setFileName(fileName);
			// save entry into database
			database.insertCall(entry);						
		}

		protected Bitmap saveRecordingAsync(Object... args) {
			try {

				// A record without a positive id or with an empty phone gets no lookup and keeps
				// its placeholder values.
				if (entry.getId() <= 0) return null;
				if (entry.getPhone() == null || entry.getPhone().equalsIgnoreCase("") ) return null;
				
				CallDatabaseHelper database = CallRecorderApplication.getInstance().getDatabase();
				String contactName = CallUtils.getContactName(context, entry.getPhone());
				entry.setName(contactName);

				Bitmap contactPhoto = null;			
				// A failed photo lookup is caught here, so the contact name and avatar flag "0"
				// are still saved.
				try {			
					contactPhoto = CallUtils.getContactPhoto(context, entry.getPhone(), false);
				}
				catch (Exception e) {
						e.printStackTrace();
				}	
				
				if (null == contactPhoto) entry.setAvatar("0");
				else entry.setAvatar("1");
			
				database.updateCall(entry);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPhotoSaved(Bitmap contactPhoto) {
		}

		@Override
		protected Bitmap doInBackground(Object... args) {
			return saveRecordingAsync(args);
		}

		@Override
		protected void onPostExecute(Bitmap contactPhoto) {
			onPhotoSaved(contactPhoto);
		}
	}
