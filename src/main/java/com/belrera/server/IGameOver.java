/*
 * Declares five integer result codes and five short text labels.
 */
package com.belrera.server;

public interface IGameOver {
	String[] RESULTS = { "W", "L", "D", "UR", "AD" };
	int WIN = 1;
	int LOSE = 2;
	int DRAW = 3;
	int USER_RESIGNS = 4;
	int AGREED_DRAW = 5;
}
