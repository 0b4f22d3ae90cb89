/*
 * Plays a Sequence game on the device between the local owner and one computer player. A local
 * move runs in a LocalMovePlayer task: the move or pass is applied, the game is saved as a blob,
 * and a summary goes to the post service. If the game is still running, that task's onPostExecute
 * starts a ComputerMovePlayer task, which picks and plays the computer's move and saves and posts
 * again. The computer's choice comes from scoring every allowed cell for each card in its hand on
 * a deep copy of the game, where makeTestMove and rollbackMove apply and undo each trial.
 * getMaxChipsInLines also leaves sequencesImminent and spaceAvailableForSequence on the game it
 * runs on, and the evaluators read these right after calling it.
 */
package com.belrera.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.belrera.common.ActivePlayer;
import com.belrera.common.GameRequest;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.SequenceCard;
import com.belrera.common.SequenceMove;
import com.belrera.server.SequenceGame;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.SerializationUtils;

public class ComputerGame extends SequenceGame
{
  /**
   * Background task for one computer move; the Context passed to execute is used both to save the
   * game and to build the service intent.
   */
  class ComputerMovePlayer extends AsyncTask<Context, Integer, Boolean>
  {
    private PostResultReceiver postResultReceiver;
	    
    public ComputerMovePlayer(PostResultReceiver postResultReceiver)
    {
      this.postResultReceiver = postResultReceiver; 
    }
    
    protected Boolean doInBackground(Context... contexts)
    {
      Boolean result = false;
      // playComputerMove always returns true, so this branch always runs and the task always
      // saves, posts and returns true.
      if (playComputerMove())
      {
        GameSummary newGameSummary = getGameSummary();
        ComputerGameData.saveLocalGame(contexts[0], ComputerGame.this);
        // No setHand call is made on this summary, unlike the local-move and constructor posts.
        Intent postIntent = new Intent(contexts[0], SequenceApplication.postServiceClass);
    	postIntent.putExtra("proposed_messages", newGameSummary);
    	postIntent.putExtra("receiver", postResultReceiver);
    	postIntent.putExtra("withcomputer", true);
    	// A failure to start the service is ignored, so the game stays saved locally even when
    	// nothing is posted.
    	try {contexts[0].startService(postIntent);} catch (Exception e) {}
        result = true;
      }
      return result;
    }
	    
    protected void onProgressUpdate(Integer... progress)
    {
  	  super.onProgressUpdate(progress);
    }

    protected void onPostExecute(Boolean result)
    {
      if (result)
      {
      }
    }		    	
  }

  /**
   * Applies the local player's move off the UI thread, saves and posts it, then starts the
   * computer's reply from onPostExecute.
   */
  protected class LocalMovePlayer extends AsyncTask<SequenceMove, Integer, Boolean>
  {
	private ActivePlayer thisPlayer;
	private int userId;
	
    private Context context;
    private PostResultReceiver postResultReceiver;
    
    public LocalMovePlayer(String userId, ActivePlayer thisPlayer, Context context, PostResultReceiver postResultReceiver)
    {
      // Integer.parseInt throws NumberFormatException for a non-numeric id, so construction fails
      // before any move is made.
      this.userId = Integer.parseInt(userId);
      this.thisPlayer = thisPlayer;
      this.context = context;
      this.postResultReceiver = postResultReceiver; 
    }
    
    protected Boolean doInBackground(SequenceMove... sequenceMoves)
    {
      SequenceMove thisMove = sequenceMoves[0];
      // A null move means the local player passes.
      if (thisMove == null)
    	pass(thisPlayer);
      else
        makeMove(thisMove, thisPlayer);
      // The save comes before the post, so the stored blob already holds this move when the
      // service starts.
      ComputerGameData.saveLocalGame(context, ComputerGame.this);
  	  GameSummary gameSummary = getGameSummary();
  	  // The hand is attached only while the game continues; after the final move the summary is
  	  // posted without it.
  	  if (getGameStatus() != GameStatus.FINISHED)
  	    gameSummary.setHand(thisPlayer.getHand());
      Intent postIntent = new Intent(context, SequenceApplication.postServiceClass);
      postIntent.putExtra("withcomputer", true);
      postIntent.putExtra("proposed_messages", gameSummary);
      postIntent.putExtra("receiver", postResultReceiver);
      try {context.startService(postIntent);} catch (Exception e) {}
      return true;
    }
    
    protected void onProgressUpdate(Integer... progress)
    {
  	  super.onProgressUpdate(progress);
    }

    /**
     * Runs on the UI thread after the local move is saved and posted. doInBackground always
     * returns true, so every local move that leaves the game running is followed by one computer
     * move.
     */
    protected void onPostExecute(Boolean localMoveComplete)
    {
      if (localMoveComplete && getGameStatus() != GameStatus.FINISHED)
      {
    	executeComputerMove(context, postResultReceiver);
      }
    }		    	
  }

  private static final String TAG = "ComputerGame";
  private static final long serialVersionUID = 175L;

  private int computerPlayerId;
  private ActivePlayer computerPlayer;
  private int computerTeam;
  /**
   * Written by getMaxChipsInLines on whichever game it runs on, and read by the evaluators right
   * after that call.
   */
  private int sequencesImminent = 0;
  private boolean spaceAvailableForSequence = false;
  /**
   * One-level undo snapshot: makeTestMove writes these three fields and rollbackMove restores from
   * them.
   */
  private int beforeChipsValue;
  private int beforeSequencesValue;
  private int beforeSequencesNeededValue;
  /**
   * Scratch deep copy that exists only while getComputerMove runs.
   */
  private ComputerGame afterGame;
  private ActivePlayer afterGameComputerPlayer;

  /**
   * Builds the game from the request, adds the human player, starts it and lets the computer move
   * first. As a result, the first saved and posted state already holds the computer's opening
   * move, and the summary carries the owner's hand.
   */
  public ComputerGame(int id, Date date, String ownerEmail, String ownerName, int ownerID, GameStatus gameStatus, int computerPlayerId, GameRequest gameRequest, int withPlayerId, String email, String name, int team, Context context, PostResultReceiver postResultReceiver)
  {
    super(id, date, ownerEmail, ownerName, ownerID, gameStatus);
    this.computerPlayerId = computerPlayerId;
    setGameParameters(gameRequest);
    addPlayer(withPlayerId, email, name, team);
    startGame();
    playComputerMove();
    ComputerGameData.saveLocalGame(context, this);
    ActivePlayer thisPlayer = getActivePlayer(ownerID);
    GameSummary newGameSummary = getGameSummary();
    newGameSummary.setHand(thisPlayer.getHand());
    Intent postIntent = new Intent(context, SequenceApplication.postServiceClass);
	postIntent.putExtra("proposed_messages", newGameSummary);
	postIntent.putExtra("receiver", postResultReceiver);
	postIntent.putExtra("withcomputer", true);
	try {context.startService(postIntent);} catch (Exception e) {}
  }
	
  /**
   * Always returns true. A null from getComputerMove means no card in the hand has an allowed
   * cell, and the computer passes.
   */
  public boolean playComputerMove()
  {
	// Refreshed on every call because getBestMoveForCard and both evaluators read computerPlayer
	// and computerTeam.
	computerPlayer = getActivePlayer(computerPlayerId);
	computerTeam = computerPlayer.getTeam(); 
    SequenceMove computerMove = getComputerMove();
    if (computerMove != null)
      makeMove(computerMove, computerPlayer);
    else
      pass(computerPlayer);
    return true;
  }
	
  public void playLocalMove(String localUserId, ActivePlayer thisPlayer, Context context, PostResultReceiver postResultReceiver, SequenceMove thisMove)
  {
    new LocalMovePlayer(localUserId, thisPlayer, context, postResultReceiver).execute(thisMove);
  }
  
  public void executeComputerMove(Context context, PostResultReceiver postResultReceiver)
  {
    new ComputerMovePlayer(postResultReceiver).execute(context);
  }

  /**
   * Collects the best cell for each card in hand, then keeps the overall best. Trial moves change
   * only the clone, never the live board.
   */
  private SequenceMove getComputerMove()
  {
    ArrayList<PotentialMove> allMoveChoices = new ArrayList<PotentialMove>();
	SequenceMove bestMove = null;
	// SerializationUtils.clone deep-copies through Java serialization. The computer player is
	// looked up again in the copy so that test moves change only the copy's state.
	afterGame = (ComputerGame)SerializationUtils.clone(this);
	afterGameComputerPlayer = afterGame.getActivePlayer(computerPlayerId);
	int handSize = computerPlayer.getHand().getCardCount();
    for (int position = 0; position < handSize; position++)
    {
      SequenceCard computerCard = computerPlayer.getHand().getCard(position);
      PotentialMove bestPotentialMoveThisCard = getBestMoveForCard(computerCard, position);
      if (bestPotentialMoveThisCard != null)
        allMoveChoices.add(bestPotentialMoveThisCard);
    }
    if (allMoveChoices.size() != 0)
    {
      // highestScore starts at -1 and the comparison is strict, so ties go to the earlier card in
      // hand order. Example: per-card scores 22, 51, 51 pick the card at position 1.
      int highestScore = -1;
      for (PotentialMove potentialMove : allMoveChoices)
      {
    	if (potentialMove.moveScore > highestScore)
    	{
    	  highestScore = potentialMove.moveScore;
    	  bestMove = potentialMove.sequenceMove;
    	}
      }
    }
    // Serialization includes non-transient fields, so clearing these keeps the scratch copy out of
    // later clones and saved blobs.
    afterGame = null;
    afterGameComputerPlayer = null;
	return bestMove;
  }

  /**
   * Scans the 10x10 board column by column and keeps the best-scoring cell for one card. Both
   * evaluators return at least 1, so null means checkMatch allowed no cell.
   */
  private PotentialMove getBestMoveForCard(SequenceCard computerCard, int computerCardPosition)
  {
	PotentialMove bestPotentialMove = null;
	int highestScore = 0;
	for (int col = 0; col <= 9; col++)
	{
      for (int row = 0; row <= 9; row++)
      {
        // The four corner cells are never targets.
        if ((row == 0 && col == 0) || (row == 0 && col == 9) || (row == 9 && col == 0) || (row == 9 && col == 9))
          continue;
	    // A result of 1 marks a cell where this card places a chip and 2 a cell where it removes
	    // one; any other value skips the cell.
	    int available = MoveMaker.checkMatch(computerTeam, computerCard, col, row, chips, sequences);
	    if (available == 1 || available == 2)
	    {
	      SequenceMove testMove; 
	      int moveScore;
	      if (available == 1)
	      {
	    	testMove = new SequenceMove(getGameID(), true, new int[] {col, row}, computerCardPosition);
	        moveScore = evaluatePlacer(computerCard, testMove);
	      }
	      else
	      {
	        testMove = new SequenceMove(getGameID(), false, new int[] {col, row}, computerCardPosition);
	        moveScore = evaluateRemover(computerCard, testMove);
	      }
	      // With >=, the last cell scanned wins among equal scores. Example: equal scores at
	      // column 2 and column 5 keep the column-5 cell, because columns are scanned in ascending
	      // order.
	      if (moveScore >= highestScore)
	      {
	        bestPotentialMove = new PotentialMove(testMove, moveScore);
	        highestScore = moveScore;
	      }
	    }
	  }
	}
	return bestPotentialMove;
  }
	
  /**
   * Scores a placement by trying it on afterGame, first for the computer and then for each other
   * player. Every makeTestMove is undone before the next one, because afterGame keeps only one
   * saved cell state.
   */
  private int evaluatePlacer(SequenceCard card, SequenceMove sequenceMove)
  {
	int bestScore = 1;
    int moveScore = 0;
    afterGame.makeTestMove(sequenceMove, afterGameComputerPlayer);
    // A positive remaining need means this placement does not finish the game for the computer.
    if (afterGame.sequencesNeeded[computerTeam] > 0)
    {
      if (afterGame.sequencesNeeded[computerTeam] < sequencesNeeded[computerTeam])
      {
        moveScore = 50;
	    // A card with suit 2 or 3 and value 11 misses the extra point, so when two cards score the
	    // same otherwise, the other card ranks higher.
	    if (!(card.getSuit() == 2 && card.getValue() == 11) && !(card.getSuit() == 3 && card.getValue() == 11))
	   	  moveScore += 1;
	  }
	  if (moveScore > bestScore)
	    bestScore = moveScore;
      // Line score: 16 plus the run total from getMaxChipsInLines, or 0 when no axis through the
      // cell has room for five. Example: runs of 3 across and 1 down give 1+3+1=5, so 16+5+1=22
      // with an ordinary card.
      moveScore = 16;
      int maxChipsInLine = afterGame.getMaxChipsInLines(afterGame.sequences, afterGame.chips, computerTeam, sequenceMove.getLastChipAt()[0], sequenceMove.getLastChipAt()[1]);
      if (afterGame.spaceAvailableForSequence)
        moveScore += maxChipsInLine;
      else
    	moveScore = 0;
      if (!(card.getSuit() == 2 && card.getValue() == 11) && !(card.getSuit() == 3 && card.getValue() == 11))
        moveScore += 1;
      if (moveScore > bestScore)
    	bestScore = moveScore;
      rollbackMove(afterGame, sequenceMove, afterGameComputerPlayer);
	  // The same cell is tried as if each other player placed there. A gain for that player's team
	  // raises the value of taking the cell now.
	  for (ActivePlayer player : players)
	  {
        if (player == computerPlayer)
    	  continue;
        ActivePlayer afterPlayer = afterGame.getActivePlayer(player.getPlayerID());
        int team = afterPlayer.getTeam();
        afterGame.makeTestMove(sequenceMove, afterPlayer);
        int sequenceIncrease = sequencesNeeded[team] - afterGame.sequencesNeeded[team];
	    if (sequenceIncrease > 0)
	    {
          // makeTestMove floors the need at 0, so a cell that would let an opponent's team finish
          // scores 75, or 76 with an ordinary card.
          if (afterGame.sequencesNeeded[team] <= 0)
          {
            moveScore = 75;
            moveScore -= afterGame.sequencesNeeded[team];
          }
          else
          {
            // Example: an opponent needing 2 who would complete one sequence here scores 40+1+1=42
            // with an ordinary card.
            moveScore = 40;
            moveScore += sequenceIncrease;
          }
	      if (!(card.getSuit() == 2 && card.getValue() == 11) && !(card.getSuit() == 3 && card.getValue() == 11))
	        moveScore += 1;
	    }
	    rollbackMove(afterGame, sequenceMove, afterPlayer);
	  }
	  if (moveScore > bestScore)
	    bestScore = moveScore;
    }
    else
    {
      // This placement wins for the computer. The need is floored at 0, so the score is 100.
      bestScore = 100 - afterGame.sequencesNeeded[computerTeam];
      rollbackMove(afterGame, sequenceMove, afterGameComputerPlayer);
    }
	return bestScore;
  }
	
  /**
   * Scores removing the chip at the target cell by how much each other team (1 to 3) would lose,
   * measured on the live board without a test move. The best per-team score, never below 5, is
   * returned.
   */
  private int evaluateRemover(SequenceCard card, SequenceMove sequenceMove)
  {
    int bestScore = 1;
    int moveScore = 5;
	for (int team = 1; team <= 3; team++)
	{
      if (team == computerTeam)
    	continue;
      int thisOpponentMoveScore = 5;
      // This call also sets sequencesImminent and spaceAvailableForSequence on this game for the
      // team just measured; the next lines read them.
      int maxChipsInLine = getMaxChipsInLines(sequences, chips, team, sequenceMove.getLastChipAt()[0], sequenceMove.getLastChipAt()[1]);
      // This is the need left if every imminent four-chip line through the cell were completed.
      // Example: needing 2 with one imminent line gives 1 and a score of 30+1=31; with two
      // imminent lines it gives 0 and a score of 70.
      int sequencesNeededAfterMove = sequencesNeeded[team] - sequencesImminent;
      if (sequencesNeededAfterMove < sequencesNeeded[team])
      {
        if (sequencesNeededAfterMove <= 0)
        {
          thisOpponentMoveScore = 70;
          thisOpponentMoveScore -= sequencesNeededAfterMove;
        }
        else
        {
          thisOpponentMoveScore = 30;
          thisOpponentMoveScore += sequencesImminent;
        }
      }
	  else
	  {
        // With no imminent line, a removal is worth 5 plus the run total if the team still has
        // room for five, else 0.
        if (spaceAvailableForSequence)
        {
          thisOpponentMoveScore += maxChipsInLine;
	    }
	    else
	      thisOpponentMoveScore = 0;
	  }
        if (thisOpponentMoveScore > moveScore)
    	  moveScore = thisOpponentMoveScore;
    }
    if (moveScore > bestScore)
      bestScore = moveScore;
	return bestScore;
  }

  /**
   * Saves the target cell's chip and sequence values and the team's need, then applies the move. A
   * placement subtracts checkSequence's count from the need, floored at 0. A removal empties the
   * cell and leaves the need unchanged.
   */
  public void makeTestMove(SequenceMove move, ActivePlayer player)
  {
    beforeChipsValue = chips[move.getLastChipAt()[0]][move.getLastChipAt()[1]];
    beforeSequencesValue = sequences[move.getLastChipAt()[0]][move.getLastChipAt()[1]]; 
    beforeSequencesNeededValue = sequencesNeeded[player.getTeam()];
    if (move.getChipPlaced() == true)
    {
      chips[move.getLastChipAt()[0]][move.getLastChipAt()[1]] = player.getTeam();
      int sequenceInc = checkSequence(player.getTeam(), move.getLastChipAt()[0], move.getLastChipAt()[1]);
      sequencesNeeded[player.getTeam()] -= sequenceInc;
      if (sequencesNeeded[player.getTeam()] <= 0)
        sequencesNeeded[player.getTeam()] = 0;
    }
    else
      chips[move.getLastChipAt()[0]][move.getLastChipAt()[1]] = 0;
  }

  /**
   * Restores what the last makeTestMove on game saved. Pass the same move and player as that call,
   * since only that cell and that team's need come back.
   */
  protected void rollbackMove(ComputerGame game, SequenceMove move, ActivePlayer player)
  {
	game.chips[move.getLastChipAt()[0]][move.getLastChipAt()[1]] = game.beforeChipsValue;
	game.sequences[move.getLastChipAt()[0]][move.getLastChipAt()[1]] = game.beforeSequencesValue;
	game.sequencesNeeded[player.getTeam()] = game.beforeSequencesNeededValue;
  }

  /**
   * For each of the four axes through (col,row), counts the team's chips that touch the cell in a
   * contiguous run on both sides, counting a reached board corner as one more. It adds these
   * counts to 1 for the cell itself, so the result is a sum over the axes. sequencesImminent
   * counts axes whose run is exactly four and whose expansionPossible flag is set after both sides
   * are scanned.
   */
  public int getMaxChipsInLines(int[][] sequences, int[][] chips, int team, int col, int row)
  {
    int maxChipsInLines = 1;
    sequencesImminent = 0;
    spaceAvailableForSequence = false;
    
    // lines across
    int availableSpaces = 0;
    int ct = 0;
    boolean expansionPossible = false;
    // Example: cell (4,4), team chips at (2,4), (3,4) and (5,4), an opponent at (6,4), and (1,4),
    // (0,4) empty. The right scan counts 1 and stops. The left scan counts 2 more, reaches (1,4)
    // and finds 2 available spaces. So ct is 3, the axis is imminent, and 2+3+1 >= 5 sets
    // spaceAvailableForSequence.
    for (int c = col + 1; c <= 9; c++)
    {
      // Reaching a corner cell counts as a team chip and ends the scan on this side.
      if ((c == 9 && row == 0) || (c == 9 && row == 9))
      {
        ct++;
        break;
      }
      if (chips[c][row] == team)
        ct++;
      else
      {
    	if (chips[c][row] == 0)
    	{
    	  expansionPossible = true;
    	  // Counting starts at the first empty cell and runs outward through empty and same-team
    	  // cells until another team's chip or the edge.
    	  for (int ac = c; ac <= 9; ac++)
    	  {
    		if (chips[ac][row] != 0 && chips[ac][row] != team)
    		  break;
    		availableSpaces++;
          }
    	}
    	else
    	  expansionPossible = false;
    	break; 
      } 
    }
    for (int c = col - 1; c >= 0; c--)
    {
      if ((c == 0 && row == 0) || (c == 0 && row == 9))
      {
        ct++;
        break;
      }
      if (chips[c][row] == team)
        ct++;
      else
      {
    	if (chips[c][row] == 0)
    	{
      	  expansionPossible = true;
      	  for (int ac = c; ac >= 0; ac--)
      	  {
      	    if (chips[ac][row] != 0 && chips[ac][row] != team)
    	      break;
    	    availableSpaces++;
          }
    	}
    	else
    	  expansionPossible = false;
        break; 
      } 
    }
    maxChipsInLines += ct;
    if (ct + 1 == 4 && expansionPossible)
      sequencesImminent++;
    if (availableSpaces + ct + 1 >= 5)
      spaceAvailableForSequence = true;

    // lines up and down
    ct = 0;
    availableSpaces = 0;
    expansionPossible = false;
    for (int r = row + 1; r <= 9; r++)
    {
      if ((r == 9 && col == 0) || (r == 9 && col == 9))
      {
        ct++;
        break;
      }
      if (chips[col][r] == team)
        ct++;
      else
      {
    	if (chips[col][r] == 0)
        {
    	  expansionPossible = true;
    	  for (int ar = r; ar <= 9; ar++)
    	  {
    		if (chips[col][ar] != 0 && chips[col][ar] != team)
    	      break;
    	    availableSpaces++;
      	  }
    	}
        break; 
      } 
    }
    for (int r = row - 1; r >= 0; r--)
    {
      if ((r == 0 && col == 0) || (r == 0 && col == 9))
      {
        ct++;
        break;
      }
      if (chips[col][r] == team)
        ct++;
      else
      {
    	if (chips[col][r] == 0)
        {
      	  expansionPossible = true;
    	  for (int ar = r; ar >= 0; ar--)
    	  {
    	    if (chips[col][ar] != 0 && chips[col][ar] != team)
    	      break;
    	    availableSpaces++;
      	  }
    	}
    	else
    	  expansionPossible = false;
        break; 
      } 
    }
    maxChipsInLines += ct;
    if (ct + 1 == 4 && expansionPossible)
      sequencesImminent++;
    if (availableSpaces + ct + 1 >= 5)
      spaceAvailableForSequence = true;

    // lines diagonal down-right and up-left
    ct = 0; 
    availableSpaces = 0;
    expansionPossible = false;
    // The guard and the r < 9 check before continue keep r within 0..9, because the loop condition
    // tests only c.
    if (row < 9)
    {
      for (int r = row + 1, c = col + 1; c <= 9; r++, c++)
      {
        if ((c == 9 && r == 0) || (c == 9 && r == 9))
        {
          ct++;
          break;
        }
  	    if (chips[c][r] == team)
        {
          ct++;
          if (r < 9)
            continue;
        }
        else
        {
          if (chips[c][r] == 0)
          {
    	    expansionPossible = true;
            for (int ar = r, ac = c; ac <= 9; ar++, ac++)
            {
      	      if (chips[ac][ar] != 0 && chips[ac][ar] != team)
      	        break;
      	      availableSpaces++;
      	      if (ar >= 9)
    	        break;
      	    }
    	  }
        }
        break;
      }
    }
    // The same bounding with roles swapped: the loop tests r, and the c > 0 check stops the walk
    // at column 0.
    if (col > 0)
    {
      for (int c = col - 1, r = row - 1; r >= 0; c--, r--)
      {
        if ((r == 0 && c == 0) || (r == 0 && c == 9))
        {
          ct++;
          break;
        }
        if (chips[c][r] == team)
        {
          ct++;
          if (c > 0)
            continue;
        }
        else
        {
          if (chips[c][r] == 0)
        {
          expansionPossible = true;
    	  for (int ar = r, ac = c; ar >= 0; ar--, ac--)
      	  {
      	    if (chips[ac][ar] != 0 && chips[ac][ar] != team)
      	      break;
      	    availableSpaces++;
      	    if (ac <= 0)
              break;
          }
        }
        }
        break;
      }
    }
    maxChipsInLines += ct;
    if (ct + 1 == 4 && expansionPossible)
      sequencesImminent++;
    if (availableSpaces + ct + 1 >= 5)
      spaceAvailableForSequence = true;

    // lines diagonal up-right and down-left
    ct = 0;
    availableSpaces = 0; 
    expansionPossible = false;
    // Mirrors the down-right walk: the loop tests c, and the guard plus the r > 0 check keep r
    // from going below 0.
    if (row > 0)
    {
      for (int r = row - 1, c = col + 1; c <= 9; r--, c++)
      {
        if ((c == 9 && r == 0) || (c == 9 && r == 9))
        {
          ct++;
          break;
        }
        if (chips[c][r] == team)
        {
          ct++;
          if (r > 0)
            continue;
        }
        else
        {
          if (chips[c][r] == 0)
          {
      	    expansionPossible = true;
    	    for (int ar = r, ac = c; ac <= 9; ar--, ac++)
      	    {
      	      if (chips[ac][ar] != 0 && chips[ac][ar] != team)
      	        break;
      	      availableSpaces++;
      	      if (ar <= 0)
      	        break;
      	    }
    	  }
        }
        break;
      }
    }
    // The loop tests r, and the c > 0 check keeps c from going below 0.
    if (col > 0)
    {
      for (int c = col - 1, r = row + 1; r <= 9; c--, r++)
      {
        if ((r == 9 && c == 0) || (r == 9 && c == 9))
        {
          ct++;
          break;
        }
        if (chips[c][r] == team)
        {
          ct++;
          if (c > 0)
            continue;
        }
        else
        {
          if (chips[c][r] == 0)
          {
            expansionPossible = true;
            for (int ar = r, ac = c; ar <= 9; ac--, ar++)
            {
          	  if (chips[ac][ar] != 0 && chips[ac][ar] != team)
          	    break;
              availableSpaces++;
              if (ac <= 0)
                break;
            }
          }
        }
        break;
      }
    }
	maxChipsInLines += ct;
    if (ct + 1 == 4 && expansionPossible)
      sequencesImminent++;
    if (availableSpaces + ct + 1 >= 5)
      spaceAvailableForSequence = true;

    return maxChipsInLines;
  }
	
}
