package com.solsalia.naudio;

import android.media.AudioRecord;
import android.os.Build;

/**
 * Process-wide singleton around a native recorder context. It is created and torn down only under
 * `lock`.
 */
public class Conf {

	static{
		 System.loadLibrary("alame");  
		}
	    private static Conf instance = null;
	    protected long systemCtx = 0 ;
	    static String libLame = "alame";
	   
	    private static final Object lock = new Object();
	    
	    //application info
	    private int sdkLevel ;
	    
	    private static final String TAG = "AudioConf";
		private Conf() {	
			sdkLevel = Build.VERSION.SDK_INT;
				}
		
		/**
		 * Clears the reference after destroy() so the next getInstance() builds a fresh native
		 * context.
		 */
		public static void  destroyInstance(){
			synchronized (lock) {
				if (instance != null){
					instance.destroy();
					instance = null ;
				}
			}
		}
			/**
			 * Returns null when native init fails. Because instance is reset, the next call tries
			 * again instead of caching the failure.
			 */
			public static Conf getInstance() {
				synchronized (lock) {
					if (instance == null) {
						instance = new Conf();
						
						if ( instance.init() == false ){
							instance =  null ;
						}
					}
				
					return instance;
					
				}
			
			}
	    
	    private native boolean init();
	    public native void destroy();

		@Override
	    protected void finalize() throws Throwable
	    {
	    	// After destroyInstance(), a collected instance calls destroy() a second time.
	    	this.destroy();
	        super.finalize();
	    }
		/**
		 * The intType argument is ignored. Unlike RecordingHelper, there is no init check here,
		 * because getInstance only hands out initialized objects.
		 */
		public boolean setArecord(AudioRecord arecord, int minBufDivideByTwo, int intType) {
			
			return phase1(arecord , minBufDivideByTwo) ;
			
			}
		public void setArecord2(){
			 phase2();
			}
		public native boolean init_recorder(int inRate, AudioRecord arecord, int minBufDivideByTwo);
		public native boolean phase1(AudioRecord arecord, int minBufDivideByTwo);
		public native void phase2();
		public native void setPhase(int ph);

}
