/*
 * Stands in for PubNub's HTTP protocol as the pubnub 3.7.10 Java client speaks it, served by
 * MideNoServer: time, publish, subscribe (v2 long poll with timetokens), history (v2), push channels
 * of a device (v1 add/remove/list; a published "pn_gcm" part is kept per registered device, as PubNub
 * would hand it to GCM) and presence leave/heartbeat. Keys and signatures are not checked.
 */
package com.mideno.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PubNubService {

    /** How long a subscribe waits for a message before it answers with none. */
    private static final long POLL_MILLIS = 20000;

    private static class Message {
        final String channel, json;
        final long timetoken;
        final boolean stored;

        Message(String channel, String json, long timetoken, boolean stored) {
            this.channel = channel;
            this.json = json;
            this.timetoken = timetoken;
            this.stored = stored;
        }
    }

    private final List<Message> mMessages = new ArrayList<>();
    private final Map<String, Set<String>> mPushChannels = new HashMap<>();
    /** The "pn_gcm" parts PubNub would have handed to GCM, by registration id. */
    private final Map<String, List<String>> mPushes = new HashMap<>();
    private long mLastTimetoken;
    private boolean mStopped;

    /** Answers a PubNub request; false when the path is not PubNub's. */
    boolean handle(HttpExchange ex, String rawPath, Map<String, String> q) throws IOException {
        String[] s = rawPath.substring(1).split("/");
        String reply;
        if (s[0].equals("time")) {
            reply = "[" + now() + "]";
        } else if (s[0].equals("publish") && s.length >= 7) {
            // publish/<pub key>/<sub key>/<signature>/<channel>/<callback>/<message>
            long timetoken = publish(MideNoServer.decode(s[4]), MideNoServer.decode(s[6]), !"0".equals(q.get("store")));
            reply = "[1,\"Sent\",\"" + timetoken + "\"]";
        } else if (s[0].equals("v2") && s.length >= 4 && s[1].equals("subscribe")) {
            // v2/subscribe/<sub key>/<channels>/0?tt=<timetoken>
            reply = subscribe(Arrays.asList(MideNoServer.decode(s[3]).split(",")), Long.parseLong(q.containsKey("tt") ? q.get("tt") : "0"));
        } else if (s[0].equals("v2") && s.length >= 6 && s[1].equals("history")) {
            // v2/history/sub-key/<sub key>/channel/<channel>
            reply = history(MideNoServer.decode(s[5]), q);
        } else if (s[0].equals("v1") && s.length >= 6 && s[1].equals("push")) {
            // v1/push/sub-key/<sub key>/devices/<registration id>[/remove]
            reply = push(MideNoServer.decode(s[5]), s.length > 6 && s[6].equals("remove"), q);
        } else if (s[0].equals("v2") && s.length >= 2 && s[1].equals("presence")) {
            // Leave and heartbeat are answered OK and change no state, unlike PubNub, which tracks
            // occupancy and publishes join, leave and timeout events to presence channels.
            reply = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
        } else {
            return false;
        }
        MideNoServer.send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    synchronized long publish(String channel, String json, boolean store) {
        mLastTimetoken = Math.max(System.currentTimeMillis() * 10000, mLastTimetoken + 1);
        mMessages.add(new Message(channel, json, mLastTimetoken, store));
        JsonElement message = JsonParser.parseString(json);
        if (message.isJsonObject() && message.getAsJsonObject().has("pn_gcm"))
            for (Map.Entry<String, Set<String>> device : mPushChannels.entrySet())
                if (device.getValue().contains(channel)) {
                    if (!mPushes.containsKey(device.getKey()))
                        mPushes.put(device.getKey(), new ArrayList<String>());
                    mPushes.get(device.getKey()).add(message.getAsJsonObject().get("pn_gcm").toString());
                }
        notifyAll();
        return mLastTimetoken;
    }

    synchronized List<String> getPublished(String channel) {
        List<String> list = new ArrayList<>();
        for (Message m : mMessages)
            if (m.channel.equals(channel))
                list.add(m.json);
        return list;
    }

    synchronized Set<String> getPushChannels(String registrationId) {
        Set<String> channels = mPushChannels.get(registrationId);
        return channels == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(channels);
    }

    synchronized List<String> getPushes(String registrationId) {
        return mPushes.containsKey(registrationId) ? new ArrayList<>(mPushes.get(registrationId)) : new ArrayList<String>();
    }

    synchronized void stop() {
        mStopped = true;
        notifyAll();
    }

    private long now() {
        return Math.max(System.currentTimeMillis() * 10000, mLastTimetoken);
    }

    // Timetoken 0 asks for the current timetoken; otherwise waits for messages newer than tt.
    private synchronized String subscribe(List<String> channels, long tt) {
        JsonArray messages = new JsonArray();
        long last = tt == 0 ? now() : tt;
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        while (tt != 0 && !mStopped) {
            // Every newer message on the listed channels goes into one reply with no cap, however
            // old tt is, whereas PubNub keeps only a limited queue of recent messages per channel
            // for a subscriber to catch up on.
            for (Message m : mMessages) {
                if (m.timetoken > tt && channels.contains(m.channel)) {
                    JsonObject published = new JsonObject();
                    published.addProperty("t", String.valueOf(m.timetoken));
                    published.addProperty("r", 1);
                    JsonObject item = new JsonObject();
                    item.addProperty("a", "1");
                    item.addProperty("f", 0);
                    item.add("p", published);
                    item.addProperty("c", m.channel);
                    item.addProperty("b", m.channel);
                    item.add("d", JsonParser.parseString(m.json));
                    messages.add(item);
                    last = m.timetoken;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (messages.size() > 0 || left <= 0)
                break;
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        JsonObject timetoken = new JsonObject();
        timetoken.addProperty("t", String.valueOf(last));
        timetoken.addProperty("r", 1);
        JsonObject reply = new JsonObject();
        reply.add("t", timetoken);
        reply.add("m", messages);
        return reply.toString();
    }

    // Stored messages between start (exclusive) and end (inclusive); with start alone, those older than
    // it, or newer with reverse=true. The newest count of them (the oldest with reverse=true), oldest first.
    private synchronized String history(String channel, Map<String, String> q) {
        Long start = q.containsKey("start") ? Long.valueOf(q.get("start")) : null;
        Long end = q.containsKey("end") ? Long.valueOf(q.get("end")) : null;
        boolean reverse = "true".equals(q.get("reverse"));
        long low = Long.MIN_VALUE, high = Long.MAX_VALUE;
        if (start != null && end != null) {
            low = Math.min(start, end);
            high = Math.max(start, end);
        } else if (start != null && reverse) {
            low = start;
        } else if (start != null) {
            high = start;
        } else if (end != null) {
            low = end;
        }
        List<Message> found = new ArrayList<>();
        for (Message m : mMessages)
            if (m.stored && m.channel.equals(channel) && m.timetoken >= low && m.timetoken <= high
                    && (start == null || m.timetoken != start))
                found.add(m);
        // A count above 100 is honoured here, whereas PubNub returns at most 100 messages per
        // history call.
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 100;
        if (found.size() > count)
            found = reverse ? found.subList(0, count) : found.subList(found.size() - count, found.size());
        JsonArray messages = new JsonArray();
        for (Message m : found) {
            if ("true".equals(q.get("include_token"))) {
                JsonObject item = new JsonObject();
                item.add("message", JsonParser.parseString(m.json));
                item.addProperty("timetoken", m.timetoken);
                messages.add(item);
            } else {
                messages.add(JsonParser.parseString(m.json));
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(messages);
        reply.add(found.isEmpty() ? 0 : found.get(0).timetoken);
        reply.add(found.isEmpty() ? 0 : found.get(found.size() - 1).timetoken);
        return reply.toString();
    }

    private synchronized String push(String registrationId, boolean removeDevice, Map<String, String> q) {
        Set<String> channels = mPushChannels.get(registrationId);
        if (channels == null)
            mPushChannels.put(registrationId, channels = new LinkedHashSet<>());
        if (removeDevice) {
            mPushChannels.remove(registrationId);
            return "[1,\"Removed Device\"]";
        }
        // The type query parameter is ignored, so registrations are kept by id alone, whereas
        // PubNub keeps them per push type.
        if (q.containsKey("add"))
            channels.addAll(Arrays.asList(q.get("add").split(",")));
        if (q.containsKey("remove"))
            channels.removeAll(Arrays.asList(q.get("remove").split(",")));
        if (q.containsKey("add") || q.containsKey("remove"))
            return "[1,\"Modified Channels\"]";
        JsonArray list = new JsonArray();
        for (String channel : channels)
            list.add(channel);
        return list.toString();
    }
}
