/*
 * Pairs a SequenceMove with its integer score in one package-visible holder.
 */
package com.belrera.android;

import com.belrera.common.SequenceMove;

public class PotentialMove {
	SequenceMove sequenceMove;
	int moveScore;
	public PotentialMove(SequenceMove sequenceMove,
			 int moveScore) {
		this.sequenceMove = sequenceMove;
		this.moveScore = moveScore;	
	}
}
