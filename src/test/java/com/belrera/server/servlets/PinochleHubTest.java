/*
 * Drives the pinochle hub over HTTPS as two registered users, from the deal onward, checking how
 * the hub answers card plays, melds, passes and a trump exchange. Each message goes through
 * `send`, which replaces the stored summary with the hub's reply, so `next` and `hand` always read
 * the newest state. User `c` is player 0 on team 1 and user `d` is player 1 on team 2.
 */
package com.belrera.server.servlets;

import static com.belrera.server.servlets.GameHubTest.newGame;
import static com.belrera.server.servlets.GameHubTest.uid;
import static com.belrera.server.servlets.ServerTestUtil.newUser;
import static com.belrera.server.servlets.ServerTestUtil.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belrera.common.CardPlay;
import com.belrera.common.GameStatus;
import com.belrera.common.Hand;
import com.belrera.common.SequenceCard;
import com.galdarex.pinochle.server.MeldCard;
import com.galdarex.pinochle.server.PinochleGameSummary;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pinochle app's hub: a game between two users of the pinochle app, from the deal.
 */
public class PinochleHubTest {
	/**
	 * Shared by every test and created once, so each test's game is between the same two logins.
	 */
	private static JsonObject c, d;
	private PinochleGameSummary game;

	@BeforeClass
	public static void users() throws Exception {
		String nameC = unique("pinC"), nameD = unique("pinD");
		c = newUser("pinochle", nameC, nameC + "@example.com", "pw");
		d = newUser("pinochle", nameD, nameD + "@example.com", "pw");
	}

	@Before
	public void deal() throws Exception {
		// A fresh game for each test. The rejected-play test expects `d` to be next to play at
		// this point.
		game = (PinochleGameSummary) newGame("pinochle", c, d);
	}

	private PinochleGameSummary send(JsonObject user, Object message) throws Exception {
		// Only the first element of the reply is kept.
		game = (PinochleGameSummary) GameHubTest.send("pinochle", user, message)[0];
		return game;
	}

	private JsonObject next() {
		// Matches the id of the player at index `getNextToPlay()` against `c`'s id. Any other id
		// maps to `d`.
		return game.getPlayers().get(game.getNextToPlay()).getPlayerID() == uid(c) ? c : d;
	}

	private static Hand hand(PinochleGameSummary game, JsonObject user) {
		// Depends on `c` sitting at index 0. Any user object other than `c` reads player 1's hand.
		return game.getPlayers().get(user == c ? 0 : 1).getHand();
	}

	/** Both play their first card: the trick's winner is next. */
	private void trick() throws Exception {
		// `d` plays first and `c` second, each playing the card at position 0.
		send(d, new CardPlay(game.getGameID(), hand(game, d).getCard(0), 0, null));
		send(c, new CardPlay(game.getGameID(), hand(game, c).getCard(0), 0, null));
	}

	@Test
	public void acceptDealsTwelveCardsEachAndTrump() {
		assertEquals(GameStatus.ACTIVE, game.getGameStatus());
		assertEquals(12, game.getHand().getCardCount());
		assertEquals(12, hand(game, c).getCardCount());
		assertNotNull(game.getTrumpCard());
	}

	@Test
	public void trickCardIsPlayed() throws Exception {
		SequenceCard card = game.getHand().getCard(0);
		send(d, new CardPlay(game.getGameID(), card, 0, null));
		assertEquals(card, game.getLastCardPlayed());
		assertEquals(11, game.getHand().getCardCount());
		assertEquals(uid(c), game.getPlayers().get(game.getNextToPlay()).getPlayerID());
	}

	@Test
	public void cardPlayOutsideTheHandIsNotSaved() throws Exception {
		// The third argument is 12, one past the last index (11) of a 12-card hand. The hub
		// rejects the play: no card is recorded, the hand keeps 12 cards and `d` is still next.
		send(d, new CardPlay(game.getGameID(), game.getHand().getCard(0), 12, null));
		assertNull(game.getLastCardPlayed());
		assertEquals(12, game.getHand().getCardCount());
		assertEquals(d, next());
	}

	@Test
	public void meldOfOneCardScoresTen() throws Exception {
		trick();
		JsonObject winner = next();
		Hand held = hand(game, winner);
		SequenceCard card = held.getCard(0);
		// One meld row holding a single card, in cell [0][0].
		MeldCard[][] melds = new MeldCard[12][5];
		melds[0][0] = new MeldCard(card.getValue(), card.getSuit(), card.getInstance(), 0, 0);
		// After the trick the winner holds 11 cards, so `rest` has 10. The assertion below expects
		// the same 10.
		SequenceCard[] rest = new SequenceCard[held.getCardCount() - 1];
		for (int i = 1; i < held.getCardCount(); i++) {
			rest[i - 1] = held.getCard(i);
		}
		// The points are read before the send so the assertion can check a gain of exactly 10.
		int team = winner == c ? 1 : 2, points = game.getPointsWon()[team];
		send(winner, new Object[] {"Melds", game.getGameID(), melds, rest});
		assertEquals(points + 10, game.getPointsWon()[team]);
		assertEquals(card, game.getMelds()[team][0][0]);
		assertEquals(10, game.getHand().getCardCount());
	}

	@Test
	public void meldThatCannotDrawFromTheEmptyDeckIsNotSaved() throws Exception {
		// While the phase reads 1, each round plays a trick and then the winner passes. The loop
		// ends when the phase moves on.
		while (game.getCurrentPhase() == 1) {
			trick();
			send(next(), new Object[] {"Pass", game.getGameID()});
		}
		trick();
		JsonObject winner = next();
		Hand held = hand(game, winner);
		MeldCard[][] melds = new MeldCard[12][5];
		for (int i = 0; i < 2; i++) {
			SequenceCard card = held.getCard(i);
			melds[0][i] = new MeldCard(card.getValue(), card.getSuit(), card.getInstance(), 0, 0);
		}
		// Two meld cards with an empty remaining hand.
		send(winner, new Object[] {"Melds", game.getGameID(), melds, new SequenceCard[0]});
		// `held` comes from the summary before the send, so equal counts show that the meld
		// changed nothing.
		assertEquals(held.getCardCount(), hand(game, winner).getCardCount());
		assertNull(game.getMelds()[winner == c ? 1 : 2][0][0]);
	}

	@Test
	public void passDrawsOneCardEach() throws Exception {
		trick();
		JsonObject winner = next();
		// After the trick both players hold 11 cards. The pass brings each back to 12, and the
		// winner stays next.
		send(winner, new Object[] {"Pass", game.getGameID()});
		assertEquals(12, hand(game, c).getCardCount());
		assertEquals(12, hand(game, d).getCardCount());
		assertEquals(winner, next());
	}

	@Test
	public void dixExchangeSwapsAHandCardForTrump() throws Exception {
		SequenceCard trump = game.getTrumpCard(), card = game.getHand().getCard(0);
		// The exchanged card becomes trump, and the old trump lands at index 11, the last slot of
		// the 12-card hand.
		send(d, new Object[] {"DixExchange", game.getGameID(), card, 0, 0, 0});
		assertEquals(card, game.getTrumpCard());
		assertEquals(trump, game.getHand().getCard(11));
	}
}
