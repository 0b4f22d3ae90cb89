/*
 * Adds this card game's actions to the game hub: a placed card, a pass, a draw and a dead-card
 * swap each load the game by ID, apply the action for the calling player, save it and send one
 * reply. Before changing the game the handlers capture the summary, hand and next-to-play entries;
 * those go back when the save returns false or throws, and the post-action entries go back when it
 * succeeds. A finished game also updates both players' ratings.
 */
package com.galdarex.belrera.server;

import com.belrera.common.ActivePlayer;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.SequenceMove;
import com.belrera.server.IGameOver;
import com.belrera.server.SequenceGame;
import com.belrera.server.servlets.GameHub;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class CustomHub extends GameHub {
	@Override
	protected void loadDBHelper(ServletContext servletContext) throws ServletException {
		dbHelper = new CustomServerDBHelper(servletContext);
		mailHandler = new MailHandler(servletContext);
	}

	/**
	 * Handles only SequenceMove messages and returns false for anything else, so the caller can
	 * pass them on; every SequenceMove returns true whatever the outcome.
	 */
	@Override
	public boolean playMove(HttpServletResponse response, int playerID, String userName, Object message, boolean useXstream){
		boolean processed = false;
		if (message instanceof SequenceMove) {
			SequenceMove thisMove = (SequenceMove) message;
			int thisGameID = thisMove.getGameID();
			GameSummary oldGameSummary, mySummary;
			oldGameSummary = mySummary = null;
			Object[] newHand, olderHand, newNextToPlay, olderNextToPlay;
			newHand = olderHand = newNextToPlay = olderNextToPlay = null;

			printMessageLog(playerID, userName, "Starting SequenceMove game: "
					+ thisGameID);
			try {
				//get the game
				SequenceGame thisGame = dbHelper.getGame(thisGameID);
				ActivePlayer myPlayer = thisGame.getActivePlayer(playerID);
				if (myPlayer != null) {
					//Check for legal move
					try {
						// These pre-move values are taken before makeMove, which changes the same
						// game object; they are the reply when the save fails.
						oldGameSummary = thisGame.getGameSummary();
						olderHand = new Object[] {thisGameID,myPlayer.getHand()};
						oldGameSummary.setHand(myPlayer.getHand());
						ActivePlayer nextPlayer = thisGame.getNextToPlay();
						olderNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
						//throws an exception if move is illegal
						thisGame.makeMove(thisMove, myPlayer);
						mySummary = thisGame.getGameSummary();
						// Hand and next-to-play entries are refreshed only for an unfinished game;
						// a finished game sends mySummary with those two entries left null.
						if (thisGame.getGameStatus() != GameStatus.FINISHED) {
							newHand = new Object[] {thisGameID,myPlayer.getHand()};
							mySummary.setHand(myPlayer.getHand());
							nextPlayer = thisGame.getNextToPlay();
							newNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
						} else {
							try{
								// Teams are numbered 1 to 3 and index 0 is skipped; the first team
								// needing zero more sequences wins, and winningTeam stays 0 if
								// none does.
								int[] sequencesNeeded = mySummary.getSequencesNeeded();
								int winningTeam = 0;
								for (int i = 1; i <= 3; i++){
									if (sequencesNeeded[i] == 0){
										winningTeam = i;
										break;
									}
								}
								int opponentID = 0;
								// The opponent is chosen by list position among the first two
								// players: with owner 7 and players [7, 12], a move by 7 rates
								// against 12 and a move by 12 rates against 7.
								if (mySummary.getOwnerID() == playerID){
									opponentID = mySummary.getPlayers().get(1).getPlayerID();
								}else{
									opponentID = mySummary.getPlayers().get(0).getPlayerID();
								}
								// Defaults to a loss for the mover and flips only when the mover's
								// team equals winningTeam, so if team 2 wins, a team-2 mover gets
								// WIN and the opponent LOSE.
								int myResult = IGameOver.LOSE;
								int opponentResult = IGameOver.WIN;
								//if I won, set match result for me and my opponent
								if (myPlayer.getTeam() == winningTeam){
									myResult = IGameOver.WIN;
									opponentResult = IGameOver.LOSE;
								}
								dbHelper.updateRatings(playerID, opponentID, myResult, opponentResult);
							}catch(Exception e){
								e.printStackTrace();
							}
							
						} 
					} catch (Exception e) {
						// An illegal move is not saved: the stored game goes back.
						e.printStackTrace();
						sendToOne(response, new Object[] { gameReply(playerID, thisGameID) }, useXstream);
						return true;
					}
				}
				// A successful save sends the post-move snapshots; otherwise the pre-move
				// snapshots go back.
				try {
					if (dbHelper.saveGame(thisGameID, thisGame)) {
						sendToOne(response, new Object[] { mySummary, newHand, newNextToPlay }, useXstream);
					} else {
						//send back a message indicating the move was invalid
						sendToOne(response, new Object[] { oldGameSummary, olderHand, olderNextToPlay }, useXstream);	
					}
				} catch (Exception e) {
					e.printStackTrace();
					//send back a message indicating the move was invalid
					sendToOne(response, new Object[] { oldGameSummary, olderHand, olderNextToPlay }, useXstream);
				}
			} catch (Exception e) {
				// Reached when loading the game, the player lookup or anything else outside the
				// inner try blocks throws; the client sees only GameNotFound.
				sendToOne(response, new Object[] { "GameNotFound" }, useXstream);
			}
			processed = true;

		}
		return processed;
	}

	/**
	 * The message must be an Object[] whose element 0 names the command and element 1 holds the
	 * game ID as an Integer; DeadCard also reads element 2, the card position. These casts run
	 * outside any try block, so a malformed message throws out of this method. Unknown commands
	 * return false.
	 */
	@Override
	public boolean handleCustomObjectMessages(HttpServletResponse response,
			int playerID, String userName, Object message, boolean useXstream) {
		boolean processed = false;
		GameSummary oldGameSummary, mySummary;
		oldGameSummary = mySummary = null;
		Object[] newHand, olderHand, newNextToPlay, olderNextToPlay;
		newHand = olderHand = newNextToPlay = olderNextToPlay = null;
		if (((Object[]) message)[0].equals("Pass")) {
			int thisGameID = (Integer) ((Object[]) message)[1];
			try {
				SequenceGame thisGame = dbHelper.getGame(thisGameID);
				ActivePlayer myPlayer = thisGame.getActivePlayer(playerID);
				if (myPlayer != null){
					// As with a move, the old summary and next player are taken before pass
					// changes the game; a pass never refreshes the hand.
					oldGameSummary = thisGame.getGameSummary();
					ActivePlayer nextPlayer = thisGame.getNextToPlay();
					olderNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
					thisGame.pass(myPlayer);
					mySummary = thisGame.getGameSummary();
					nextPlayer = thisGame.getNextToPlay();
					newNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
				}
				try{
					if (dbHelper.saveGame(thisGameID, thisGame)) {
						sendToOne(response, new Object[] { mySummary, newNextToPlay}, useXstream);
					} else {
						sendToOne(response, new Object[] { oldGameSummary, olderNextToPlay}, useXstream);	
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendToOne(response, new Object[] { oldGameSummary, olderNextToPlay}, useXstream);
				}
			} catch (Exception e) {
				sendToOne(response, new Object[] { "GameNotFound" }, useXstream);
			}
			processed = true;
			System.out.println("Pass handled");
		} else if (((Object[]) message)[0].equals("Draw")) {
			int thisGameID = (Integer) ((Object[]) message)[1];
			try {
				SequenceGame thisGame = dbHelper.getGame(thisGameID);
				Object[] errMsg = null;
				ActivePlayer myPlayer = thisGame.getActivePlayer(playerID);
				// Unlike a pass, a draw by someone not in the game is refused at once and nothing
				// is saved.
				if (myPlayer == null){
					sendToOne(response, new Object[] { "Invalid player"}, useXstream);	
					return true;
				}
				oldGameSummary = thisGame.getGameSummary();
				olderHand = new Object[] {thisGameID,myPlayer.getHand()};
				oldGameSummary.setHand(myPlayer.getHand());
				// A false result from draw still saves and sends the new state, with a DrawFailed
				// entry as the fourth element; after a successful draw that element is null.
				if (! thisGame.draw(myPlayer)){
					errMsg = new Object[] {"DrawFailed", thisGameID};
				}
				mySummary = thisGame.getGameSummary();
				newHand = new Object[] {thisGameID,myPlayer.getHand()};
				mySummary.setHand(myPlayer.getHand());
				ActivePlayer nextPlayer = thisGame.getNextToPlay();
				newNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
				try{
					if (dbHelper.saveGame(thisGameID, thisGame)) {
						sendToOne(response, new Object[] { mySummary, newHand, newNextToPlay, errMsg}, useXstream);
					} else {
						// A failed save sends the pre-draw summary and hand but the post-draw
						// next-to-play entry, with DrawFailed attached.
						errMsg = new Object[] {"DrawFailed", thisGameID};
						sendToOne(response, new Object[] { oldGameSummary, olderHand, newNextToPlay, errMsg}, useXstream);	
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = new Object[] {"DrawFailed", thisGameID};
					sendToOne(response, new Object[] { oldGameSummary, olderHand, newNextToPlay, errMsg}, useXstream);
				}
			} catch (Exception e) {
				sendToOne(response, new Object[] { "GameNotFound" }, useXstream);
			}
			processed = true;
		} else if (((Object[]) message)[0].equals("DeadCard")) {
			int thisGameID = (Integer) ((Object[]) message)[1];
			int position = (Integer) ((Object[]) message)[2];
			try {
				SequenceGame thisGame = dbHelper.getGame(thisGameID);
				// Only negative positions are rejected here, before the player is looked up; any
				// upper bound is left to deadCardSwap.
				if (position < 0){
					sendToOne(response, new Object[] { "Card Position Invalid" }, useXstream);
				} else {
					ActivePlayer myPlayer = thisGame.getActivePlayer(playerID);
					if (myPlayer != null){
						thisGame.deadCardSwap(myPlayer, position);
						mySummary = thisGame.getGameSummary();
						newHand = new Object[] {thisGameID,myPlayer.getHand()};
						mySummary.setHand(myPlayer.getHand());
						ActivePlayer nextPlayer = thisGame.getNextToPlay();
						newNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
					}
					try{
						if (dbHelper.saveGame(thisGameID, thisGame)) {
							sendToOne(response, new Object[] { mySummary, newHand, newNextToPlay}, useXstream);
						} else {
							// No pre-swap values are kept for a dead-card swap, so a failed save
							// sends only an error string.
							sendToOne(response, new Object[] { "Failed to swap dead card" }, useXstream);	
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendToOne(response, new Object[] { "Failed to swap dead card" }, useXstream);
					}
				}
			} catch (Exception e) {
				sendToOne(response, new Object[] { "GameNotFound" }, useXstream);
			}
			System.out.println("Dead card handled");
			processed = true;
		}
		
		
		return processed;
	}

	/**
	 * A team is winning only with strictly more sequences than each other team from 1 to 3; a tie
	 * counts as not winning. For team 1 with sequencesWon {0, 2, 2, 0}, team 2 also has 2, so the
	 * result is false.
	 */
	@Override
	public boolean checkWinning(ActivePlayer thisPlayer, SequenceGame game){
		boolean iAmWinning = true;
		int myTeam = thisPlayer.getTeam();
		int mySequenceCount = game.getGameSummary().getSequencesWon()[myTeam];
		int[] sequencesWon = game.getGameSummary().getSequencesWon();
		for (int i = 1; i <= 3; i++){
			if (i != myTeam){
				if (sequencesWon[i] >= mySequenceCount){
					iAmWinning = false;
					break;
				}
			}
		}
		return iAmWinning;
	}
}
