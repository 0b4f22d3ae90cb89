/*
 * Serves pinochle game actions on top of the shared game hub. Card plays arrive through playMove,
 * while melds, passes and dix exchanges arrive through handleCustomObjectMessages, each tagged by
 * the first element of an Object array. Card plays and melds follow the same path: load the game,
 * capture the player's summary, hand and next player, apply the action, and, if the game has
 * finished, pick the winning team and update both players' ratings before saving. checkWinning
 * compares team points for the base hub, and two helpers retype deserialized arrays into card
 * arrays.
 */
package com.galdarex.pinochle.server;

import com.belrera.common.ActivePlayer;
import com.belrera.common.CardPlay;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.SequenceCard;
import com.belrera.server.IGameOver;
import com.belrera.server.SequenceGame;
import com.belrera.server.servlets.GameHub;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Each handler loads the game, applies one action and saves the game. The reply carries the new
 * state if the save succeeds, and the state from before the action otherwise; an action that
 * throws is not saved.
 */
public class CustomHub extends GameHub {

	
	/**
	 * Uses the pinochle database helper and mail handler, as the admin and login servlets do.
	 */
	@Override
	protected void loadDBHelper(ServletContext context) throws ServletException {
		dbHelper = new CustomServerDBHelper(context);
		mailHandler = new MailHandler(context);
		
	}
	
	/**
	 * Returns true only when theTurn is a CardPlay, after a reply of some kind has been sent; any
	 * other turn type yields false with no reply.
	 */
	@Override
	public boolean playMove(HttpServletResponse resp, int playerID, String playerName, Object theTurn, boolean useXstream) {
		
		boolean gameMove = false;
		if(theTurn instanceof CardPlay) {
			int opponentID=0;
			CardPlay thisMove = (CardPlay)theTurn;
			int thisGameID = thisMove.getGameID();
			Object[] handResponse = null;
			PinochleGameSummary gameUpdate = null;
			PinochleGameSummary savedGameUpdate = null;
			Object[] nextToPlay = null;
			Object[] savedNextToPlay = null;
			Object[] savedHandResponse = null;
			PinochleGame savedGame = null;
			ActivePlayer thisPlayer = null;
			ActivePlayer nextPlayer = null;
			
			printMessageLog(playerID, playerName, "Starting CardPlay game: " + thisGameID);

			// Extra logging of the played card for the two listed player IDs only; if the card
			// cannot be described, that failure is logged and the move continues.
			if(playerID == 1794 || playerID == 2494) {
				try {
					printMessageLog(playerID, playerName, "CardPlay: " + thisMove.getCardPlayed().toString());
				} catch(Exception e) {
					printMessageLog(playerID, playerName, "Failed to print debug data: " + thisGameID);
				}
			} //Remove DEBUG CODE
				
			try {
				savedGame = (PinochleGame)dbHelper.getGame(thisGameID);
				thisPlayer = savedGame.getActivePlayer(playerID);
				savedGameUpdate = savedGame.getGameSummary();
				// The owner's opponent is the second entry of the player list and any other
				// caller's is the first; this is resolved before the action so the rating update
				// can use it.
				if(savedGameUpdate.getOwnerID() == playerID) {
					opponentID = savedGameUpdate.getPlayers().get(1).getPlayerID();
				} else {
					opponentID = savedGameUpdate.getPlayers().get(0).getPlayerID();
				}
				if(thisPlayer!=null) {
					try {
						// Captured before the action so the reply can fall back to the stored
						// state if the save fails or throws.
						savedHandResponse = new Object[] {thisGameID, thisPlayer.getHand()};
						savedGameUpdate.setHand(thisPlayer.getHand());
						nextPlayer = savedGame.getNextToPlay();
						savedNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
						//Handles tricks and hand points
						//UpdateRatings and handles hand end
						savedGame.playTrickCard(thisMove, thisPlayer);
						// Read again after playTrickCard so the reply reflects the trick just
						// played.
						gameUpdate = savedGame.getGameSummary();
						if(savedGame.getGameStatus() != GameStatus.FINISHED) {
							handResponse = new Object[] {thisGameID, thisPlayer.getHand()};
							gameUpdate.setHand(thisPlayer.getHand());
							nextPlayer = savedGame.getNextToPlay();	
							nextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
						} else {
							try {
								// Picks the team with most points among indices 1 to 3, so
								// pointsWon needs at least four entries; the strict comparison
								// gives ties to the lower index, e.g. points 250, 250, 0 for teams
								// 1, 2, 3 name team 1.
								int winningTeam = 1;
								int[] pointsWon = gameUpdate.getPointsWon();
								int topScore = pointsWon[1];
								for(int w = 2; w<=3; w++) {
									if(pointsWon[w]>topScore) {
										winningTeam = w;
										topScore = pointsWon[w];
									}
								}
								// A value of 1 means a win and 2 a loss. myResult is this player's
								// result and opponentResult is the opponent's.
								int myResult = IGameOver.LOSE;
								int opponentResult = IGameOver.WIN;
								int myTeam = thisPlayer.getTeam();
								if(myTeam == winningTeam) {
									myResult = IGameOver.WIN;
									opponentResult = IGameOver.LOSE;
								}
								// A failure here is only logged, so the finished game is still
								// saved and a reply still sent.
								dbHelper.updateRatings(playerID, opponentID, myResult, opponentResult);
							}catch(Exception e) {
								e.printStackTrace();								
							}
						}
					} catch(Exception e) {
						// A rejected action is not saved: the stored game goes back.
						e.printStackTrace();
						sendToOne(resp, new Object[] {gameReply(playerID, thisGameID)}, useXstream);
						return true;
					}
				}
				// The save runs even if the caller is not a player in this game.
				try {
					// The reply layout is summary, then the hand array, then the next-player
					// array, whichever of the two states is sent.
					if(dbHelper.saveGame(thisGameID, savedGame)) {
						sendToOne(resp, new Object[] {gameUpdate, handResponse, nextToPlay}, useXstream);
					} else {
						sendToOne(resp, new Object[] {savedGameUpdate, savedHandResponse, savedNextToPlay}, useXstream);
					}
				} catch(Exception e) {
					e.printStackTrace();
					sendToOne(resp, new Object[] {savedGameUpdate, savedHandResponse, savedNextToPlay}, useXstream);
				}

			} catch(Exception e) {
				e.printStackTrace();
				// Any failure before the action, such as a load that throws or yields a null or
				// non-pinochle game, ends here with the GameNotFound reply and nothing saved.
				sendToOne(resp, new Object[] {"GameNotFound"}, useXstream);
			}
			gameMove = true;
		}
		return gameMove;
	}

	/**
	 * theMessage must be an Object[] whose first element is the tag and whose second is the game
	 * ID as an Integer; true means a Melds, Pass or DixExchange message was handled and replied
	 * to, false that the tag was none of these.
	 */
	@Override
	public boolean handleCustomObjectMessages(HttpServletResponse resp, int playerID, String playerName,
			Object theMessage, boolean useXstream) {
		
		boolean gameMove = false;
		int thisGameID;
		
		if(((Object[])theMessage)[0].equals("Melds")) {
			thisGameID = (Integer)(((Object[]) theMessage)[1]);

			// Converted before the try, so a payload of the wrong shape throws out of this method
			// without a reply; element 2 is the meld grid and element 3 the hand.
			SequenceCard[] playerHand = extractCardArray(((Object[])theMessage)[3]);
			MeldCard[][] playedMelds = extract2DMeldCardArray(((Object[])theMessage)[2]);
			Object[] handResponse = null;
			Object[] savedHandResponse = null;
			PinochleGameSummary gameUpdate = null;
			PinochleGameSummary savedGameUpdate = null;
			Object[] nextToPlay = null;
			Object[] savedNextToPlay = null;
			PinochleGame savedGame = null;
			ActivePlayer thisPlayer = null;
			ActivePlayer nextPlayer = null;
			
			printMessageLog(playerID, playerName, "Starting Melds game: " + thisGameID);

			try {
				savedGame = (PinochleGame)dbHelper.getGame(thisGameID);
				thisPlayer = savedGame.getActivePlayer(playerID);
				if(thisPlayer!=null) {
					try {
						savedGameUpdate = savedGame.getGameSummary();
						savedHandResponse = new Object[] {thisGameID, thisPlayer.getHand()};
						savedGameUpdate.setHand(thisPlayer.getHand());
						nextPlayer = savedGame.getNextToPlay();	
						savedNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
						// saveMelds receives both the meld grid and the hand the client sent.
						savedGame.saveMelds(playedMelds,thisPlayer,playerHand);
						gameUpdate = savedGame.getGameSummary();
						if(savedGame.getGameStatus()!=GameStatus.FINISHED) {
							handResponse = new Object[] {thisGameID, thisPlayer.getHand()};
							gameUpdate.setHand(thisPlayer.getHand());
							nextPlayer = savedGame.getNextToPlay();	
							nextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};						
						} else {
							try {
								int winningTeam = 1;
								int[] pointsWon = gameUpdate.getPointsWon();
								int topScore = pointsWon[1];
								for(int w = 2; w<=3; w++) {
									if(pointsWon[w]>topScore) {
										winningTeam = w;
										topScore = pointsWon[w];
									}
								}
								// Unlike playMove, the opponent is found from the post-action
								// summary, and only once the game has finished.
								int opponentID;
								if(gameUpdate.getOwnerID()==playerID) {
									opponentID = gameUpdate.getPlayers().get(1).getPlayerID();
								} else {
									opponentID = gameUpdate.getPlayers().get(0).getPlayerID();
								}
								int myResult = IGameOver.LOSE;
								int opponentResult = IGameOver.WIN;
								int myTeam = thisPlayer.getTeam();
								if(myTeam == winningTeam) {
									myResult = IGameOver.WIN;
									opponentResult = IGameOver.LOSE;
								}
								dbHelper.updateRatings(playerID, opponentID, myResult, opponentResult);
							}catch(Exception e) {
								e.printStackTrace();								
							}						
						}
					} catch(Exception e) {
						// A rejected action is not saved: the stored game goes back.
						e.printStackTrace();
						sendToOne(resp, new Object[] {gameReply(playerID, thisGameID)}, useXstream);
						return true;
					}
				}
				try {				
					if(dbHelper.saveGame(thisGameID, savedGame)) {
						sendToOne(resp, new Object[] {gameUpdate, handResponse, nextToPlay}, useXstream);
					} else {
						sendToOne(resp, new Object[] {savedGameUpdate, savedHandResponse, savedNextToPlay}, useXstream);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendToOne(resp, new Object[] {savedGameUpdate, savedHandResponse, savedNextToPlay}, useXstream);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				sendToOne(resp, new Object[] {"GameNotFound"}, useXstream);
			}	
			gameMove = true;
		} else if(((Object[])theMessage)[0].equals("Pass")) {
			thisGameID = (Integer)(((Object[]) theMessage)[1]);
			// Same two-ID logging as in playMove.
			if(playerID == 1794 || playerID == 2494) {
				try {
					printMessageLog(playerID, playerName, "Pass button clicked: " + thisGameID);
				} catch(Exception e) {
					printMessageLog(playerID, playerName, "Failed to print debug data: " + thisGameID);
				}
			}
			Object[] handResponse = null;
			Object[] savedHandResponse = null;
			PinochleGameSummary gameUpdate = null;
			PinochleGameSummary savedGameUpdate = null;
			Object[] nextToPlay = null;
			Object[] savedNextToPlay = null;
			PinochleGame savedGame = null;
			ActivePlayer thisPlayer = null;
			ActivePlayer nextPlayer = null;
			try {
				savedGame = (PinochleGame)dbHelper.getGame(thisGameID);
				thisPlayer = savedGame.getActivePlayer(playerID);
				// There is no inner catch here, so an exception from pass() reaches the outer
				// handler and the reply is GameNotFound, with nothing saved.
				if(thisPlayer!=null) {
						savedGameUpdate = savedGame.getGameSummary();
						savedHandResponse = new Object[] {thisGameID, thisPlayer.getHand()};
						savedGameUpdate.setHand(thisPlayer.getHand());
						nextPlayer = savedGame.getNextToPlay();	
						savedNextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
						savedGame.pass(thisPlayer);
						gameUpdate = savedGame.getGameSummary();
						// Unlike melds and card plays, no finished check or rating update follows
						// a pass.
						handResponse = new Object[] {thisGameID, thisPlayer.getHand()};
						gameUpdate.setHand(thisPlayer.getHand());
						nextPlayer = savedGame.getNextToPlay();	
						nextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
	
				}
				try {
					if(dbHelper.saveGame(thisGameID, savedGame)) {
						sendToOne(resp, new Object[] {gameUpdate, handResponse, nextToPlay}, useXstream);
					} else {
						sendToOne(resp, new Object[] {savedGameUpdate, savedHandResponse, savedNextToPlay}, useXstream);
					}
				} catch(Exception e) {
					e.printStackTrace();
					sendToOne(resp, new Object[] {savedGameUpdate, savedHandResponse, savedNextToPlay}, useXstream);
				}

			} catch(Exception e) {
				sendToOne(resp, new Object[] {"GameNotFound"}, useXstream);
			}
			gameMove = true;
			System.out.println("Pass handled");
		} else if(((Object[])theMessage)[0].equals("DixExchange")) {
			// Elements 2 to 5 carry the card to exchange, its hand position, and the meld column
			// and row, in that order.
			thisGameID = (Integer)(((Object[]) theMessage)[1]);
			SequenceCard exchangeCard = (SequenceCard)((Object[]) theMessage)[2];
			int cardPosition = (Integer)((Object[]) theMessage)[3];
			int meldCol = (Integer)((Object[]) theMessage)[4];
			int meldRow = (Integer)((Object[]) theMessage)[5];
			try {
				PinochleGame savedGame = (PinochleGame)dbHelper.getGame(thisGameID);
				GameSummary gameUpdate=null;
				Object[] handResponse=null;
				Object[] nextToPlay=null;
				ActivePlayer nextPlayer;
				ActivePlayer thisPlayer = savedGame.getActivePlayer(playerID);
				if(playerID == 1794 || playerID == 2494) {
					try {
						printMessageLog(playerID, playerName, "Attempting DixExchange game: " + thisGameID);
						printMessageLog(playerID, playerName, "Exchanged card: " + exchangeCard.toString());
					} catch(Exception e) {
						printMessageLog(playerID, playerName, "Failed to print debug data: " + thisGameID);
					} //Remove DEBUG CODE
				}
				if(thisPlayer!=null) {
					savedGame.dixExchange(thisPlayer, exchangeCard, cardPosition, meldCol, meldRow);
					gameUpdate = savedGame.getGameSummary();
					handResponse = new Object[] {thisGameID, thisPlayer.getHand()};
					gameUpdate.setHand(thisPlayer.getHand());
					nextPlayer = savedGame.getNextToPlay();	
					nextToPlay = new Object[] {"NextToPlay", thisGameID, nextPlayer};
				}
				try {
					// No pre-action state is captured for this tag, so a failed or throwing save
					// replies with an error string instead.
					if(dbHelper.saveGame(thisGameID, savedGame)) {
						sendToOne(resp, new Object[] {gameUpdate, handResponse, nextToPlay}, useXstream);
					} else {
						sendToOne(resp, new Object[] {"Failed to swap dix"}, useXstream);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendToOne(resp, new Object[] {"Failed to swap dix"}, useXstream);
				}

			
				} catch(Exception e) {
					// An exception from dixExchange also lands here, so a rejected exchange is
					// reported as GameNotFound.
					sendToOne(resp, new Object[] {"GameNotFound"}, useXstream);
				}
				gameMove = true;
				System.out.println("Dix exchange handled");
		}		
		return gameMove;
		
	}


	/**
	 * True only when this player's team has strictly more points than every other index from 0 to
	 * 3; e.g. points 0, 150, 150, 0 with team 1 give false. pointsWon must hold at least four
	 * entries.
	 */
	@Override
	public boolean checkWinning(ActivePlayer thisPlayer, SequenceGame savedGame) {
		PinochleGame pGame = (PinochleGame)savedGame;
		boolean iAmWinning = true;
		int myTeam = thisPlayer.getTeam();
		int myPoints = pGame.pointsWon[myTeam];
		for(int w = 0; w<=3; w++) {
			if(w != myTeam) {
				if(pGame.pointsWon[w]>=myPoints) {
					iAmWinning = false;
				}
			}
		}
		System.out.println("i Am winning: " + iAmWinning);
		return iAmWinning;
	}
	
	/**
	 * Retypes the deserialized array as SequenceCard[]; an element of another type raises
	 * ArrayStoreException.
	 */
	private SequenceCard[] extractCardArray(Object data) {
		Object[] xStreamArray = ((Object[]) data);
		return Arrays.copyOf(xStreamArray, xStreamArray.length, SequenceCard[].class);
	}

	/**
	 * Fills a fixed 12 by 5 grid, dropping extra rows or columns and leaving nulls where the input
	 * is short. For example, 3 rows of 2 fill cells [0..2][0..1] and leave the other 54 null. A
	 * row that is not an Object[] raises ArrayStoreException, and a cell that is not a MeldCard
	 * raises ClassCastException.
	 */
	private MeldCard[][] extract2DMeldCardArray(Object data) {
		Object[] xStreamArray = ((Object[]) data);
		Object[][] xStreamArray2d = Arrays.copyOf(xStreamArray, xStreamArray.length, Object[][].class);
		int[] dimensions = {12,5};
		MeldCard[][] newMeldArray = ((MeldCard[][]) Array.newInstance(MeldCard.class, dimensions));
		int rows = Math.min(xStreamArray2d.length, newMeldArray.length);
		for(int c = 0; c < rows; c++) {
			int cols = Math.min(xStreamArray2d[c].length, newMeldArray[c].length);
			for(int m = 0; m < cols; m++) {
				newMeldArray[c][m] = (MeldCard)xStreamArray2d[c][m];
			}
		}
		return newMeldArray;
	}	
}
