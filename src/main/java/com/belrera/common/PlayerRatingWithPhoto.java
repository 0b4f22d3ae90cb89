/*
 * PlayerRating that also stores a photo string; its ordering by joined date is inherited
 * unchanged.
 */
package com.belrera.common;

import java.util.Date;

public class PlayerRatingWithPhoto extends PlayerRating
{ 
	private String photo;
	public PlayerRatingWithPhoto(int id, String name, int played, int rating,
			Date joined, String photo) 
	{
		super(id, name, played, rating, joined);
		this.photo=photo;
	}
	public final String getPhoto()
	{
		return photo;
	}

}
