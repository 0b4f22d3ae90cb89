package com.belrera.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import java.io.Serializable;

/**
 * 
 * PostToSequenceService
 *   Passes the proposed messages from the intent to ServerUtils
 *   to be synced with the server.
 *   
 */


public class PostToSequenceService extends IntentService {
	protected static final String TAG = "PostToSequenceService";
	protected ServerUtils serverUtils;

		public PostToSequenceService() {
			super("PostToSequenceService");
			serverUtils = new ServerUtils(this);
		}

		public PostToSequenceService(String name) {
			// The name argument is ignored; the worker thread always uses the service name.
			super("PostToSequenceService");
			serverUtils = new ServerUtils(this);
		}

		public void onCreate() {
			super.onCreate();
			// If no connection can be prepared, the service stops itself before any intent is
			// handled.
			if (!(serverUtils.prepareConnection())) 
				 stopSelf();
		}          
	
		@Override
		protected void onHandleIntent(Intent intent) {
			// Expected extras are "proposed_messages", a ResultReceiver under "receiver", and
			// "withcomputer", which defaults to false.
			Serializable messageData = intent.getSerializableExtra("proposed_messages");
			ResultReceiver postResultReceiver = intent.getParcelableExtra("receiver");
			boolean withComputer = intent.getBooleanExtra("withcomputer", false);
			// The service stops itself once no request is left queued.
			serverUtils.syncData(messageData, postResultReceiver, withComputer);
	}
	
    public void onDestroy() {
            super.onDestroy();
    }	
}
