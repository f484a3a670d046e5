/*
 * Keeps the recorder's settings in Android SharedPreferences through static getters and setters,
 * each of which opens its store by name on every call, so the class holds nothing in memory beyond
 * its key names. Most values live in the private file named by PREFS_NAME, under the key constants
 * below. The save path lives in the default preferences, and the two show-time timestamps each get
 * a file of their own. Setters use commit(), which writes synchronously, so a getter called right
 * after sees the new value. getSavePath may rewrite the stored path before returning it, so
 * reading the path can also change it.
 */
package com.bradador.call_autocallrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

public class CallRecorderPrefs
{
	/**
	 * Name of the private preferences file that every getter and setter below uses, except the
	 * save path and the two show-time pairs.
	 */
	public static String PREFS_NAME = "call_record_pref";
	public static String RUN_FIRST_TIME_KEY = "PREF_KEY_RUN_FIRST_TIME_SECOND";
	public static String PASS_ENABLE_KEY = "pref_key_pass_enable";
	public static String PASSWORD_KEY = "pref_key_password";
	public static String RECORD_OUT_CALL_KEY = "pref_key_record_out_call";
	public static String RECORD_IN_CALL_KEY = "pref_key_record_in_call";
	public static String FILE_EXTENSION_KEY = "pref_key_file_extension";
	public static String SHOW_NOTIFICATION_KEY = "pref_key_show_notification";
	/**
	 * getPassword returns this string when no password has been stored, so callers test for it
	 * rather than for null.
	 */
	public static String NULL_VALUE_MARKER = "NULL_VALUE";
	public static String AUDIO_SOURCE_KEY = "pref_key_audio_source";
	public static String ALLOW_RECORD_KEY = "pref_key_allow_record";
	public static String IS_SPEC_DEVICE_KEY = "PREFERENCE_CALL_RECORDER_VALUE_IS_SPEC_DEVICE";
	public static String IS_CHECKED_SPEC_DEVICE_KEY = "PREFERENCE_CALL_RECORDER_VALUE_IS_CHECKED_AS_SPEC_DEVICE";
	public static String VOLUME_SPEC_DEVICE_KEY = "PREFERENCE_CALL_RECORDER__VOLUME_VALUE_SPEC_DEVICE";

	// Normalises the stored save path so it lies under external storage and ends with a slash.
	public static String getSavePath(Context context)
	{
		// Root used by every rewrite below. For example, with external storage mounted at
		// "/sdcard", all stored paths end up starting with "/sdcard/".
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The save path is read from the default preferences, not from PREFS_NAME, so none of the
		// typed getters and setters of this class touch it.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty stored value is replaced by root + "/" + the default folder resource + "/".
		// When no value is stored at all, the default resource string is read instead and then
		// handled as a relative path by the branches below.
		if (pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).equals(""))
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_key_save_path", path + "/" + context.getResources().getString(R.string.default_folder_path) + "/");
			editor.commit();
		}
		if (!pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).equals(""))
		{
			// A path already under the root is kept, with a trailing slash added when it lacks one.
			if (!pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).startsWith(path + "/"))
			{
				// A relative value gets root + "/" in front, plus a trailing slash if it lacks
				// one. With root "/sdcard", "Calls" becomes "/sdcard/Calls/".
				if (!pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).startsWith("/"))
				{
					if (pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).endsWith("/"))
					{
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("pref_key_save_path", path + "/" + pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)));
						editor.commit();
					}
					else
					{
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("pref_key_save_path", path + "/" + pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)) + "/");
						editor.commit();
					}
				}
				else if (pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).endsWith("/"))
				{
					// A value starting with "/" but outside the root has the root prepended with
					// no extra slash. "/Calls/" becomes "/sdcard/Calls/", and "/mnt/x" becomes
					// "/sdcard/mnt/x/".
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("pref_key_save_path", path + pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)));
					editor.commit();
				}
				else
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("pref_key_save_path", path + pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)) + "/");
					editor.commit();
				}
			}
			else if (!pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)).endsWith("/"))
			{
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("pref_key_save_path", pref.getString("pref_key_save_path", context.getResources().getString(R.string.default_folder_path)) + "/");
				editor.commit();
			}
		}
		else
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_key_save_path", path + "/" + context.getResources().getString(R.string.default_folder_path) + "/");
			editor.commit();
		}
		// Once normalised, the value starts with root + "/" and ends with "/", so a later call
		// matches no rewrite branch and writes nothing. The fallback here applies only if the key
		// is absent.
		return pref.getString("pref_key_save_path", path + "/" + context.getResources().getString(R.string.default_folder_path) + "/");
	}

	public static void setFileExtension(Context context, int extension)
	{
		// Writes to the same file and key that getFileExtension reads, so the two must keep using
		// matching names.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(FILE_EXTENSION_KEY, extension);
		editor.commit();
	}

	/**
	 * Stores a millisecond timestamp in its own "OPA_SHOW_TIME" file; isOpaTimeExpired compares
	 * the current time against it.
	 */
	public static void setOpaShowTime(Context context, long time)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("OPA_SHOW_TIME", Context.MODE_PRIVATE).edit();
		editor.putLong("OPA_SHOW_TIME", time);
		editor.commit();
	}

	/**
	 * Whatever string is stored here is what getPassword hands back. Until this is called,
	 * getPassword returns NULL_VALUE_MARKER.
	 */
	public static void setPassword(Context context, String pass)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PASSWORD_KEY, pass);
		editor.commit();
	}

	public static void setPassEnabled(Context context, boolean enabled)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PASS_ENABLE_KEY, enabled);
		editor.commit();
	}

	public static void setAudioSource(Context context, int source)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(AUDIO_SOURCE_KEY, source);
		editor.commit();
	}

	/**
	 * Stores a millisecond timestamp in its own "FULL_DEL_SHOW_TIME" file, read back by
	 * isFullDelTimeExpired.
	 */
	public static void setFullDelShowTime(Context context, long time)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("FULL_DEL_SHOW_TIME", Context.MODE_PRIVATE).edit();
		editor.putLong("FULL_DEL_SHOW_TIME", time);
		editor.commit();
	}

	public static void setRecordOutCall(Context context, boolean value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(RECORD_OUT_CALL_KEY, value);
		editor.commit();
	}

	/**
	 * Password protection reads as off until setPassEnabled(true) has been called.
	 */
	public static boolean isPassEnabled(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(PASS_ENABLE_KEY, false);
	}

	public static String getPassword(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getString(PASSWORD_KEY, NULL_VALUE_MARKER);
	}

	public static void setRecordInCall(Context context, boolean value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(RECORD_IN_CALL_KEY, value);
		editor.commit();
	}

	public static void setShowNotification(Context context, boolean value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(SHOW_NOTIFICATION_KEY, value);
		editor.commit();
	}

	/**
	 * Outgoing calls count as recorded when nothing is stored. The same true default applies to
	 * incoming calls, notifications and allowRecord.
	 */
	public static boolean isRecordOutCall(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(RECORD_OUT_CALL_KEY, true);
	}

	public static void setAllowRecord(Context context, boolean value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(ALLOW_RECORD_KEY, value);
		editor.commit();
	}

	public static boolean isRecordInCall(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(RECORD_IN_CALL_KEY, true);
	}

	public static int getFileExtension(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored int is returned unchanged, with 4 used when none has been set. Neither this
		// getter nor setFileExtension checks the range.
		return pref.getInt(FILE_EXTENSION_KEY, 4);
	}

	public static boolean isShowNotification(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(SHOW_NOTIFICATION_KEY, true);
	}

	public static int getAudioSource(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 1 when no source has been stored; otherwise returns whatever int setAudioSource
		// last wrote.
		return pref.getInt(AUDIO_SOURCE_KEY, 1);
	}

	public static boolean isAllowRecord(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(ALLOW_RECORD_KEY, true);
	}

	/**
	 * A missing timestamp reads as 0, so the check is true until setOpaShowTime has been called.
	 * After that, it turns true only once more than 180000 ms (3 min) have passed; exactly 180000
	 * ms still gives false, and a timestamp in the future keeps it false.
	 */
	public static boolean isOpaTimeExpired(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("OPA_SHOW_TIME", Context.MODE_PRIVATE);
		long opaShowTime = pref.getLong("OPA_SHOW_TIME", 0L);
		if ((System.currentTimeMillis() - opaShowTime) > (1000 * 3 * 60))
			return true;
		return false;
	}

	/**
	 * Same rule with a 120000 ms (2 min) window. A time stored 119 s ago gives false, and one
	 * stored 121 s ago gives true.
	 */
	public static boolean isFullDelTimeExpired(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("FULL_DEL_SHOW_TIME", Context.MODE_PRIVATE);
		long fullDelShowTime = pref.getLong("FULL_DEL_SHOW_TIME", 0L);
		if ((System.currentTimeMillis() - fullDelShowTime) > (1000 * 2 * 60))
			return true;
		return false;
	}

}
