/*
 * Plays online games through the UI against a running web app, using several Google users
 * registered on that server. register and signIn create users and put one of them on the device;
 * post, invite and game act for any user straight on the hub, as a second device would. Screens
 * come from StartApp, menu, tapRow and board, and each tab is reached through tab and list. settle
 * keeps the main looper and the post service running until a condition holds. Boards opened in a
 * test are recorded in boards and closed in forgetAccount, and resetTables in signIn allows the
 * device's user to change within a test.
 */
package com.belrera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.belrera.android.library.DatabaseHandler;
import com.belrera.android.library.UserFunctions;
import com.belrera.common.GameMessage;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.GameSummaryWithPhoto;
import com.belrera.server.servlets.ServerTestUtil;
import com.belrera.stubs.GoogleIdTokenIssuer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Online play against the web app the app's strings name (`mvn test` starts it): users signed in
 * through the Google sign-in stand-in, the post service's requests run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

	/** A new Google user registered on the server: the login reply. */
	static JSONObject register(String prefix) throws Exception {
		// The nanoTime remainder makes each test's users new on the server.
		String nick = prefix + System.nanoTime() % 1000000000L;
		String email = nick + "@example.com";
		JSONObject json = new UserFunctions().registerGoogle(RuntimeEnvironment.getApplication(), email, nick, GoogleIdTokenIssuer.issue(email));
		assertEquals(1, json.getInt("success"));
		return json;
	}

	/** Signs the device in as this user, as the login screen stores one. */
	static void signIn(JSONObject login) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		JSONObject user = login.getJSONObject("user");
		DatabaseHandler db = new DatabaseHandler(app);
		// Clearing the tables first drops the previous user's data, so a test can switch the
		// device from one player to another.
		db.resetTables();
		db.addUser(user.getString("name"), user.getString("email"), login.getString("uid"), user.getString("created_at"), user.getString("cookie_key"), "1");
		System.setProperty("google.account.email", user.getString("email"));
		app.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE).edit().putString("signed_in_email", user.getString("email")).commit();
	}

	/** Posts a message to the hub as this user, as another device would: the first reply. */
	static Object post(JSONObject from, Object data) throws Exception {
		// The message carries the sender's uid and a token for the sender's email; only the first
		// object of the hub's reply is returned.
		GameMessage message = new GameMessage(from.getInt("uid"), GoogleIdTokenIssuer.issue(from.getJSONObject("user").getString("email")), data);
		return ServerTestUtil.postMessage(ServerTestUtil.url("belrera", "/hub"), message)[0];
	}

	/** The first user invites the second on the server: the new game's id. */
	static int invite(JSONObject from, JSONObject to) throws Exception {
		// The server's reply is a GameSummary whose id names the new game.
		return ((GameSummary) post(from, new Object[] {"InviteUserGetPhoto", to.getInt("uid"),
				new GameRequest(new Object[] {"2", "1", "0", "Auto", "1", "0"}), 2})).getGameID();
	}

	/** An active game between the two, started on the server: its summary as the second sees it. */
	static GameSummary game(JSONObject from, JSONObject to) throws Exception {
		// The second player accepts at once, so the game is active when returned.
		return (GameSummary) post(to, new Object[] {"AcceptInviteMobile", invite(from, to)});
	}

	static String name(JSONObject login) throws Exception {
		return login.getJSONObject("user").getString("name");
	}

	/** Taps this row of the list: the screen it starts, if any. */
	static Intent tapRow(HomeActivity home, ListView list, int row) {
		// The row's view comes from the adapter, so the click works even if the row is off screen;
		// settle(() -> true) waits only until no post service is still running.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		settle(() -> true);
		return shadowOf(home).getNextStartedActivity();
	}

	/** Boards left open, closed after each test: their receivers are the app's, which outlives a test. */
	static final List<ActivityController<GameBoardActivity>> boards = new ArrayList<>();

	static ActivityController<GameBoardActivity> board(Intent intent) {
		// Fails at once if the tapped row started anything other than a game board.
		assertEquals(GameBoardActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<GameBoardActivity> board = Robolectric.buildActivity(GameBoardActivity.class, intent).setup();
		// Recorded so forgetAccount can pause, stop and destroy it.
		boards.add(board);
		return board;
	}

	static int rowOf(ListView list, String with) {
		for (int row = 0; row < list.getCount(); row++) {
			if (with.equals(withName(list, row))) {
				return row;
			}
		}
		throw new AssertionError("no game with " + with);
	}

	/**
	 * Refreshes and then waits until the third tab's list, the top ten, has an adapter and at
	 * least one row.
	 */
	static HomeActivity refreshedHome() {
		HomeActivity home = home();
		shadowOf(home).clickMenuItem(R.id.itemRefresh);
		settle(() -> list(home, 2).getAdapter() != null && list(home, 2).getCount() > 0);
		return home;
	}

	/** No account on the device, and the boards a test opened closed. */
	@After
	public void forgetAccount() {
		System.clearProperty("google.account.email");
		for (ActivityController<GameBoardActivity> board : boards) {
			// The board's receivers belong to the application, which lives on into the next test,
			// so each board is closed here.
			board.pause().stop().destroy();
		}
		boards.clear();
	}

	/** Runs the main looper and each started post service, as the system would, until done. */
	static void settle(BooleanSupplier done) {
		// Only intents aimed at PostToSequenceService are run.
		settle(sent -> PostToSequenceService.class.getName().equals(sent.getComponent().getClassName()), done);
	}

	/** Runs the main looper and the started services that run accepts, until done; drops the others. */
	static void settle(Predicate<Intent> run, BooleanSupplier done) {
		// At most 400 rounds; with a 25 ms sleep each, about 10 seconds of waiting before fail.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean ran = false;
			Intent sent;
			// getNextStartedService removes each intent it returns, so intents that run rejects
			// are dropped rather than seen again.
			while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (run.test(sent)) {
					// The service is created and its onHandleIntent is called on this thread, so
					// its server request completes before the loop goes on.
					IntentServiceController<PostToSequenceService> service = Robolectric.buildIntentService(PostToSequenceService.class, sent).create();
					service.get().onHandleIntent(sent);
					service.destroy();
					ran = true;
				}
			}
			// Idles again to handle anything the services posted back to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			// Returns only on a round in which no service ran and done holds; a round that ran a
			// service may have started more work, so it loops again.
			if (!ran && done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("not settled");
	}

	static HomeActivity home() {
		Activity screen = StartApp.launch();
		assertTrue(screen instanceof HomeActivity);
		return (HomeActivity) screen;
	}

	/** The home tab that lists the game for this user: my move on the user's turn, else their move. */
	static ListView listOf(HomeActivity home, GameSummary game, JSONObject user) throws Exception {
		// Tab 0 when the player to move is this user, else tab 1.
		return list(home, game.getPlayers().get(game.getNextToPlay()).getPlayerID() == user.getInt("uid") ? 0 : 1);
	}

	/** A screen's tab: home's 0 my move, 1 their move, 2 top ten; old games' 0 finished, 1 canceled. */
	static Fragment tab(Activity screen, int position) {
		ViewPager pager = screen.findViewById(R.id.pager);
		// instantiateItem returns the pager's fragment for that position, so the tab's own view is
		// read.
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	static ListView list(Activity screen, int position) {
		return tab(screen, position).getView().findViewById(android.R.id.list);
	}

	/** Long-presses the row and picks the item of the menu that drops down from it. */
	static void longPress(ListView list, int row, int item) {
		// Child views are counted from the first visible row, so the row's position is shifted by
		// it.
		View pressed = list.getChildAt(row - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, pressed, row, list.getItemIdAtPosition(row));
		int[] at = new int[2];
		pressed.getLocationInWindow(at);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
		// The popup window's y equals the bottom of the pressed row, so the menu opens directly
		// below it.
		assertEquals(at[1] + pressed.getHeight(), ((WindowManager.LayoutParams) menu.getLayoutParams()).y);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The chosen item is passed to the popup's click listener, then any post service it starts
		// is run.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		settle(() -> true);
	}

	static String withName(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textGameWith)).getText().toString();
	}

	@Test
	public void refreshFillsTheMoveListsAndTheOwnLeaderboardRow() throws Exception {
		JSONObject alice = register("a"), bob = register("b"), carol = register("c");
		invite(alice, bob);
		invite(bob, carol);
		signIn(bob);
		HomeActivity home = refreshedHome();
		// Bob has Alice's invitation to answer and waits on Carol for his own, so the two rows
		// fall into different tabs.
		rowOf(list(home, 0), name(alice));
		rowOf(list(home, 1), name(carol));
		// The top-ten tab also shows the signed-in user's own row by nickname.
		TextView myName = tab(home, 2).getView().findViewById(R.id.textMyPlayer);
		assertEquals(name(bob), myName.getText().toString());
	}

	@Test
	public void anInvitationByNicknameIsAcceptedOnTheOthersBoard() throws Exception {
		JSONObject alice = register("a"), bob = register("b");
		signIn(bob);
		CreateGameActivity create = (CreateGameActivity) StartApp.follow(menu(home(), R.id.itemCreate));
		create.searchUserButton.performClick();
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.searchEmail)).setText(name(alice));
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until a new dialog, the search result, replaces the search dialog; its positive
		// button sends the invitation.
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != search);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The search button is enabled again once the invitation's request is done.
		settle(() -> create.searchUserButton.isEnabled());
		// The game stored from the reply names the opponent, the owner and the chat as a refresh does.
		try (Cursor row = create.getContentResolver().query(StatusProvider.CONTENT_URI, new String[] {"with_id", "chat", "owner_email"},
				"with_name = ?", new String[] {name(alice)}, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(alice.getInt("uid"), row.getInt(0));
			// The stored row has chat on, Alice as the opponent and Bob's email as owner.
			assertEquals(1, row.getInt(1));
			assertEquals(bob.getJSONObject("user").getString("email"), row.getString(2));
		}

		signIn(alice);
		HomeActivity home = refreshedHome();
		ListView mine = list(home, 0);
		// Tapping an invitation opens no screen; it asks first, and accepting starts the board.
		assertNull(tapRow(home, mine, rowOf(mine, name(bob))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> true);
		GameBoardActivity board = board(shadowOf(home).getNextStartedActivity()).get();
		// The board is ready once the game is active and cards are dealt.
		settle(() -> board.currentStatus == GameStatus.ACTIVE && board.handSize > 0);
		// The server agrees the game is active, checked from Bob's side.
		assertEquals(GameStatus.ACTIVE, ((GameSummary) post(bob, new Object[] {"GameUpdateMobile", board.gameId})).getGameStatus());
	}

	@Test
	public void aMoveReachesTheOtherPlayer() throws Exception {
		JSONObject alice = register("a"), bob = register("b");
		GameSummary game = game(alice, bob);
		// The player whose turn it is signs in first, so the game sits in tab 0 for them.
		JSONObject mover = game.getPlayers().get(game.getNextToPlay()).getPlayerID() == alice.getInt("uid") ? alice : bob;
		JSONObject other = mover == alice ? bob : alice;
		signIn(mover);
		HomeActivity home = refreshedHome();
		GameBoardActivity board = board(tapRow(home, list(home, 0), rowOf(list(home, 0), name(other)))).get();
		settle(() -> board.enabled);
		// As used, move holds a card index and a square's column and row.
		int[] move = ComputerGameBoardTest.playable(board);
		ComputerGameBoardTest.tapCard(board, move[0]);
		ComputerGameBoardTest.tapSquare(board, move[1], move[2]);
		// Once the move is sent, it is no longer this player's turn.
		settle(() -> !board.isMyMove);
		int team = board.myTeam;

		signIn(other);
		HomeActivity theirs = refreshedHome();
		// After the move it is the other's turn, so the game is in their tab 0 too.
		GameBoardActivity seen = board(tapRow(theirs, list(theirs, 0), rowOf(list(theirs, 0), name(mover)))).get();
		settle(() -> seen.enabled);
		// The other's board shows the mover's team chip on that square.
		assertEquals(team, seen.chips[move[1]][move[2]]);
	}

	@Test
	public void chatsOfBothPlayersShowInTheGamesChat() throws Exception {
		JSONObject alice = register("a"), bob = register("b");
		GameSummary game = game(alice, bob);
		signIn(alice);
		HomeActivity home = refreshedHome();
		ListView list = listOf(home, game, alice);
		ActivityController<GameBoardActivity> screen = board(tapRow(home, list, rowOf(list, name(bob))));
		GameBoardActivity board = screen.get();
		settle(() -> board.currentStatus == GameStatus.ACTIVE && board.handSize > 0);
		Intent chatIntent = menu(board, R.id.itemChat);
		// Taken out of boards because it is paused and stopped here, before the chat screen
		// starts.
		boards.remove(screen);
		screen.pause().stop();
		Activity chat = StartApp.follow(chatIntent);
		View send = chat.findViewById(R.id.imageSend);
		send.performClick();
		// Sending with an empty text shows the blank-chat error and sends nothing.
		assertEquals(chat.getString(R.string.errorBlankChat), ((TextView) chat.findViewById(R.id.chat_error)).getText().toString());
		((EditText) chat.findViewById(R.id.editText)).setText("hello bob");
		send.performClick();
		// The send button is enabled again once the chat has been posted.
		settle(() -> send.isEnabled());
		post(bob, new Object[] {"NewChat", game.getGameID(), "hi alice"});
		post(bob, new Object[] {"NewChat", game.getGameID(), "bye"});
		shadowOf(chat).clickMenuItem(R.id.itemRefresh);
		ListView chats = list(chat, 0);
		// Alice's chat and Bob's two make three rows after the refresh.
		settle(() -> chats.getCount() == 3);
		// Bob's older chat shown in the view of his latest is not marked as the latest.
		View latest = chats.getAdapter().getView(0, null, chats);
		TextView older = chats.getAdapter().getView(1, latest, chats).findViewById(R.id.textMessage);
		assertEquals(Color.WHITE, older.getCurrentTextColor());

		((Switch) chat.findViewById(R.id.toggleChat)).setChecked(false);
		settle(() -> true);
		assertEquals(View.GONE, chat.findViewById(R.id.editText).getVisibility());
		assertEquals(0, ((GameSummaryWithPhoto) post(alice, new Object[] {"GameUpdateMobile", game.getGameID()})).getChatEnabled());

		// Sent on to another game's chat, the screen shows that game.
		((ChatActivity) chat).onNewIntent(new Intent().putExtra("game_id", game.getGameID() + 1));
		settle(() -> list(chat, 0).getCount() == 0);
		assertEquals("Talk about game " + (game.getGameID() + 1), chat.getActionBar().getTitle().toString());
	}

	@Test
	public void aGameDeletedFromTheListIsCanceledThenRemovedFromOldGames() throws Exception {
		JSONObject alice = register("a"), bob = register("b");
		GameSummary game = game(alice, bob);
		signIn(alice);
		HomeActivity home = refreshedHome();
		ListView list = listOf(home, game, alice);
		int row = rowOf(list, name(bob));
		// The play item starts a board for the game against Bob.
		longPress(list, row, R.id.itemPlay);
		assertEquals(bob.getInt("uid"), shadowOf(home).getNextStartedActivity().getIntExtra("game_with_id", 0));
		// Delete asks first; once confirmed, the server records the game as canceled.
		longPress(list, row, R.id.itemDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> true);
		assertEquals(GameStatus.CANCELED, ((GameSummary) post(bob, new Object[] {"GameUpdateMobile", game.getGameID()})).getGameStatus());

		Activity old = StartApp.follow(menu(home, R.id.itemOldGames));
		// Old games' tab 1 lists canceled games; archiving removes the row and deletes the game on
		// the server, which then answers GameNotFound.
		ListView canceled = list(old, 1);
		longPress(canceled, rowOf(canceled, name(bob)), R.id.itemArchive);
		assertEquals(0, canceled.getCount());
		assertEquals("GameNotFound", post(alice, new Object[] {"GameUpdateMobile", game.getGameID()}));
	}

	@Test
	public void theSyncJobScheduledAtBootStoresAnInvitationAndNotifiesTheMove() throws Exception {
		JSONObject alice = register("a"), bob = register("b");
		int gameId = invite(alice, bob);
		signIn(bob);
		Context app = RuntimeEnvironment.getApplication();
		// Clearing all jobs first ensures the job found is the one the boot broadcast scheduled.
		app.getSystemService(JobScheduler.class).cancelAll();
		// The broadcast is addressed to this package, as at boot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		settle(() -> true);
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(10);
		assertEquals(SyncService.class.getName(), job.getService().getClassName());
		// The job is started directly, with parameters carrying the scheduled job's id and extras.
		Robolectric.buildService(SyncService.class).create().get()
				.onStartJob(new JobParameters(null, null, 10, job.getExtras(), null, null, 0, false, false, false, null, null, null));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Waits until the sync has posted notification 1, the move notification.
		settle(() -> shadowOf(notifications).getNotification(1) != null);
		Notification move = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.msgMyMoveNotificationTitle), move.extras.getString(Notification.EXTRA_TITLE));
		// The notification's intent opens the invited game against Alice.
		Intent play = shadowOf(move.contentIntent).getSavedIntent();
		assertEquals(gameId, play.getIntExtra("game_id", 0));
		assertEquals(alice.getInt("uid"), play.getIntExtra("game_with_id", 0));
	}

	static Intent menu(Activity screen, int item) {
		// Settling after the click lets any post service the item started finish before the
		// started screen is read.
		shadowOf(screen).clickMenuItem(item);
		settle(() -> true);
		return shadowOf(screen).getNextStartedActivity();
	}
}
