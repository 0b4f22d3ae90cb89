/*
 * Holds one board game's server state: a 10x10 grid of team chips, the players in join order, a
 * deck, and per-team sequence counts for up to three teams. Calls must come in order.
 * setGameParameters creates the team-place and sequence arrays that addPlayer and makeMove index.
 * startGame creates the deck and sets the ACTIVE status that draw, deadCardSwap and makeMove rely
 * on. Each accepted move marks or clears a square, scores new five-square lines through
 * checkSequence, and passes the turn on through nextPlayer, which also sets which player may draw.
 */
package com.belrera.server;

import com.belrera.common.ActivePlayer;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.SequenceCard;
import com.belrera.common.SequenceMove;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SequenceGame implements Serializable {

	private static final long serialVersionUID = 4184849267804806097L;

	/**
	 * Team numbers index every per-team array, each sized 4, and are the values stored in chips
	 * and sequences; NO_TEAM (0) is the value of an empty square.
	 */
	public static final int NO_TEAM = 0;
	public static final int BLUE_TEAM = 1;
	public static final int GREEN_TEAM = 2;
	public static final int RED_TEAM = 3;
	
	protected int gameID;
	/**
	 * Set at creation and overwritten with the current time by pass, makeMove, endGame and
	 * archiveGame, so it records the latest change; toString prints it.
	 */
	protected Date gameDate;
	protected String ownerEmail;
	protected String ownerName;
	protected int ownerID;
	protected GameStatus gameStatus;
	protected ArrayList<ActivePlayer> players;
	/**
	 * The first index is the c and the second the r that makeMove passes to checkSequence; each
	 * cell holds a team number.
	 */
	protected int[][] chips;
	
	protected SequenceCard[] lastTeamDiscard;
	
	protected int numberOfTeams = 3;
	protected int playersPerTeam = 1;  //only set to greater than 1 in team games
	protected int maxPlayers = 3;
	protected int[] availableTeams;  //used to determine how many "slots" are still open for each team
	protected String drawMethod;
	/**
	 * Because it is transient, it is not serialized with the game; toString builds its own
	 * formatter instead.
	 */
	protected transient DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
	
	public SequenceGame(int id, Date date, String email, String name, int uid, GameStatus status) {
		gameID = id;
		gameDate = date;
		ownerEmail = email;
		ownerName = name;
		ownerID = uid;
		gameStatus = status;
		players = new ArrayList<ActivePlayer>();
		lastTeamDiscard = new SequenceCard[4];
		chips = new int[10][10];
		// Stays {-1, -1} until makeMove records the first played square.
		lastMove = new int[] {-1, -1};
		sequences = new int[10][10];
		sequenceLines = new ArrayList<int[]>();
	}
	
	/**
	 * Both arrays are created only in setGameParameters, which must run before makeMove updates
	 * them.
	 */
	protected int[] sequencesNeeded;
	protected int[] sequencesWon;
	
	
	public int getGameID() {
		return gameID;
	}
	
	public void setGameStatus(GameStatus st) {
		gameStatus = st;
	}

	public GameStatus getGameStatus() {
		return gameStatus;
	}
	
	/**
	 * Reads four parameters: [0] is "Auto" or a team count, [1] is players per team, [2] is a
	 * pass-timer choice and [3] is the draw method. For example, "2", "3", "0", "Manual" gives six
	 * places: three each for blue and green and none for red. The owner takes one blue place, and
	 * two sequences are needed to win.
	 */
	public void setGameParameters(GameRequest g) {
		
		// Auto mode opens four places on each of three teams; numberOfTeams keeps its default of
		// 3.
		if(g.getGameParameters()[0].equals("Auto")) {
			autoPlayers = true;
			maxPlayers = 12;
			availableTeams = new int[4];
			availableTeams[BLUE_TEAM] = 4;
			availableTeams[GREEN_TEAM] = 4;
			availableTeams[RED_TEAM] = 4;
		} else {
			numberOfTeams = Integer.parseInt((String)g.getGameParameters()[0]);
			playersPerTeam = Integer.parseInt((String)g.getGameParameters()[1]);
			maxPlayers = numberOfTeams * playersPerTeam;
			availableTeams = new int[4];
			availableTeams[BLUE_TEAM] = playersPerTeam;
			availableTeams[GREEN_TEAM] = playersPerTeam;
			// With two teams, red keeps zero places, so addPlayer refuses red players.
			if(numberOfTeams>=3) {
				availableTeams[RED_TEAM] = playersPerTeam;
			}
		}
		
		// The owner is added first, so the owner is index 0 in players.
		addPlayer(ownerID, ownerEmail, ownerName, BLUE_TEAM);
		
		// Any value other than "0" turns autoPass on; only "10" lowers passTimer from its default
		// 86400 to 600.
		if(!g.getGameParameters()[2].equals("0")) {
			autoPass = true;
			if(g.getGameParameters()[2].equals("10")) {
				passTimer = 600;
			}
		}
		
		drawMethod = (String) g.getGameParameters()[3];
		drawManual = drawMethod.equals("Manual");
		
		// Exactly two teams need two sequences; three teams, and Auto mode, need one.
		int winningSequences = 1;
		if(numberOfTeams==2) {
			winningSequences = 2;
		}
		sequencesNeeded = new int[4];
		sequencesWon = new int[4];
		for(int a=0; a<=3; a++) {
			sequencesNeeded[a] = winningSequences;
			sequencesWon[a] = 0;
		}

	}

	/**
	 * Returns false for an ID already present, when the game is full, or when the team has no
	 * place left. Team 0 is always refused because its slot is never filled. Needs
	 * setGameParameters to run first, since availableTeams is created there.
	 */
	public boolean addPlayer(int ID, String eml, String name, int team) {
		boolean result = false;
		
		for(ActivePlayer p : players) {
			if(p.getPlayerID()==ID) {
				return result;
			} 
		}
		
		if(players.size()<maxPlayers && availableTeams[team]>0) {
			players.add(new ActivePlayer(ID, eml, name, team));
			availableTeams[team] = availableTeams[team] - 1;
			result = true;
		} else {
			System.out.println("Too many total players or too many players for the team.");
		}
		return result;
	}
	
	public void discard(SequenceCard c, int team) {
		lastTeamDiscard[team] = c;
	}
	
	protected boolean autoPlayers = false;
	/**
	 * True only once every place up to maxPlayers is taken; startGame still applies its own count
	 * and balance checks.
	 */
	public boolean canStartAutomatically() {
		if(players.size()==maxPlayers) {
			return true;
		} else {
			return false;
		}
	}
	
	protected SequenceDeck deck;
	protected int handSize;
	protected int nextToPlay = 1;
	
	public boolean startGame() {
		boolean result = false;
		
		int aPlayers = players.size();
		// Only 2, 3, 4, 6, 8, 9, 10 and 12 pass, the counts that split evenly into two or three
		// teams.
		if(aPlayers<2 || aPlayers>12 || aPlayers==5 || aPlayers==7 || aPlayers==11) {
			System.out.println("Invalid player count - must be divisible by 2 or 3");
			result = false;
		} else {
			autoPlayers = true;
			// The remaining places must show balanced teams: blue and green equal with red at 4,
			// blue and red equal with green at 4, or all three equal. Example: in Auto mode with
			// three blue and three green players the places are 1, 1, 4, so six players start with
			// five cards each. Two blue and one green (2, 3, 4) fail, and false is returned.
			int aBlues = availableTeams[BLUE_TEAM];
			if(	(availableTeams[GREEN_TEAM]==aBlues && availableTeams[RED_TEAM]==4)
				||
				(availableTeams[RED_TEAM]==aBlues && availableTeams[GREEN_TEAM]==4)
				||
				(availableTeams[GREEN_TEAM]==aBlues && availableTeams[RED_TEAM]==aBlues)
				)
			{
				switch(aPlayers) {
				case 2:
					handSize = 7;
					break;
				case 3:
					handSize = 6;
					break;
				case 4:
					handSize = 6;
					break;
				case 6:
					handSize = 5;
					break;
				case 8:
					handSize = 4;
					break;
				case 9:
					handSize = 4;
					break;
				case 10:
					handSize = 3;
					break;
				case 12:
					handSize = 3;
					break;
				default:
					handSize = 7;
				}
				deck = new SequenceDeck();
				deck.shuffle();
				// Each round deals to indices 1 onward and then to index 0, so the owner gets the
				// last card of every round; index 1 moves first.
				for(int i=1; i<=handSize; i++) {
					for(int p=1; p<players.size(); p++) {
						players.get(p).addCard(deck.dealCard(null));
					}
					players.get(0).addCard(deck.dealCard(null));
				}
				
				nextToPlay = 1;
				
				gameStatus = GameStatus.ACTIVE;
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Always returns true after marking the game canceled; archiveGame does the same with
	 * ARCHIVED.
	 */
	public boolean endGame() {
		boolean endSuccess = false;
		gameStatus = GameStatus.CANCELED;
		gameDate = new Date();
		endSuccess = true;
		return endSuccess;
	}
	
	public boolean archiveGame() {
		boolean archiveSuccess = false;
		gameStatus = GameStatus.ARCHIVED;
		gameDate = new Date();
		archiveSuccess = true;
		return archiveSuccess;
	}
	
	public GameSummary getGameSummary() {
		return new GameSummary( gameID, gameDate, ownerEmail, ownerName, ownerID, toString(), gameStatus, players, chips, autoPlayers, availableTeams, lastTeamDiscard, drawManual, sequencesWon, sequencesNeeded, sequences, sequenceLines, lastMove, nextToPlay ); 
	}
	
	public String toString() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(gameDate) + " by " + ownerEmail;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}
	
	public int getOwnerID() {
		return ownerID;
	}

	public Date getGameDate() {
		return gameDate;
	}

	/**
	 * Turn order is the join order held in players.
	 */
	public ActivePlayer getNextToPlay() {
		return players.get(nextToPlay);
	}
	
	public ActivePlayer getActivePlayer(int ID) {
		for(ActivePlayer p : players) {
			if(p.getPlayerID()==ID) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Only the current player may pass; passing re-enables their dead-card swap and hands the turn
	 * on without playing a card.
	 */
	public void pass(ActivePlayer player) {
		if(player.equals(getNextToPlay())) {
			gameDate = new Date();
			player.setDeadCardEnabled(true);
			nextPlayer();
		} else {
			System.out.println("Player other than current player tried to call SequenceGame.pass()");
		}
	}
	
	protected boolean autoPass = false;
	protected int passTimer = 86400;
	
	protected boolean drawManual = false;
	
	/**
	 * Only the player just before nextToPlay may draw, wrapping from index 0 to the last index;
	 * since nextPlayer has already advanced, that is the player who just moved. Example: with
	 * three players and nextToPlay 0, only index 2 may draw. The canDraw flag is not read here.
	 */
	public boolean draw(ActivePlayer player) {
		boolean result = false;
		
		boolean playedLast = false;
		if(nextToPlay == 0) {
			if(player.equals(players.get(players.size()-1))) {
				playedLast = true;
			}
		} else {
			if(player.equals(players.get(nextToPlay-1))) {
				playedLast = true;
			}
		}
		
		if(playedLast) {
			// When cardsLeft reports zero, shuffle is called before dealing.
			if(deck.cardsLeft() == 0) {
				deck.shuffle();
			}
			player.addCard(deck.dealCard(null));
			player.setCanDraw(false);
			result = true;
		}
		return result;
	}
	
	/**
	 * Replaces the card at pos with a new deal and records it as the team's last discard, without
	 * advancing the turn. It turns the dead-card flag off; pass and makeMove turn it back on.
	 */
	public void deadCardSwap(ActivePlayer player, int pos) {
		SequenceCard originalCard = player.getHand().getCard(pos);
		player.discard(originalCard);
		lastTeamDiscard[player.getTeam()] = originalCard;
		player.removeCard(pos);
		if(deck.cardsLeft() == 0) {
			deck.shuffle();
		}
		player.addCard(deck.dealCard(originalCard));
		player.setDeadCardEnabled(false);
	}
	
	protected int[][] sequences;
	protected ArrayList<int[]> sequenceLines;
	
	protected int[] lastMove;
	
	public void makeMove(SequenceMove sm, ActivePlayer cp) {
		if(cp.equals(players.get(nextToPlay)) && gameStatus.equals(GameStatus.ACTIVE)) {
			int[] chipAt = sm.getLastChipAt();
			// Rejects a null or short position, a square off the 10x10 grid, or a negative card
			// position; it only logs and returns, changing nothing.
			if(chipAt == null || chipAt.length < 2
					|| chipAt[0] < 0 || chipAt[0] >= chips.length
					|| chipAt[1] < 0 || chipAt[1] >= chips[chipAt[0]].length
					|| sm.getCardPosition() < 0) {
				System.out.println("Player " + cp.getPlayerID() + " sent a move outside the board or hand in SequenceGame.makeMove()");
				return;
			}
			lastMove[0] = sm.getLastChipAt()[0];
			lastMove[1] = sm.getLastChipAt()[1];
			gameDate = new Date();
			
			// A placed chip claims the square for the mover's team and is scored; otherwise the
			// square is cleared.
			if(sm.getChipPlaced()) {
				chips[lastMove[0]][lastMove[1]] = (cp.getTeam());
				
				int newSequences = checkSequence(cp.getTeam(), sm.getLastChipAt()[0], sm.getLastChipAt()[1]);
				
				// Example: two teams need 2; a first line leaves 1, and a second reaches 0 and
				// finishes the game. A move that completes two lines at once subtracts both, and a
				// result below zero is raised back to 0.
				sequencesWon[cp.getTeam()] = sequencesWon[cp.getTeam()] + newSequences;
				sequencesNeeded[cp.getTeam()] = sequencesNeeded[cp.getTeam()] - newSequences;
				if(sequencesNeeded[cp.getTeam()] <= 0) {
					sequencesNeeded[cp.getTeam()] = 0;
					gameStatus = GameStatus.FINISHED;
				}
			} else {
				chips[sm.getLastChipAt()[0]][sm.getLastChipAt()[1]] = NO_TEAM;
			}

			// The card at getCardPosition is discarded whether a chip was placed or removed.
			SequenceCard originalCard = cp.getHand().getCard(sm.getCardPosition());
			cp.discard(originalCard);
			lastTeamDiscard[cp.getTeam()] = originalCard;
			cp.removeCard(sm.getCardPosition());
			
			// A replacement is dealt only when drawMethod is exactly "Auto" and the game is still
			// running; otherwise the hand stays one card short until draw is called.
			if(drawMethod.equals("Auto") && gameStatus != GameStatus.FINISHED) {
				if(deck.cardsLeft() == 0) {
					deck.shuffle();
				}
				cp.addCard(deck.dealCard(originalCard));
			}
			

			cp.setDeadCardEnabled(true);
			
			// The turn advances even when this move finished the game.
			nextPlayer();
		} else {
			System.out.println("Player " + cp.getPlayerID() + " instead of " + players.get(nextToPlay).getPlayerID() + " tried to call SequenceGame.makeMove() or tried to move on a game status: " + gameStatus.toString());
		}
	}
	
	/**
	 * Lets the player who just acted draw and takes that right from the player before, then
	 * advances with wrap-around. Example: with three players and nextToPlay 2, index 2 may draw,
	 * index 1 may not, and nextToPlay becomes 0.
	 */
	protected void nextPlayer() {
		players.get(nextToPlay).setCanDraw(true);
		if(nextToPlay == 0) {
			players.get(players.size()-1).setCanDraw(false);
		} else {
			players.get(nextToPlay-1).setCanDraw(false);
		}
		
		if(nextToPlay < players.size()-1) {
			nextToPlay++;
		} else {
			nextToPlay = 0;
		}
	}
	
	// Looks for new five-chip lines through the played column/row in all four directions,
	// records them in sequences and sequenceLines and returns how many were found.
	// The four corner squares count for every team.
	public int checkSequence(int team, int c, int r) {
		// Totals the lines found in all four directions, so the result can exceed 1.
		int found = 0;
		
		// Row r is scanned along the first index from every start 0 to 5, the last start where
		// five squares still fit, so a line anywhere in the row is found.
		for(int x=0; x<=5; x++) {
			int count = 0;
			
			// On rows 0 and 9 the corner counts as the first square and the run starts at 1; this
			// same pass serves as start 1.
			if((x==0 && r==0) || (x==0 && r==9)) {
				count++;
				x++;
			}
			
			// Starts where this square and the next already belong to one of this team's lines are
			// skipped, so a scored line is not scored again. Example: with team chips at 0 to 5 of
			// a middle row, start 0 scores 0 to 4, starts 1 to 3 are skipped, and start 4 counts
			// only 4 and 5.
			if(sequences[x][r]==team && sequences[x+1][r]==team) {
				continue;
			}
			
			
			if(chips[x][r] == team) {
				count++;
				int leftX = x;
				int rightX = x;
				for(int y=x+1; y<10; y++) {
					if(chips[y][r] == team) {
						count++;
						rightX = y;
					} else if((y==9 && r==0) || (y==9 && r==9)) {
						count++;
					} else {
						break;
					}
					// Counting stops at five, so a longer run yields one line from this start. It
					// also stops when the square just counted and the next are both in an existing
					// line of this team.
					if((y < 9) && (sequences[y][r] == team && sequences[y+1][r] == team) || count==5) {
						break;
					}
				}
				if(count==5) {
					found++;
					int lX = leftX;
					int rX = rightX;
					// On rows 0 and 9, a recorded end at 1 or 8 is widened to the corner square 0
					// or 9.
					if(leftX==1 && (r==0 || r==9)) {
						lX=0;
					}
					if(rightX==8 && (r==0 || r==9)) {
						rX=9;
					}
					// Each sequenceLines entry holds the first and second index of one end,
					// followed by those of the other end.
					sequenceLines.add(new int[] {lX, r, rX, r});
					// Only squares from leftX to rightX are marked, so corners are never marked in
					// sequences.
					for(int j = leftX; j<=rightX; j++) {
						sequences[j][r]=team;
					}
				}
			}
		}
		
		// The same scan runs along column c on the second index, with corners on columns 0 and 9.
		for(int y=0; y<=5; y++) {
			int count = 0;
			
			if((y==0 && c==0) || (y==0 && c==9)) {
				count++;
				y++;
			}
			
			if(sequences[c][y]==team && sequences[c][y+1]==team) {
				continue;
			}
			
			if(chips[c][y] == team) {
				count++;
				int topY = y;
				int bottomY = y;
				for(int x=y+1; x<10; x++) {
					if(chips[c][x] == team) {
						count++;
						bottomY = x;
					} else if((x==9 && c==0) || (x==9 && c==9)) {
						count++;
					} else {
						break;
					}
					if((x < 9) && (sequences[c][x]==team && sequences[c][x+1]==team) || count==5) {
						break;
					}
				}
				if(count==5) {
					found++;
					int tY = topY;
					int bY = bottomY;
					if(topY==1 && (c==0 || c==9)) {
						tY=0;
					}
					if(bottomY==8 && (c==0 || c==9)) {
						bY=9;
					}
					sequenceLines.add(new int[] {c, tY, c, bY});
					for(int i=topY; i<=bottomY; i++) {
						sequences[c][i] = team;
					}
				}
			}
		}
		
		// Down-right diagonals keep r - c fixed and hold 10 - |r - c| squares, so only those with
		// at least five squares are scanned.
		if(r-c<=5 && c-r<=5) {
			int startJ;
			int startI;
			// For r >= c, starts run from (0, r - c) with both indices rising; only the main
			// diagonal, where r equals c, meets the corners (0,0) and (9,9).
			if(r>=c) {
				startJ = r-c;
				startI = startJ;
				startJ = 0;
				for(int j=startI; j<=5; j++) {
					int count = 0;
					// j is 0 only on the main diagonal, where corner (0,0) counts first.
					if(j==0) {
						count++;
						j++;
						startJ++;
					}
					if(sequences[startJ][j]==team && sequences[startJ+1][j+1]==team) {
						startJ++;
						continue;
					}
					if(chips[startJ][j] == team) {
						count++;
						int topX = startJ;
						int topY = j;
						int bottomX = startJ;
						int bottomY = j;
						int offset = startJ;
						for(int k=j+1; k<10; k++) {
							offset++;
							if(chips[offset][k] == team) {
								count++;
								bottomX = offset;
								bottomY = k;
							} else if(k==9 && offset==9) {
								count++;
							} else {
								break;
							}
							if((k<9) && (sequences[offset][k]==team && sequences[offset+1][k+1]==team) || count==5) {
								break;
							}
						}
						if(count==5) {
							found++;
							int tY = topY;
							int tX = topX;
							int bY = bottomY;
							int bX = bottomX;
							// Ends at (1,1) or (8,8) are widened to the corners.
							if(topY==1 && topX==1) {
								tX=0;
								tY=tX;
							}
							if(bottomY==8 && bottomX==8) {
								bX=9;
								bY=bX;
							}
							sequenceLines.add(new int[] {tX, tY, bX, bY});
							// Marking walks both indices up together from the top end.
							offset = topX;
							for(int i=topY; i<=bottomY; i++) {
								sequences[offset][i] = team;
								offset++;
							}
						}
					}
					startJ++;
				}
			} else { //r<c
				startI = c-r;
				startJ = startI;
				startI=0;
				for(int i=startJ; i<=5; i++) {
					int count = 0;
					if(sequences[i][startI]==team && sequences[i+1][startI+1]==team) {
						startI++;
						continue;
					} else if(chips[i][startI] == team) {
						count++;
						int topX = i;
						int topY = startI;
						int bottomX = i;
						int bottomY = startI;
						int offset = topY;
						for(int j=i+1; j<=9; j++) {
							offset++;
							if(chips[j][offset] == team) {
								count++;
								bottomX = j;
								bottomY = offset;
							} else {
								break;
							}
							if((j < 9) && (sequences[j][offset]==team && sequences[j+1][offset+1]==team) || count==5) {
								break;
							}
						}
						if(count==5) {
							found++;
							sequenceLines.add(new int[] {topX, topY, bottomX, bottomY});
							offset = topY;
							for(int j=topX; j<=bottomX; j++) {
								sequences[j][offset] = team;
								offset++;
							}
						}
					}
					startI++;
				}
			}
		}
		
		// Up-right diagonals keep c + r fixed, and sums 4 to 14 have at least five squares.
		if(c+r>=4 && c+r<=14) {
			int startX;
			int startY;
			// For sums up to 9, the scan starts at (c + r, 0), lowering the first index while
			// raising the second; only sum 9 meets the corners (9,0) and (0,9).
			if(c+r<=9) {
				startX = c+r;
				startY = startX;
				startX = 0;
				for(int i=startY; i>=4; i--) {
					int count = 0;
					// i is 9 only when the sum is 9, so corner (9,0) counts first.
					if(i==9) {
						count++;
						startX++;
						i--;
					}
					if(sequences[i][startX]==team && sequences[i-1][startX+1]==team) {
						startX++;
						continue;
					}
					if(chips[i][startX] == team) {
						count++;
						int topX = i;
						int topY = startX;
						int bottomX = i;
						int bottomY = startX;
						int offset = startX;
						for(int j=i-1; j>=0; j--) {
							offset++;
							if(chips[j][offset] == team) {
								count++;
								bottomX = j;
								bottomY = offset;
							} else if(j==0 && offset==9) {
								count++;
							} else {
								break;
							}
							if((j>0) && (sequences[j][offset]==team && sequences[j-1][offset+1]==team) || count==5) {
								break;
							}
						}
						if(count==5) {
							found++;
							int tX = topX;
							int tY = topY;
							int bX = bottomX;
							int bY = bottomY;
							// Ends at (8,1) and (1,8) are widened to the corners (9,0) and (0,9).
							if(topY==1 && topX==8) {
								tY=0;
								tX=9;
							}
							if(bottomY==8 && bottomX==1) {
								bY=9;
								bX=0;
							}
							sequenceLines.add(new int[] {tX, tY, bX, bY});
							offset = topX;
							for(int j=topY; j<=bottomY; j++) {
								sequences[offset][j] = team;
								offset--;
							}
						}
					}
					startX++;
				}
			} else { //c+r>9
				// For sums above 9, starts run from (9, c + r - 9), and no corner lies on these
				// diagonals.
				startX = c+r-9;
				startY = startX;
				startX = 9;
				for(int i=startY; i<=5; i++) {
					int count = 0;
					if(sequences[startX][i]==team && sequences[startX-1][i+1]==team) {
						startX--;
						continue;
					} else if(chips[startX][i] == team) {
						count++;
						int topX = startX;
						int topY = i;
						int bottomX = startX;
						int bottomY = i;
						int offset = startX;
						for(int j=i+1; j<10; j++) {
							offset--;
							if(chips[offset][j] == team) {
								count++;
								bottomX = offset;
								bottomY = j;
							} else {
								break;
							}
							if((j < 9) && (sequences[offset][j]==team && sequences[offset-1][j+1]==team) || count==5) {
								break;
							}
						}
						if(count==5) {
							found++;
							offset = topY;
							sequenceLines.add(new int[] {topX, topY, bottomX, bottomY});
							// Marking walks the first index down and the second up from the top
							// end.
							for(int j=topX; j>=bottomX; j--) {
								sequences[j][offset] = team;
								offset++;
							}
						}
					}
					startX--;
				}
			}
		}
		
		// makeMove adds this count to sequencesWon and subtracts it from sequencesNeeded.
		return found;
	}
}
