/*
 * Plays a game against the computer through the real screens under Robolectric, on game id 1. open
 * starts the game from the create screen, can rewrite the saved game with a fixture and post its
 * summary, then launches the board screen and waits until it is enabled. Each test then taps cards
 * and squares or picks menu items, and waits through settle, which runs the looper and the local
 * "withcomputer" requests until its condition holds. status and saved read back the status row and
 * the stored blob of game 1, and tests check the board's chips, hand and title.
 */
package com.belrera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belrera.android.library.DatabaseHandler;
import com.belrera.common.BlobHelper;
import com.belrera.common.BoardArray;
import com.belrera.common.Card;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.Hand;
import com.belrera.common.SequenceCard;
import com.belrera.server.SequenceGame;

import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A game against the computer as a person plays it: Create → "play computer", then the board
 * screen opened from the my-move list. The post service's local requests ("withcomputer") are
 * run as the system would; the player is user 5, blue (team 1), the computer green (team 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerGameBoardTest {

	/**
	 * Shared with ComputerGameTest, so both sign in and check turns as the same player id.
	 */
	static final int ME = ComputerGameTest.ME;

	@Before
	public void signIn() {
		// Signs in user ME with cookie key "key" before each test;
		// signedOutBoardClosesBeforeItsLayout clears this again with resetTables.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser("Tester", "tester@example.com", "" + ME, "2024-01-01", "key", "1");
	}

	@Test
	public void playComputerFromCreateOpensABoardWithTheComputersFirstChip() {
		GameBoardActivity board = open(null);
		// After open the computer has made its first move, so there is exactly one team-2 chip.
		assertEquals(1, count(board.chips, 2));
		ImageView image = board.gameBoardImage;
		assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
		assertEquals(7, board.handSize);
		assertNotNull(board.cardImageViews[6].getDrawable());
		assertEquals("You are BLUE. Your move.", board.getActionBar().getTitle().toString());
	}

	@Test
	public void aCardOnItsSquarePlacesAChipAndTheComputerAnswers() {
		GameBoardActivity board = open(null);
		int[] move = playable(board);
		tapCard(board, move[0]);
		// An answer of -1 from checkMatch finds a square this card does not match, which should
		// only raise the toast.
		int[] wrong = square(board, board.handCards[move[0]], -1);
		tapSquare(board, wrong[0], wrong[1]);
		assertEquals("Cards do not match. Try again \nor use a different card.", ShadowToast.getTextOfLatestToast());
		tapSquare(board, move[1], move[2]);
		// Waits for the computer's answer as well: a second team-2 chip and the board enabled
		// again.
		settle(() -> count(board.chips, 2) == 2 && board.enabled);
		assertEquals(1, board.chips[move[1]][move[2]]);
		assertEquals(1, count(board.chips, 1));
	}

	@Test
	public void aOneEyedJackRemovesTheComputersChip() {
		int[] at = new int[2];
		GameBoardActivity board = open(game -> {
			int[][] chips = game.getGameSummary().getChips();
			// Only one team-2 chip exists after open, so the last match found is that chip's
			// square.
			for (int c = 0; c < 10; c++) for (int r = 0; r < 10; r++) if (chips[c][r] == 2) { at[0] = c; at[1] = r; }
			hand(game, ME, new SequenceCard(11, 0, 1));
			// Gives player 0 an empty hand, so the wait below can look for no team-2 chip at all.
			hand(game, 0);
		});
		tapCard(board, 0);
		tapSquare(board, at[0], at[1]);
		settle(() -> board.enabled && count(board.chips, 2) == 0);
		assertEquals(0, board.chips[at[0]][at[1]]);
	}

	@Test
	public void passLetsTheComputerMove() {
		GameBoardActivity board = open(null);
		board.onOptionsItemSelected(board.menu.findItem(R.id.itemPass));
		// The pass is only sent once the confirmation dialog is accepted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> count(board.chips, 2) == 2 && board.enabled);
		assertEquals(0, count(board.chips, 1));
	}

	@Test
	public void aDeadCardIsReplaced() {
		SequenceCard dead = new SequenceCard(2, 0, 1);
		GameBoardActivity board = open(game -> {
			Card[][] squares = BoardArray.getBoard();
			// Covers every square showing this card with a team-2 chip, so no square is free for
			// it.
			for (int c = 0; c < 10; c++) for (int r = 0; r < 10; r++) if (dead.equals(squares[c][r])) game.getGameSummary().getChips()[c][r] = 2;
			hand(game, ME, dead, new SequenceCard(3, 0, 1));
		});
		tapCard(board, 0);
		board.onOptionsItemSelected(board.menu.findItem(R.id.itemDead));
		// Done once slot 0 holds a card and neither slot still holds the covered card.
		settle(() -> board.handCards[0] != null && !dead.equals(board.handCards[0]) && !dead.equals(board.handCards[1]));
		assertEquals(2, board.handSize);
	}

	@Test
	public void theWinningChipEndsTheGameAndPlayAgainStartsANewOne() {
		GameBoardActivity board = open(game -> {
			GameSummary summary = game.getGameSummary();
			// Clears the board so that only the chips set below can form a line.
			for (int c = 0; c < 10; c++) for (int r = 0; r < 10; r++) summary.getChips()[c][r] = 0;
			summary.getSequencesNeeded()[1] = 1;
			summary.getChips()[1][5] = 2;
			// Blue chips at columns 2 to 5 of row 5, with a green chip at column 1; the chip
			// played at (6, 5) makes five in a row.
			for (int c = 2; c <= 5; c++) summary.getChips()[c][5] = 1;
			hand(game, ME, new SequenceCard(11, 2, 1));
			hand(game, 0);
		});
		// Keeps the current dialog so the wait can tell when a new one, the game-over dialog,
		// appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapCard(board, 0);
		tapSquare(board, 6, 5);
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("You are BLUE. Game over.  You won.", board.getActionBar().getTitle().toString());
		assertEquals(1, board.sequenceLines.size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Play again has saved a new game once the status row reads ACTIVE with the player to
		// move.
		settle(() -> "ACTIVE".equals(status()));
		ComputerGame again = saved();
		assertEquals(1, count(again.getGameSummary().getChips(), 2));
		assertEquals(0, count(again.getGameSummary().getChips(), 1));
	}

	@Test
	public void nextGameFromTheComputerGameOpensTheWaitingGame() {
		GameBoardActivity board = open(null);
		// A second game, id 7, that user 9 owns; ME joins team 2, so the title should say GREEN.
		SequenceGame other = new SequenceGame(7, new Date(), "alice@example.com", "Alice", 9, GameStatus.PENDING);
		other.setGameParameters(new GameRequest(new Object[] {"2", "1", "0", "Auto", "1", "0"}));
		other.addPlayer(ME, "tester@example.com", "Tester", 2);
		other.startGame();
		GameSummary summary = other.getGameSummary();
		// The summary carries the player's own hand, as a local move posts it.
		summary.setHand(other.getActivePlayer(ME).getHand());
		post(summary);
		settle(() -> board.selectedGame == 7);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		board.onOptionsItemSelected(board.menu.findItem(R.id.itemNext));
		// Stops when the board has cleared its green chips or a new dialog has come up.
		settle(() -> count(board.chips, 2) == 0 || ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog, if any, must have no message; when none came up the assertion compares
		// null with null.
		assertNull(busy == before ? null : shadowOf(busy).getMessage());
		settle(() -> "You are GREEN. Your move.".equals(board.getActionBar().getTitle().toString()));
		assertTrue(board.enabled);
	}

	@Test
	public void nudgeWithNoSavedGame() {
		GameBoardActivity board = open(null);
		// Removes every saved computer game, so loadGame finds none and the refresh below runs
		// with computerGame null.
		RuntimeEnvironment.getApplication().getContentResolver().delete(ComputerGameProvider.CONTENT_URI, null, null);
		board.loadGame();
		settle(() -> board.computerGame == null);
		board.onOptionsItemSelected(board.menu.findItem(R.id.itemRefreshGame));
	}

	@Test
	public void signedOutBoardClosesBeforeItsLayout() {
		// Clears the signed-in user; creating and destroying the board must then go through
		// without its layout.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).resetTables();
		Robolectric.buildActivity(GameBoardActivity.class, new Intent().putExtra("game_id", 1).putExtra("game_status", "ACTIVE")).create().destroy();
	}

	/** Starts a game from Create, applies the fixture to the saved game, and opens it as the my-move list does. */
	static GameBoardActivity open(Consumer<ComputerGame> fixture) {
		CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
		settle(() -> create.playComputerButton.isEnabled());
		create.playComputerButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The status row reads ACTIVE only once it names Computer and ME is next to play.
		settle(() -> "ACTIVE".equals(status()));
		if (fixture != null) {
			ComputerGame game = saved();
			fixture.accept(game);
			// Writes the changed game back and posts its summary, so the board loads the fixture
			// rather than the game first created.
			ComputerGameData.saveLocalGame(create, game);
			GameSummary summary = game.getGameSummary();
			summary.setHand(game.getActivePlayer(ME).getHand());
			post(summary);
		}
		// The extras the board reads: game 1, its status, and the computer as opponent with id 0.
		Intent intent = new Intent(create, GameBoardActivity.class).putExtra("game_id", 1)
				.putExtra("game_status", status()).putExtra("game_with", "Computer").putExtra("game_with_id", 0);
		GameBoardActivity board = Robolectric.buildActivity(GameBoardActivity.class, intent).setup().get();
		settle(() -> board.enabled);
		return board;
	}

	/** Stores a game summary on the device through the post service, as a local move does. */
	static void post(GameSummary summary) {
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PostToSequenceService.class)
				.putExtra("proposed_messages", summary).putExtra("withcomputer", true));
		settle(() -> true);
	}

	/** Runs the main looper and the post service's local requests until done. */
	static void settle(BooleanSupplier done) {
		// Only intents flagged "withcomputer" count as the local requests to run.
		OnlineGameTest.settle(sent -> sent.getBooleanExtra("withcomputer", false), done);
	}

	static String status() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(StatusProvider.CONTENT_URI + "/1"),
				new String[] {"game_status", "with_name", "next_to_play"}, null, null, null)) {
			// Null unless row 1 is a game with Computer where ME is to play, so waiting for
			// "ACTIVE" also waits for the player's turn.
			return c != null && c.moveToFirst() && "Computer".equals(c.getString(1)) && c.getInt(2) == ME ? c.getString(0) : null;
		}
	}

	static ComputerGame saved() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ComputerGameProvider.CONTENT_URI,
				new String[] {"game_blob"}, "_id = 1", null, null)) {
			c.moveToFirst();
			return (ComputerGame) BlobHelper.getBlob(c.getBlob(0));
		}
	}

	static void hand(ComputerGame game, int player, SequenceCard... cards) {
		Hand hand = new Hand();
		for (SequenceCard card : cards) {
			hand.addCard(card);
		}
		// Replaces the player's whole hand; with no cards given the hand is empty.
		game.getActivePlayer(player).setHand(hand);
	}

	static int count(int[][] chips, int team) {
		int n = 0;
		for (int[] col : chips) for (int chip : col) if (chip == team) n++;
		return n;
	}

	/** A hand position and a free square its card (not a jack) matches. */
	static int[] playable(GameBoardActivity board) {
		for (int p = 0; p < board.handSize; p++) {
			int[] at = square(board, board.handCards[p], 1);
			// Jacks (value 11) are skipped, and a card counts only when checkMatch gives 1 for one
			// of its squares.
			if (board.handCards[p].getValue() != 11 && at != null) return new int[] {p, at[0], at[1]};
		}
		throw new AssertionError("no playable card");
	}

	/** The first square other than a corner where MoveMaker.checkMatch gives this answer for the card. */
	static int[] square(GameBoardActivity board, SequenceCard card, int answer) {
		// Rows 0 and 9 are never searched, so the corners are never returned.
		for (int c = 0; c < 10; c++) for (int r = 1; r < 9; r++) {
			if (MoveMaker.checkMatch(1, card, c, r, board.chips, board.sequences) == answer) return new int[] {c, r};
		}
		return null;
	}

	static void tapCard(GameBoardActivity board, int position) {
		// A down and an up event at the same point make a tap on the card.
		board.cardImageViews[position].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		board.cardImageViews[position].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Taps the centre of a square, finding the board in its view as measureBoard does. */
	static void tapSquare(GameBoardActivity board, int col, int row) {
		ImageView image = board.gameBoardImage;
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		// m[2] and m[5] are the image matrix's x and y translation, the margins around the drawn
		// board; with a width of 1000 and m[2] of 50, a square is 90 wide and column 3's centre is
		// at 50 + 3.5 × 90 = 365.
		float w = (image.getWidth() - 2 * m[2]) / 10, h = (image.getHeight() - 2 * m[5]) / 10;
		// Only a down event is sent for the square.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, m[2] + (col + 0.5f) * w, m[5] + (row + 0.5f) * h, 0));
	}
}
