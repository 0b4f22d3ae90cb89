package com.galdarex.pinochle.server;

/**
 * PinochleGameSummaryWithPhoto is a subclass of PinochleGameSummary that stores a 
 * new string that contains the encoded photo associated with the owner of that game
 * as well as a chatEnabled value.
 */
public class PinochleGameSummaryWithPhoto extends PinochleGameSummary {
// Class members:
	private int chatEnabled;
	private String photo;

	/**
	 * The constructor of the extended game summary
	 * 
	 * @param tgs
	 * @param chatEnabled
	 * @param photo
	 */
	public PinochleGameSummaryWithPhoto(PinochleGameSummary tgs, int chatEnabled, String photo) {
		super(tgs.getGameID(), tgs.getGameDate(), tgs.getOwnerEmail(), tgs.getOwnerName(),tgs.getOwnerID(),
				tgs.getGameDescription(), tgs.getGameStatus(), tgs.getPlayers(), tgs.getAutoPlayers(), tgs.getAvailableTeams(), 
				tgs.getNextToPlay(),tgs.getTrumpCard(),tgs.getPointsWon(),tgs.getCurrentPhase(),
				tgs.getCurrentSubPhase(),tgs.getLastTrick(),tgs.getLastTrickWinningTeam(),tgs.getTricksPlayed(),tgs.getMelds(),
				tgs.getLastCardPlayed());
		this.chatEnabled = chatEnabled;
		this.photo = photo;
	}

	public int getChatEnabled() {
		return chatEnabled;
	}
	/**
	 * @return the photo
	 */
	public String getPhoto() {
		return photo;
	}

}
