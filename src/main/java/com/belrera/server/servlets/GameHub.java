package com.belrera.server.servlets;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken.Payload;
import com.belrera.common.ActivePlayer;
import com.belrera.common.GameMessage;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.Hand;
import com.belrera.common.PlayerRating;
import com.belrera.server.SequenceGame;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * The hub of a game app: authenticates each message against the user's key, answers the game list,
 * leaderboard, search, invitations, game updates and chat, and hands moves and app-specific messages
 * to playMove and handleCustomObjectMessages, which each app's hub overrides.
 */
@SuppressWarnings("serial")
public abstract class GameHub extends Hub {
	protected DBHelperInterface dbHelper;
	protected MailInterface mailHandler;
	protected JWTChecker mJwtChecker;

	public void init() throws ServletException {
		super.init();
		loadDBHelper(getServletContext());
		if (JWTChecker.getInstance() == null) {
			new JWTChecker();
		}
		mJwtChecker = JWTChecker.getInstance();
	}

	/**
	 * Installs the app's database helper and mail handler.
	 */
	protected abstract void loadDBHelper(ServletContext servletContext) throws ServletException;

	protected void printMessageLog(int playerID, String userName, String text) {
		System.out.println(new Date() + " [" + playerID + " " + userName + "] " + text);
	}

	@Override
	protected void messageReceived(HttpServletResponse response, GameMessage inMessage,
			boolean useXstream) {
		int playerID = inMessage.getPlayerID();
		String userKey = inMessage.getUserKey();
		// Same layout as getAdminUserNames: name (only when the key is the cookie key), e-mail,
		// account type, name.
		String[] nameArray = dbHelper.getUserNames(playerID, userKey);
		String userName = nameArray == null ? null : nameArray[0];
		if (nameArray != null && "1".equals(nameArray[2])) {
			Payload payload = this.mJwtChecker.getPayload(nameArray[1], userKey);
			if (payload == null) {
				sendToOne(response, new Object[]{"IllegalGoogleUser"}, useXstream);
				return;
			}
			userName = nameArray[3];
		} else if (userName == null) {
			sendToOne(response, new Object[]{"IllegalUser"}, useXstream);
			return;
		}

		Object message = inMessage.getMessageData();
		boolean processed;
		if (!(message instanceof Object[])) {
			processed = playMove(response, playerID, userName, message, useXstream);
		} else {
			processed = handleObjectMessage(response, playerID, userName, nameArray[1], (Object[]) message, useXstream)
					|| handleCustomObjectMessages(response, playerID, userName, message, useXstream);
		}
		if (!processed) {
			sendToOne(response, new Object[]{"UnknownMessage"}, useXstream);
		}
	}

	/**
	 * The messages every game app shares; returns false for any other tag.
	 */
	protected boolean handleObjectMessage(HttpServletResponse response, int playerID, String userName,
			String userEmail, Object[] message, boolean useXstream) {
		Object tag = message[0];
		try {
			if (tag instanceof Hand) {
				int gameID = (Integer) message[1];
				SequenceGame game = dbHelper.getGame(gameID);
				ActivePlayer player = game == null ? null : game.getActivePlayer(playerID);
				if (player != null) {
					player.setHand((Hand) tag);
					dbHelper.saveGame(gameID, game);
				}
				sendToOne(response, new Object[]{gameReply(playerID, gameID)}, useXstream);
			} else if ("CommunityUpdateWithProfile".equals(tag)) {
				TreeSet<GameSummary> games = dbHelper.buildCurrentGames(playerID, true);
				if (games == null) {
					games = new TreeSet<GameSummary>();
				}
				for (GameSummary summary : games) {
					setHand(summary, playerID);
				}
				sendToOne(response, new Object[]{games}, useXstream);
			} else if ("TopTenUpdateWithPhoto".equals(tag)) {
				ArrayList<PlayerRating> ratings = dbHelper.buildTopTen(playerID, true);
				// The caller's own row goes last, under player id -1: {rating, games played, wins}
				// and the account's created_at.
				int[] own = dbHelper.getPlayerRating(playerID);
				String[] user = dbHelper.getUserByEmail(userEmail);
				ratings.add(new PlayerRating(-1, userName, own[1], own[0], Timestamp.valueOf(user[3])));
				sendToOne(response, new Object[]{ratings}, useXstream);
			} else if ("SearchUser".equals(tag)) {
				String text = (String) message[1];
				Boolean isUsername = (Boolean) message[2];
				int found = dbHelper.searchUser(text, isUsername);
				sendToOne(response, new Object[]{new Object[]{"UserSearchResult", text, found, isUsername}}, useXstream);
			} else if ("InviteUserGetPhoto".equals(tag) || "RandomPlayerGetPhoto".equals(tag)) {
				int opponentID;
				String[] opponent;
				GameRequest request;
				if ("InviteUserGetPhoto".equals(tag)) {
					opponentID = (Integer) message[1];
					request = (GameRequest) message[2];
					if (opponentID == playerID) {
						sendToOne(response, new Object[]{"SameUser"}, useXstream);
						return true;
					}
					opponent = dbHelper.getUserNameAndEmail(opponentID);
				} else {
					request = (GameRequest) message[1];
					Object[] random = dbHelper.getRandomPlayerId(playerID, true);
					opponentID = (Integer) random[0];
					opponent = dbHelper.getUserNameAndEmail(opponentID);
				}
				printMessageLog(playerID, userName, "Inviting " + opponentID);
				SequenceGame game = dbHelper.createGame(request, playerID, opponentID, userEmail, opponent[1],
						userName, opponent[0], 0);
				sendToOne(response, new Object[]{gameReply(playerID, game.getGameID())}, useXstream);
			} else if ("AcceptInviteMobile".equals(tag)) {
				int gameID = (Integer) message[1];
				SequenceGame game = dbHelper.getGame(gameID);
				if (game == null) {
					sendToOne(response, new Object[]{"GameNotFound"}, useXstream);
					return true;
				}
				// Only an invited player, not the owner, starts a pending game.
				if (game.getGameStatus() == GameStatus.PENDING && game.getOwnerID() != playerID
						&& game.getActivePlayer(playerID) != null && game.startGame()) {
					printMessageLog(playerID, userName, "Accepted game: " + gameID);
					dbHelper.saveGame(gameID, game);
				}
				sendToOne(response, new Object[]{gameReply(playerID, gameID)}, useXstream);
			} else if ("GameUpdateMobile".equals(tag)) {
				sendToOne(response, new Object[]{gameReply(playerID, (Integer) message[1])}, useXstream);
			} else if ("ChatUpdate".equals(tag)) {
				sendToOne(response, new Object[]{dbHelper.buildChatList((Integer) message[1])}, useXstream);
			} else if ("NewChat".equals(tag)) {
				int gameID = (Integer) message[1];
				if (dbHelper.getGame(playerID, gameID) == null) {
					sendToOne(response, new Object[]{"GameNotFound"}, useXstream);
				} else {
					sendToOne(response, new Object[]{dbHelper.addChat(gameID, playerID, (String) message[2], userName)}, useXstream);
				}
			} else if ("ChatPreference".equals(tag)) {
				dbHelper.saveChatStatus((Integer) message[1], playerID, (Integer) message[2]);
				sendToOne(response, new Object[]{}, useXstream);
			} else if ("EndGame".equals(tag) || "ArchiveGame".equals(tag)) {
				int gameID = (Integer) message[1];
				SequenceGame game = dbHelper.getGame(gameID);
				if (game == null || game.getActivePlayer(playerID) == null) {
					sendToOne(response, new Object[]{"GameNotFound"}, useXstream);
					return true;
				}
				if ("EndGame".equals(tag)) {
					game.endGame();
				} else {
					game.archiveGame();
				}
				printMessageLog(playerID, userName, tag + ": " + gameID);
				dbHelper.saveGame(gameID, game);
				sendToOne(response, new Object[]{gameReply(playerID, gameID)}, useXstream);
			} else if ("DeleteGame".equals(tag)) {
				int gameID = (Integer) message[1];
				printMessageLog(playerID, userName, "DeleteGame: " + gameID);
				dbHelper.deleteGame(playerID, gameID);
				// The client has already removed the game's row: a summary would put it back.
				sendToOne(response, new Object[]{}, useXstream);
			} else if ("DataCollection".equals(tag)) {
				StringBuilder sb = new StringBuilder("DataCollection version " + message[5] + ", heap total/free/max:");
				for (int i = 1; i <= 3; i++) {
					sb.append(" ").append(message[i]);
				}
				printMessageLog(playerID, userName, sb.append("\n").append(message[4]).toString());
				sendToOne(response, new Object[]{}, useXstream);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendToOne(response, new Object[]{"GameNotFound"}, useXstream);
		}
		return true;
	}

	/**
	 * The game's summary as this player sees it, with the player's hand; "GameNotFound" when there is
	 * no such game.
	 */
	protected Object gameReply(int playerID, int gameID) {
		Object[] found = dbHelper.getGame(playerID, gameID);
		if (found == null || found[0] == null) {
			return "GameNotFound";
		}
		SequenceGame game = (SequenceGame) found[0];
		GameSummary summary = dbHelper.createGameSummary(game, (Integer) found[1], (String) found[2]);
		setHand(summary, playerID);
		return summary;
	}

	private static void setHand(GameSummary summary, int playerID) {
		for (ActivePlayer player : summary.getPlayers()) {
			if (player.getPlayerID() == playerID) {
				summary.setHand(player.getHand());
			}
		}
	}

	/**
	 * A move of this app's game; the base hub knows no moves and returns false, unprocessed.
	 */
	public boolean playMove(HttpServletResponse response, int playerID, String userName, Object data, boolean useXstream) {
		return false;
	}

	/**
	 * An Object[] message of this app's own; the base hub knows none and returns false, unprocessed.
	 */
	public boolean handleCustomObjectMessages(HttpServletResponse response, int playerID, String userName,
			Object data, boolean useXstream) {
		return false;
	}

	/**
	 * Whether this player's team leads the game; the base hub knows no scoring, so no one leads.
	 */
	public boolean checkWinning(ActivePlayer player, SequenceGame game) {
		return false;
	}
}
