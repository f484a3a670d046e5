/*
 * Imports existing recording files from one folder into the database. The constructor shows a
 * loading dialog that cannot be cancelled. doInBackground lists the folder, sorts the files by
 * modification time and builds one CallRecord per file from its name and metadata, then inserts
 * them all in one batch. onPostExecute clears the first-run flag, broadcasts reloadDataEvent and
 * closes the dialog. Scan errors are printed and swallowed, so onPostExecute still runs after a
 * failed scan.
 */
package com.bradador.call_autocallrecorder.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.bradador.call_autocallrecorder.CallRecorderApplication;
import com.bradador.call_autocallrecorder.MainActivity;
import com.bradador.call_autocallrecorder.R;
import com.bradador.call_autocallrecorder.model.CallRecord;
import com.bradador.call_autocallrecorder.utils.CallUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * This task scans records in storage and import into app database.
 *  
 */

public class RecordingScanTask extends AsyncTask<Object, Object, String> {

		private ProgressDialog progressDialog;
		private Context context;
		private String folderPath;
		private SharedPreferences prefs;
		
		public RecordingScanTask(Context context, String folderPath) {
			this.context = context;
			this.folderPath = folderPath;
			// This is where the first-run flag lives, and onScanFinished sets it to false.
			this.prefs = context.getSharedPreferences(MainActivity.firstTimePrefName, Context.MODE_PRIVATE);
			 
			// Showing the dialog can throw; if it does, progressDialog stays null.
			try {				
				progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_str_loading), true);
				progressDialog.setCancelable(false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected String scanFolderAsync(Object... args) {

				try {
					scanRecordings(folderPath);
				} 
				catch (Exception e) {		
					e.printStackTrace();
				}
				return null;
			} 

		protected void onScanFinished(String result) {
			
			 // commit writes synchronously, so the flag is stored before the broadcast triggers a
			 // reload.
			 prefs.edit().putBoolean("firstrun", false).commit();
			 
			 // The broadcast is sent before cancel, so the reload is still requested when
			 // progressDialog is null and cancel throws.
			 try {
				 	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));	 			
			 		progressDialog.cancel();
			 }
			 catch (Exception e) {
					e.printStackTrace();
			 }
		   	
		}

		@SuppressLint("NewApi")
		public List<File> scanRecordings(String directoryName) {
			
			    File directory = new File(directoryName);
				
			    ArrayList<File> result = new ArrayList<File>();
			    ArrayList<CallRecord> dataset = new ArrayList<CallRecord>();
			        
			        File[] fList = directory.listFiles();
			        
			        // A missing or unreadable folder gives a null listing. Both that case and an
			        // empty folder return null without touching the database.
			        if (fList == null || fList.length == 0) return null;
	
			        try {
				        if (fList.length > 0) { 
				        	 
				        	// Both branches sort oldest first by lastModified. From KitKat on, a
				        	// Comparator is used; below it, each file is wrapped with its
				        	// timestamp, read once. If sorting throws, the files are processed in
				        	// listing order.
				        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {			        	
				        		Arrays.sort(fList, new Comparator() {
				                    public int compareByModified(File f1, File f2) {
				                        long result = 0;			
				                        long time1 = f1.lastModified();
				                        long time2 = f2.lastModified();			
				                        if (time1 < time2) {
				                           result = -1;
				                        } else if (time1 == time2) {
				                           result = 0;
				                        } else {
				                           result = 1;
				                        }			
				                        return (int) result;
				                     }
								@Override
								public int compare(Object lhs, Object rhs) {									
									return compareByModified((File) lhs, (File) rhs);
								}
				              });	
				        	}
				        	else {
				        		// custom sorting			        		
				        		TimestampedFile[] files = new TimestampedFile[fList.length];
				        		for(int i=0;i<fList.length;i++) {
				                    files[i] = new TimestampedFile(fList[i]);
				                }
				        		Arrays.sort(files);
				        		for(int i=0;i<fList.length;i++) {
				                    fList[i] = files[i].file;
				                }
				        	}			        	
				        }
			        }
			        catch (Exception e) {
			        	e.printStackTrace();
			        }
			        
			        // newest to oldest		        
			        for (int i = fList.length - 1; i >= 0; i--) {
			            if (fList[i].isDirectory()) continue; 
			            
			            String fileName = fList[i].getName();
			            String contactName = "";
 						String phoneNumber = "";

 						// The number is the text before the first underscore, so "12345_out.amr"
 						// gives "12345". A name with no underscore after its first character
 						// leaves both number and contact name empty.
 						if (fileName.indexOf("_")>0) {
 							phoneNumber = fileName.substring(0, fileName.indexOf("_"));
 							contactName = CallUtils.getContactName(context, phoneNumber);
 						}
			            
			            // set call direction; only a suffix other than "out" marks an incoming call
			            boolean incoming = false;
 						// The type is the text between the last underscore and the last four
 						// characters. For "12345_out.amr", posn is 5 and length 13, so
 						// substring(6, 9) is "out" and the call stays outgoing. "12345_in.amr"
 						// gives "in" and is marked incoming. The len check keeps the end index
 						// from falling before the start.
 						int posn = fileName.lastIndexOf("_");
 						int len = fileName.length();
			            
 						if (posn>0) {
 							len = len - 3;
 							if (len>(posn + 1)) {
 								String typeStr = fileName.substring(posn + 1, fileName.length() - 4);
 								if (!typeStr.equalsIgnoreCase("out"))
 									incoming = true;
 							}
 						}
 						
 						long recordSize = fList[i].length();
 						long lastModified = fList[i].lastModified();
						// Date and time come from the file's modification time, in the same
						// formats RecordingSaveTask uses.
						String createdDate = new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date(lastModified));
						String createdTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastModified));
						
						CallRecord callRecord = new CallRecord();
						callRecord.setName(contactName);
						callRecord.setPhone(CallUtils.removeSpaces(phoneNumber));
						callRecord.setCallType(incoming?0:1);
						callRecord.setPhoneState(1);
						callRecord.setCreatedAt(createdDate);
						callRecord.setCreateTime(createdTime);
						// The file size field receives the file size in bytes.
						callRecord.setFileSize(fList[i].length());						
						callRecord.setTimeInMilis(lastModified);
						callRecord.setLink(fList[i].getAbsolutePath());
						callRecord.setFileName(fileName);
						
						Bitmap contactPhoto = null;
						try {							
							contactPhoto = CallUtils.getContactPhoto(context, phoneNumber, false);
						}						
						catch (Exception e) {
								e.printStackTrace();
						}
						
						// Avatar is "1" only when a contact photo was found, the same flag the
						// save task sets.
						if (null == contactPhoto) callRecord.setAvatar("0");
						else callRecord.setAvatar("1");
						
						dataset.add(callRecord);						
			        }
			 
			       // Records are inserted only after the whole folder has been read, in a single
			       // insertCalls call.
			       try {
			    	   	CallRecorderApplication.getInstance().getDatabase().insertCalls(dataset);
			       }
			       catch (Exception e) {
			   			e.printStackTrace();
			       } 
			       return result;
		}
			
		/**
		 * Pairs a file with its modification time, read once in the constructor, and sorts in
		 * ascending order. compareTo returns -1 when this file is older than the other one.
		 */
		class TimestampedFile implements Comparable<Object> {
			   public long lastModified;
			   public File file;
			   public TimestampedFile(File file) {
				   this.file = file;
				   this.lastModified = file.lastModified();
			   }
		   
			@Override
			public int compareTo(Object another) {
				 long result = 0;			
				 long time1 = ((TimestampedFile)another).lastModified;
				 long time2 = this.lastModified;			
				 if (time2 < time1) {
				       result = -1;
				 } else if (time1 == time2) {
				         result = 0;
				 } else {
				         result = 1;
				 }			
				 return (int) result;		
			}
		}

		@Override
		protected String doInBackground(Object... args) {
			return scanFolderAsync(args);
		}

		@Override
		protected void onPostExecute(String result) {
			onScanFinished(result);
		}
	}
