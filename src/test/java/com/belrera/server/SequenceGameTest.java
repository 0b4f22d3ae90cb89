/*
 * Plays SequenceGame in memory with no server. startGame builds a game of owner 1 and green player
 * 2; move plays the first card of whoever is to move; and greenPlays alternates green's squares
 * with blue's fixed answers. The tests then read hands, turn and board back through getGameSummary
 * and the player objects.
 */
package com.belrera.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.belrera.common.ActivePlayer;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.SequenceCard;
import com.belrera.common.SequenceMove;

import java.util.Date;

import org.junit.Test;

public class SequenceGameTest {

	private static SequenceGame startGame(String drawMethod) {
		SequenceGame game = new SequenceGame(7, new Date(), "ann@example.com", "ann", 1, GameStatus.PENDING);
		// As tenMinuteAutoPassOptionPassesAfterTenMinutes shows, the third value is the pass timer
		// in minutes. "Auto" refills the hand after each move, while "Manual" leaves it short
		// until draw is called.
		game.setGameParameters(new GameRequest(new Object[] {"2", "1", "0", drawMethod}));
		game.addPlayer(2, "bob@example.com", "bob", SequenceGame.GREEN_TEAM);
		assertTrue(game.startGame());
		return game;
	}

	/** The player to move puts a chip (or takes one off) with the first card of the hand. */
	private static void move(SequenceGame game, boolean place, int col, int row) {
		// Always passes the player to move, so the move is in turn; card index 0 is the first card
		// of that hand.
		game.makeMove(new SequenceMove(7, place, new int[] {col, row}, 0), game.getNextToPlay());
	}

	/** Blue's answers, on the bottom rows, making no line. */
	private static final int[][] BLUE = {{0, 8}, {2, 8}, {4, 8}, {6, 8}, {8, 8}, {1, 9}, {3, 9}, {5, 9}, {7, 9}, {9, 7}};

	/** Green places the given squares while blue answers. */
	private static SequenceGame greenPlays(int[][] squares) {
		SequenceGame game = startGame("Auto");
		for (int i = 0; i < squares.length; i++) {
			move(game, true, squares[i][0], squares[i][1]);
			// Blue answers only while the game is active, so a green move that ends the game gets
			// no reply. BLUE has ten squares, which caps squares at ten.
			if (game.getGameStatus() == GameStatus.ACTIVE) {
				move(game, true, BLUE[i][0], BLUE[i][1]);
			}
		}
		return game;
	}

	@Test
	public void startDealsSevenCardsEachAndTheInviteeMovesFirst() {
		SequenceGame game = startGame("Auto");
		assertEquals(GameStatus.ACTIVE, game.getGameStatus());
		assertEquals(7, game.getActivePlayer(1).getHand().getCardCount());
		assertEquals(7, game.getActivePlayer(2).getHand().getCardCount());
		assertEquals(2, game.getNextToPlay().getPlayerID());
	}

	@Test
	public void tenMinuteAutoPassOptionPassesAfterTenMinutes() {
		SequenceGame game = new SequenceGame(7, new Date(), "ann@example.com", "ann", 1, GameStatus.PENDING);
		game.setGameParameters(new GameRequest(new Object[] {"2", "1", "10", "Auto"}));
		// 600 is 10 minutes in seconds.
		assertEquals(600, game.passTimer);
	}

	@Test
	public void moveDrawsAReplacementAndPassesTheTurn() {
		SequenceGame game = startGame("Auto");
		ActivePlayer green = game.getNextToPlay();
		SequenceCard played = green.getHand().getCard(0);
		move(game, true, 3, 4);
		GameSummary summary = game.getGameSummary();
		assertEquals(SequenceGame.GREEN_TEAM, summary.getChips()[3][4]);
		assertEquals(played, summary.getLastTeamDiscard()[SequenceGame.GREEN_TEAM]);
		assertEquals(7, green.getHand().getCardCount());
		assertEquals(1, game.getNextToPlay().getPlayerID());

		// A move out of turn changes nothing; the player to move takes the chip off.
		game.makeMove(new SequenceMove(7, true, new int[] {5, 5}, 0), green);
		assertEquals(SequenceGame.NO_TEAM, game.getGameSummary().getChips()[5][5]);
		// Blue takes green's chip off with place false, and the turn goes back to player 2.
		move(game, false, 3, 4);
		assertEquals(SequenceGame.NO_TEAM, game.getGameSummary().getChips()[3][4]);
		assertEquals(2, game.getNextToPlay().getPlayerID());
	}

	@Test
	public void sequencesAreFoundInEveryDirectionAndThroughACorner() {
		// Five squares along a row, a column and each diagonal, plus four squares on row 0 that
		// make a line only together with the corner (0, 0).
		int[][][] lines = {
				{{1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2}},
				{{6, 1}, {6, 2}, {6, 3}, {6, 4}, {6, 5}},
				{{2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}},
				{{7, 1}, {6, 2}, {5, 3}, {4, 4}, {3, 5}},
				{{1, 0}, {2, 0}, {3, 0}, {4, 0}}};
		// Each entry is {first col, first row, last col, last row}; the last line runs from (0, 0)
		// to (4, 0), though green placed only (1, 0) to (4, 0).
		int[][] expected = {{1, 2, 5, 2}, {6, 1, 6, 5}, {2, 3, 6, 7}, {7, 1, 3, 5}, {0, 0, 4, 0}};
		for (int i = 0; i < lines.length; i++) {
			GameSummary summary = greenPlays(lines[i]).getGameSummary();
			assertEquals("line " + i, 1, summary.getSequencesWon()[SequenceGame.GREEN_TEAM]);
			// One sequence still leaves one needed in this game; the next test shows the count
			// reaching 0 at two.
			assertEquals("line " + i, 1, summary.getSequencesNeeded()[SequenceGame.GREEN_TEAM]);
			assertArrayEquals("line " + i, expected[i], summary.getSequenceLines().get(0));
		}
		// (3, 3) is left out and no blue answer falls on row 3, so five green chips make no line.
		GameSummary broken = greenPlays(new int[][] {{1, 3}, {2, 3}, {4, 3}, {5, 3}, {6, 3}}).getGameSummary();
		assertEquals(0, broken.getSequencesWon()[SequenceGame.GREEN_TEAM]);
	}

	@Test
	public void secondSequenceOfATwoTeamGameFinishesIt() {
		// Rows 2 and 4; the tenth green chip ends the game, so blue's tenth answer is never
		// played.
		SequenceGame game = greenPlays(new int[][] {{1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2},
				{1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}});
		assertEquals(GameStatus.FINISHED, game.getGameStatus());
		assertEquals(0, game.getGameSummary().getSequencesNeeded()[SequenceGame.GREEN_TEAM]);
		assertEquals(2, game.getGameSummary().getSequencesWon()[SequenceGame.GREEN_TEAM]);
	}

	@Test
	public void passDrawAndDeadCardSwap() {
		SequenceGame game = startGame("Manual");
		ActivePlayer green = game.getNextToPlay();
		move(game, true, 3, 4);
		assertEquals(6, green.getHand().getCardCount());
		assertTrue(game.draw(green));
		assertEquals(7, green.getHand().getCardCount());
		assertFalse(green.getCanDraw());
		// After one draw green cannot draw again, and a draw by the next player is refused too.
		assertFalse(game.draw(game.getNextToPlay()));

		ActivePlayer blue = game.getNextToPlay();
		game.pass(blue);
		assertEquals(green, game.getNextToPlay());
		game.pass(blue);
		assertEquals("only the player to move may pass", green, game.getNextToPlay());

		SequenceCard dead = green.getHand().getCard(2);
		// The swapped card becomes green's last discard and the replacement lands at index 6, the
		// end of the seven-card hand; afterwards the swap option is disabled.
		game.deadCardSwap(green, 2);
		assertEquals(7, green.getHand().getCardCount());
		assertEquals(dead, game.getGameSummary().getLastTeamDiscard()[SequenceGame.GREEN_TEAM]);
		assertNotSame(dead, green.getHand().getCard(6));
		assertFalse(green.getDeadCardEnabled());
	}
}
