/*
 * Keeps the app's local game data in step with a game server. prepareConnection loads the stored
 * user, preferences and resource settings and builds the client and the Google sign-in client; it
 * must run before syncData. syncData either hands the message straight to local processing or
 * signs in silently and sends it through SequenceClient, retrying on failure. Replies come back
 * through processReceivedMessage, which picks a branch by the runtime type of the message and
 * writes into content providers, posts local broadcasts and notifications, or reports codes to the
 * ResultReceiver. Per-load counters and the latest-chat map are shared between
 * processReceivedMessage, processGames and insertGame.
 */
package com.belrera.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.belrera.android.library.UserFunctions;
import com.belrera.common.ActivePlayer;
import com.belrera.common.BlobHelper;
import com.belrera.common.ChatMessage;
import com.belrera.common.GameMessage;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.GameSummaryWithPhoto;
import com.belrera.common.Hand;
import com.belrera.common.LimitedQueueChatMessage;
import com.belrera.common.PlayerRating;
import com.belrera.common.PlayerRatingWithPhoto;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.TreeSet;

public class ServerUtils {

	/**
	 * postMessage calls doSend at most 3 times and sleeps RETRY_DELAY milliseconds before the
	 * second and third calls, so a send that fails every time waits about 4000 ms in total.
	 */
	protected static final int MAX_RETRIES = 3;
	protected static final int RETRY_DELAY = 2000;
	/**
	 * Both fields belong to the postMessage loop. sendResult starts at -1, meaning not sent yet,
	 * and its final value is what postResultReceiver receives.
	 */
	protected int retryAttempts;
	protected int sendResult;
	private static final String TAG = "ServerUtils";
	protected int userId;
	protected Context context;
	protected UserFunctions userFunctions;
	protected String servletPath;
	protected HashMap<String, String> user;
	/**
	 * Read by the SequenceClient constructor through the outer instance, so it has to be parsed
	 * before the connection is built, as prepareConnection does.
	 */
	protected int PORT;
	protected String scheme;
	protected String host;
	protected Notification notification;
	protected SharedPreferences prefs;
	protected NotificationManager notificationManager;
	protected NotificationChannel notificationChannel;
	protected Uri notificationRingURI;
	protected Notification.Builder notificationBuilder;
	protected ResultReceiver postResultReceiver;
	protected int maxStorage;
	/**
	 * gameCount, activeGameCount, newMaxGameId, newMyMoveActiveCount, gamesLoaded and
	 * percentComplete describe one full games load. They are reset when a games set arrives and
	 * updated by insertGame and processGames.
	 */
	protected int gameCount;
	protected int activeGameCount;
	protected int newMaxGameId;
	protected int newMyMoveActiveCount;
	protected int gamesLoaded;
	protected double percentComplete;
	/**
	 * The game being loaded in processGames. putSpecialValues and insertGame read this field
	 * rather than a parameter, so it must be assigned before they are called.
	 */
	protected DatabaseGameData mDatabaseGameData;
	/**
	 * These four fields describe the game that a tap on the notification opens. insertGame fills
	 * them and sendNotificationToHome reads them.
	 */
	protected int notificationSelectedGame;
	protected String notificationSelectedGameStatus;
	protected String notificationSelectedGameWith;
	protected int notificationSelectedGameWithId;
	protected boolean xmlOn = false;
	/**
	 * Maps a game id to {latest chat text, latest chat sender}. It is filled before the status
	 * table is cleared so that insertGame can copy these two columns back into each reinserted
	 * game.
	 */
	protected TreeMap<Integer, String[]> latestChats;
	/**
	 * sendNotificationToHome posts nothing while a notification with the same id is still active.
	 */
	protected static final int NEW_GAME_NOTIFICATION_ID = 0;
	protected static final int MOVE_NOTIFICATION_ID = 1;
	protected boolean storageAlert = true;

	protected boolean willVibrate = false;
	/**
	 * Assigned to Notification.vibrate, where alternating values are a delay and an on time in
	 * milliseconds. The off pattern gives zero vibration.
	 */
	protected long[] vibrateOffPattern = {0, 0};
	protected long[] vibrateOnPattern = {1000, 1000};
	protected long[] vibrateCurrentPattern = new long[2];
	/**
	 * Built once in prepareConnection and kept across later calls, so scheme, host and xmlOn are
	 * fixed when it is first created.
	 */
	protected SequenceClient connection = null;

	/**
	 * Set again on every postMessage call: the Google ID token for account type "1", otherwise the
	 * stored cookie key.
	 */
	protected String userKey = "";

	private GoogleApiClient mGoogleApiClient;

	private GoogleSignInAccount selectedAccount;

	/**
	 * Stores only the context. userFunctions, user and the other fields stay null until
	 * prepareConnection runs, and most methods dereference them.
	 */
	public ServerUtils(Context context) {
		this.context = context;
	}

	/**
	 * Called from prepareConnection before the client is constructed, because the SequenceClient
	 * constructor passes servletPath to Client.
	 */
	protected void setServerPath() {
		servletPath = context.getString(R.string.defaultServletSecurePath);
	}

	/**
	 * Returns true only when the user is logged in. The client and the Google API client are
	 * created only in that case, so syncData on a logged-out user has nothing to send through.
	 */
	protected boolean prepareConnection() {
		boolean userLoggedIn = false;

		userFunctions = new UserFunctions();
		user = userFunctions.getUser(context);

		// Get Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The storage alert is on by default and vibration is off by default.
		storageAlert = prefs.getBoolean("alertStoragePreference", true);
		willVibrate = prefs.getBoolean("vibratePreference", false);

		// Create Notification Manager
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, a notification builder has to be tied to a channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new Notification.Builder(context, SequenceApplication.notificationChannelId);
		} else {
			notificationBuilder = new Notification.Builder(context);
		}

		// Set scheme
		scheme = context.getString(R.string.defaultServerSecureScheme);

		// Set host
		host = context.getString(R.string.defaultServerAddress);

		// Set port
		PORT = Integer.parseInt(context.getString(R.string.defaultServerSecurePort));

		// Set servlet path
		setServerPath();

		// Get XML Preference
		if (context.getString(R.string.defaultXmlPreference).equals("true")) {
			xmlOn = true;
		} else {
			xmlOn = false;
		}

		// Get max storage
		try {
			// The preference is stored as a string. A value such as "abc" fails to parse and falls
			// back to 25.
			maxStorage = Integer.parseInt(prefs.getString("maxStorage", "25"));
		} catch (Exception e) {
			// Use default values when preferences are uninitialized
			maxStorage = 25;
		}

		// Get ringtone URI
		String notificationRingURIString = prefs.getString("notificationSoundPreference", "");
		notificationRingURI = Uri.parse(notificationRingURIString);

		// Create connection
		if (userFunctions.isUserLoggedIn(context)) {
			userLoggedIn = true;
			// An existing client is reused, so calling prepareConnection again does not open a
			// second one.
			if (connection == null) {
				connection = new SequenceClient(scheme, host, context, xmlOn);
			}

			String serverClientId = context.getString(R.string.CLIENT_ID_WEB);
			// The requested ID token is tied to the web client id, and setAccountName limits
			// silent sign-in to the stored email account. connectToServer relies on this
			// configuration.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestIdToken(serverClientId)
					.setAccountName(user.get("email"))
					.build();

			mGoogleApiClient = new GoogleApiClient.Builder(context)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();

		}
		return userLoggedIn;

	}

	/**
	 * Returns true once the message is dispatched and false when the user is logged out or
	 * anything throws. A true result does not mean the server accepted the message; postMessage
	 * reports the real outcome to the receiver.
	 */
	protected boolean syncData(Object messageData, ResultReceiver resultReceiver, boolean withComputer) {
		boolean sent;

		try {
			this.postResultReceiver = resultReceiver;
			// Parsed before the login check, so a missing or non-numeric uid throws and the method
			// returns false.
			userId = Integer.parseInt(user.get("uid"));
			if (!userFunctions.isUserLoggedIn(context)) {
				sent = false;
			} else {
				// With the computer opponent, nothing goes over the network. Success is reported,
				// SEND_COMPLETE is broadcast and the wake lock is released first, and only then is
				// messageData processed as if the server had sent it.
				if (withComputer) {
					//Don't need to connect to server
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.SEND_SUCCESS, null);
					}
					//Send broadcast message
					sendBroadcast(context.getPackageName() + ".SEND_COMPLETE", null);
					//Release Wake Lock
					PowerManager.WakeLock wakeLock = SequenceApplication.getInstance().getWakeLock();
					// isHeld is checked before release, and any exception from release is ignored.
					if (wakeLock.isHeld()) {
						try {
							wakeLock.release();
						} catch (Exception e) {
							//do nothing
						}
					}
					processReceivedMessage(messageData);
					sent = true;
 				} else {
					// Blocks the calling thread until sign-in and every retry have finished.
					connectToServer(messageData);
					sent = true;
				}
			}

		} catch (Exception e) {
			sent = false;
		}

		return sent;
	}

	/**
	 * blockingConnect and await block the calling thread. If the connection fails, the message
	 * goes with no Google account. The client is disconnected whatever the outcome.
	 */
	protected void connectToServer(Object messageData) {

		try {
			ConnectionResult conResult = mGoogleApiClient.blockingConnect();
			if (conResult.isSuccess()) {
				            // silentSignIn fetches an account with a fresh ID token without
				            // showing any UI. If no account comes back, selectedAccount is null
				            // and postMessage reports -1 without sending anything.
				            OptionalPendingResult<GoogleSignInResult> googleSignInResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
				GoogleSignInResult result = googleSignInResult.await();
				selectedAccount = result.getSignInAccount();
				postMessage(messageData);

			} else {
				selectedAccount = null;
				postMessage(messageData);
			}
		} finally {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Picks the key, sends with retries, and then always reports sendResult, broadcasts
	 * SEND_COMPLETE and releases the wake lock, even when no send was attempted.
	 */
	public void postMessage(Object messageData) {
		boolean loggedin = false;
		String accountType = user.get("account_type");

		userKey = "";
		// For account type "1", a null selectedAccount throws here. The exception is caught, so
		// loggedin stays false and the receiver gets -1.
		if ("1".equals(accountType)) {
			try {
				userKey = selectedAccount.getIdToken();
				loggedin = true;
			} catch (Exception e) {
				e.printStackTrace();
				sendResult = -1;
			}
		} else {
			userKey = user.get("cookie_key");
			loggedin = true;
		}
		if (loggedin) {

			GameMessage outMessage = new GameMessage(userId, userKey, messageData);

			retryAttempts = 0;
			sendResult = -1;

			// Trace: attempt 1 returns 5. Attempt 2 waits 2000 ms and sends a
			// CommunityUpdateWithProfile message instead. If that returns SEND_SUCCESS, the loop
			// ends after two attempts.
			while (sendResult != Client.SEND_SUCCESS && retryAttempts < MAX_RETRIES) {
				retryAttempts++;
				//Switch to a community update message on result codes of 5 and above
				if (sendResult >= 5) {
					messageData = new Object[]{"CommunityUpdateWithProfile"};
					outMessage = new GameMessage(userId, userKey, messageData);
				}

				//Delay if retrying
				if (retryAttempts > 1) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				sendResult = connection.doSend(outMessage);
				//Complete logout if user is no longer logged in
				if (!userFunctions.isUserLoggedIn(context)) {
					userFunctions.logoutUser(context);
				}
			}
		}
		if (postResultReceiver != null) {
			postResultReceiver.send(sendResult, null);
		}
		//Send broadcast message
		sendBroadcast(context.getPackageName() + ".SEND_COMPLETE", null);
		//Release Wake Lock
		PowerManager.WakeLock wakeLock = SequenceApplication.getInstance().getWakeLock();
		if (wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				//do nothing
			}
		}
	}

	protected boolean isLoggedIn() {
		return userFunctions.isUserLoggedIn(context);
	}

	/**
	 * An inner, non-static class. It reads the outer PORT and servletPath while being constructed
	 * and sends every received message to the outer processReceivedMessage, so replies update this
	 * ServerUtils's state.
	 */
	protected class SequenceClient extends Client {

		Context context;

		public SequenceClient(String scheme, String host, Context context, boolean xmlOn) {
			super(scheme, host, PORT, servletPath, xmlOn);
			this.context = context;
		}

		@Override
		protected void messageReceived(Object message) {
			processReceivedMessage(message);
		}

	}

	/**
	 * Does nothing when logged out. A single GameSummary is stored directly. Everything else is
	 * matched by type: a games set, a rating list, chats, a user-search array, or a status string
	 * turned into a receiver code.
	 */
	protected void processReceivedMessage(Object message) {
		String messageClass = "Unknown";
		if (isLoggedIn()) {
			if (message instanceof GameSummary) {
				storeGame(message);
			}
			// Generic types are erased, so this compares against plain TreeSet. Subclasses of
			// TreeSet do not match, and checkType inspects the element type.
			if (message.getClass() == new TreeSet<GameSummary>().getClass()) {
				TreeSet testClass = (TreeSet) message;
				messageClass = checkType(testClass);

				// A null from checkType, meaning the elements are of another type, fails this test
				// and the set is ignored.
				if ("games".equals(messageClass)) {
					gamesLoaded = 0;
					percentComplete = 0;
					newMaxGameId = -1;
					activeGameCount = 0;
					newMyMoveActiveCount = 0;
					// Stays true until processGames finishes the load and sets it back to false.
					SequenceApplication.getInstance().setUpdateInProgress(true);
					sendBroadcast(context.getPackageName() + ".DATABASE_UPDATE", null);
					//Collect latest chat info to push into games
					latestChats = new TreeMap<Integer, String[]>();
					String[] projection = new String[]{
							"_id", "chat_from_latest", 
							"chat_latest"
					};

					// The chat columns are copied out here because the delete just below removes
					// every status row, and with them the latest-chat data.
					Cursor cursor = context.getContentResolver().query(StatusProvider.CONTENT_URI, projection, null,
							null, null);
					int latestChatGameId;
					String latestChatText;
					String latestChatFrom;
					String[] latestChatInfo;
					int columnIndex;
					try {
						while (cursor.moveToNext()) {
							columnIndex = cursor.getColumnIndex("_id");
							latestChatGameId = cursor.getInt(columnIndex);
							columnIndex = cursor.getColumnIndex("chat_latest");
							latestChatText = cursor.getString(columnIndex);
							columnIndex = cursor.getColumnIndex("chat_from_latest");
							latestChatFrom = cursor.getString(columnIndex);
							latestChatInfo = new String[2];
							latestChatInfo[0] = latestChatText;
							latestChatInfo[1] = latestChatFrom;
							latestChats.put(latestChatGameId, latestChatInfo);
						}
					} catch (Exception e) {
						//do nothing
					}
					cursor.close();
					//Clean up old games
					context.getContentResolver().delete(StatusProvider.CONTENT_URI, null, null);
					context.getContentResolver().delete(HandProvider.CONTENT_URI, null, null);

					processGames(message);
				}
			} else if (message.getClass() == new ArrayList<PlayerRating>().getClass()) {
				//if first object in list is PlayerRating, treat as ratings
				ArrayList testClass = (ArrayList) message;

				// Only the first element is checked. An empty list throws
				// IndexOutOfBoundsException and is treated as unknown, so the stored top ten is
				// left as it is.
				try {
					PlayerRating testClassElement = (PlayerRating) testClass.get(0);
					messageClass = "ratings";
				} catch (IndexOutOfBoundsException | ClassCastException e) {
					//Cannot cast to PlayerRating
					messageClass = "unknown";
				}

				if ("ratings".equals(messageClass)) {

					ArrayList<PlayerRating> ratings = (ArrayList<PlayerRating>) message;

					//Clean up old ratings
					context.getContentResolver().delete(TopTenProvider.CONTENT_URI, null, null);
					for (PlayerRating playerRating : ratings) {
						try {
							ContentValues values = new ContentValues();
							values.put("_id", playerRating.getPlayerId());
							values.put("player_name", playerRating.getPlayerName());
							values.put("joined_date", playerRating.getJoinedDate().getTime());
							values.put("games_played", playerRating.getGamesPlayed());
							values.put("rating", playerRating.getRating());
							if (playerRating instanceof PlayerRatingWithPhoto) {
								values.put("photo_url", ((PlayerRatingWithPhoto) playerRating).getPhoto());
							}
							context.getContentResolver().insert(TopTenProvider.CONTENT_URI, values);
						} catch (Exception e) {

						}
					}

				}
			} else if (message instanceof LimitedQueueChatMessage) {
				// Chat rows get _id values 0, 1, 2 and so on in iteration order. After the loop,
				// gameId, latestChat and latestChatFrom hold the values from the last message.
				LimitedQueueChatMessage chats = (LimitedQueueChatMessage) message;
				String oldLatestChat = "";
				int oldLatestChatFrom = -1;
				String latestChat = "";
				int latestChatFrom = -1;

				int gameId = -1;
				//Replace all stored chats
				context.getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
				int chatId = 0;
				for (ChatMessage chatMessage : chats) {
					ContentValues values = new ContentValues();
					values.put("_id", chatId);
					String chatDate;
					// Both sides are formatted with the default date format. A message from
					// earlier today shows as "Today" plus its time, while an older one shows its
					// full date and time.
					if (DateFormat.getDateInstance().format(chatMessage.getChatDate()).equals(DateFormat
							.getDateInstance().format(new Date()))) {
						chatDate = "Today " + DateFormat.getTimeInstance().format(chatMessage.getChatDate());
					} else {
						chatDate = DateFormat.getDateTimeInstance().format(chatMessage.getChatDate());
					}
					values.put("chat_date", chatDate);
					values.put("from_name", chatMessage.getFromName());
					latestChatFrom = chatMessage.getFromId();
					values.put("from_id", latestChatFrom);
					gameId = chatMessage.getGameId();
					values.put("game_id", gameId);
					latestChat = chatMessage.getChatText();
					values.put("message", latestChat);
					context.getContentResolver().insert(ChatProvider.CONTENT_URI, values);
					chatId++;
				}

				//compare latest chat from to prevent sending duplicate messages
				String[] projection = new String[]{
						"_id", 
						"chat_from_latest", 
						"chat_latest"
				};
				// With an empty chat queue, gameId stays -1 and the query matches no row. The read
				// then throws and is ignored, so both sides are -1 and "", and no broadcast is
				// sent.
				String selection = "_id=" + gameId;
				Cursor cursor = context.getContentResolver().query(StatusProvider.CONTENT_URI, projection, selection,
						null, null);
				int columnIndex;
				try {
					cursor.moveToNext();
					columnIndex = cursor.getColumnIndex("chat_latest");
					oldLatestChat = cursor.getString(columnIndex);
					columnIndex = cursor.getColumnIndex("chat_from_latest");
					oldLatestChatFrom = cursor.getInt(columnIndex);
				} catch (Exception e) {
					//do nothing
				}
				cursor.close();
				// Example: if the stored latest chat is "hi" from player 7 and the new last
				// message is "hi" from 7, nothing is broadcast. If it is "ok" from 7, NEW_CHAT is
				// sent.
				if (latestChatFrom != oldLatestChatFrom || (latestChatFrom == oldLatestChatFrom && !latestChat.equals(oldLatestChat))) {

					sendBroadcast(context.getPackageName() + ".NEW_CHAT", null);
				}

			} else if (message instanceof Object[]) {

				// Expected layout is {tag, String, Integer, Boolean}. sendBroadcast casts the
				// three values in that same order, so a different layout throws
				// ClassCastException.
				if (((Object[]) message)[0].equals("UserSearchResult")) {
					sendBroadcast(context.getPackageName() + ".USER_SEARCH_RESULT", new Object[]{(String)((Object[]) message)[1], (Integer)((Object[]) message)[2], (Boolean)((Object[]) message)[3]});
				}
			} else if (message instanceof String) {
				// "Card Position Invalid" and "UnknownMessage" map to the same code. A string with
				// no match is ignored.
				if (message.equals("Card Position Invalid")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_ERROR_UNKNOWN_MESSAGE, null);
					}
				} else if (message.equals("GameNotFound")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_ERROR_GAME_NOT_FOUND, null);
					}
				} else if (message.equals("SameUser")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_ERROR_SAME_USER, null);
					}
				} else if (message.equals("IsLatestVersion")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_INFO_LATEST_VERSION, null);
					}
				} else if (message.equals("NotLatestVersion")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_INFO_NOT_LATEST_VERSION, null);
					}
				} else if (message.equals("IllegalUser")) {
					//Cancel background updates
					SequenceApplication.getInstance().cancelUpdateAlarm(context, context.getPackageName()
							+ ".ACTION_REFRESH_COMMUNITY_ALARM");
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_ERROR_ILLEGAL_USER, null);
					}
				} else if (message.equals("IllegalGoogleUser")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_ERROR_ILLEGAL_GOOGLE_USER, null);
					}
				} else if (message.equals("UnknownMessage")) {
					if (postResultReceiver != null) {
						postResultReceiver.send(Client.RECEIVE_ERROR_UNKNOWN_MESSAGE, null);
					}
				}
			}
		}
	}

	/**
	 * The hand is replaced, one row per card with positions 0 to cardCount-1. A card that throws
	 * is skipped and leaves a gap at its position.
	 */
	protected void storeHand(int gameId, Hand hand) {
		String where = "gameid=" + gameId;
		context.getContentResolver().delete(HandProvider.CONTENT_URI, where, null);
		int handSize = hand.getCardCount();
		for (int p = 0; p < handSize; p++) {
			try {
				ContentValues values = new ContentValues();
				values.put("gameid", gameId);
				values.put("position", p);
				values.put("value", hand.getCard(p).getValue());
				values.put("suit", hand.getCard(p).getSuit());
				values.put("instance", hand.getCard(p).getInstance());
				context.getContentResolver().insert(HandProvider.CONTENT_URI, values);
			} catch (Exception e) {
				//do nothing
			}
		}

	}

	/**
	 * Always writes 10 rows. Row r holds chips[c][r] in column cc and sequences[c][r] in column sc
	 * for c from 0 to 9, so both arrays are indexed [column][row] and must be at least 10 by 10. A
	 * row that throws is skipped.
	 */
	protected void storeChips(int gameId, int[][] chips, int[][] sequences) {
		String where = "gameid=" + gameId;
		context.getContentResolver().delete(ChipProvider.CONTENT_URI, where, null);
		for (int r = 0; r <= 9; r++) {
			try {
				ContentValues values = new ContentValues();
				values.put("gameid", gameId);
				values.put("row", r);
				values.put("c0", chips[0][r]);
				values.put("c1", chips[1][r]);
				values.put("c2", chips[2][r]);
				values.put("c3", chips[3][r]);
				values.put("c4", chips[4][r]);
				values.put("c5", chips[5][r]);
				values.put("c6", chips[6][r]);
				values.put("c7", chips[7][r]);
				values.put("c8", chips[8][r]);
				values.put("c9", chips[9][r]);
				values.put("s0", sequences[0][r]);
				values.put("s1", sequences[1][r]);
				values.put("s2", sequences[2][r]);
				values.put("s3", sequences[3][r]);
				values.put("s4", sequences[4][r]);
				values.put("s5", sequences[5][r]);
				values.put("s6", sequences[6][r]);
				values.put("s7", sequences[7][r]);
				values.put("s8", sequences[8][r]);
				values.put("s9", sequences[9][r]);
				context.getContentResolver().insert(ChipProvider.CONTENT_URI, values);
			} catch (Exception e) {
				//do nothing
			}
		}
	}

	/**
	 * Each int[] is {startCol, startRow, endCol, endRow}. Returns true only when there are more
	 * lines than were stored before: 1 old and 2 new gives true, 1 old and 1 new gives false.
	 */
	protected boolean storeLines(int gameId, ArrayList<int[]> sequenceLines) {
		int oldSequences = 0;
		try {
			String selection = "gameid = '" + gameId + "'";
			Cursor cursor = context.getContentResolver().query(SequenceLinesProvider.CONTENT_URI, null, selection,
					null, null);
			// If this query throws, oldSequences stays 0, and any non-empty line list then counts
			// as a new sequence.
			oldSequences = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			//do nothing
		}

		String where = "gameid=" + gameId;
		context.getContentResolver().delete(SequenceLinesProvider.CONTENT_URI, where, null);
		int lineNumber = 0;
		for (int[] sequenceLine : sequenceLines) {
			try {
				ContentValues values = new ContentValues();
				values.put("gameid", gameId);
				values.put("lineid", lineNumber);
				values.put("start_col", sequenceLine[0]);
				values.put("start_row", sequenceLine[1]);
				values.put("end_col", sequenceLine[2]);
				values.put("end_row", sequenceLine[3]);
				context.getContentResolver().insert(SequenceLinesProvider.CONTENT_URI, values);
			} catch (Exception e) {
				//do nothing
			}
			// Counted even when the insert fails, so the comparison below uses the number of lines
			// received, not the number stored.
			lineNumber++;
		}

		boolean isNewSequence = false;
		if (lineNumber > oldSequences) {
			isNewSequence = true;
		}
		return isNewSequence;
	}

	/**
	 * Works as an upsert. The fields that change during play are updated first, and only if no row
	 * matched are the fixed game details added and a new row inserted. Chips, lines and the hand
	 * follow, then GAME_UPDATE.
	 */
	protected void storeGameUpdate(DatabaseGameData mDatabaseGameData, GameSummary game) {
		ContentValues values = new ContentValues();
		values.put("game_date", mDatabaseGameData.getTimeSinceLastMove() + "");
		values.put("next_to_play", mDatabaseGameData.getNextPlayer());
		values.put("game_status", mDatabaseGameData.getNewStatus());
		values.put("lastmovex", mDatabaseGameData.getLastMove()[0]);
		values.put("lastmovey", mDatabaseGameData.getLastMove()[1]);
		// Index 0 of the sequences-needed array is not stored. Indexes 1, 2 and 3 become the blue,
		// green and red columns.
		values.put("neededblue", mDatabaseGameData.getSequencesNeeded()[1]);
		values.put("neededgreen", mDatabaseGameData.getSequencesNeeded()[2]);
		values.put("neededred", mDatabaseGameData.getSequencesNeeded()[3]);
		values.put("drawmanual", mDatabaseGameData.getDrawManual());
		values.put("deadcard", mDatabaseGameData.getDeadCardEnabledInt());

		String selection = "_id = " + mDatabaseGameData.getGameId();
		int updateCount = context.getContentResolver().update(StatusProvider.CONTENT_URI, values, 
				selection, null);
		if (updateCount == 0) {
			//No game to update.  Add game details and insert new game in database
			values.put("_id", mDatabaseGameData.getGameId());
			values.put("owner_id", mDatabaseGameData.getOwnerId());
			values.put("owner_email", mDatabaseGameData.getOwnerEmail());
			values.put("players", mDatabaseGameData.getPlayerCount());
			values.put("with_id", mDatabaseGameData.getWithPlayerId());
			values.put("chat", mDatabaseGameData.getChatEnabled());
			values.put("with_name", mDatabaseGameData.getWithPlayer());
			values.put("with_email", mDatabaseGameData.getWithPlayerEmail());
			values.put("myteam", mDatabaseGameData.getMyTeam());
			values.put("photo_url", mDatabaseGameData.getPhoto());
			context.getContentResolver().insert(StatusProvider.CONTENT_URI, values);
		}
		storeChips(game.getGameID(), game.getChips(), game.getSequences());
		boolean isNewSequence = storeLines(game.getGameID(), game.getSequenceLines());
		// With no hand in the summary, the stored hand rows for this game are kept.
		if (game.getHand() != null) {
			storeHand(game.getGameID(), game.getHand());
		}
		// The order and types here (Integer, Integer, String, Boolean) must match the casts in
		// sendBroadcast.
		sendBroadcast(context.getPackageName() + ".GAME_UPDATE", new Object[]{
				mDatabaseGameData.getGameId(), mDatabaseGameData.getNextPlayer(), mDatabaseGameData.getNewStatus(),
				isNewSequence});

	}

	/**
	 * Sends nothing when logged out. Extras are added only for USER_SEARCH_RESULT and GAME_UPDATE,
	 * and data for any other name is ignored, so null is accepted there. Delivery uses
	 * LocalBroadcastManager, so the broadcast stays within this app.
	 */
	protected void sendBroadcast(String intentName, Object[] data) {
		if (userFunctions.isUserLoggedIn(context)) {
			Intent intent = new Intent(intentName);
			if (intentName.equals(context.getPackageName() + ".USER_SEARCH_RESULT")) {
				intent.putExtra("requiredUser", (String)data[0]);
				intent.putExtra("foundUser", (Integer)data[1]);
				intent.putExtra("searchIsUsername", (Boolean)data[2]);

			}
			if (intentName.equals(context.getPackageName() + ".GAME_UPDATE")) {
				intent.putExtra("gameId", (Integer)data[0]);
				intent.putExtra("nextToPlay", (Integer)data[1]);
				intent.putExtra("gameStatus", (String)data[2]);
				intent.putExtra("isNewSequence", (Boolean)data[3]);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * The sender extra carries the package name along with the percentage.
	 */
	protected void sendProgress(String intentName, double progress) {
		if (isLoggedIn()) {
			Intent intent = new Intent(intentName);
			intent.putExtra("progress", progress);
			intent.putExtra("sender", context.getPackageName());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * The tap opens the game board for the game recorded by insertGame, with its parent stack
	 * underneath, and the list action opens HomeActivity. Nothing is posted while a notification
	 * with the same id is still showing, so repeated loads do not alert again.
	 */
	protected void sendNotificationToHome(int id, String notificationName, String notificationMessage) {
		if (userFunctions.isUserLoggedIn(context)) {
			//Create intent to add to stack when notification is pressed
			Intent listIntent = new Intent(context, HomeActivity.class);
			Intent playIntent = new Intent(context, SequenceApplication.gameBoardClass);
			playIntent.putExtra("game_id", notificationSelectedGame);
			playIntent.putExtra("game_status", notificationSelectedGameStatus);
			playIntent.putExtra("game_with", notificationSelectedGameWith);
			playIntent.putExtra("game_with_id", notificationSelectedGameWithId);
			//Clear back stack so that user will return to list
			playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(SequenceApplication.gameBoardClass);
			stackBuilder.addNextIntent(playIntent);
			// Both PendingIntents use request code -1 with FLAG_UPDATE_CURRENT, so a later
			// notification replaces the extras of the earlier matching intent instead of creating
			// a new one.
			PendingIntent pendingPlayIntent = stackBuilder.getPendingIntent(-1,
					PendingIntent.FLAG_UPDATE_CURRENT
			);

			//Create pending intent to return to list
			PendingIntent pendingListIntent = PendingIntent.getActivity(context, -1, listIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Action action = new Notification.Action.Builder(
					Icon.createWithResource(context, R.drawable.list),
					context.getString(R.string.msgNotificationList), pendingListIntent).build();

			notificationBuilder.setSmallIcon(R.drawable.ic_stat_jgw)
					.setTicker(context.getString(R.string.msgNotificationTicker))
					.setContentTitle(notificationName)
					.setContentText(context.getString(R.string.msgNotificationPlay) + " " + notificationSelectedGameWith)
					.setContentIntent(pendingPlayIntent)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder.setActions(action);
			} else {
				notificationBuilder
						.addAction(R.drawable.list, context.getString(R.string.msgNotificationList),
								pendingListIntent);
			}

			// Only the vibration pattern depends on the preference. It is copied onto the built
			// notification below.
			if (willVibrate) {
				notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				vibrateCurrentPattern = vibrateOnPattern;
			} else {
				notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				vibrateCurrentPattern = vibrateOffPattern;
			}

			notification = notificationBuilder.build();
			// vibrate and sound are set on the built Notification object, after build.
			notification.vibrate = vibrateCurrentPattern;
			notification.sound = notificationRingURI;
			boolean notificationExists = false;
			StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
			for (StatusBarNotification notification : notifications) {
				if (notification.getId() == id) {
					notificationExists = true;
					break;
				}
			}
			if (!notificationExists) {
				try {
					notificationManager.notify(id, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Only the first element is inspected. An empty set still counts as games, so the stored games
	 * are cleared when the user has none. A first element of another type gives null.
	 */
	protected String checkType(TreeSet testClass) {
		String messageClass;
		try {
			GameSummaryWithPhoto testClassElement = (GameSummaryWithPhoto) testClass.first();
			messageClass = "games";
		} catch (NoSuchElementException e) {
			//Need to update database - user has no active games.
			//Set type to games to trigger that update
			messageClass = "games";
		} catch (ClassCastException e) {
			//Cannot cast to GameSummaryWithPhoto
			messageClass = null;
		}
		return messageClass;
	}

	/**
	 * Both branches do the same steps. prepareData runs before storeGameUpdate reads the derived
	 * values, and storeGameUpdate then broadcasts GAME_UPDATE for this single game.
	 */
	protected void storeGame(Object message) {
		if (message instanceof GameSummaryWithPhoto) {
			GameSummaryWithPhoto game = (GameSummaryWithPhoto) message;
			//process game;
			DatabaseGameData mDatabaseGameData = new DatabaseGameData(userId, game);
			mDatabaseGameData.prepareData();
			storeGameUpdate(mDatabaseGameData, game);
		} else {
			GameSummary game = (GameSummary) message;
			//process game;
			DatabaseGameData mDatabaseGameData = new DatabaseGameData(userId, game);
			mDatabaseGameData.prepareData();
			storeGameUpdate(mDatabaseGameData, game);
		}

	}

	/**
	 * For each game in the set, it stores the status row, hand, chips and lines. It then sends the
	 * my-move notification, clears the update flag and broadcasts COMMUNITY_UPDATE. After that it
	 * merges the newest stored computer game and finally checks the storage and zero-games alerts.
	 */
	protected void processGames(Object message) {
		//Update games stored in database
		TreeSet<GameSummaryWithPhoto> games = (TreeSet) message;
		// Set before the loop because insertGame divides by gameCount to compute progress.
		gameCount = games.size();
		for (GameSummaryWithPhoto game : games) {
			//Add game to database
			mDatabaseGameData = new DatabaseGameData(userId, game);
			mDatabaseGameData.prepareData();
			ContentValues values = putSpecialValues();
			insertGame(values);
			storeHand(game.getGameID(), game.getHand());

			// The return value of storeLines is dropped here, so no per-game GAME_UPDATE is
			// broadcast during a full load.
			storeSpecialGameData(game);
		}

		//Notify user if games added were their move
		if (newMyMoveActiveCount > 0) {

			sendNotificationToHome(MOVE_NOTIFICATION_ID, context.getString(R.string.msgMyMoveNotificationTitle),
					context.getString(R.string.msgMyMoveNotificationMessage));


		}
		SequenceApplication.getInstance().setUpdateInProgress(false);
		sendBroadcast(context.getPackageName() + ".COMMUNITY_UPDATE", null);

		//Process computer game (if any)
		String[] projection = new String[] {"_id", "game_blob"};
		// Sorted by _id descending, and only moveToFirst is used, so only the row with the highest
		// _id is merged. Any error while restoring it is printed and skipped.
		Cursor cursor = context.getContentResolver().query(ComputerGameProvider.CONTENT_URI, projection,
				null, null, "_id DESC");

		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("game_blob");
			byte[] dbObject = cursor.getBlob(columnIndex);
			try {
				com.belrera.android.ComputerGame computerGame =
						(com.belrera.android.ComputerGame) BlobHelper.getBlob(dbObject);
				ActivePlayer thisPlayer = computerGame.getActivePlayer(userId);
				GameSummary computerGameSummary = computerGame.getGameSummary();
				computerGameSummary.setHand(thisPlayer.getHand());
				DatabaseGameData mDatabaseGameData = new DatabaseGameData(userId, computerGameSummary);
				mDatabaseGameData.prepareData();
				storeGameUpdate(mDatabaseGameData, computerGameSummary);
				// The computer game counts toward both checks below.
				gameCount++;
				activeGameCount++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		//Alert user if storage has reached limit
		if (storageAlert && gameCount >= maxStorage) {

			sendBroadcast(context.getPackageName() + ".STORAGE_ALERT", null);

		}


		// if user has no active games, note this
		if (activeGameCount == 0) {

			sendBroadcast(context.getPackageName() + ".ZERO_GAMES", null);

		}


	}

	/**
	 * These columns come from the current mDatabaseGameData. insertGame adds the identity and
	 * status columns to the same ContentValues.
	 */
	public ContentValues putSpecialValues() {
		ContentValues values = new ContentValues();
		values.put("lastmovex", mDatabaseGameData.getLastMove()[0]);
		values.put("lastmovey", mDatabaseGameData.getLastMove()[1]);
		values.put("neededblue", mDatabaseGameData.getSequencesNeeded()[1]);
		values.put("neededgreen", mDatabaseGameData.getSequencesNeeded()[2]);
		values.put("neededred", mDatabaseGameData.getSequencesNeeded()[3]);
		values.put("drawmanual", mDatabaseGameData.getDrawManual());
		values.put("deadcard", mDatabaseGameData.getDeadCardEnabledInt());
		values.put("chat", mDatabaseGameData.getChatEnabled());
		return values;
	}

	/**
	 * Inserts without checking for an existing row. It relies on the status table having just been
	 * cleared in processReceivedMessage, and on latestChats having been filled there.
	 */
	public void insertGame(ContentValues values) {
		int gameId = mDatabaseGameData.getGameId();
		values.put("_id", gameId);
		values.put("with_id", mDatabaseGameData.getWithPlayerId());
		values.put("game_date", mDatabaseGameData.getTimeSinceLastMove() + "");
		values.put("owner_id", mDatabaseGameData.getOwnerId());
		values.put("owner_email", mDatabaseGameData.getOwnerEmail());
		values.put("game_status", mDatabaseGameData.getNewStatus());
		values.put("players", mDatabaseGameData.getPlayerCount());
		values.put("with_name", mDatabaseGameData.getWithPlayer());
		values.put("with_email", mDatabaseGameData.getWithPlayerEmail());
		values.put("next_to_play", mDatabaseGameData.getNextPlayer());
		values.put("myteam", mDatabaseGameData.getMyTeam());
		values.put("photo_url", mDatabaseGameData.getPhoto());
		if (latestChats.containsKey(gameId)) {
			values.put("chat_latest", latestChats.get(gameId)[0]);
			values.put("chat_from_latest", latestChats.get(gameId)[1]);
		}
		context.getContentResolver().insert(StatusProvider.CONTENT_URI, values);
		// Both PENDING and ACTIVE count as active for the zero-games check.
		if (mDatabaseGameData.getNewStatus().equals(GameStatus.PENDING.toString())
				|| mDatabaseGameData.getNewStatus().equals(GameStatus.ACTIVE.toString())) {
			activeGameCount++;
		}

		// Keeps the highest game id among pending games whose next player is the user.
		if (mDatabaseGameData.getNewStatus().equals("PENDING")
				&& mDatabaseGameData.getNextPlayer() == userId && mDatabaseGameData.getGameId() > newMaxGameId) {
			newMaxGameId = mDatabaseGameData.getGameId();
		}
		if ((mDatabaseGameData.getNewStatus().equals(GameStatus.ACTIVE.toString())
				|| mDatabaseGameData.getNewStatus().equals(GameStatus.PENDING.toString()))
				&& mDatabaseGameData.getNextPlayer() == userId) {
			newMyMoveActiveCount++;
		}
		// When several games qualify, the last one in iteration order becomes the notification
		// target.
		if (mDatabaseGameData.getNotificationPlayerInActiveMyMoveGame() != null) {
			notificationSelectedGame = mDatabaseGameData.gameId;
			notificationSelectedGameStatus = mDatabaseGameData.newStatus;
			notificationSelectedGameWith = mDatabaseGameData.withPlayer;
			notificationSelectedGameWithId = mDatabaseGameData.withPlayerId;
		}
		gamesLoaded++;
		// Example: with gameCount 4, the third game gives 100 × 0.75 = 75.0. gameCount is never 0
		// here, because the loop does not run for an empty set.
		percentComplete = 100 * (gamesLoaded * 1.0 / gameCount);

		sendProgress(context.getPackageName() + ".PROGRESS_UPDATE", percentComplete);
	}
	/**
	 * Unlike storeGameUpdate, this writes only chips and lines and sends no broadcast.
	 */
	protected void storeSpecialGameData(GameSummary gameSummary) {
		storeChips(gameSummary.getGameID(), gameSummary.getChips(), gameSummary.getSequences());

		storeLines(gameSummary.getGameID(), gameSummary.getSequenceLines());
	}
}
