/*
 * Adapts the shared database helper to pinochle. It names the pool and database, creates each new
 * game as a PinochleGame in PENDING status stamped with the current time, and builds player-facing
 * summaries. The photo overload wraps the game's own summary, together with the chat flag and
 * photo.
 */
package com.galdarex.pinochle.server;

import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.server.SequenceGame;
import com.belrera.server.servlets.ServerDBHelper;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class CustomServerDBHelper extends ServerDBHelper {

	

	public CustomServerDBHelper(ServletContext context) throws ServletException {
		super(context);
	}

	@Override
	protected void setNames() {
		poolName = CustomNames.USE_POOL;
		dbName = CustomNames.USE_DB;
	}

	@Override
	public SequenceGame createGameObject(int gameID,
			String ownerEmail, String ownerName, int playerID) {
		return new PinochleGame( gameID, new Date(),ownerEmail, ownerName, playerID, GameStatus.PENDING);
	}
	

	
	@Override
	public GameSummary createGameSummary(SequenceGame game,
			int chatEnabled) {
		return null;
	}

	
	
	@Override
	public GameSummary createGameSummary(SequenceGame game,
			int chatEnabled, String photo) {
		// The game's summary must be a PinochleGameSummary, or the cast throws ClassCastException.
		return new PinochleGameSummaryWithPhoto((PinochleGameSummary) game.getGameSummary(), chatEnabled, photo);
	}


	

}
