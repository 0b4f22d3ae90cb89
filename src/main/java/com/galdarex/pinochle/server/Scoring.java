/*
 * Holds point constants and two lookups. getCardScore turns a valuation scale and a card value
 * into trick points, and getAroundScore gives the points for an around of one value. Values use 1
 * for ace and 10 to 13 for ten through king; other values score 0.
 */
package com.galdarex.pinochle.server;

public class Scoring {
	
	public static final int ACES = 100;
	public static final int KINGS = 80;
	public static final int QUEENS = 60;
	public static final int JACKS = 40;
	public static final int PINOCHLE = 40;
	public static final int ROYAL = 20;
	public static final int MARRIAGE = 20;
	public static final int FLUSH = 150;
	
	public static final int TRUMP_IS_DIX = 10;
	public static final int LAST_TRICK_PHASE_1 = 0;
	public static final int LAST_TRICK_PHASE_2 = 10;
	
	/**
	 * These are the scale selectors passed as valuationScale; an unknown scale falls to the outer
	 * default and scores 0.
	 */
	public static final int STREAMLINED = 0;
	public static final int OLDTIME = 1;
	public static final int REVISED = 2;
	
	public static final int SCORE_TO_WIN = 1000;
	
	public static int getCardScore(int valuationScale, int value) {
		// The starting 10 never survives, since every branch, the outer default included, assigns
		// points.
		int points = 10;
		switch(valuationScale) {
		// Example: an ace scores 11 and a king 4, so that trick is worth 15.
		case STREAMLINED:
			switch(value) {
				case 1: 
					points = 11;
					break;
				case 13: 
					points = 4;
					break;
				case 12: 
					points = 3;
					break;
				case 11: 
					points = 2;
					break;
				case 10: 
					points = 10;
					break;
				default: 
					points = 0;
			}
			break;
		case OLDTIME:
			switch(value) {
				case 1:
				case 10:
					points = 10;
					break;
				case 13: 
				case 12: 
					points = 5;
					break;
				case 11: 
					points = 0;
					break;
				default: 
					points = 0;
			}
			break;
		case REVISED:
			switch(value) {
				case 1:
				case 10:
					points = 10;
					break;
				case 13: 
					points = 10;
					break;
				case 12: 
					points = 0;
					break;
				case 11: 
					points = 0;
					break;
				default: 
					points = 0;
			}
			break;
			
			default: 
				points = 0;
		} 
		return points;
	}
	
	/**
	 * Example: 13 gives KINGS, 80, while 9 gives 0.
	 */
	public static int getAroundScore(int value) {
		int points;
		switch(value){
		case 1:
			points = ACES;
			break;
		case 13:
			points = KINGS;
			break;
		case 12:
			points = QUEENS;
			break;
		case 11:
			points = JACKS;
			break;
		default:
			points = 0;
		}
		return points;
	}
}
