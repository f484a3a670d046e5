package com.jalvolin.record;

import android.media.AudioRecord;
import android.os.Build;

/**
 * Wraps a native recorder context from the "alame" library. The native library is loaded once when
 * the class is first used, before any native method can run.
 */
public class RecordingHelper {
			static{
			 System.loadLibrary("alame");
			  
			}
		    protected long systemCtx = 0 ;
			static String libLame = "alame";
		    private boolean initialized ;
		   
		    private static final Object lock = new Object();
		    
		    //application info
		    private int sdkLevel ;
		    
		    private static final String TAG = "AudioConf";
			public RecordingHelper() {	
				// If init() fails here, startPhaseOne retries it, so a failed constructor does not
				// leave the object permanently unusable.
				initialized = init();
				sdkLevel = Build.VERSION.SDK_INT;
		    	}
		    
		    private native boolean init();
		    public native void destroy();


			@Override
			protected void finalize()
		    {
		    	// Native resources are released only when the object is garbage collected.
		    	// destroy() is never called explicitly here.
		    	this.destroy();
		    
		    }
			/**
			 * Returns false without touching the AudioRecord when native init still fails after a
			 * retry. The intType argument is not used.
			 */
			public boolean startPhaseOne(AudioRecord arecord, int minBufDivideByTwo, int intType) {
				if (!initialized){
					initialized = init();
				}
				if (initialized){
					return phase1(arecord , minBufDivideByTwo) ;
				} else {
					return false ;
				}
					
				}
			/**
			 * Does nothing if init never succeeded, so it is only meaningful after a successful
			 * startPhaseOne.
			 */
			public void startPhaseTwo(){
				if (initialized){
					 phase2();
				}
				}
			public native boolean init_recorder(int inRate, AudioRecord arecord, int minBufDivideByTwo);
			public native boolean phase1(AudioRecord arecord, int minBufDivideByTwo);
			public native void phase2();
			public native void setPhase(int ph);
}
