/*
 * Fixed 10x10 table of Card(value, suit) entries that defines which card belongs at each board
 * cell. Callers index it as [row][column], with rows in the order listed. The four corner cells
 * hold null instead of a card, so any lookup must allow for a null entry.
 */
package com.belrera.common;

/**
 * Instantiation of the board layout
 */
public class BoardArray 
{
	/**
	 * Outer index is the row and inner index is the column; no entry uses the value 11, and every
	 * row has exactly ten cells.
	 */
	private static final Card[][] boardCards = new Card[][]
			{
			{ null, new Card(6, 3), new Card(7, 3), new Card(8, 3), new Card(9, 3), new Card(10, 3), new Card(12, 3), new Card(13, 3), new Card(1, 3), null },
			
			{ new Card(2, 0), new Card(5, 3), new Card(1, 0), new Card(13, 0), new Card(12, 0), new Card(10, 0), new Card(9, 0), new Card(8, 0), new Card(7, 0), new Card(1, 2) },
			
			{ new Card(3, 0), new Card(4, 3), new Card(2, 2), new Card(6, 3), new Card(7, 3), new Card(8, 3), new Card(9, 3), new Card(10, 3), new Card(6, 0), new Card(13, 2) },
			
			{ new Card(4, 0), new Card(3, 3), new Card(3, 2), new Card(5, 3), new Card(6, 1), new Card(7, 1), new Card(8, 1), new Card(12, 3), new Card(5, 0), new Card(12, 2) },
			
			{ new Card(5, 0), new Card(2, 3), new Card(4, 2), new Card(4, 3), new Card(5, 1), new Card(2, 1), new Card(9, 1), new Card(13, 3), new Card(4, 0), new Card(10, 2) },
			
			{ new Card(6, 0), new Card(1, 1), new Card(5, 2), new Card(3, 3), new Card(4, 1), new Card(3, 1), new Card(10, 1), new Card(1, 3), new Card(3, 0), new Card(9, 2) },
			
			{ new Card(7, 0), new Card(13, 1), new Card(6, 2), new Card(2, 3), new Card(1, 1), new Card(13, 1), new Card(12, 1), new Card(1, 2), new Card(2, 0), new Card(8, 2) },
			
			{ new Card(8, 0), new Card(12, 1), new Card(7, 2), new Card(8, 2), new Card(9, 2), new Card(10, 2), new Card(12, 2), new Card(13, 2), new Card(2, 1), new Card(7, 2) },
			{ new Card(9, 0), new Card(10, 1), new Card(9, 1), new Card(8, 1), new Card(7, 1), new Card(6, 1), new Card(5, 1), new Card(4, 1), new Card(3, 1), new Card(6, 2) },
			{ null, new Card(10, 0), new Card(12, 0), new Card(13, 0), new Card(1, 0), new Card(2, 2), new Card(3, 2), new Card(4, 2), new Card(5, 2), null }
		
			};
	/**
	 * Returns the single static array itself, so any change a caller makes to a cell is seen by
	 * every other caller.
	 */
	public static Card[][] getBoard()
	{
		return boardCards;
	}
}
