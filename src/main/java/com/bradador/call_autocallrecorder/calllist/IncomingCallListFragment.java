package com.bradador.call_autocallrecorder.calllist;

import android.os.Bundle;

/** The incoming calls tab: the outgoing list in mode 2 (call_type 0). */
public class IncomingCallListFragment extends OutgoingCallListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode=2;
	}
}
