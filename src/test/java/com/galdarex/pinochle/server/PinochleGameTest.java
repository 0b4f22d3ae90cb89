/*
 * Tests `PinochleGame` directly, without the server: it starts a two-player game, then plays one
 * trick and saves one meld against the game's own state. Each test builds its own game through
 * `startGame`.
 */
package com.galdarex.pinochle.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrera.common.ActivePlayer;
import com.belrera.common.CardPlay;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.SequenceCard;

import java.util.Date;

import org.junit.Test;

public class PinochleGameTest {

	/**
	 * Builds game 3 as pending with ann as player 1, sets its parameters, adds bob as player 2 and
	 * then deals, in that order. The test below expects bob to lead.
	 */
	private static PinochleGame startGame() {
		PinochleGame game = new PinochleGame(3, new Date(), "ann@example.com", "ann", 1, GameStatus.PENDING);
		game.setGameParameters(new GameRequest(new Object[] {"2", "1", "0", "Auto", "1", "0"}));
		game.addPlayer(2, "bob@example.com", "bob", 2);
		game.startGame();
		return game;
	}

	@Test
	public void dealGivesTwelveCardsEachAndTurnsUpTrump() {
		PinochleGame game = startGame();
		assertEquals(GameStatus.ACTIVE, game.getGameStatus());
		assertEquals(12, game.getActivePlayer(1).getHand().getCardCount());
		assertEquals(12, game.getActivePlayer(2).getHand().getCardCount());
		assertNotNull(game.getGameSummary().getTrumpCard());
		assertEquals("the dealer's opponent leads", 2, game.getNextToPlay().getPlayerID());
	}

	@Test
	public void trumpTakesTheTrickLedInAnotherSuit() {
		PinochleGame game = startGame();
		int trump = game.getGameSummary().getTrumpCard().getSuit();
		// Picks the next suit after trump modulo 4, so it always differs from trump. For example,
		// trump 3 gives suit 0.
		int other = (trump + 1) % 4;
		ActivePlayer leader = game.getNextToPlay();
		// The leader plays value 1 in the other suit. The follower then plays value 9 in trump and
		// takes the trick, so the follower's team wins, one trick is counted and the follower
		// leads next.
		game.playTrickCard(new CardPlay(3, new SequenceCard(1, other, 0), 0, null), leader);
		ActivePlayer follower = game.getNextToPlay();
		game.playTrickCard(new CardPlay(3, new SequenceCard(9, trump, 0), 0, null), follower);

		PinochleGameSummary summary = game.getGameSummary();
		assertEquals(follower.getTeam(), summary.getLastTrickWinningTeam());
		assertEquals(1, summary.getTricksPlayed());
		assertEquals(11, leader.getHand().getCardCount());
		assertEquals(follower, game.getNextToPlay());
	}

	@Test
	public void marriageOutOfTrumpScoresTwenty() {
		PinochleGame game = startGame();
		int other = (game.getGameSummary().getTrumpCard().getSuit() + 1) % 4;
		ActivePlayer player = game.getNextToPlay();
		MeldCard[][] melds = new MeldCard[12][5];
		// Two cards of the same non-trump suit, values 13 and 12, placed in one meld row.
		melds[0][0] = new MeldCard(13, other, 0, 0, 0);
		melds[0][1] = new MeldCard(12, other, 0, 0, 0);
		// The hand left after melding is the player's first 10 cards. The melder then draws,
		// reaching 11.
		SequenceCard[] hand = new SequenceCard[10];
		for (int i = 0; i < hand.length; i++) {
			hand[i] = player.getHand().getCard(i);
		}
		game.saveMelds(melds, player, hand);

		assertEquals(20, game.getGameSummary().getPointsWon()[player.getTeam()]);
		assertEquals(MeldCard.CLASS_A, game.getGameSummary().getMelds()[player.getTeam()][0][0].getMeldClass());
		assertEquals("the melder draws a card", 11, player.getHand().getCardCount());
	}
}
