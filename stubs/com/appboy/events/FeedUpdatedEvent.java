package com.appboy.events;

/**
 * Stands in for the Appboy marketing SDK's FeedUpdatedEvent: the news feed's card counts after
 * a refresh.
 */
public class FeedUpdatedEvent {

    private final int cardCount;
    private final int unreadCardCount;

    public FeedUpdatedEvent(int cardCount, int unreadCardCount) {
        this.cardCount = cardCount;
        this.unreadCardCount = unreadCardCount;
    }

    public int getCardCount() {
        return cardCount;
    }

    public int getUnreadCardCount() {
        return unreadCardCount;
    }

    @Override
    public String toString() {
        return "FeedUpdatedEvent{cards=" + cardCount + ", unread=" + unreadCardCount + "}";
    }
}
