package com.belrera.server.servlets;

import com.belrera.common.ActivePlayer;
import com.belrera.common.BlobHelper;
import com.belrera.common.ChatMessage;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.LimitedQueueChatMessage;
import com.belrera.common.PlayerRating;
import com.belrera.common.PlayerRatingWithPhoto;
import com.belrera.server.IGameOver;
import com.belrera.server.SequenceGame;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.sql.DataSource;

/**
 * The data layer of a game app, over the tables of src/main/resources/sql/schema.sql in the
 * database of the DataSource that DBCPoolingListener stored under poolName. Passwords are kept
 * as a hex SHA-256 of a random salt and the password. User rows come back as
 * [uid, name, email, created_at, cookie_key]; games as SequenceGame blobs, with one game_players
 * row per player holding that player's chat setting.
 */
public abstract class ServerDBHelper implements DBHelperInterface {
	protected String poolName;
	protected String dbName;
	private final DataSource dataSource;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int CHAT_LIMIT = 50;
	private static final String USER = "SELECT uid, name, email, created_at, cookie_key FROM users ";

	public ServerDBHelper(ServletContext servletContext) throws ServletException {
		setNames();
		dataSource = (DataSource) servletContext.getAttribute(poolName);
		if (dataSource == null) {
			throw new ServletException("No DataSource under " + poolName + " for " + dbName);
		}
	}

	protected abstract void setNames();

	public boolean isEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	public boolean isUserNameExisted(String userName) throws Exception {
		return row("SELECT uid FROM users WHERE name = ?", userName) != null;
	}

	public boolean isUserEmailExisted(String userEmail) throws Exception {
		return row("SELECT uid FROM users WHERE email = ?", userEmail) != null;
	}

	public String[] getUserByEmail(String email) throws Exception {
		return row(USER + "WHERE email = ? AND status = 1", email);
	}

	/**
	 * The active password account with this e-mail and password; with usableOnly, not if barred.
	 */
	public String[] getUserByEmailAndPassword(String email, String password, boolean usableOnly) throws Exception {
		String[] user = row("SELECT uid, name, email, created_at, cookie_key, salt, encrypted_password, flag FROM users"
				+ " WHERE email = ? AND status = 1 AND account_type = 0", email);
		if (user == null || !hash(user[5], password).equals(user[6]) || (usableOnly && !"0".equals(user[7]))) {
			return null;
		}
		return new String[] {user[0], user[1], user[2], user[3], user[4]};
	}

	/**
	 * A new active password account: [uid, name, email, created_at, cookie_key].
	 */
	public String[] storeUser(String email, String userName, String password) throws Exception {
		String salt = random(16);
		int uid = insert("INSERT INTO users (name, email, encrypted_password, salt, cookie_key, account_type, status)"
				+ " VALUES (?, ?, ?, ?, ?, 0, 1)", userName, email, hash(salt, password), salt, random(32));
		return row(USER + "WHERE uid = ?", uid);
	}

	/**
	 * Sets name and password of the account with this e-mail whose cookie key is token.
	 */
	public String[] updateUser(String email, String name, String password, String token) throws Exception {
		String salt = random(16);
		int n = update("UPDATE users SET name = ?, encrypted_password = ?, salt = ? WHERE email = ? AND cookie_key = ?",
				name, hash(salt, password), salt, email, token);
		return n > 0 ? getUserByEmail(email) : null;
	}

	/**
	 * A registration waiting for its link: [name, email, activation key].
	 */
	public String[] createActivationKey(String userName, String password, String email) throws Exception {
		String salt = random(16);
		String key = random(20);
		insert("INSERT INTO activations (name, email, encrypted_password, salt, activation_key) VALUES (?, ?, ?, ?, ?)",
				userName, email, hash(salt, password), salt, key);
		return new String[] {userName, email, key};
	}

	/**
	 * A registration of the last two days: [id, email, name, password hash, salt].
	 */
	public String[] getUserByActivationKey(String activationKey) throws Exception {
		return row("SELECT id, email, name, encrypted_password, salt FROM activations"
				+ " WHERE activation_key = ? AND created_at > NOW() - INTERVAL 2 DAY", activationKey);
	}

	/**
	 * Turns the registration with this id into an active password account.
	 */
	public boolean activateNewUser(String id, String email, String name) throws Exception {
		int n = update("INSERT INTO users (name, email, encrypted_password, salt, cookie_key, account_type, status)"
				+ " SELECT name, email, encrypted_password, salt, ?, 0, 1 FROM activations WHERE id = ? AND email = ? AND name = ?",
				random(32), id, email, name);
		update("DELETE FROM activations WHERE email = ?", email);
		return n > 0;
	}

	/**
	 * Makes the pending user uid active under this name: a password account (type 0, with the hash
	 * and salt of its registration) or a Google one (type 1, with its photo).
	 */
	public boolean activatePendingUser(String uid, String email, String name, String password, String salt,
			int accountType, String photo) throws Exception {
		int n = update("UPDATE users SET name = ?, encrypted_password = ?, salt = ?, account_type = ?, photo_url = ?,"
				+ " status = 1 WHERE uid = ? AND email = ? AND status = -1", name, emptyToNull(password),
				emptyToNull(salt), accountType, emptyToNull(photo), uid, email);
		update("DELETE FROM activations WHERE email = ?", email);
		return n > 0;
	}

	public String[] getPendingUserByEmail(String email) throws Exception {
		return row("SELECT uid FROM users WHERE email = ? AND status = -1", email);
	}

	/**
	 * A pending user for this e-mail, so games can invite it before it registers: [uid].
	 */
	public String[] storeTempUser(String email) throws Exception {
		return new String[] {String.valueOf(insert("INSERT INTO users (email, cookie_key) VALUES (?, ?)", email, random(32)))};
	}

	/**
	 * A new active Google account: [uid, name, email, created_at, cookie_key].
	 */
	public String[] createGoogleUser(String name, String email, String photo) throws Exception {
		int uid = insert("INSERT INTO users (name, email, cookie_key, account_type, status, photo_url) VALUES (?, ?, ?, 1, 1, ?)",
				name, email, random(32), emptyToNull(photo));
		return row(USER + "WHERE uid = ?", uid);
	}

	/**
	 * The account of a Google sign-in: [uid, name, email, created_at, cookie_key, status, flag,
	 * converted]. An unknown e-mail gets a pending user (status -1: it needs a nickname); an active
	 * password account becomes a Google one (converted 1). With storePhoto, a given photo is kept.
	 */
	public String[] getGoogleUserByEmail(String email, String photo, boolean storePhoto) throws Exception {
		if (!isUserEmailExisted(email)) {
			storeTempUser(email);
		}
		update("UPDATE users SET account_type = 1, converted = 1 WHERE email = ? AND status = 1 AND account_type = 0", email);
		if (storePhoto && photo != null && !photo.isEmpty()) {
			update("UPDATE users SET photo_url = ? WHERE email = ?", photo, email);
		}
		return row("SELECT uid, name, email, created_at, cookie_key, status, flag, converted FROM users WHERE email = ?", email);
	}

	public boolean updateAccount(String uid, String password) throws Exception {
		String salt = random(16);
		return update("UPDATE users SET encrypted_password = ?, salt = ? WHERE uid = ?", hash(salt, password), salt, uid) > 0;
	}

	/**
	 * Deletes the account; with a password (not null), only if it is still that account's.
	 */
	public boolean deleteAccount(String uid, String email, String password) throws Exception {
		if (password != null) {
			String[] user = getUserByEmailAndPassword(email, password, false);
			if (user == null || !user[0].equals(uid)) {
				return false;
			}
		}
		update("DELETE FROM game_players WHERE player_id = ?", uid);
		return update("DELETE FROM users WHERE uid = ? AND email = ?", uid, email) > 0;
	}

	/**
	 * A new password-reset token for the active password account: [uid, name, email, token].
	 */
	public String[] getTokenByEmail(String email) throws Exception {
		String token = random(4).toUpperCase();
		if (update("UPDATE users SET reset_token = ?, reset_at = NOW() WHERE email = ? AND status = 1 AND account_type = 0",
				token, email) == 0) {
			return null;
		}
		String[] user = getUserByEmail(email);
		return new String[] {user[0], user[1], user[2], token};
	}

	/**
	 * Sets the new password if token is the account's reset token of the last day; the user row.
	 */
	public String[] getUserByEmailAndToken(String email, String password, String token) throws Exception {
		String salt = random(16);
		int n = update("UPDATE users SET encrypted_password = ?, salt = ?, reset_token = NULL WHERE email = ?"
				+ " AND reset_token = ? AND reset_at > NOW() - INTERVAL 1 DAY", hash(salt, password), salt, email, token);
		return n > 0 ? getUserByEmail(email) : null;
	}

	public boolean storePhoto(int playerID, String photoUrl) throws Exception {
		return update("UPDATE users SET photo_url = ? WHERE uid = ?", photoUrl, playerID) > 0;
	}

	/**
	 * [name, email, account type, name] of the usable active player; the first name only when key
	 * is its cookie key (Google accounts are checked by token instead). Null for no such player.
	 */
	public String[] getUserNames(int playerID, String key) {
		return names(playerID, key, false);
	}

	/**
	 * As getUserNames, for admins only: four nulls for anyone else.
	 */
	public String[] getAdminUserNames(int playerID, String key) {
		String[] names = names(playerID, key, true);
		return names != null ? names : new String[4];
	}

	private String[] names(int playerID, String key, boolean admin) {
		try {
			String[] user = row("SELECT name, email, account_type, cookie_key FROM users WHERE uid = ? AND status = 1"
					+ " AND flag = 0" + (admin ? " AND admin = 1" : ""), playerID);
			if (user == null) {
				return null;
			}
			boolean byKey = !"1".equals(user[2]) && user[3].equals(key);
			return new String[] {byKey ? user[0] : null, user[1], user[2], user[0]};
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String[] getUserNameAndEmail(int playerID) {
		try {
			return row("SELECT name, email FROM users WHERE uid = ?", playerID);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The active player with this name (or, if not by name, this e-mail); -1 if none.
	 */
	public int searchUser(String text, boolean byName) {
		try {
			String[] user = row("SELECT uid FROM users WHERE " + (byName ? "name" : "email")
					+ " = ? AND status = 1 AND account_type <> 2", text);
			return user == null ? -1 : Integer.parseInt(user[0]);
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Another usable active player, at random: {uid, name, email} and, withPhoto, its photo; null if none.
	 */
	public Object[] getRandomPlayerId(int myPlayerID, boolean withPhoto) throws Exception {
		String[] user = row("SELECT uid, name, email, photo_url FROM users WHERE status = 1 AND flag = 0"
				+ " AND account_type <> 2 AND uid <> ? ORDER BY RAND() LIMIT 1", myPlayerID);
		if (user == null) {
			return null;
		}
		Integer uid = Integer.valueOf(user[0]);
		return withPhoto ? new Object[] {uid, user[1], user[2], user[3]} : new Object[] {uid, user[1], user[2]};
	}

	/**
	 * The computer player: {uid, name, email}; null if the schema has none.
	 */
	public Object[] getComputerId() throws Exception {
		String[] user = row("SELECT uid, name, email FROM users WHERE account_type = 2");
		return user == null ? null : new Object[] {Integer.valueOf(user[0]), user[1], user[2]};
	}

	/**
	 * The ten best-rated players (the list is the same whoever asks), with their photos if asked.
	 */
	public ArrayList<PlayerRating> buildTopTen(int playerID, boolean withPhoto) {
		ArrayList<PlayerRating> ratings = new ArrayList<PlayerRating>();
		try (Connection c = dataSource.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT uid, name, games_played, rating, created_at, photo_url"
						+ " FROM users WHERE status = 1 AND account_type <> 2 ORDER BY rating DESC, games_played DESC LIMIT 10");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				if (withPhoto) {
					ratings.add(new PlayerRatingWithPhoto(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4),
							rs.getTimestamp(5), rs.getString(6)));
				} else {
					ratings.add(new PlayerRating(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getTimestamp(5)));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ratings;
	}

	/**
	 * {rating, games played, wins}, or null for no such player.
	 */
	public int[] getPlayerRating(int playerID) throws Exception {
		String[] user = row("SELECT rating, games_played, wins FROM users WHERE uid = ?", playerID);
		return user == null ? null
				: new int[] {Integer.parseInt(user[0]), Integer.parseInt(user[1]), Integer.parseInt(user[2])};
	}

	public boolean storePlayerData(int playerID, int newRating) throws Exception {
		return update("UPDATE users SET rating = ? WHERE uid = ?", newRating, playerID) > 0;
	}

	/**
	 * Sets rating and wins of this player and of the other players of the game.
	 */
	public boolean storePlayerRatings(int gameID, int myPlayerID, int myRating, int opponentsRating, int myWins,
			int opponentsWins) throws Exception {
		int n = update("UPDATE users SET rating = ?, wins = ? WHERE uid = ?", myRating, myWins, myPlayerID);
		n += update("UPDATE users SET rating = ?, wins = ? WHERE uid IN (SELECT player_id FROM game_players"
				+ " WHERE game_id = ? AND player_id <> ?)", opponentsRating, opponentsWins, gameID, myPlayerID);
		return n > 0;
	}

	/**
	 * Counts a finished game for both players and moves their ratings the Elo way (K = 32).
	 * Results are IGameOver codes: WIN scores 1, DRAW and AGREED_DRAW a half, the rest 0.
	 */
	public void updateRatings(int playerID, int opponentID, int myResult, int opponentResult) throws Exception {
		int[] mine = getPlayerRating(playerID);
		int[] theirs = getPlayerRating(opponentID);
		rate(playerID, mine[0], theirs[0], myResult);
		rate(opponentID, theirs[0], mine[0], opponentResult);
	}

	private void rate(int playerID, int rating, int opponentRating, int result) throws SQLException {
		double score = result == IGameOver.WIN ? 1 : (result == IGameOver.DRAW || result == IGameOver.AGREED_DRAW ? 0.5 : 0);
		double expected = 1 / (1 + Math.pow(10, (opponentRating - rating) / 400.0));
		update("UPDATE users SET rating = ?, games_played = games_played + 1, wins = wins + ? WHERE uid = ?",
				(int) Math.round(rating + 32 * (score - expected)), result == IGameOver.WIN ? 1 : 0, playerID);
	}

	/**
	 * A new game owned by myPlayerID (blue), with the opponent in the green team when there is one
	 * (opponentID > 0), stored and returned. The hubs pass 0 as savedGame; it is not used.
	 */
	public SequenceGame createGame(GameRequest gameRequest, int myPlayerID, int opponentID, String userEmail1,
			String userEmail2, String userName1, String userName2, int savedGame) throws Exception {
		int gameID = insert("INSERT INTO games (owner_id, status) VALUES (?, ?)", myPlayerID, GameStatus.PENDING.name());
		SequenceGame game = createGameObject(gameID, userEmail1, userName1, myPlayerID);
		game.setGameParameters(gameRequest);
		if (opponentID > 0) {
			game.addPlayer(opponentID, userEmail2, userName2, SequenceGame.GREEN_TEAM);
		}
		saveGame(gameID, game);
		return game;
	}

	/**
	 * Stores the game and adds a game_players row for each of its players not yet there.
	 */
	public boolean saveGame(int gameID, SequenceGame game) throws Exception {
		int n = update("UPDATE games SET status = ?, game_blob = ?, updated_at = NOW() WHERE game_id = ?",
				game.getGameStatus().name(), BlobHelper.createBlob(game), gameID);
		for (ActivePlayer player : game.getGameSummary().getPlayers()) {
			update("INSERT IGNORE INTO game_players (game_id, player_id) VALUES (?, ?)", gameID, player.getPlayerID());
		}
		return n > 0;
	}

	public void saveMultipleGames(ArrayList<SequenceGame> gameList) throws Exception {
		for (SequenceGame game : gameList) {
			saveGame(game.getGameID(), game);
		}
	}

	public SequenceGame getGame(int gameID) {
		try {
			ArrayList<Object[]> games = games("WHERE g.game_id = ?", gameID);
			return games.isEmpty() ? null : (SequenceGame) games.get(0)[0];
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The game as this player of it sees it: {game, its chat setting, the photo of its first other
	 * player}; null if the player is not in it.
	 */
	public Object[] getGame(int playerID, int gameID) {
		try {
			ArrayList<Object[]> games = games("JOIN game_players gp ON gp.game_id = g.game_id"
					+ " WHERE gp.player_id = ? AND g.game_id = ?", playerID, gameID);
			return games.isEmpty() ? null : games.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The player's games but archived ones, as createGameSummary makes them (with photo if asked).
	 */
	public TreeSet<GameSummary> buildCurrentGames(int playerID, boolean withPhoto) {
		return buildCurrentGames(playerID, withPhoto, true, false);
	}

	/**
	 * The player's pending and active games; with history the finished and canceled ones too, with
	 * archived the archived ones too.
	 */
	public TreeSet<GameSummary> buildCurrentGames(int playerID, boolean withPhoto, boolean withHistory,
			boolean withArchived) {
		TreeSet<GameSummary> summaries = new TreeSet<GameSummary>();
		try {
			for (Object[] found : games("JOIN game_players gp ON gp.game_id = g.game_id WHERE gp.player_id = ?", playerID)) {
				SequenceGame game = (SequenceGame) found[0];
				GameStatus status = game.getGameStatus();
				if ((status == GameStatus.FINISHED || status == GameStatus.CANCELED) && !withHistory
						|| status == GameStatus.ARCHIVED && !withArchived) {
					continue;
				}
				summaries.add(withPhoto ? createGameSummary(game, (Integer) found[1], (String) found[2])
						: createGameSummary(game, (Integer) found[1]));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return summaries;
	}

	private ArrayList<Object[]> games(String where, Object... args) throws SQLException {
		ArrayList<Object[]> games = new ArrayList<Object[]>();
		String sql = "SELECT g.game_blob, " + (where.startsWith("JOIN") ? "gp.chat_status" : "1")
				+ ", (SELECT u.photo_url FROM game_players o JOIN users u ON u.uid = o.player_id WHERE o.game_id = g.game_id"
				+ (where.startsWith("JOIN") ? " AND o.player_id <> gp.player_id" : "")
				+ " ORDER BY o.player_id LIMIT 1) FROM games g " + where + " ORDER BY g.game_id";
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, args);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				byte[] blob = rs.getBytes(1);
				if (blob != null) {
					String photo = rs.getString(3);
					games.add(new Object[] {BlobHelper.getBlob(blob), rs.getInt(2), photo == null ? "" : photo});
				}
			}
		}
		return games;
	}

	/**
	 * Takes the player out of the game; the game goes when no player is left in it.
	 */
	public boolean deleteGame(int myPlayerID, int gameID) throws Exception {
		int n = update("DELETE FROM game_players WHERE game_id = ? AND player_id = ?", gameID, myPlayerID);
		if (row("SELECT player_id FROM game_players WHERE game_id = ? LIMIT 1", gameID) == null) {
			deleteGames("WHERE game_id = ?", gameID);
		}
		return n > 0;
	}

	public void deleteMultipleGames(ArrayList<Integer> gameList) throws Exception {
		for (Integer gameID : gameList) {
			deleteGames("WHERE game_id = ?", gameID);
		}
	}

	private int deleteGames(String where, Object... args) throws SQLException {
		String games = "SELECT game_id FROM games " + where;
		int n = update("DELETE FROM chats WHERE game_id IN (" + games + ")", args);
		n += update("DELETE FROM game_players WHERE game_id IN (" + games + ")", args);
		return n + update("DELETE FROM games " + where, args);
	}

	/**
	 * Puts the player's new name into each of its games (a pending user named on activation).
	 */
	public void renameGames(int playerID, String name) {
		try {
			for (Object[] found : games("JOIN game_players gp ON gp.game_id = g.game_id WHERE gp.player_id = ?", playerID)) {
				SequenceGame game = (SequenceGame) found[0];
				game.getActivePlayer(playerID).setPlayerName(name);
				saveGame(game.getGameID(), game);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The game's latest chats, oldest first.
	 */
	public LimitedQueueChatMessage buildChatList(int gameID) {
		LimitedQueueChatMessage chats = new LimitedQueueChatMessage(CHAT_LIMIT);
		try (Connection c = dataSource.getConnection();
				PreparedStatement ps = prepare(c, "SELECT sender_id, created_at, sender_name, chat_text FROM chats"
						+ " WHERE game_id = ? ORDER BY chat_id DESC LIMIT " + CHAT_LIMIT, gameID);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				chats.addFirst(new ChatMessage(rs.getInt(1), rs.getTimestamp(2), rs.getString(3), rs.getString(4), gameID));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return chats;
	}

	public LimitedQueueChatMessage addChat(int gameID, int senderID, String text, String senderName) throws Exception {
		insert("INSERT INTO chats (game_id, sender_id, sender_name, chat_text) VALUES (?, ?, ?, ?)",
				gameID, senderID, senderName, text);
		return buildChatList(gameID);
	}

	public boolean saveChatStatus(int gameID, int playerID, int status) throws Exception {
		return update("UPDATE game_players SET chat_status = ? WHERE game_id = ? AND player_id = ?",
				status, gameID, playerID) > 0;
	}

	/**
	 * Registrations never activated, after two days.
	 */
	public int clean1() throws Exception {
		return update("DELETE FROM activations WHERE created_at < NOW() - INTERVAL 2 DAY");
	}

	/**
	 * Finished, canceled and archived games untouched for 30 days, with their players and chats.
	 */
	public int clean2() throws Exception {
		return deleteGames("WHERE status IN ('FINISHED', 'CANCELED', 'ARCHIVED') AND updated_at < NOW() - INTERVAL 30 DAY");
	}

	/**
	 * Pending users of over 30 days in no game.
	 */
	public int clean3() throws Exception {
		return update("DELETE FROM users WHERE status = -1 AND created_at < NOW() - INTERVAL 30 DAY"
				+ " AND uid NOT IN (SELECT player_id FROM game_players)");
	}

	private PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/**
	 * The first row of the query as strings, or null.
	 */
	private String[] row(String sql, Object... args) throws SQLException {
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, args);
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getString(i + 1);
			}
			return row;
		}
	}

	private int update(String sql, Object... args) throws SQLException {
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, args)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Runs the insert and returns the new row's key.
	 */
	private int insert(String sql, Object... args) throws SQLException {
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = prepare(c, sql, args)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	private static String hash(String salt, String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
		return hex(digest);
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}
}
