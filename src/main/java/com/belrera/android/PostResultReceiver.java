package com.belrera.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries PostToSequenceService results back to the screen that asked: the service sends a code
 * and a bundle, and the receiver set here gets them on the handler's thread.
 */
public class PostResultReceiver extends ResultReceiver {

	private IReceiver receiver;

	public PostResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(IReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// A result that arrives after the screen let go of the receiver is dropped.
		if (receiver != null) {
			receiver.onReceiveResult(resultCode, resultData);
		}
	}

	public interface IReceiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
}
