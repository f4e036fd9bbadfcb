/*
 * Checks how a Message is read from and written to its JSON payload shapes, how its text is turned
 * into Action shortcuts, and how MessageUtils tells control messages from chat text. The helper
 * outgoing builds a sent message between two fixed users, and each test serializes, reparses or
 * inspects it and compares the result. The helpers shortcuts and listOf reduce the action list to
 * plain strings, so that order and side are checked with a single list equals.
 */
package com.mideno.mideno.chat;

import android.os.Parcel;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Message;
import com.mideno.mideno.model.User;
import com.mideno.mideno.utils.MessageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The rules chat messages rest on: the payload shapes a message is read from, the ":name:"
 * shortcuts taken out of its text, and the control messages told apart from chat text.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    /**
     * The sender has id 1 and a hashed number, and the receiver has id 2, a channel and a
     * notification name; the summary assertions show that this notification name is the prefix of
     * the summary, e.g. "Me on her phone: hi :wave:".
     */
    private static Message outgoing(String text) {
        User me = new User();
        me.setId(1);
        me.setHashedPhoneNumber("hashed");
        User friend = new User();
        friend.setId(2);
        friend.setChannelName("friend-channel");
        friend.setNotificationName("Me on her phone");
        return new Message(text, me, friend);
    }

    /**
     * Each action becomes "shortcut/who", so one list comparison covers both the token order and
     * the side that plays it: 0 for an own message and 1 for a received one, as the test below
     * shows.
     */
    private static List<String> shortcuts(Message message) {
        List<String> names = new ArrayList<>();
        for (Action action : message.getActions()) {
            names.add(action.getShortcutName() + "/" + action.getWho());
        }
        return names;
    }

    @Test
    public void everyPayloadShapeReadsBackTheSameMessage() throws Exception {
        Message sent = outgoing("hi :wave:");
        // An image content type is set so that an attachment url is written, and each parsed shape
        // can be checked for it.
        sent.setContentType(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE);
        sent.setAttachmentUrl("friend-channel/IMG_1.jpg");
        assertEquals("Me on her phone: hi :wave:", sent.getSummary());

        // As PubNub delivers it (with the push block), as a push delivers it, and flat.
        JSONObject push = sent.toJsonForGcm(sent.getSummary());
        // The three shapes are the PubNub envelope with pn_gcm.data holding the push, the inner
        // message object alone (reparsed from its string so it is an independent copy), and the
        // flat object from toJsonObject(null).
        Message[] read = {
                new Message(new JSONObject().put("pn_gcm", new JSONObject().put("data", push))),
                new Message(new JSONObject(push.getJSONObject(Message.MESSAGE).toString())),
                new Message(sent.toJsonObject(null))};
        for (Message message : read) {
            // Equality alone does not prove every field survived, so the timestamp, friend id 2,
            // content type and url are each checked as well.
            assertEquals(sent, message);
            assertEquals(sent.getTimeStamp(), message.getTimeStamp());
            assertEquals(Integer.valueOf(2), message.getFriendId());
            assertEquals(MessageUtils.MESSAGE_CONTENT_TYPE_IMAGE, message.getContentType());
            assertEquals("friend-channel/IMG_1.jpg", message.getAttachmentUrl());
        }
        // Only the two push shapes are checked for the summary, because the flat shape was written
        // with a null summary.
        assertEquals("Me on her phone: hi :wave:", read[0].getSummary());
        assertEquals("Me on her phone: hi :wave:", read[1].getSummary());

        // A text message carries no attachment url.
        assertNull(new Message(outgoing("plain").toJsonObject(null)).getAttachmentUrl());
    }

    @Test
    public void aPayloadWithoutItsRequiredKeysIsRefused() throws Exception {
        JSONObject flat = outgoing("hi").toJsonObject(null);
        // Each pass removes one required key from a fresh copy of the flat payload, so every
        // failure is caused by that single key alone.
        for (String key : new String[]{Message.PUBLISHER_ID, Message.MESSAGE, Message.TIMESTAMP, Message.FRIEND_ID}) {
            JSONObject missing = new JSONObject(flat.toString());
            missing.remove(key);
            try {
                new Message(missing);
                fail("accepted a message without " + key);
            } catch (JSONException expected) {
                // the callers drop such a payload
            }
        }
        // Anything but a JSON object leaves an empty message.
        assertNull(new Message("not json").getText());
    }

    /** A push that carries only its summary, with no message object. */
    private static Message summaryOnlyPush() throws JSONException {
        // The data block holds only a summary and no message object, which leaves the parsed
        // message with no publisher and no text.
        return new Message(new JSONObject().put("pn_gcm", new JSONObject().put("data",
                new JSONObject().put(Message.SUMMARY, "Anna: hi"))));
    }

    @Test
    public void aMessageWithoutPublisherOrTextEqualsNoOtherMessage() throws Exception {
        // both are stamped 0, so equals goes on to compare publisher and text
        Message draft = new Message();
        // The draft has text but no publisher. The comparison therefore cannot match on the
        // timestamp alone and must handle these missing fields.
        draft.setText("hi");

        // Both directions are checked, so that neither side's null fields make equals return true
        // or throw.
        assertFalse(draft.equals(summaryOnlyPush()));
        assertFalse(summaryOnlyPush().equals(draft));
    }

    @Test
    public void aSummaryOnlyPushParcels() throws Exception {
        Parcel parcel = Parcel.obtain();
        summaryOnlyPush().writeToParcel(parcel, 0);
        // Reading must start at the beginning of the parcel that was just written; without
        // rewinding, createFromParcel would read past the written data.
        parcel.setDataPosition(0);

        assertEquals("Anna: hi", Message.CREATOR.createFromParcel(parcel).getSummary());
        // recycle hands the parcel back to the system pool once its contents have been read.
        parcel.recycle();
    }

    @Test
    public void shortcutsAreLowercaseTokensBetweenColonsInOrder() {
        // Tokens may hold lowercase letters, digits and underscores and come back in text order;
        // they are extracted from an own message, so who is 0.
        assertEquals(listOf("wave/0", "hug_2/0"), shortcuts(outgoing("hi :wave: and :hug_2:!")));
        // Tokens do not overlap, so ":a:b:" is only "a"; other characters break a token.
        assertEquals(listOf("a/0"), shortcuts(outgoing(":a:b:")));
        // An uppercase letter, a space, an empty name and an unclosed colon each yield no action,
        // so the list is empty.
        assertEquals(listOf(), shortcuts(outgoing(":Wave: :high five: :: wave:")));
        // Received messages play on the other side.
        Message received = outgoing(":wave:");
        received.setOwnMessage(false);
        assertEquals(listOf("wave/1"), shortcuts(received));
        // At most 50 actions are taken from one message.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            many.append(":wave:");
        }
        // Sixty ":wave:" tokens give only 50 actions, because of the cap.
        assertEquals(50, outgoing(many.toString()).getActions().size());
        // A message with no text gives an empty action list, not null, so callers can iterate
        // without a check.
        assertEquals(0, new Message().getActions().size());
    }

    @Test
    public void onlyTextBetweenTwoHeadersIsAControlMessage() {
        Message message = new Message();
        assertEquals(MessageUtils.MESSAGE_TYPE_NORMAL_MESSAGE, MessageUtils.getSpecialMessageType(message));
        message.setText(MessageUtils.SPECIAL_MESSAGE_SEEN);
        assertEquals(MessageUtils.MESSAGE_TYPE_MESSAGE_SEEN_NOTIFICATION, MessageUtils.getSpecialMessageType(message));
        message.setText(MessageUtils.SPECIAL_MESSAGE_CLOTHING_CHANGES);
        assertEquals(MessageUtils.MESSAGE_TYPE_CLOTHING_CHANGES_NOTIFICATION, MessageUtils.getSpecialMessageType(message));
        // Any text before the header turns it back into a normal message, so only text that is
        // exactly a control string counts as one.
        message.setText("look: " + MessageUtils.SPECIAL_MESSAGE_SEEN);
        assertEquals(MessageUtils.MESSAGE_TYPE_NORMAL_MESSAGE, MessageUtils.getSpecialMessageType(message));
        assertEquals(MessageUtils.MESSAGE_TYPE_NORMAL_MESSAGE, MessageUtils.getSpecialMessageType(null));
    }

    /**
     * Builds an ArrayList so it can be compared with the list that shortcuts returns.
     */
    private static List<String> listOf(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
