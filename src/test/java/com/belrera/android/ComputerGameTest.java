/*
 * Tests the computer's move and the match codes of MoveMaker.checkMatch. computerToMove builds a
 * game, passes the player's turn, empties the board and gives the computer one card, so only the
 * chips a test then places decide the square. The first two tests set the sequences a team needs
 * and four chips in a row, then expect the computer's chip on the fifth square. The third hands
 * the computer's card to the player and plays it to win, running background tasks inline.
 * checkMatchAnswers calls checkMatch directly on hand-built arrays.
 */
package com.belrera.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.Hand;
import com.belrera.common.SequenceCard;
import com.belrera.common.SequenceMove;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The computer's choice of square, and MoveMaker.checkMatch's answers that it and the board screen
 * rest on. Boards are indexed [col][row]; the player is blue (1), the computer green (2).
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerGameTest {

	/**
	 * The player's id, used both in the constructor and as the key for getActivePlayer.
	 */
	static final int ME = 5;

	/** A game as postPlayComputer starts it, then the player passes, so the computer is next. */
	static ComputerGame computerToMove() {
		ComputerGame game = new ComputerGame(1, new Date(), "me", "me", ME, GameStatus.PENDING, 0,
				new GameRequest(new Object[] {"2", "1", "0", "Auto", "1", "0"}), 0, "Computer", "Computer", 2,
				RuntimeEnvironment.getApplication(), null);
		// Passing the player's turn makes the computer the next to play.
		game.pass(game.getActivePlayer(ME));
		GameSummary board = game.getGameSummary();
		// Both grids are 10 by 10; clearing chips and sequences leaves only what each test places.
		for (int c = 0; c < 10; c++) {
			for (int r = 0; r < 10; r++) {
				board.getChips()[c][r] = 0;
				board.getSequences()[c][r] = 0;
			}
		}
		// The computer holds just this card, so its one move is where the test expects it.
		Hand wild = new Hand();
		wild.addCard(new SequenceCard(11, 2, 1));
		game.getActivePlayer(0).setHand(wild);
		return game;
	}

	/** Four chips of the team in row 5, columns 2 to 5, the other team at column 1: only (6,5) completes. */
	static void fourInRow(GameSummary board, int team) {
		// 3 - team gives the other team: 1 becomes 2 and 2 becomes 1.
		board.getChips()[1][5] = 3 - team;
		for (int c = 2; c <= 5; c++) {
			board.getChips()[c][5] = team;
		}
	}

	@Test
	public void computerCompletesItsWinningSequence() {
		ComputerGame game = computerToMove();
		GameSummary board = game.getGameSummary();
		board.getSequencesNeeded()[2] = 1;
		fourInRow(board, 2);
		game.playComputerMove();
		assertEquals(2, board.getChips()[6][5]);
		assertEquals(GameStatus.FINISHED, game.getGameStatus());
	}

	@Test
	public void computerBlocksTheSquareThatWouldWinForThePlayer() {
		ComputerGame game = computerToMove();
		GameSummary board = game.getGameSummary();
		// Here the player, team 1, needs one sequence, so (6,5) would win for the player and the
		// computer has to take it.
		board.getSequencesNeeded()[1] = 1;
		fourInRow(board, 1);
		game.playComputerMove();
		assertEquals(2, board.getChips()[6][5]);
	}

	@Test
	public void theComputerDoesNotMoveAfterThePlayersWinningChip() {
		ComputerGame game = computerToMove();
		GameSummary board = game.getGameSummary();
		board.getSequencesNeeded()[1] = 1;
		fourInRow(board, 1);
		// The computer passes, then its card moves to the player and it is left with an empty
		// hand.
		game.pass(game.getActivePlayer(0));
		game.getActivePlayer(ME).setHand(game.getActivePlayer(0).getHand());
		game.getActivePlayer(0).setHand(new Hand());
		// Background tasks run on the calling thread, so the move's work is done before the looper
		// is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		game.playLocalMove("" + ME, game.getActivePlayer(ME), RuntimeEnvironment.getApplication(), null,
				new SequenceMove(1, true, new int[] {6, 5}, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameStatus.FINISHED, game.getGameStatus());
		// The turn points at player 0, the computer, yet the game is already finished.
		assertEquals(0, game.getNextToPlay().getPlayerID());
	}

	@Test
	public void checkMatchAnswers() {
		int[][] chips = new int[10][10];
		int[][] sequences = new int[10][10];
		// Player 1's view: (2,1) holds a team 2 chip, (3,1) a team 2 chip that is part of a
		// sequence, (4,1) a chip of player 1's own.
		chips[2][1] = 2;
		chips[3][1] = 2;
		sequences[3][1] = 2;
		chips[4][1] = 1;
		SequenceCard twoOfSpades = new SequenceCard(2, 0, 1); // the card at (1,0)
		// A card on the empty square it names answers 1; another square, or a null card, answers
		// -1.
		assertEquals(1, MoveMaker.checkMatch(1, twoOfSpades, 1, 0, chips, sequences));
		assertEquals(-1, MoveMaker.checkMatch(1, twoOfSpades, 1, 1, chips, sequences));
		assertEquals(-1, MoveMaker.checkMatch(1, null, 1, 0, chips, sequences));
		// An occupied square answers 0 even for a matching card.
		assertEquals(0, MoveMaker.checkMatch(1, twoOfSpades, 2, 1, chips, sequences));
		SequenceCard twoEyed = new SequenceCard(11, 3, 1);
		// The two-eyed jack answers 1 on any empty square and 0 on an occupied one.
		assertEquals(1, MoveMaker.checkMatch(1, twoEyed, 5, 5, chips, sequences));
		assertEquals(0, MoveMaker.checkMatch(1, twoEyed, 2, 1, chips, sequences));
		SequenceCard oneEyed = new SequenceCard(11, 1, 1);
		// The one-eyed jack answers 2 on the opponent's chip, 5 on a chip in a sequence, 3 on
		// one's own chip and 4 on an empty square.
		assertEquals(2, MoveMaker.checkMatch(1, oneEyed, 2, 1, chips, sequences));
		assertEquals(5, MoveMaker.checkMatch(1, oneEyed, 3, 1, chips, sequences));
		assertEquals(3, MoveMaker.checkMatch(1, oneEyed, 4, 1, chips, sequences));
		assertEquals(4, MoveMaker.checkMatch(1, oneEyed, 5, 5, chips, sequences));
	}
}
