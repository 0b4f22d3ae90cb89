package com.galdarex.pinochle.server;

import com.belrera.common.ActivePlayer;
import com.belrera.common.CardPlay;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.Hand;
import com.belrera.common.SequenceCard;
import com.belrera.server.SequenceGame;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * PinochleGame is a class that extends SequenceGame and implements the
 * "server-side code" for pinochle, i.e. the game logic of the game.
 */
public class PinochleGame extends SequenceGame {
	
// Constants for use with this implementation:
	private static final int TRICKS_IN_PHASE_1 = 12;
	private static final int TRICKS_IN_PHASE_2 = 12;
	private static final long serialVersionUID = 1L;
	
// Class members:
	protected int tricksPlayed = 0;
	protected SequenceCard lastCardPlayed = null;
	protected SequenceCard[] lastTrick = new SequenceCard[4];
	protected SequenceCard[] currentTrick = new SequenceCard[4];
	protected MeldCard[][][] melds;
	protected int trumpSuit;
	protected int trumpValue;
	protected int trumpInstance;
	protected SequenceCard trumpCard;
	protected MeldCard trumpAsMeldCard;
	protected int valuationScale;
	protected int currentPhase;
	protected int currentSubPhase;
	protected int[] pointsWon;
	protected int newMeldCol;
	private int currentMeldSize;
	private int lastTrickWinningTeam;
	private boolean dixPlayed;
	private boolean scorePhase1;   // set to true to score tricks in phase 1, false to not score
	private boolean multipleHands;  // set to true to continue in the same game once someone has won a hand, false to end the game

	/**
	 *  Getter method for the last card played.
	 * @return the last card that was played for the round.
	 */
	public final SequenceCard getLastCardPlayed() {
		return lastCardPlayed;
	}

	/**
	 * This is the single constructor for the class.
	 * 
	 * @param gameID
	 * @param creationDate
	 * @param ownerEmail
	 * @param ownerName
	 * @param ownerID
	 * @param gameStatus
	 */
	public PinochleGame(int gameID, Date creationDate, String ownerEmail,
			String ownerName, int ownerID, GameStatus gameStatus) {
		super(gameID, creationDate, ownerEmail, ownerName, ownerID, gameStatus);

		// initialize the member data values for the newly-created Pinochle game...

		int[] arraySize = {4,12,5};//4 teams, with 12 possible row melds, and 5 possible column melds for each team
		melds = (MeldCard[][][]) Array.newInstance(MeldCard.class, arraySize);
		valuationScale = Scoring.STREAMLINED; // selects how card values are scored in tricks
		currentPhase = 1; // indicates which phase is currently in play
		currentSubPhase = 1; // indicates which part of the phase is still in play
		lastTrickWinningTeam = 0; // needed for redeals
		dixPlayed = false;
		scorePhase1 = true;  // set to true to score tricks in phase 1, false to not score
		multipleHands = false;  // set to true to continue in the same game once someone has won a hand, false to end the game

	}
	
	/**
	 * @param gameRequest the request holding the game parameters
	 */
	public void setGameParameters(GameRequest gameRequest) {

		if ( gameRequest.getGameParameters()[0].equals("Auto") ) {
			autoPlayers = true;
			maxPlayers = 12;
			// set up the available teams array
			availableTeams = new int[] {0,4,4,4};
		}
		else {

			numberOfTeams = Integer.parseInt( (String)gameRequest.getGameParameters()[0] );
			playersPerTeam = Integer.parseInt( (String)gameRequest.getGameParameters()[1] );
			maxPlayers = numberOfTeams * playersPerTeam;
							
			// set up the available teams array based on the game parameters
			availableTeams = new int[] {0,playersPerTeam,playersPerTeam,0};
			if ( numberOfTeams >= 3 )
				availableTeams[3] = playersPerTeam;
		}

		scorePhase1 = Integer.parseInt( (String)gameRequest.getGameParameters()[4] ) == 1;  // set to true to score tricks in phase 1, false to not score
		multipleHands = Integer.parseInt( (String)gameRequest.getGameParameters()[5] ) == 1;  // set to true to continue in the same game once someone has won a hand, false to end the game

		valuationScale = Scoring.STREAMLINED;

		// set up the creator and record that someone has joined the game
		addPlayer(ownerID,ownerEmail,ownerName,BLUE_TEAM);

		tricksPlayed = 0;
		lastTrickWinningTeam = 0;
		pointsWon = new int[4];
		for (int i=0; i<=3; i++) {
			pointsWon[i] = 0;
		}
		for (int i=0; i<=3; i++) {
			lastTrick[i] = null;
			currentTrick[i] = null;
		}

	}
	
	/**
	 * Starts the game.
	 * return true  if the game is started, false if not
	 */
	public boolean startGame() {
		boolean started = false;
		
		if ( players.size() == 2 )  {	
			handSize = 12;  // this needs to be set before the hand is dealt - it sets the hand size
			int dealer = 0; //initial default dealer will be Player 1
			dealHand(dealer);
			started = true;
		}
		
		return started;
	}
	
	/**
	 * Deals a new hand to every player, flips the trump card and gives the
	 * first turn to the player who is not the dealer.
	 */
	protected void dealHand(int dealer) {
		// this is where we do the work of setting up the game for the first hand
		deck = new PinochleDeck();
		deck.shuffle();
		for (int i=1; i<= handSize; i++) {
			for (int p=0; p<players.size(); p++) {
				if (p != dealer)
					players.get(p).addCard(deck.dealCard(null));
			}
			players.get(dealer).addCard(deck.dealCard(null));
		}
		
		try {
			// after players receive their hands, flip the trump
			
			trumpCard = deck.dealCard(null);
			trumpSuit = trumpCard.getSuit();
			trumpValue = trumpCard.getValue();
			trumpInstance = trumpCard.getInstance();
			trumpAsMeldCard = new MeldCard(trumpValue,trumpSuit,trumpInstance,0,0);

			if (trumpValue == 9) { // if the trump is dix, the opposing team to the dealer gets 10 points
				if (dealer == 0)
					pointsWon[1] += Scoring.TRUMP_IS_DIX;
				else if (dealer == 1)
					pointsWon[2] += Scoring.TRUMP_IS_DIX;
			}

		} 
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (dealer == 0)
			nextToPlay = 1; //the player who is not the dealer goes first
		else if (dealer == 1)
			nextToPlay = 0;
		gameStatus = GameStatus.ACTIVE;
	}
	
	public PinochleGameSummary getGameSummary() {
		return new PinochleGameSummary(gameID,gameDate,
				ownerEmail,ownerName,ownerID,toString(),gameStatus,
				players,autoPlayers,availableTeams,nextToPlay,
				trumpCard,pointsWon,currentPhase,currentSubPhase,
				lastTrick,lastTrickWinningTeam,tricksPlayed,
				melds,lastCardPlayed);
	}
	
	public int checkSequence(int team, int col, int row) {
		// has no use in Pinochle
		return 0;
	}
	
	public void playTrickCard(CardPlay move, ActivePlayer player) {

		// don't try to make a move when it is not your turn or if the game is completed
		if ( player.equals( players.get(nextToPlay) ) && gameStatus.equals(GameStatus.ACTIVE) ) {
			gameDate = new Date();
			if (currentPhase == 1 && currentSubPhase == 3)
				currentSubPhase = 1; //resets the subphase back to where it was after phase 1
			int myTeam = player.getTeam();
			int firstPlayer = 1; // team that led the trick
			if (myTeam == 1) {
				if (currentTrick[2] != null)
					firstPlayer = 2; // the other team played first in the trick
			}
			else if (myTeam == 2) {
				if (currentTrick[1] != null)
					firstPlayer = 1; // the other team played first in the trick
				else
					firstPlayer = 2;
			}
			lastCardPlayed = move.getCardPlayed();
			currentTrick[myTeam] = lastCardPlayed;	
			//add to the melds if player passed meld cards in
			if (move.getCardPosition() == -1) {
				melds[myTeam] = move.getExistingMelds();
			}
			else {
				SequenceCard card = player.getHand().getCard(move.getCardPosition());
				player.discard(card); // add card to player's discard pile before removing
				// remember the team's last discard so clients can show the last card played
				lastTeamDiscard[player.getTeam()] = card; 
				player.removeCard(move.getCardPosition());
			}

			if ( currentTrick[1] != null && currentTrick[2] != null ) {

				lastTrickWinningTeam = checkTrickWinner(firstPlayer);
				if (currentPhase == 2 || (currentPhase == 1 && scorePhase1))  {
					pointsWon[lastTrickWinningTeam] += calculateTrickScore(currentTrick);
				}
				tricksPlayed += 1;

				if (tricksPlayed == TRICKS_IN_PHASE_1*2)
				{// this is the last trick in pinochle
					pointsWon[lastTrickWinningTeam] += Scoring.LAST_TRICK_PHASE_2;
				}

				if (pointsWon[lastTrickWinningTeam]>=Scoring.SCORE_TO_WIN) {
					gameStatus = GameStatus.FINISHED;
				}

				if (tricksPlayed >= TRICKS_IN_PHASE_1*2) {

					if (multipleHands && gameStatus != GameStatus.FINISHED) {  // continue with another hand on the same game
						reDeal(lastTrickWinningTeam);
						return;
					}
					else {  // end the game
						gameStatus = GameStatus.FINISHED;
					}
				}
				
				if (gameStatus != GameStatus.FINISHED) {  // don't go to the next player if the game is finished
					
					if (currentPhase == 1) {
						currentSubPhase = 2;
					}
					if (currentPhase == 2) {
						if (currentSubPhase == 1)
							currentSubPhase = 2;
						else
							currentSubPhase = 1;
					}
					if (myTeam != lastTrickWinningTeam) {
						nextPlayer();
					}
				}
				lastTrick[1] = currentTrick[1];
				lastTrick[2] = currentTrick[2];
				lastCardPlayed = null;
				Arrays.fill(currentTrick, null);
			}
			else {
				if (currentPhase == 2) {
					currentSubPhase = 1;
				}
				nextPlayer();
			}
		}
	} // end playTrickCard (CardPlay move, ActivePlayer player) method	
	
	protected void reDeal(int lastWinner) {

		int dealer;
		if (lastWinner == 2)
			dealer = 1;
		else
			dealer = 0;
		currentPhase = 1;
		currentSubPhase = 1;
		tricksPlayed = 0;
		lastTrickWinningTeam = 0;
		lastTrick[1] = currentTrick[1];
		lastTrick[2] = currentTrick[2];
		lastCardPlayed = null;
		Arrays.fill(currentTrick, null);
		dealHand(dealer);
	}
	
	protected int checkTrickWinner(int firstPlayer) {
		// the team that led wins unless beaten by trump or a higher card of the same suit
		if (!currentTrick[1].equals(currentTrick[2])) { // if the cards are the same then the players tied, else:
			if (currentTrick[1].getSuit() == trumpSuit && currentTrick[2].getSuit() != trumpSuit)
				firstPlayer = 1;
			else if (currentTrick[2].getSuit() == trumpSuit && currentTrick[1].getSuit() != trumpSuit)
				firstPlayer = 2;
			else if (currentTrick[1].getSuit() == currentTrick[2].getSuit()) { //if both match the lead suit
				if ( getRank(currentTrick[1].getValue()) > getRank(currentTrick[2].getValue()) )// then whoever has the higher rank
					firstPlayer = 1;
				else
					firstPlayer = 2;
			}
		}
		return firstPlayer;
	}
	
	protected int calculateTrickScore(SequenceCard[] trick) {
		int score = 0;
		for ( SequenceCard card : trick ) {
			if (card != null)  // will be null when only one card has been played, for example
				score += Scoring.getCardScore(valuationScale, card.getValue());
		}
		return score;
	}
	
	protected int calculateMeldScore(MeldCard[] cols, int team) {
		int score = 0;
		int currentMeldClass = 0;
		dixPlayed = false;
		ArrayList<MeldCard> currentMeld = new ArrayList<MeldCard>();
    	for (int r = 0; r <= 4; r++) {
			if (cols[r] != null)
				currentMeld.add(cols[r]);
		}
    	currentMeldSize = currentMeld.size();
		if (currentMeldSize == 5) { //flush
			score += Scoring.FLUSH;
			currentMeldClass = MeldCard.CLASS_A;
		}
		if (currentMeldSize == 4) { //around
			SequenceCard aroundCard = currentMeld.get(0);
			int aroundValue = aroundCard.getValue();
			score += Scoring.getAroundScore(aroundValue);
			currentMeldClass = MeldCard.CLASS_B;
		}
		if (currentMeldSize == 2) { //royals or pinochle
			if (  ((currentMeld.get(0).getValue() == 12 && currentMeld.get(1).getValue() == 13)
					  || (currentMeld.get(0).getValue() == 13 && currentMeld.get(1).getValue() == 12))
					  && (currentMeld.get(0).getSuit() == currentMeld.get(1).getSuit()))
			{ //marriage
				score += Scoring.MARRIAGE;
				currentMeldClass = MeldCard.CLASS_A;
				if ((currentMeld.get(0)).getSuit() == trumpSuit) { //royale if trump
					score += Scoring.ROYAL;
				}
			}
			if ((currentMeld.get(0).getValue() == 12 && currentMeld.get(0).getSuit() == 0
					&& currentMeld.get(1).getValue() == 11 && currentMeld.get(1).getSuit() == 2)
					|| (currentMeld.get(1).getValue() == 12 && currentMeld.get(1).getSuit() == 0
					&& currentMeld.get(0).getValue() == 11 && currentMeld.get(0).getSuit() == 2)) //pinochle
			{ 
				score += Scoring.PINOCHLE;
				currentMeldClass = MeldCard.CLASS_C;
			}
		}
		if (currentMeldSize == 1) { //dix
			score += Scoring.TRUMP_IS_DIX;
			currentMeldClass = MeldCard.CLASS_A;
			dixPlayed = true;
		}
		for (MeldCard card: melds[team][newMeldCol]) {
			if (card != null) {
				card.setMeldClass(currentMeldClass); 
				card.setMeldScore(score); 
			}
		}
		return score;
	}
	
	public static int getRank(int value) {
		int rank;
		switch(value) {
		case 1: //Ace
			rank = 5;
			break;
		case 10: //Ten
			rank = 4;
			break;
		case 11: //Jack
			rank = 1;
			break;
		case 12: //Queen
			rank = 2;
			break;
		case 13: //King
			rank = 3;
			break;
		default:
			rank = 0;
		}
		return rank;
		
	}
	public void saveMelds(MeldCard[][] meldCols, ActivePlayer player, SequenceCard[] cards) {
		int myTeam;
		if ( player.equals( players.get(nextToPlay) ) && gameStatus.equals(GameStatus.ACTIVE) ) {
			gameDate = new Date();
			myTeam = player.getTeam();
			newMeldCol = 0;
	    	for (int c = 11; c >= 0; c--) {
				if (meldCols[c][0] != null) {
					newMeldCol = c;
					break;
				}
			}
			melds[myTeam] = meldCols; //saves meld array to memory for later use
		    pointsWon[myTeam] += calculateMeldScore(meldCols[newMeldCol],myTeam); //passes team so the meld cards can be scored
		    compressMelds(myTeam);
		    player.setHand(new Hand());
		    for (SequenceCard card : cards) {
		    	if (card != null)
		    		player.addCard(card);
		    }
		    try {
		    	scoreAndDraw(player,myTeam);
				System.out.println("scoreAndDraw success.");
		    } catch (Exception e) {
				System.out.println("scoreAndDraw method failed.");
				throw e;
		    }
		}
	}
	
	public void pass(ActivePlayer player) {
		
		if ( player.equals( getNextToPlay() ) ) {
			dixPlayed = false;
			gameDate = new Date();
			if (currentPhase == 1) {
				
				int myTeam = player.getTeam();
			    try {
			    	scoreAndDraw(player,myTeam);
					System.out.println("scoreAndDraw success.");
			    } catch (Exception e) {
					System.out.println("scoreAndDraw method failed.");
			    }
			}
		}
		else {
			System.out.println("Player other than current player tried to call PinochleGame.pass()");
		}
	}
	
	//draws a card for each player; once the deck is empty, the last cards go to the players' available melds
	protected void scoreAndDraw(ActivePlayer player, int myTeam) {
		SequenceCard card;
		MeldCard dealtCard; 
		int team;
		if (pointsWon[myTeam] >= Scoring.SCORE_TO_WIN) {
	    	gameStatus = GameStatus.FINISHED;
	    }
	    else if (!dixPlayed) {
			card = deck.dealCard(null);
			dealtCard = new MeldCard(card.getValue(),card.getSuit(),card.getInstance(),0,0);
			if (deck.cardsLeft() == 0) { // if there aren't any cards left, add the drawn card to available melds
		    	for (int c = 0; c <= 11; c++) {
					for (int r = 0; r <= 3; r++) { // row stops at 3 because r+1 is also checked
						if (melds[myTeam][c][r] == null) { //look for two free rows
							if (melds[myTeam][c][r+1] == null) {
								melds[myTeam][c][r+1] = dealtCard;
								c = 12; //breaks out of column loop
								break;
							}
						}
					}
				}
			}
			else {
				currentSubPhase = 3; // to show when one card has been drawn after a meld
				player.addCard(dealtCard);
			}
			nextPlayer(); //now the other player needs to draw or exchange cards
			team = getNextToPlay().getTeam();
			
			if (deck.cardsLeft() == 0) { // if there aren't any cards left, add trump card to available melds
		    	for (int c = 0; c <= 11; c++) {
					for (int r = 0; r <= 3; r++) { // row stops at 3 because r+1 is also checked
						if (melds[team][c][r] == null) { //look for two free rows
							if (melds[team][c][r+1] == null) {
								melds[team][c][r+1] = trumpAsMeldCard;
								c = 12; //breaks out of column loop
								break;
							}
						}
					}
				}
				currentPhase = 2;
				currentSubPhase = 2; // phase 2 starts once the deck is empty
			}
			else {
				currentSubPhase = 3; // to show when one card has been drawn after a meld
				players.get(nextToPlay).addCard(deck.dealCard(null));
			}
			nextPlayer(); //now the other player needs to draw
		}
	}
	
	protected void dixExchange(ActivePlayer player, SequenceCard playerCard, int cardPosition, int col, int row) {
		int myTeam;
		if ( player.equals( players.get(nextToPlay) ) && gameStatus.equals(GameStatus.ACTIVE) ) {
			myTeam = player.getTeam();
			if (cardPosition == -1) {
				melds[myTeam][col][row] = trumpAsMeldCard;
			}
			else {
				player.removeCard(cardPosition);
				player.addCard(trumpCard);
			}
			trumpCard = playerCard;
			trumpSuit = trumpCard.getSuit();
			trumpValue = trumpCard.getValue();
			trumpInstance = trumpCard.getInstance();
			trumpAsMeldCard = new MeldCard(trumpValue,trumpSuit,trumpInstance,0,0);
		}
	}
	
	protected void compressMelds(int myTeam) {
		if (newMeldCol > 0) { // no need to compress melds if there is only one
		
			int firstColUsed = 0;
			boolean needToCompress = false;
			int currentCount;
			int startingEndIndex = 0;
	        //looks for an earlier column with "currentMeldSize" consecutive free rows
			for (int c = 0; c < newMeldCol; c++) {
				currentCount = 0;
	    		if ( c != newMeldCol ) { //skip the meld that has been added by player
		    		for (int r = 0; r <= 4; r++) {
						if (melds[myTeam][c][r] == null) {
							currentCount += 1;
							if (currentCount >= currentMeldSize) {
								startingEndIndex = r;
								firstColUsed = c;
								needToCompress = true;
								break;
							}
						}
						else {
							currentCount = 0;
						}
					}
					if (currentCount >= currentMeldSize) {
						break;
					}
	    		}
			}
			if (needToCompress) {
				int j = startingEndIndex;
				for (int i = currentMeldSize-1; i >= 0; i--) {
					melds[myTeam][firstColUsed][j] = melds[myTeam][newMeldCol][i];
					melds[myTeam][newMeldCol][i] = null;
					j = j - 1;
				}
			}
		}
	}
}
