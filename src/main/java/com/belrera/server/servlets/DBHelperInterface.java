package com.belrera.server.servlets;

import com.belrera.common.GameRequest;
import com.belrera.common.GameSummary;
import com.belrera.common.LimitedQueueChatMessage;
import com.belrera.common.PlayerRating;
import com.belrera.server.SequenceGame;

import java.util.ArrayList;
import java.util.TreeSet;

public interface DBHelperInterface {

	public abstract boolean isEmail(String message);

	public abstract String[] getUserByEmailAndToken(String email,
			String email2, String name) throws Exception;

	public abstract String[] getTokenByEmail(String email) throws Exception;

	public abstract String[] updateUser(String email, String name,
			String password, String token) throws Exception;

	public abstract String[] getGoogleUserByEmail(String email, String token, boolean getPhotoURL) throws Exception;

	public abstract String[] getUserByEmail(String message) throws Exception;

	public abstract String[] createGoogleUser(String email, String name, String password) throws Exception;

	public abstract boolean storePlayerData(int processAuth,
			int newRating) throws Exception;

	public abstract String[] getUserByActivationKey(String activationKey) throws Exception;

	public abstract boolean activatePendingUser(String email, String name, String newPassword, String activationKey, String accountType, int intAcctType, String activationKey2) throws Exception;

	public abstract boolean activateNewUser(String email, String name, String password) throws Exception;

	public abstract String[] getUserByEmailAndPassword(String email, String temp,
			boolean getNameAndRating) throws Exception;

	public abstract String[] getPendingUserByEmail(String email) throws Exception;

	public abstract String[] storeTempUser(String email) throws Exception;

	public abstract boolean updateAccount(String email, String password) throws Exception;

	public abstract boolean deleteAccount(String email, String password, String mType) throws Exception;

	public abstract void renameGames(int processAuth, String name);

	public abstract GameSummary createGameSummary(SequenceGame game,
			int processAuth);

	public abstract ArrayList<PlayerRating> buildTopTen(int gameID,
			boolean getNameAndRating);

	public abstract TreeSet<GameSummary> buildCurrentGames(int processAuth,
			boolean getNameAndRating, boolean getGameHistory, boolean b);

	public abstract TreeSet<GameSummary> buildCurrentGames(int processAuth,
			boolean found);

	public abstract Object[] getComputerId() throws Exception;

	public abstract Object[] getGame(int processAuth, int gameID);

	public abstract SequenceGame getGame(int processAuth);

	public abstract String[] getUserNames(int processAuth, String password);

	public abstract boolean isUserEmailExisted(String userEmail) throws Exception;

	public abstract boolean isUserNameExisted(String userName) throws Exception;

	public abstract String[] storeUser(String email, String userName, String password) throws Exception;

	public abstract String[] createActivationKey(String email,
			String userName, String password) throws Exception;

	public abstract int searchUser(String id, boolean getNameAndRating);

	public abstract boolean deleteGame(int myPlayerID, int gameID) throws Exception;

	public abstract void deleteMultipleGames(ArrayList<Integer> gameList) throws Exception;
	
	public abstract void saveMultipleGames(ArrayList<SequenceGame> gameList) throws Exception;

	public abstract SequenceGame createGameObject(int myPlayerID,
			String userEmail, String userName, int savedGame);

	public abstract Object[] getRandomPlayerId(int myPlayerID,
			boolean getNameAndRating) throws Exception;

	public abstract SequenceGame createGame(GameRequest gameRequest, int myPlayerID,
			int opponentID, String userEmail1, String userEmail2, String userName1, String userName2, int savedGame) throws Exception;

	public abstract String[] getUserNameAndEmail(int processAuth) ;

	public abstract String[] getAdminUserNames(int processAuth,
			String userKey);

	public abstract boolean storePhoto(int playerID, String photoUrl)
			throws Exception;

	public abstract void updateRatings(int gameId, int yourId,
			int yourRating, int opponentsRating) throws Exception;

	public abstract boolean storePlayerRatings(int gameID, int myPlayerID,
			int yourRating, int opponentsRating, int yourWins, int opponentsWins)
			throws Exception;

	public abstract LimitedQueueChatMessage buildChatList(int gameID);

	public abstract LimitedQueueChatMessage addChat(int gameID, int senderID,
			String text, String senderName) throws Exception;

	public abstract boolean saveChatStatus(int i, int playerID, int iStatus)
			throws Exception;

	public abstract boolean saveGame(int i, SequenceGame game)
			throws Exception;

	public abstract int clean1() throws Exception;

	public abstract int clean2() throws Exception;

	public abstract int clean3() throws Exception;

	public abstract int[] getPlayerRating(int myPlayerID) throws Exception;

	public abstract GameSummary createGameSummary(SequenceGame g,
			int myPlayerID, String ratingString);

}
