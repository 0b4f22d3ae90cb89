/*
 * Declares the storage operations the servlets depend on: user accounts and sign-up activation,
 * Google-linked users, games and their summaries, ratings, chat, and database cleanup. Callers
 * hold an implementation and call it directly. AdminHub, for example, reads an admin's identity
 * through getAdminUserNames and runs clean1 to clean3. Many methods declare throws Exception, so
 * callers must catch or pass on any failure. The other methods can report only through their
 * return values.
 */
package com.belrera.server.servlets;

import com.belrera.common.GameRequest;
import com.belrera.common.GameSummary;
import com.belrera.common.LimitedQueueChatMessage;
import com.belrera.common.PlayerRating;
import com.belrera.server.SequenceGame;

import java.util.ArrayList;
import java.util.TreeSet;

public interface DBHelperInterface {

	public abstract boolean isEmail(String email);

	public abstract String[] getUserByEmailAndToken(String email,
			String password, String token) throws Exception;

	public abstract String[] getTokenByEmail(String email) throws Exception;

	public abstract String[] updateUser(String email, String name,
			String password, String token) throws Exception;

	public abstract String[] getGoogleUserByEmail(String email, String photo, boolean storePhoto) throws Exception;

	public abstract String[] getUserByEmail(String email) throws Exception;

	public abstract String[] createGoogleUser(String name, String email, String photo) throws Exception;

	public abstract boolean storePlayerData(int playerID,
			int newRating) throws Exception;

	public abstract String[] getUserByActivationKey(String activationKey) throws Exception;

	public abstract boolean activatePendingUser(String uid, String email, String name, String password, String salt, int accountType, String photo) throws Exception;

	public abstract boolean activateNewUser(String id, String email, String name) throws Exception;

	public abstract String[] getUserByEmailAndPassword(String email, String password,
			boolean usableOnly) throws Exception;

	public abstract String[] getPendingUserByEmail(String email) throws Exception;

	public abstract String[] storeTempUser(String email) throws Exception;

	public abstract boolean updateAccount(String uid, String password) throws Exception;

	public abstract boolean deleteAccount(String uid, String email, String password) throws Exception;

	public abstract void renameGames(int playerID, String name);

	public abstract GameSummary createGameSummary(SequenceGame game,
			int chatEnabled);

	public abstract ArrayList<PlayerRating> buildTopTen(int playerID,
			boolean withPhoto);

	public abstract TreeSet<GameSummary> buildCurrentGames(int playerID,
			boolean withPhoto, boolean withHistory, boolean withArchived);

	/**
	 * This two-argument overload takes no history or archived flags, so what it includes is left
	 * to the implementation.
	 */
	public abstract TreeSet<GameSummary> buildCurrentGames(int playerID,
			boolean withPhoto);

	public abstract Object[] getComputerId() throws Exception;

	/**
	 * getGame is overloaded. With a player ID and a game ID it yields a loose Object array whose
	 * layout the implementation fixes; with a game ID alone it yields a SequenceGame.
	 */
	public abstract Object[] getGame(int playerID, int gameID);

	public abstract SequenceGame getGame(int gameID);

	public abstract String[] getUserNames(int playerID, String key);

	public abstract boolean isUserEmailExisted(String userEmail) throws Exception;

	public abstract boolean isUserNameExisted(String userName) throws Exception;

	public abstract String[] storeUser(String email, String userName, String password) throws Exception;

	public abstract String[] createActivationKey(String email,
			String userName, String password) throws Exception;

	public abstract int searchUser(String text, boolean byName);

	public abstract boolean deleteGame(int myPlayerID, int gameID) throws Exception;

	public abstract void deleteMultipleGames(ArrayList<Integer> gameList) throws Exception;
	
	public abstract void saveMultipleGames(ArrayList<SequenceGame> gameList) throws Exception;

	public abstract SequenceGame createGameObject(int gameID,
			String userEmail, String userName, int playerID);

	public abstract Object[] getRandomPlayerId(int myPlayerID,
			boolean withPhoto) throws Exception;

	public abstract SequenceGame createGame(GameRequest gameRequest, int myPlayerID,
			int opponentID, String userEmail1, String userEmail2, String userName1, String userName2, int savedGame) throws Exception;

	public abstract String[] getUserNameAndEmail(int playerID) ;

	/**
	 * AdminHub relies on the returned array's layout. Index 0 is the name, 1 the email and 2 the
	 * account type, where "1" marks a Google account whose key is checked as a token and whose
	 * name then comes from index 3. For any other type, a null name at index 0 rejects the caller.
	 * The array must therefore hold at least three entries, and four for Google accounts.
	 */
	public abstract String[] getAdminUserNames(int playerID,
			String key);

	public abstract boolean storePhoto(int playerID, String photoUrl)
			throws Exception;

	public abstract void updateRatings(int playerID, int opponentID,
			int myResult, int opponentResult) throws Exception;

	public abstract boolean storePlayerRatings(int gameID, int myPlayerID,
			int yourRating, int opponentsRating, int yourWins, int opponentsWins)
			throws Exception;

	public abstract LimitedQueueChatMessage buildChatList(int gameID);

	public abstract LimitedQueueChatMessage addChat(int gameID, int senderID,
			String text, String senderName) throws Exception;

	public abstract boolean saveChatStatus(int gameID, int playerID, int status)
			throws Exception;

	public abstract boolean saveGame(int gameID, SequenceGame game)
			throws Exception;

	/**
	 * AdminHub reads a result of zero or more as the number of records removed and a negative
	 * result as an error code. clean2 and clean3 are read the same way.
	 */
	public abstract int clean1() throws Exception;

	public abstract int clean2() throws Exception;

	public abstract int clean3() throws Exception;

	public abstract int[] getPlayerRating(int myPlayerID) throws Exception;

	/**
	 * Overload of createGameSummary that also takes a photo, alongside the two-argument form
	 * above.
	 */
	public abstract GameSummary createGameSummary(SequenceGame game,
			int chatEnabled, String photo);

}
