/*
 * Represents one playing card and owns its on-screen view and move animation. The constructor
 * derives a rank and a sort key from suit and value, builds the view, attaches it to the
 * activity's layout and configures the animation, so a card is on screen from construction on.
 * setCardState maps numeric states to highlight and inactive calls on the view, while moveTo and
 * setPosition move the view by rewriting its layout params, with or without animating from the old
 * spot.
 */
package com.quameto.android.hearts;

import android.graphics.Paint;
import android.widget.AbsoluteLayout;

public class SolitaireCardRef {
	private static final String[] suitsFacedUp = { "♣", "♦", "♥", "♠" }; // used in toString() method
	private static final String[] suitsFacedDown = { "\u2667", "\u2662", "\u2661", "\u2664" }; // used in toString() method
	private static final String[] suitsDesc = { "c", "d", "h", "s" }; // used in toDescription() method
	private static final String[] values = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" }; // used in toString() method
	public int _suit;
	public int _value;
	public int _valueWeight;
	public int _sortingWeight; // suit weight plus _realValue
	public int _realValue; // _value, with an ace ranked above the king unless aces are low
	public boolean _isFacedUp;
	public SolitaireDeckRef _deckRef;
	int _state;
	SolitaireImageView _imageView;
	CardAnimation _cardAnimation;
	CardGameActivity _activity;

	/**
	 * The early return skips redrawing when the state is unchanged; states outside 0 to 4 are
	 * stored but only trigger an invalidate.
	 */
	public void setCardState( int state ) {
		int previousState = _state;
		if ( previousState == state )
			return; // no changes

		_state = state;

		Paint painter = _imageView._paint;

		switch ( state ) {
			case 0:
				_imageView.setInactive( false );
				_imageView.highlightImageView( 0 );
				break;
			case 1:
				_imageView.highlightImageView( 0x7FFFC700 );
				_imageView.setInactive( false );
				break;

			case 3:
				_imageView.highlightImageView( 0x7FFF0000 );
				_imageView.setInactive( false );
				break;

			// Going inactive clears the highlight only when leaving state 1, so a card coming from
			// state 3 keeps its highlight while inactive.
			case 2:
				_imageView.setInactive( true );
				if ( previousState == 1 )
					_imageView.highlightImageView( 0 );
				break;

			// When the activity's _highlightCards is off, state 4 is still recorded but the view
			// keeps its previous look.
			case 4: {
				if ( _activity._highlightCards ) {
					_imageView.setInactive( false );
					_imageView.highlightImageView( 0x7F222222 );
				}
				break;
			}
		}

		_imageView.invalidate();
	}

	// Moves the card, animating only when allowed and the position actually changes
	public void moveTo( int newX, int newY ) {
		// An automatic move animates even when _canAnimate is false.
		boolean animate = _activity._canAnimate;
		animate |= _activity._autoMoveInProgress;
		AbsoluteLayout.LayoutParams params = _imageView._params;

		CardAnimation anim = _cardAnimation;
		if ( !animate || params.x == newX && params.y == newY ) {
			// Without animation the animation's start point is set to the target and _positionSet
			// cleared, so its stored origin matches the card's new spot.
			if ( !animate ) {
				anim._fromX = newX;
				anim._fromY = newY;
				anim._positionSet = false;
			}

			setPosition( newX, newY );
		} else {
			// The old position must be handed over before setPosition overwrites params.x and
			// params.y, since the animation starts from it.
			anim.setNewPosition( params.x, params.y );
			_imageView.startAnimation( anim );

			setPosition( newX, newY );
		}

	}

	public void setPosition( int x, int y ) {
		// The view's own params object is changed in place and reapplied so the layout picks up
		// the new coordinates.
		AbsoluteLayout.LayoutParams params = _imageView._params;
		params.x = x;
		params.y = y;
		_imageView.setLayoutParams( params );
	}

    public void bringToFront()
    {
        _imageView.bringToFront();
        _imageView.invalidate();
    }

	public void setAnimationDelay( long delay ) {
		// With animation off the start offset is left unchanged.
		if ( _activity._canAnimate ) {
			_cardAnimation.setStartOffset( delay );
		}
	}

	public SolitaireCardRef() {
	}

	public SolitaireCardRef( 	int suit,
								int value,
								int xCoord,
								int yCoord,
								boolean isFacedUp,
								CardGameActivity activity,
								boolean isAceLow ) {
		_activity = activity;
		_suit = suit;
		_value = value;

		// The view is created at 0,0 and moved to the requested coordinates by setPosition below.
		SolitaireImageView view = new SolitaireImageView( 	0,
															0,
															CardGameActivity.CARD_WIDTH,
															CardGameActivity.CARD_HEIGHT,
															activity );
		view.setDrawingCacheEnabled( false );
		view._cardRef = this;
		view.setValueSuit( suit, value );
		view.setContentDescription(toDescription());
		_imageView = view;

		setPosition( xCoord, yCoord );
		_isFacedUp = isFacedUp;

		// animation
		CardAnimation anim = new CardAnimation( this );
		anim.setDuration( 222 );
		anim.setInterpolator( _activity._linearInterpolator );
		anim.setAnimationListener( _activity._cardAnimationListener );
		_cardAnimation = anim;

		// Value 0 is the ace (values[0] is "A"); with isAceLow false it gets 13, one above the
		// king's 12, and with aces low it stays 0.
		if ( _value != 0 ) {
			_realValue = _value;
		} else if ( !isAceLow ) { // an ace ranks above the king
		    _realValue = 13;
        } else {
            _realValue = 0;
        }
		_valueWeight = 0;

		int sortWeight;

		// Suit bands are 100 apart and _realValue never exceeds 13, so bands never overlap; e.g.
		// suit 2 with value 11 gives 311, above every suit 3 card (200 to 213).
		switch ( _suit ) {
			case 2:
				sortWeight = 300;
				break;
			case 3:
				sortWeight = 200;
				break;
			case 1:
				sortWeight = 100;
				break;
			case 0:
			default:
				sortWeight = 0;
				break;
		}

		_sortingWeight = sortWeight + _realValue;

		// Adding the view here is what puts the card on screen.
		_activity.mainLayout.addView( view );
	}

	public boolean equals( Object anotherObject ) {
		if ( anotherObject == null )
			return false;

		if ( !( anotherObject instanceof SolitaireCardRef ) )
			return false;

		SolitaireCardRef anotherSCR = (SolitaireCardRef) anotherObject;
		// Cards are equal when suit and value match, whatever their facing, position or owning
		// deck.
		return ( _suit == anotherSCR._suit && _value == anotherSCR._value );
	}

	public String toString() {
		// The value symbol comes first, then a suit symbol chosen by the card's facing.
		return values[_value]
				+ ( _isFacedUp ? suitsFacedUp[_suit] : suitsFacedDown[_suit] );
	}

	/**
	 * For example, suit 1 and value 9 give "d.10".
	 */
	public String toDescription() { return suitsDesc[_suit] + '.' +
			values[_value]; }
}
