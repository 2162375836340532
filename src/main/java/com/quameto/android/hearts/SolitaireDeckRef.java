/*
 * Models one pile of cards at a screen origin. _cards holds the pile in stacking order with the
 * last element on top, and each card added gets its _deckRef pointed back at this deck, which
 * moveCard uses to find a card's current owner. lineUpCards places the cards by walking from the
 * origin with per-card offsets that setDeckDirections stores after scaling by kX and kY, while
 * calculateRect and getRect derive the pile's bounds from its first and last cards. A separate
 * attribute image, added to the layout in the constructor, marks the deck's spot and can carry a
 * background drawable or a highlight.
 */
package com.quameto.android.hearts;

import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

import java.util.Iterator;
import java.util.Vector;

public class SolitaireDeckRef {
	public SolitaireImageView _attributeImage;
	/**
	 * Ordered bottom to top; getTopCard and calculateRect read the last element as the top card.
	 */
	public Vector /* of SolitaireCardRef */ _cards;
	public int _originX, _originY, _width, _height;
	public int _deckType; // index into the type names used by toString()
	public float _shiftX, _shiftY, _shiftFacedX, _shiftFacedY;
	CardGameActivity _activity;
	/**
	 * Last passTo given to setDeckDrawable; a repeated value skips the animation start there.
	 */
	int _passTo = 3;
	public boolean isAnimatedInZ = true;
	boolean _isLeftHandSupported = false;
	public boolean _deckEnabled = true;
	public boolean _dragEnabled = true;
	public boolean _acceptsCards = true;
	public boolean _autoHomeEnabled = false;

	public SolitaireDeckRef(int aXCoord, int aYCoord, int aDeckType,
							CardGameActivity activity) {
		_activity = activity;
		_originX = aXCoord;
		_originY = aYCoord;
		_deckType = aDeckType;
		// Capacity starts at CARDS_COUNT and grows one slot at a time beyond it.
		_cards = new Vector(activity.CARDS_COUNT, 1);
		_width = CardGameActivity.CARD_WIDTH;
		_height = CardGameActivity.CARD_HEIGHT;

		// create the deck attribute image
		SolitaireImageView attributeImage = new SolitaireImageView(_originX, _originY,
				CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT, _activity);
		_attributeImage = attributeImage;
		_attributeImage._isDeck = true;
		// Only decks of type 0 tie the attribute image to D.EMPTY_BASE_REF; other types leave it
		// null.
		_attributeImage._cardRef = aDeckType == 0 ? D.EMPTY_BASE_REF : null;

		// Column 1 of the image's source strip is shown initially; see setDeckAttribute.
		setDeckAttribute(1);

		_activity.mainLayout.addView(_attributeImage);
	}

	public void applyNewCoord(int newX, int newY) {
		_originX = newX;
		_originY = newY;

		_attributeImage.applyNewCoord(newX, newY, CardGameActivity.CARD_WIDTH,
				CardGameActivity.CARD_HEIGHT);
		// Cards are re-laid from the new origin, animating through moveTo unless a drag is in
		// progress.
		lineUpCards();
	}

	public void getRect(Rect rect) {
		// An empty deck reports its stored origin and size; otherwise the rect spans from the
		// first card's top-left to the last card's bottom-right as given by getGlobalVisibleRect.
		if (_cards.size() == 0)
			rect.set(_originX, _originY, _originX + _width, _originY + _height);
		else {
			SolitaireCardRef firstCard = (SolitaireCardRef) _cards.firstElement();
			SolitaireCardRef lastCard = (SolitaireCardRef) _cards.lastElement();

			Rect firstRect = new Rect();
			firstCard._imageView.getGlobalVisibleRect(firstRect);
			Rect lastRect = new Rect();
			lastCard._imageView.getGlobalVisibleRect(lastRect);
			rect.set(firstRect.left, firstRect.top, lastRect.right,
					lastRect.bottom);
		}
	}

	public void setDeckDirections(float shiftX, float shiftY,
								  float shiftFacedX, float shiftFacedY) {
		// Callers pass unscaled offsets; the kX and kY factors are applied once here.
		_shiftX = shiftX * CardGameActivity.kX;
		_shiftY = shiftY * CardGameActivity.kY;
		_shiftFacedX = shiftFacedX * CardGameActivity.kX;
		_shiftFacedY = shiftFacedY * CardGameActivity.kY;
	}

	public void setDeckState(int state) {
        SolitaireImageView nextView;
        SolitaireCardRef nextCard;

		// An empty deck leaves the loop at once, so the attribute image is not touched in that
		// case.
		for (int inx = 0; inx < _cards.size(); inx++) {
			nextCard = (SolitaireCardRef)_cards.elementAt(inx);
            // A null entry falls back to the attribute image; the method returns at the first
            // missing view, leaving later cards as they were.
            nextView = nextCard == null ? _attributeImage : nextCard._imageView;

			if (nextView == null)
				return;

			// Only state 1 highlights; every other state resets the highlight to 0.
			if (state == 1)
				nextView.highlightImageView(nextCard != null ?
						0x7FFFC700 : -0x3900);
			else
				nextView.highlightImageView(0);

			nextView.invalidate();
		}
	}

	public void addCard(SolitaireCardRef aCard) {
		// Appending makes the card the new top, and bringing its view forward keeps the drawing
		// order in step.
		_cards.add(aCard);
		aCard._deckRef = this;
		aCard._imageView.bringToFront();
	}

	public void calculateRect() {
		if (_cards.size() > 0) {
			// Width and height run from the origin to the top card's far corner; e.g. origin x 10,
			// top card at x 40 and CARD_WIDTH 50 give a width of 80.
			SolitaireCardRef gc = (SolitaireCardRef) _cards.lastElement();
			AbsoluteLayout.LayoutParams params = gc._imageView._params;
			_width = params.x + CardGameActivity.CARD_WIDTH - _originX;
			_height = params.y + CardGameActivity.CARD_HEIGHT - _originY;
		} else {
			_width = CardGameActivity.CARD_WIDTH;
			_height = CardGameActivity.CARD_HEIGHT;
		}
	}

	public SolitaireCardRef getTopCard() {
		return _cards.size() > 0 ? (SolitaireCardRef) _cards.lastElement() : null;
	}

	public void clear() {
		SolitaireCardRef card;
		int count = _cards.size();

		for (int inx = 0; inx < count; inx++) {
			card = (SolitaireCardRef) _cards.elementAt(inx);
			// Each view loses its animation and leaves the layout before the list is emptied, so
			// no card view stays on screen.
			View oldImage = card._imageView;
			oldImage.setAnimation(null);
			_activity.mainLayout.removeView(oldImage);
		}

		_cards.clear();
	}

	public void moveCard(int index, SolitaireDeckRef toDeck) {
		// An index outside the deck throws here, before the overloaded method's try block.
		SolitaireCardRef card = (SolitaireCardRef) _cards.elementAt(index);
		moveCard(card, toDeck);
	}

	public void moveCard(SolitaireCardRef card, SolitaireDeckRef toDeck) {
		try {
			// The card is removed from whichever deck owns it, which may be a different deck from
			// this one.
			SolitaireDeckRef owningRef = card._deckRef;
			if (!owningRef._cards.remove(card))
                throw new IllegalStateException("Card absent in the assigned deck");

			toDeck.addCard(card);

			// no re-layout when a deck of type 1 moves a card onto itself
			if (toDeck != this || _deckType != 1)
				toDeck.lineUpCards();

			// Bounds are recomputed for this deck, not for the card's former owner.
			calculateRect();
		} catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
	}

	public void takeCards(SolitaireCardRef aCard) {
		// bring the given card to the front
		int inx = _cards.indexOf(aCard);
		SolitaireCardRef second = (SolitaireCardRef) _cards
				.elementAt(inx);

		second._imageView.bringToFront();
	}

	public boolean isCardAcceptable(SolitaireCardRef aCard) {
		return _activity.isCardAcceptable(this, aCard);
	}

	public void lineUpCards() {
        float x = _originX;
		float y = _originY;
		int cardsNumber = _cards.size();

		InterstitialADEventReceiver adReceiver = CardGameActivity.interstitialAdReceiver;
		InterstitialADEventReceiver adReceiverCopy = CardGameActivity.interstitialAdReceiver;
        SolitaireCardRef draggedCard = _activity._draggingCard;
        float dragPointX = _activity._dragPointX;
        float dragPointY = _activity._dragPointY;
        float dragShiftsX = _activity._dragShiftsX;
        float dragShiftsY = _activity._dragShiftsY;
        float stepDownX = _shiftX;
        float stepSidewaysX = _shiftFacedX;
        float stepDownY = _shiftY;
        float stepSidewaysY = _shiftFacedY;

        Vector targetedCards = _cards;
        SolitaireCardRef moveCard;

        // For example, origin y 100 and a scaled face-up step of 20 put three face-up cards at y
        // 100, 120 and 140.
        for (int inx = 0; inx < cardsNumber; inx++) {
            moveCard = (SolitaireCardRef) targetedCards.elementAt(inx);
            // the dragged card and the cards after it follow the drag point
            if (moveCard == draggedCard) {
                x = dragPointX - dragShiftsX;
                y = dragPointY - dragShiftsY;
            }

            // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel,
            // e.g. 10.4 to 10 and 10.6 to 11.
            int newX = (int)(x + 0.5f);
            int newY = (int)(y + 0.5f);

            // no animation while a card is being dragged
            if ( draggedCard != null )
            	moveCard.setPosition( newX, newY );
            else
            	moveCard.moveTo( newX, newY );

            // The step after each card follows that card's own facing, so a face-down card
            // followed by a face-up one is spaced by the face-down offset.
            if (moveCard._isFacedUp) {
                x += stepSidewaysX;
                y += stepSidewaysY;
            } else {
                x += stepDownX;
                y += stepDownY;
            }
		}
	}

	public void setDeckAttribute(int screen) {
		// The source rect slides by whole card widths, e.g. screen 1 starts at x = CARD_WIDTH,
		// selecting one frame of a horizontal strip.
		_attributeImage._srcRect.offsetTo(screen * CardGameActivity.CARD_WIDTH, 0);
		_attributeImage.invalidate();
	}

	public void setDeckDrawable(Drawable adrawable, int passTo) {
		// Background and redraw happen on every call; the passTo check only gates starting the
		// animation.
		_attributeImage.setBackgroundDrawable(adrawable);
		_attributeImage.invalidate();
		if (_passTo == passTo)
			return;

		_passTo = passTo;

		if (adrawable == null)
			return;

        if (D.API_NATIVEVECTORSUPPORT) {
            // With native vector support the background is cast to AnimatedVectorDrawable, so any
            // non-null drawable passed must be one.
            AnimatedVectorDrawable avDrawable = (AnimatedVectorDrawable) _attributeImage.getBackground();
            if (!avDrawable.isRunning())
                avDrawable.start();
        }
	}

	public void orderCardsByZcoord() {
		// Bringing each card forward in list order leaves the last card topmost.
		for (int inx = 0; inx < _cards.size(); inx++) {
			((SolitaireCardRef) _cards.elementAt(inx)).bringToFront();
		}
	}

	public String toString() {
		int deckType = _deckType;

		// deckType must lie between 0 and 7 to index these names.
		final String[] dttn =
				{ 	"BASE", "BASE_OPENED", "HOME", "DEALED", "TABLE",
					"EXCHANGE", "FAKE", "END" }; // to debug

		StringBuilder sb = new StringBuilder( 128 );

		sb.append( '[' );

		// E.g. an enabled deck of type 4 that accepts cards and allows drag without auto-home,
		// holding two cards, prints a check mark, then "YD.::TABLE:2<", both card strings and
		// ">]".
		sb.append( _deckEnabled ? '\u2713' : 'x' );
		sb.append( _acceptsCards ? 'Y' : 'N' );
		sb.append( _dragEnabled ? 'D' : '.' );
		sb.append( _autoHomeEnabled ? 'A' : '.' );
		sb.append( ':' );

		sb.append( ':' ).
				append( dttn[deckType] ).
				append( ':' ).
				append( _cards.size() ).
				append( '<' );
		Iterator iterator = _cards.iterator();
		SolitaireCardRef nextCard;
		while ( iterator.hasNext() ) {
			nextCard = (SolitaireCardRef) iterator.next();
			sb.append( nextCard.toString() );
		}

		return sb.append( ">]" ).toString();
	}

	public void setOriginX(int originX) {
		// Unlike applyNewCoord, these setters move neither the attribute image nor the cards.
		_originX = originX;
	}

	public void setOriginY(int originY) {
		_originY = originY;
	}

}
