/*
 * A card that also carries a meld class code and a score; CustomHub builds its melds grid from
 * these.
 */
package com.galdarex.pinochle.server;

import com.belrera.common.SequenceCard;

import java.io.Serializable;

public class MeldCard extends SequenceCard implements Serializable {
	/**
	 * Class codes that meldClass may hold: CLASS_0 is 0, and CLASS_A to CLASS_C are 1 to 3.
	 */
	public static int CLASS_0=0;
	public static int CLASS_A=1;
	public static int CLASS_B=2;
	public static int CLASS_C=3;

	
	private int meldClass;
	private int meldScore;
	
	public MeldCard(int theValue, int theSuit, int theInstance, int meldClass, int meldScore) {
		super(theValue, theSuit, theInstance);
		this.meldClass = meldClass;
		this.meldScore = meldScore;
	}
	
	public final void setMeldClass(int meldClass) {
		this.meldClass = meldClass;
	}
	
	public final void setMeldScore(int meldScore) {
		this.meldScore = meldScore;
	}
	
	public final int getMeldClass() {
		return this.meldClass;
	}

	public final int getMeldScore() {
		return this.meldScore;
	}
}
