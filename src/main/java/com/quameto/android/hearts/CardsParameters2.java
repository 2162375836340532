package com.quameto.android.hearts;

/**
 * Card size for the screen: the height is a quarter of the short side, the width 5/7 of it. The
 * resolution index (0-5) picks the card pictures made for that size.
 */
enum CardsParameters2 {
    cardsParameters2;

    private static final int[] MAX_HEIGHT_BY_INDEX = {60, 90, 130, 180, 250};

    private int cardsWidth;
    private int cardsHeight;
    private int resolutionIndex;

    void init(int screenWidth, int screenHeight) {
        cardsHeight = Math.min(screenWidth, screenHeight) / 4;
        cardsWidth = cardsHeight * 5 / 7;
        resolutionIndex = 0;
        while (resolutionIndex < MAX_HEIGHT_BY_INDEX.length && cardsHeight > MAX_HEIGHT_BY_INDEX[resolutionIndex])
            resolutionIndex++;
    }

    int getResolutionIndex() {
        return resolutionIndex;
    }

    int getCardsWidth() {
        return cardsWidth;
    }

    int getCardsHeight() {
        return cardsHeight;
    }

    int getBorderWidth() {
        return Math.max(1, cardsWidth / 50);
    }

    float getRoundingRadius() {
        return cardsWidth / 12f;
    }

    int getBorderColor() {
        return 0xFF444444;
    }
}
