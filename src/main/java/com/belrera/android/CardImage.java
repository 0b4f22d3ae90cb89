/*
 * Cuts one card face or the card back out of a sprite sheet laid out as 13 columns by 5 rows. Each
 * constructor splits the sheet into equal cells, and findCard turns the card into the top-left
 * pixel of its cell.
 */
package com.belrera.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.belrera.common.Card;

public class CardImage{

	/*
	 * From assets, locate the card and crop it out from the assets
	 */

	private Bitmap cardImage;

	public CardImage(Context context, Card card, Bitmap bmpWhole, DisplayMetrics dm)
	{
		final int NUM_CARDS = 13;
		int widthCard, heightCard;
		// Integer division drops leftover pixels, so a sheet 1305 pixels wide gives cells 100
		// pixels wide.
		widthCard = bmpWhole.getWidth() / NUM_CARDS;
		heightCard = bmpWhole.getHeight() / 5;

		int[] cardCoords = findCard(card, widthCard, heightCard);

		cardImage = Bitmap.createBitmap(bmpWhole, cardCoords[0], cardCoords[1], widthCard, heightCard);
	}


	public CardImage(Context context, Bitmap bmpWhole, DisplayMetrics dm)
	{
		final int NUM_CARDS = 13;

		int widthCard, heightCard;
		widthCard = bmpWhole.getWidth() / NUM_CARDS;
		heightCard = bmpWhole.getHeight() / 5;
		
		int[] cardCoords = findCard(null, widthCard, heightCard);
		cardImage = Bitmap.createBitmap(bmpWhole, cardCoords[0], cardCoords[1], widthCard, heightCard);
	}

	public Bitmap getCardImage()
	{
		return cardImage;
	}

	/**
	 * The column is value minus one. Suit 3 maps to row 0, suit 2 to row 1, suit 1 to row 2 and
	 * any other suit to row 3. For example, with 100x100 cells, value 5 of suit 1 starts at (400,
	 * 200).
	 */
	private int[] findCard(Card card, int width, int height){
		int x = 0;
		int y = 0;
		
		if (card == null){ //card back is in the 3rd column of the 5th row
			x = width * 2;
			y = height * 4;
		}
		else {
			x = width * (card.getValue() - 1);
			switch (card.getSuit()) {
			case 1:
				y = height * 2;
				break;
			case 2:
				y = height;
				break;
			case 3:
				y = 0;
				break;
			default:
				y = height * 3;
				break;
			}
		}
		return new int[] {x, y};
	}
}
