/*
 * Points the shared database helper at this app's pool and database names and supplies the game
 * and summary objects it creates.
 */
package com.galdarex.belrera.server;

import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.GameSummaryWithChat;
import com.belrera.common.GameSummaryWithPhoto;
import com.belrera.server.SequenceGame;
import com.belrera.server.servlets.ServerDBHelper;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CustomServerDBHelper extends ServerDBHelper {

	public CustomServerDBHelper(ServletContext servletContext)
			throws ServletException {
		super(servletContext);
	}

	@Override
	protected void setNames() {
		poolName = CustomNames.USE_POOL;
		dbName = CustomNames.USE_DB;
	}

	/**
	 * Each new game is stamped with the current time and starts as PENDING.
	 */
	public SequenceGame createGameObject(int newGameId, String userEmail, String userName, int playerID){
		return new SequenceGame(newGameId, new Date(), userEmail, userName, playerID, GameStatus.PENDING);	
	}

	/**
	 * Both overloads wrap the game's own summary with a chat setting; the second also attaches a
	 * photo string.
	 */
	public GameSummary createGameSummary(SequenceGame game, int chatEnabled){
		return new GameSummaryWithChat(game.getGameSummary(), chatEnabled);
	}
	public GameSummary createGameSummary(SequenceGame game, int chatEnabled, String photo){
		return new GameSummaryWithPhoto(game.getGameSummary(), chatEnabled, photo);
	}
	
}
