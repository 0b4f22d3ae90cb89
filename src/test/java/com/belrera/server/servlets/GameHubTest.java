/*
 * Plays the game hub over HTTP as two users registered once for the whole class. send wraps data
 * in a GameMessage carrying the uid and cookie key from registration, and newGame runs the
 * invite-and-accept exchange that most tests start from. Replies come back as object arrays whose
 * first element is the answer, cast here to the game types.
 */
package com.belrera.server.servlets;

import static com.belrera.server.servlets.ServerTestUtil.newUser;
import static com.belrera.server.servlets.ServerTestUtil.postMessage;
import static com.belrera.server.servlets.ServerTestUtil.unique;
import static com.belrera.server.servlets.ServerTestUtil.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrera.common.ChatMessage;
import com.belrera.common.GameMessage;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.GameSummaryWithPhoto;
import com.belrera.common.LimitedQueueChatMessage;
import com.belrera.common.PlayerRating;
import com.belrera.common.SequenceMove;
import com.belrera.server.SequenceGame;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The belrera app's game hub, as the app posts to it: two users playing each other.
 */
public class GameHubTest {
	/**
	 * The first four values have the same layout as the GameRequest in SequenceGameTest, here with
	 * no pass timer and automatic draws.
	 */
	static final Object[] PARAMETERS = {"2", "1", "0", "Auto", "1", "0"};
	private static JsonObject a, b;

	@BeforeClass
	public static void users() throws Exception {
		String nameA = unique("hubA"), nameB = unique("hubB");
		a = newUser("belrera", nameA, nameA + "@example.com", "pw");
		b = newUser("belrera", nameB, nameB + "@example.com", "pw");
	}

	static int uid(JsonObject user) {
		return user.get("uid").getAsInt();
	}

	static Object[] send(String app, JsonObject user, Object data) throws Exception {
		String key = user.getAsJsonObject("user").get("cookie_key").getAsString();
		return postMessage(url(app, "/hub"), new GameMessage(uid(user), key, data));
	}

	/**
	 * A single datum is sent on its own and several are sent as an array; only the reply's first
	 * element is returned.
	 */
	private static Object send(JsonObject user, Object... data) throws Exception {
		return send("belrera", user, data.length == 1 ? data[0] : data)[0];
	}

	/** A invites B, B accepts: the started game as B sees it. */
	static GameSummary newGame(String app, JsonObject owner, JsonObject invitee) throws Exception {
		GameSummary pending = (GameSummary) send(app, owner,
				new Object[] {"InviteUserGetPhoto", uid(invitee), new GameRequest(PARAMETERS), 2})[0];
		assertEquals(GameStatus.PENDING, pending.getGameStatus());
		return (GameSummary) send(app, invitee, new Object[] {"AcceptInviteMobile", pending.getGameID()})[0];
	}

	private static PlayerRating ownRow(JsonObject user) throws Exception {
		// The Object cast keeps the array whole, so the message sent is {"TopTenUpdateWithPhoto"};
		// without it varargs would spread it and only the bare string would be sent.
		ArrayList<?> ratings = (ArrayList<?>) send(user, (Object) new Object[] {"TopTenUpdateWithPhoto"});
		// The caller's own row is the last entry, as topTenEndsWithTheCallersOwnRow checks.
		return (PlayerRating) ratings.get(ratings.size() - 1);
	}

	@Test
	public void inviteAcceptPlayUntilOneTeamWinsAndRate() throws Exception {
		// Inviting oneself is answered with "SameUser" instead of a game.
		assertEquals("SameUser", send(a, "InviteUserGetPhoto", uid(a), new GameRequest(PARAMETERS), 2));
		GameSummary game = newGame("belrera", a, b);
		assertEquals(GameStatus.ACTIVE, game.getGameStatus());
		assertEquals(7, game.getHand().getCardCount());
		// B (green, first to move) lays two columns of five; A scatters chips in between.
		int[][] aChips = {{7, 0}, {7, 2}, {7, 4}, {7, 6}, {7, 8}, {9, 2}, {9, 4}, {9, 6}, {9, 8}};
		for (int i = 0; i < 10; i++) {
			// i from 0 to 4 fills column 2 rows 1 to 5, and i from 5 to 9 fills column 4 rows 1 to
			// 5; for example, i = 7 gives {4, 3}.
			game = (GameSummary) send(b, new SequenceMove(game.getGameID(), true, new int[] {i < 5 ? 2 : 4, 1 + i % 5}, 0));
			// The tenth green chip ends the game, so A makes only nine moves.
			if (i < 9) {
				send(a, new SequenceMove(game.getGameID(), true, aChips[i], 0));
			}
		}
		assertEquals(GameStatus.FINISHED, game.getGameStatus());
		assertEquals(0, game.getSequencesNeeded()[2]);
		PlayerRating winner = ownRow(b), loser = ownRow(a);
		assertEquals(1, winner.getGamesPlayed());
		assertEquals(1, loser.getGamesPlayed());
		// After this one game the winner rates above 1500 and the loser below it.
		assertTrue(winner.getRating() > 1500 && loser.getRating() < 1500);
	}

	@Test
	public void moveWithACardOutsideTheHandIsNotSaved() throws Exception {
		GameSummary game = newGame("belrera", a, b);
		// Card index 7 is past the seven-card hand, whose indices run 0 to 6; the reply shows
		// board, hand and turn unchanged.
		game = (GameSummary) send(b, new SequenceMove(game.getGameID(), true, new int[] {3, 4}, 7));
		assertEquals(SequenceGame.NO_TEAM, game.getChips()[3][4]);
		assertEquals(7, game.getHand().getCardCount());
		// getNextToPlay is an index into the players list, and that index still names B.
		assertEquals(uid(b), game.getPlayers().get(game.getNextToPlay()).getPlayerID());
	}

	@Test
	public void gamesListHasEachGameWithTheCallersHand() throws Exception {
		int id = newGame("belrera", a, b).getGameID();
		TreeSet<?> games = (TreeSet<?>) send(a, (Object) new Object[] {"CommunityUpdateWithProfile"});
		GameSummaryWithPhoto mine = null;
		// The community reply is a set of games; the loop picks out the new one by its id.
		for (Object game : games) {
			if (((GameSummary) game).getGameID() == id) {
				mine = (GameSummaryWithPhoto) game;
			}
		}
		assertEquals(7, mine.getHand().getCardCount());
		assertEquals(uid(a), mine.getPlayers().get(0).getPlayerID());
		// The summary's own hand is A's, since it matches the hand of the first listed player, the
		// owner.
		assertEquals(mine.getPlayers().get(0).getHand().getCard(0), mine.getHand().getCard(0));
	}

	@Test
	public void topTenEndsWithTheCallersOwnRow() throws Exception {
		PlayerRating own = ownRow(a);
		// The own row carries -1 instead of a real player id.
		assertEquals(-1, own.getPlayerId());
		assertEquals(a.getAsJsonObject("user").get("name").getAsString(), own.getPlayerName());
	}

	@Test
	public void searchFindsTheUserOrMinusOne() throws Exception {
		String name = b.getAsJsonObject("user").get("name").getAsString();
		assertArrayEquals(new Object[] {"UserSearchResult", name, uid(b), true}, (Object[]) send(a, "SearchUser", name, true));
		// An unknown name comes back with uid -1; the trailing flag is echoed in both replies.
		assertArrayEquals(new Object[] {"UserSearchResult", "nobody", -1, true}, (Object[]) send(a, "SearchUser", "nobody", true));
	}

	@Test
	public void newChatThenChatUpdate() throws Exception {
		int id = newGame("belrera", a, b).getGameID();
		LimitedQueueChatMessage chats = (LimitedQueueChatMessage) send(a, "NewChat", id, "hello");
		assertEquals(1, chats.size());
		chats = (LimitedQueueChatMessage) send(b, "ChatUpdate", id);
		ChatMessage chat = chats.getFirst();
		assertEquals("hello", chat.getChatText());
		assertEquals(uid(a), chat.getFromId());
	}

	@Test
	public void archiveThenDelete() throws Exception {
		int id = newGame("belrera", a, b).getGameID();
		assertEquals(GameStatus.ARCHIVED, ((GameSummary) send(a, "ArchiveGame", id)).getGameStatus());
		// Deleting answers with an empty array; afterwards B no longer finds the game, while A
		// still fetches it archived.
		assertEquals(0, send("belrera", b, new Object[] {"DeleteGame", id}).length);
		assertEquals("GameNotFound", send(b, "GameUpdateMobile", id, GameStatus.ARCHIVED));
		assertEquals(GameStatus.ARCHIVED, ((GameSummary) send(a, "GameUpdateMobile", id, GameStatus.ARCHIVED)).getGameStatus());
	}

	@Test
	public void wrongKeyIsIllegalUser() throws Exception {
		Object[] reply = postMessage(url("belrera", "/hub"),
				new GameMessage(uid(a), "wrong", new Object[] {"CommunityUpdateWithProfile"}));
		assertArrayEquals(new Object[] {"IllegalUser"}, reply);
	}
}
