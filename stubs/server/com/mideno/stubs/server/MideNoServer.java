/*
 * Stands in for the servers the app talks to: its REST API (RequestUrlFactory's base URL), the content
 * zips each item's file_url names, the Nexmo and Twilio SMS send endpoints, PubNub (PubNubService) and
 * S3 (S3Service). One in-memory server on 127.0.0.1, seeded from stubs/server/catalogue.json, started
 * in-process by tests and the start command. Its use is written down in the README's
 * "Stand-ins in stubs/" section.
 */
package com.mideno.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The replacement server. {@link #start()} binds it, loads the catalogue and points the app's settings
 * at it; {@link #stop()} shuts it down. All state is in memory and starts fresh on every start.
 */
public class MideNoServer {

    public static final String PROP_API_URL = "mideno.api.url";
    public static final String PROP_PUBNUB_ORIGIN = "mideno.pubnub.origin";
    public static final String PROP_S3_ENDPOINT = "mideno.s3.endpoint";
    public static final String PROP_NEXMO_URL = "mideno.sms.nexmo.url";
    public static final String PROP_TWILIO_URL = "mideno.sms.twilio.url";

    static final String HOST = "127.0.0.1";
    private static final String CATALOGUE = "stubs/server/catalogue.json";
    private static final List<String> CONTENT_KINDS = Arrays.asList(
            "animation", "animation/categories", "clothes", "clothes/categories", "skin_color", "skeleton");
    private static final String[] DPIS = {"mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    private static final Pattern USER_BY_ID = Pattern.compile("user/(\\d+)");
    private static final Pattern CODE = Pattern.compile("code is ([\\d, ]+)");

    /** Builds the files of one content zip: entry name (at the zip root) to bytes. */
    public interface ZipContent {
        Map<String, byte[]> files(String kind, JsonObject item);
    }

    /** One message an SMS provider was asked to send. */
    public static class Sms {
        public final String provider, from, to, text;
        public final boolean voice;
        public final int code;

        Sms(String provider, String from, String to, String text, boolean voice) {
            this.provider = provider;
            this.from = from;
            this.to = to;
            this.text = text;
            this.voice = voice;
            Matcher m = CODE.matcher(text == null ? "" : text);
            String digits = m.find() ? m.group(1).replaceAll("\\D", "") : "";
            this.code = digits.isEmpty() ? -1 : Integer.parseInt(digits);
        }
    }

    /** A user account as the server keeps it. */
    static class Account {
        int id, gender, coins, skinColor;
        String uuid, hashedPhone, deviceName, appVersion, platform, registrationId, avatarUrl;
        List<Integer> clothes = new ArrayList<>();
        Set<Integer> actionsOwned = new LinkedHashSet<>(), clothesOwned = new LinkedHashSet<>();
    }

    private final Gson mGson = new Gson();
    private final JsonObject mCatalogue;
    private final Map<Integer, Account> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mTokens = new HashMap<>();
    private final List<Sms> mSentSms = new ArrayList<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();
    private ZipContent mZipContent = PlaceholderFiles.DEFAULT;
    private int mNextUserId = 1;
    private HttpServer mHttpServer;
    private ExecutorService mExecutor;
    private PubNubService mPubNub;
    private S3Service mS3;

    private MideNoServer() throws IOException {
        File file = new File(CATALOGUE);
        if (!file.exists())
            file = new File(System.getProperty("basedir", "."), CATALOGUE);
        mCatalogue = mGson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
    }

    /**
     * Starts a fresh server and sets the app's settings to it. Relies on the port named by an earlier
     * start in this JVM being free again (that server stopped), since the app reads its settings once.
     */
    public static MideNoServer start() throws IOException {
        MideNoServer server = new MideNoServer();
        server.mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mideno-server");
            t.setDaemon(true);
            return t;
        });
        server.mHttpServer = HttpServer.create();
        server.mHttpServer.bind(new InetSocketAddress(HOST, bindPort(previousPort(PROP_API_URL))), 50);
        server.mHttpServer.setExecutor(server.mExecutor);
        server.mHttpServer.createContext("/", server::handle);
        server.mPubNub = new PubNubService();
        server.mS3 = new S3Service(previousPort(PROP_S3_ENDPOINT), server.mExecutor);
        server.mHttpServer.start();
        server.applySettings();
        return server;
    }

    /** Stops both listeners and wakes every waiting subscribe. */
    public void stop() {
        mPubNub.stop();
        mS3.stop();
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Points the app's five settings at this server. */
    public void applySettings() {
        System.setProperty(PROP_API_URL, getBaseUrl() + "api/");
        System.setProperty(PROP_PUBNUB_ORIGIN, HOST + ":" + getPort());
        System.setProperty(PROP_S3_ENDPOINT, "http://" + HOST + ":" + mS3.getPort());
        System.setProperty(PROP_NEXMO_URL, getBaseUrl() + "sms/nexmo/json");
        System.setProperty(PROP_TWILIO_URL, getBaseUrl() + "sms/twilio/2010-04-01/Accounts/YOUR_TWILIO_ACCOUNT_SID/");
    }

    // The port of an earlier server of this JVM, taken from the setting it left behind, or 0.
    private static int previousPort(String property) {
        Matcher m = Pattern.compile("^(?:http://)?127\\.0\\.0\\.1:(\\d+)").matcher(System.getProperty(property, ""));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    // Waits briefly for a just-stopped server's port; falls back to any free port.
    static int bindPort(int wanted) {
        for (int i = 0; wanted != 0 && i < 20; i++) {
            try (java.net.ServerSocket probe = new java.net.ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress(HOST, wanted));
                return wanted;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        if (wanted != 0)
            System.err.println("MideNoServer: port " + wanted + " is taken; settings read earlier are stale");
        return 0;
    }

    public int getPort() {
        return mHttpServer.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>/} */
    public String getBaseUrl() {
        return "http://" + HOST + ":" + getPort() + "/";
    }

    // ---------------------------------------------------------------- accessors for tests

    /** Adds an account as the app's register call would; returns its id. */
    public synchronized int addUser(String hashedPhoneNumber, int gender, int coins) {
        Account u = newAccount(hashedPhoneNumber, gender);
        u.coins = coins;
        return u.id;
    }

    public synchronized Integer findUserId(String hashedPhoneNumber) {
        Account u = byPhone(hashedPhoneNumber);
        return u == null ? null : u.id;
    }

    /** A new token for the user, as a login would hand out. */
    public synchronized String getToken(int userId) {
        return newToken(mUsers.get(userId));
    }

    public synchronized String getUuid(int userId) {
        return mUsers.get(userId).uuid;
    }

    public synchronized int getCoins(int userId) {
        return mUsers.get(userId).coins;
    }

    public synchronized void setCoins(int userId, int coins) {
        mUsers.get(userId).coins = coins;
    }

    public synchronized List<Integer> getClothes(int userId) {
        return new ArrayList<>(mUsers.get(userId).clothes);
    }

    public synchronized Integer getSkinColor(int userId) {
        return mUsers.get(userId).skinColor;
    }

    /** Sets what the server holds for a user's look, as another device of that user would have. */
    public synchronized void setLook(int userId, int skinColorId, List<Integer> clothIds) {
        mUsers.get(userId).skinColor = skinColorId;
        mUsers.get(userId).clothes = new ArrayList<>(clothIds);
    }

    public synchronized String getRegistrationId(int userId) {
        return mUsers.get(userId).registrationId;
    }

    public synchronized Set<Integer> getPurchasedActions(int userId) {
        return new HashSet<>(mUsers.get(userId).actionsOwned);
    }

    public synchronized Set<Integer> getPurchasedClothes(int userId) {
        return new HashSet<>(mUsers.get(userId).clothesOwned);
    }

    public synchronized List<Sms> getSentSms() {
        return new ArrayList<>(mSentSms);
    }

    /** The code last sent to a number (as the request named it), or -1. */
    public synchronized int lastCodeSentTo(String to) {
        for (int i = mSentSms.size() - 1; i >= 0; i--)
            if (mSentSms.get(i).to.equals(to))
                return mSentSms.get(i).code;
        return -1;
    }

    public byte[] getS3Object(String bucket, String key) {
        return mS3.get(bucket + "/" + key);
    }

    public void putS3Object(String bucket, String key, byte[] data) {
        mS3.put(bucket + "/" + key, data);
    }

    /** Publishes as another device would. */
    public void publish(String channel, String json) {
        mPubNub.publish(channel, json, true);
    }

    public List<String> getPublished(String channel) {
        return mPubNub.getPublished(channel);
    }

    public Set<String> getPushChannels(String registrationId) {
        return mPubNub.getPushChannels(registrationId);
    }

    /** The "pn_gcm" JSON of each message published on a channel the device has push enabled on. */
    public List<String> getPushes(String registrationId) {
        return mPubNub.getPushes(registrationId);
    }

    /** Adds or replaces a catalogue item by id and marks it updated now. */
    public synchronized void putItem(String kind, JsonObject item) {
        item.addProperty("updated_date", System.currentTimeMillis());
        JsonArray list = mCatalogue.getAsJsonArray(kind);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get("id").getAsInt() == item.get("id").getAsInt()) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    public synchronized void setZipContent(ZipContent zipContent) {
        mZipContent = zipContent;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        try {
            if (path.startsWith("/api/"))
                api(ex, path.substring(5), query(ex.getRequestURI().getRawQuery()));
            else if (path.startsWith("/files/"))
                files(ex, path.substring(7));
            else if (path.startsWith("/sms/"))
                sms(ex, path.substring(5));
            else if (!mPubNub.handle(ex, path, query(ex.getRequestURI().getRawQuery())))
                send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String p, Map<String, String> q) throws IOException {
        JsonObject body = "GET".equals(ex.getRequestMethod()) ? new JsonObject() : readJson(ex);
        synchronized (this) {
            Account caller = caller(ex);
            if (p.equals("user/exists")) {
                sendData(ex, 200, new JsonPrimitive(byPhone(str(body, "phone_number")) != null));
            } else if (p.equals("register")) {
                String phone = str(body, "phone_number");
                if (phone == null || byPhone(phone) != null) {
                    sendError(ex, 422, "phone number missing or taken");
                    return;
                }
                Account u = newAccount(phone, body.has("gender") ? body.get("gender").getAsInt() : 0);
                u.deviceName = str(body, "device_name");
                u.appVersion = str(body, "app_version");
                u.platform = str(body, "platform");
                sendData(ex, 200, envelope(u, newToken(u)));
            } else if (p.equals("login")) {
                Account u = byPhone(str(body, "phone_number"));
                if (u == null)
                    sendError(ex, 404, "no such user");
                else
                    sendData(ex, 200, envelope(u, newToken(u)));
            } else if (p.equals("update_info") || p.equals("coin_packages")) {
                sendData(ex, 200, mCatalogue.get(p));
            } else if (CONTENT_KINDS.contains(p) && !"true".equals(q.get("purchased"))) {
                content(ex, p, q, caller);
            } else if (caller == null) {
                sendError(ex, 401, "session expired");
            } else if (CONTENT_KINDS.contains(p)) {
                purchasedContent(ex, p, caller);
            } else if (p.equals("user") && "PUT".equals(ex.getRequestMethod())) {
                updateUser(ex, caller, body);
            } else if (USER_BY_ID.matcher(p).matches()) {
                Account u = mUsers.get(Integer.parseInt(p.substring(5)));
                if (u == null)
                    sendError(ex, 404, "no such user");
                else
                    sendData(ex, 200, envelope((String) null, userJson(u, u == caller)));
            } else if (p.equals("user/filter/phone")) {
                Set<String> phones = new HashSet<>();
                if (body.has("phone_numbers"))
                    for (JsonElement e : body.getAsJsonArray("phone_numbers"))
                        phones.add(e.getAsString());
                JsonArray users = new JsonArray();
                for (Account u : mUsers.values())
                    if (u == caller || phones.contains(u.hashedPhone))
                        users.add(userJson(u, u == caller));
                JsonObject data = new JsonObject();
                data.add("users", users);
                sendData(ex, 200, data);
            } else if (p.equals("purchase")) {
                purchase(ex, caller, body);
            } else if (p.equals("sell")) {
                sell(ex, caller, body);
            } else {
                sendError(ex, 404, "no such path");
            }
        }
    }

    // Lists items updated at or after the timestamp (seconds); the skeleton comes as one object or null.
    private void content(HttpExchange ex, String kind, Map<String, String> q, Account caller) throws IOException {
        long since = q.containsKey("timestamp") ? Long.parseLong(q.get("timestamp")) * 1000 : 0;
        JsonArray list = new JsonArray();
        for (JsonElement e : mCatalogue.getAsJsonArray(kind)) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("updated_date").getAsLong() >= since)
                list.add(itemJson(kind, item, caller));
        }
        if (kind.equals("skeleton"))
            sendData(ex, 200, list.size() == 0 ? JsonNull.INSTANCE : list.get(list.size() - 1));
        else
            sendData(ex, 200, list);
    }

    private void purchasedContent(HttpExchange ex, String kind, Account caller) throws IOException {
        Set<Integer> owned = owned(kind, caller);
        JsonArray list = new JsonArray();
        if (owned != null)
            for (JsonElement e : mCatalogue.getAsJsonArray(kind))
                if (owned.contains(e.getAsJsonObject().get("id").getAsInt()))
                    list.add(itemJson(kind, e.getAsJsonObject(), caller));
        sendData(ex, 200, list);
    }

    private void updateUser(HttpExchange ex, Account u, JsonObject body) throws IOException {
        if (body.has("clothes")) {
            List<Integer> clothes = new ArrayList<>();
            for (JsonElement e : body.getAsJsonArray("clothes")) {
                JsonObject cloth = item("clothes", e.getAsInt());
                if (cloth == null || (cloth.get("coins").getAsInt() > 0 && !u.clothesOwned.contains(e.getAsInt()))) {
                    sendError(ex, 422, "cloth " + e + " is not the user's");
                    return;
                }
                clothes.add(e.getAsInt());
            }
            u.clothes = clothes;
        }
        if (body.has("skin_color")) {
            if (item("skin_color", body.get("skin_color").getAsInt()) == null) {
                sendError(ex, 422, "no such skin colour");
                return;
            }
            u.skinColor = body.get("skin_color").getAsInt();
        }
        if (body.has("coin_packages")) {
            int credit = 0;
            for (JsonElement e : body.getAsJsonArray("coin_packages")) {
                JsonObject coinPackage = item("coin_packages", e.getAsInt());
                if (coinPackage == null) {
                    sendError(ex, 404, "no such coin package " + e);
                    return;
                }
                credit += coinPackage.get("coins").getAsInt();
            }
            u.coins += credit;
        }
        if (body.has("avatar")) {
            String name = "avatars/" + u.id + "-" + (mAvatars.size() + 1) + ".png";
            mAvatars.put(name, Base64.getMimeDecoder().decode(body.get("avatar").getAsString()));
            u.avatarUrl = getBaseUrl() + "files/" + name;
        }
        if (body.has("app_version"))
            u.appVersion = str(body, "app_version");
        if (body.has("registration_id"))
            u.registrationId = str(body, "registration_id");
        sendData(ex, 200, envelope(u, null));
    }

    // Charges the items not yet owned, all or nothing.
    private void purchase(HttpExchange ex, Account u, JsonObject body) throws IOException {
        Map<Integer, Integer> actions = new LinkedHashMap<>(), clothes = new LinkedHashMap<>();
        int cost = 0;
        if (body.has("purchases")) {
            for (JsonElement e : body.getAsJsonArray("purchases")) {
                JsonObject entry = e.getAsJsonObject();
                boolean isAction = entry.has("animation");
                int id = entry.get(isAction ? "animation" : "clothing").getAsInt();
                JsonObject item = item(isAction ? "animation" : "clothes", id);
                if (item == null) {
                    sendError(ex, 404, "no such item " + entry);
                    return;
                }
                Set<Integer> owned = isAction ? u.actionsOwned : u.clothesOwned;
                Map<Integer, Integer> bought = isAction ? actions : clothes;
                if (!owned.contains(id) && !bought.containsKey(id)) {
                    bought.put(id, item.get("coins").getAsInt());
                    cost += item.get("coins").getAsInt();
                }
            }
        }
        if (cost > u.coins) {
            sendError(ex, 422, "not enough coins");
            return;
        }
        u.coins -= cost;
        u.actionsOwned.addAll(actions.keySet());
        u.clothesOwned.addAll(clothes.keySet());
        sendCoins(ex, u);
    }

    private void sell(HttpExchange ex, Account u, JsonObject body) throws IOException {
        boolean isAction = body.has("animation");
        String key = isAction ? "animation" : "clothing";
        Integer id = body.has(key) && !body.get(key).isJsonNull() ? Integer.valueOf(body.get(key).getAsString()) : null;
        Set<Integer> owned = isAction ? u.actionsOwned : u.clothesOwned;
        if (id == null || !owned.contains(id)) {
            sendError(ex, 422, "item is not the user's");
            return;
        }
        owned.remove(id);
        if (!isAction)
            u.clothes.remove(id);
        u.coins += item(isAction ? "animation" : "clothes", id).get("refund_coins").getAsInt();
        sendCoins(ex, u);
    }

    private void files(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = mAvatars.get(name);
            String[] parts = name.split("/");
            if (bytes == null && parts.length == 3 && parts[0].equals("thumbs")) {
                int[] seeds = new int[16];
                Arrays.fill(seeds, name.replaceFirst("-\\w+\\.png$", "").hashCode());
                bytes = PlaceholderFiles.png(seeds);
            } else if (bytes == null && parts.length == 2 && parts[1].endsWith(".zip")) {
                String kind = parts[0].equals("actions") ? "animation" : parts[0].equals("clothes") ? "clothes"
                        : parts[0].equals("skeleton") ? "skeleton" : null;
                String fileName = parts[1].substring(0, parts[1].length() - 4);
                for (JsonElement e : kind == null ? new JsonArray() : mCatalogue.getAsJsonArray(kind))
                    if (fileName.equals(str(e.getAsJsonObject(), "file_name")))
                        bytes = zip(mZipContent.files(kind, zipItem(kind, e.getAsJsonObject())));
            }
        }
        if (bytes == null)
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, name.endsWith(".zip") ? "application/zip" : "image/png", bytes);
    }

    // Keeps each message; Nexmo wants its key and secret, Twilio its Basic credentials.
    private void sms(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        if (path.startsWith("nexmo/")) {
            // Only checks that api_key and api_secret are present, whereas Nexmo checks their
            // values against an account.
            boolean ok = form.containsKey("api_key") && form.containsKey("api_secret") && form.containsKey("to")
                    && form.containsKey("text");
            if (ok)
                keepSms(new Sms("nexmo", form.get("from"), form.get("to"), form.get("text"), false));
            // Nexmo's message entries also carry remaining-balance, message-price and network,
            // plus an error-text on failure; only status, to and message-id are set here.
            JsonObject message = new JsonObject();
            message.addProperty("status", ok ? "0" : "2");
            message.addProperty("to", form.get("to"));
            message.addProperty("message-id", UUID.randomUUID().toString());
            JsonArray messages = new JsonArray();
            messages.add(message);
            JsonObject reply = new JsonObject();
            reply.addProperty("message-count", "1");
            reply.add("messages", messages);
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("twilio/")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject reply = new JsonObject();
            // Any Basic header passes, whereas Twilio checks the account and token. A missing To
            // also gives 401 here, where Twilio answers 400.
            if (auth == null || !auth.startsWith("Basic ") || !form.containsKey("To")) {
                reply.addProperty("status", 401);
                reply.addProperty("message", "Authenticate");
                send(ex, 401, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean voice = !form.containsKey("Body");
            String text = voice ? URLDecoder.decode(String.valueOf(form.get("Url")).replaceFirst("^[^=]*=", ""), "UTF-8")
                    : form.get("Body");
            keepSms(new Sms("twilio", form.get("From"), form.get("To"), text, voice));
            // The sid has Twilio's form, a two-letter prefix and 32 hex digits, but the reply
            // lacks the other fields of Twilio's resources, such as account_sid and date_created.
            reply.addProperty("sid", (voice ? "CA" : "SM") + UUID.randomUUID().toString().replace("-", ""));
            reply.addProperty("to", form.get("To"));
            reply.addProperty("status", "queued");
            send(ex, 201, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "no such provider".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void keepSms(Sms sms) {
        mSentSms.add(sms);
    }

    // ---------------------------------------------------------------- model helpers

    private Account newAccount(String hashedPhone, int gender) {
        Account u = new Account();
        u.id = mNextUserId++;
        u.uuid = UUID.randomUUID().toString();
        u.hashedPhone = hashedPhone;
        u.gender = gender;
        u.coins = mCatalogue.get("new_user_coins").getAsInt();
        u.skinColor = mCatalogue.get("default_skin_color").getAsInt();
        for (JsonElement e : mCatalogue.getAsJsonObject("default_clothes").getAsJsonArray(String.valueOf(gender)))
            u.clothes.add(e.getAsInt());
        mUsers.put(u.id, u);
        return u;
    }

    private String newToken(Account u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, u.id);
        return token;
    }

    private Account byPhone(String hashedPhone) {
        for (Account u : mUsers.values())
            if (u.hashedPhone.equals(hashedPhone))
                return u;
        return null;
    }

    // The account named by "Authorization: Token token=<t>", or null.
    private Account caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Token token="))
            return null;
        Integer id = mTokens.get(auth.substring("Token token=".length()));
        return id == null ? null : mUsers.get(id);
    }

    private Set<Integer> owned(String kind, Account u) {
        return u == null ? null : kind.equals("animation") ? u.actionsOwned : kind.equals("clothes") ? u.clothesOwned : null;
    }

    private JsonObject item(String kind, int id) {
        for (JsonElement e : mCatalogue.getAsJsonArray(kind))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    // A catalogue item as served: with its zip and thumbnail URLs and the caller's purchase flag.
    private JsonObject itemJson(String kind, JsonObject item, Account caller) {
        JsonObject o = item.deepCopy();
        String dir = kind.equals("animation") ? "actions" : kind.equals("clothes") || kind.equals("skeleton") ? kind : null;
        if (dir != null)
            o.addProperty("file_url", getBaseUrl() + "files/" + dir + "/" + str(item, "file_name") + ".zip");
        if (dir != null && !kind.equals("skeleton") || kind.equals("clothes/categories"))
            for (String dpi : DPIS)
                o.addProperty(dpi + "_url", getBaseUrl() + "files/thumbs/" + kind.replace('/', '_') + "/" + item.get("id") + "-" + dpi + ".png");
        Set<Integer> owned = owned(kind, caller);
        if (owned != null)
            o.addProperty("is_purchased", owned.contains(item.get("id").getAsInt()) ? 1 : 0);
        return o;
    }

    // The item a zip is made from; a skeleton's also names the skin colours' short ids ("skins").
    private JsonObject zipItem(String kind, JsonObject item) {
        JsonObject o = item.deepCopy();
        if (kind.equals("skeleton")) {
            JsonArray skins = new JsonArray();
            for (JsonElement e : mCatalogue.getAsJsonArray("skin_color"))
                skins.add(e.getAsJsonObject().get("short_id"));
            o.add("skins", skins);
        }
        return o;
    }

    private JsonObject userJson(Account u, boolean own) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("uuid", u.uuid);
        o.addProperty("phone_number", u.hashedPhone);
        o.addProperty("gender", u.gender);
        o.addProperty("skin_color", u.skinColor);
        o.add("clothes", mGson.toJsonTree(u.clothes));
        o.addProperty("file_url", u.avatarUrl);
        o.addProperty("app_version", u.appVersion);
        o.addProperty("device_name", u.deviceName);
        if (own)
            o.addProperty("coins", u.coins);
        return o;
    }

    private JsonObject envelope(Account u, String token) {
        return envelope(token, userJson(u, true));
    }

    private JsonObject envelope(String token, JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("user", user);
        if (token != null)
            data.addProperty("token", token);
        return data;
    }

    // ---------------------------------------------------------------- wire helpers

    private void sendCoins(HttpExchange ex, Account u) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("user_coins", u.coins);
        sendData(ex, 200, data);
    }

    // The app's REST replies: gzip JSON with the payload under "data".
    private void sendData(HttpExchange ex, int status, JsonElement data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Encoding", "gzip");
        send(ex, status, "application/json", bytes.toByteArray());
    }

    private void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        send(ex, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }

    private JsonObject readJson(HttpExchange ex) throws IOException {
        JsonObject body = mGson.fromJson(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // Percent-decoding that keeps '+' as it is (PubNub encodes spaces as %20).
    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Query string or form body to a map; '+' means a space here, as forms encode it.
    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(decode(key.replace('+', ' ')), eq < 0 ? "" : decode(pair.substring(eq + 1).replace("+", "%20")));
            }
        return map;
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
