/*
 * Pairs a running message count with the latest Message, and sortByDate orders such entries by
 * that message's timestamp.
 */
package com.mideno.mideno.model;

import java.util.Comparator;
import java.util.Date;

public class Notification {
    private int count;
    private Message lastMessage;

    public Notification(int count, Message lastMessage){
        this.count = count;
        this.lastMessage = lastMessage;
    }

    public void setLastMessage(Message message){
        lastMessage = message;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public int getCount() {
        return count;
    }

    public void incCount() {
        this.count++;
    }

    /**
     * Compares rhs to lhs, so newer timestamps sort first: 2000 comes before 1000. Both entries
     * need a non-null lastMessage.
     */
    public static Comparator<Notification> sortByDate() {
        return new Comparator<Notification>() {
            @Override
            public int compare(Notification lhs, Notification rhs) {
                Date rhsDate = new Date (rhs.getLastMessage().getTimeStamp());
                Date lhsDate = new Date (lhs.getLastMessage().getTimeStamp());
                return rhsDate.compareTo(lhsDate);
            }
        };
    }
}
