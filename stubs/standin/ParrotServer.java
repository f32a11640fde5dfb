// Stand-in for the platform's API server (game, sign-in and billing server, not had here), the one
// ParrotServiceApi and parrot/ParrotApi post to. The code reaches it through the system property
// parrot.api.url (its base URL). It answers the JSON envelope {method, data} posted to "register"
// (device.register) and "device" (every other method), checks the device id and signature headers
// of device calls, and keeps in memory the devices, users and their tokens, migration tokens, linked
// ids and passwords, device-connect keys, products and purchase transactions, answering from those.
// A Void answer is "{}"; a failure is {"code", "message"} with a 4xx status; a user token it never
// issued, or one expired by expireUserToken, is expired (408 "api.expired").
// Purchases: the catalogue is empty until addProduct, and a charge is refused unless its purchase
// data is signed (SHA1withRSA) under the key given by setPublicKey.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ParrotServer extends StandInServer {

    /** A device-connect key: the user it leads to and the device it was given to. */
    private static final class ConnectKey {
        final String uid;
        final String deviceId;

        ConnectKey(String uid, String deviceId) {
            this.uid = uid;
            this.deviceId = deviceId;
        }
    }

    /** An id and password linked to a user (account migration, device connect). */
    private static final class Login {
        final String uid;
        final String pass;

        Login(String uid, String pass) {
            this.uid = uid;
            this.pass = pass;
        }
    }

    /** A purchase transaction registered by purchase.googlePlay.register. */
    private static final class Transaction {
        final String uid;
        final String productId;
        final long initiatedTime;
        String status = "initiated";
        long chargedTime;
        long refundedTime;

        Transaction(String uid, String productId, long initiatedTime) {
            this.uid = uid;
            this.productId = productId;
            this.initiatedTime = initiatedTime;
        }
    }

    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Map<String, JsonObject> deviceInfo = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, String> expiredTokens = new HashMap<>();
    private final Map<String, String> uidByMigrationToken = new HashMap<>();
    private final Map<String, String> uidByAmeba = new HashMap<>();
    private final Map<String, String> uidByGoogle = new HashMap<>();
    private final Map<String, String> uidByGooglePlay = new HashMap<>();
    private final Map<String, Login> accounts = new HashMap<>();
    private final Map<String, Login> connectLogins = new HashMap<>();
    private final Map<String, ConnectKey> connectKeys = new HashMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final List<String> methods = new ArrayList<>();
    private PublicKey publicKey;
    private int nextUid = 100001;

    /** Adds a product to the catalogue that play.products.list answers. */
    public synchronized void addProduct(String productId, int paidAmount, int earnedAmount, int additionalAmount, int priceJPY) {
        JsonObject product = new JsonObject();
        product.addProperty("paidAmount", paidAmount);
        product.addProperty("earnedAmount", earnedAmount);
        product.addProperty("additionalAmount", additionalAmount);
        product.addProperty("priceJPY", priceJPY);
        products.put(productId, product);
    }

    /** The application's licence key (base64 X.509), which a charged purchase must be signed under. */
    public synchronized void setPublicKey(String base64) throws java.security.GeneralSecurityException {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /** Lets a user token it issued expire: calls with it are answered 408 until it is reset. */
    public synchronized void expireUserToken(String token) {
        String uid = uidByToken.remove(token);
        if (uid != null) {
            expiredTokens.put(token, uid);
        }
    }

    /** The state of a transaction ("initiated", "charged", "refunded"), or null if it holds none. */
    public synchronized String purchaseStatus(String tid) {
        Transaction transaction = transactions.get(tid);
        return transaction == null ? null : transaction.status;
    }

    /** The transaction ids it registered, oldest first. */
    public synchronized List<String> transactionIds() {
        return new ArrayList<>(transactions.keySet());
    }

    /** Marks a charged transaction refunded, as the store does after a refund. */
    public synchronized void refund(String tid) {
        Transaction transaction = transactions.get(tid);
        if (transaction != null && "charged".equals(transaction.status)) {
            transaction.status = "refunded";
            transaction.refundedTime = System.currentTimeMillis();
        }
    }

    /** The user a token it issued leads to, or null. */
    public synchronized String userOf(String token) {
        return uidByToken.get(token);
    }

    /** The methods it was called with, in order. */
    public synchronized List<String> methods() {
        return new ArrayList<>(methods);
    }

    @Override
    protected synchronized Reply handle(Request request) {
        if (!"POST".equals(request.method)) {
            return failure(405, "request.method", "POST only");
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure(400, "request.body.invalid", "not a JSON object");
        }
        String method = str(body, "method");
        JsonObject data = obj(body, "data");
        methods.add(method);
        if (empty(request.header("x-parrot-application-id"))) {
            return failure(400, "application.notFound", "no application id");
        }
        if (request.path.endsWith("/register")) {
            return "device.register".equals(method) ? registerDevice(data) : failure(404, "method.notFound", method);
        }
        if (!request.path.endsWith("/device")) {
            return failure(404, "path.notFound", request.path);
        }
        String deviceId = request.header("x-parrot-device-id");
        String deviceToken = deviceTokens.get(deviceId);
        if (deviceToken == null) {
            return failure(401, "device.notFound", "unknown device");
        }
        if (!signature(deviceId + deviceToken + request.body).equals(request.header("x-parrot-signature"))) {
            return failure(401, "signature.invalid", "signature does not match");
        }
        if (method == null) {
            return failure(400, "method.notFound", "no method");
        }
        switch (method) {
            case "application.create":
                return userToken(newUser());
            case "application.check":
                return userOf(data) == null ? expired() : ok();
            case "application.reset":
                return resetApplication(data);
            case "migration.ameba.setting":
                return applyLinked(uidByAmeba, str(obj(data, "migration"), "ameba"));
            case "migration.google.setting":
                return applyLinked(uidByGoogle, str(obj(data, "migration"), "google"));
            case "migration.googlePlay.setting":
                return applyLinked(uidByGooglePlay, authCode(data));
            case "migration.setting":
                return applyMigration(str(obj(data, "migration"), "token"), null);
            case "migration.user.setting":
                return applyMigration(str(obj(data, "migration"), "token"), str(obj(data, "user"), "uid"));
            case "migration.account.setting":
                return applyAccount(obj(data, "migration"));
            case "device.connect.setting":
                return applyDeviceConnect(obj(data, "migration"), deviceId);
            case "device.connect.switch":
                return switchDeviceConnect(str(obj(data, "migration"), "key"), deviceId);
            default:
                break;
        }
        // The remaining methods act for the user whose token they carry.
        String uid = userOf(data);
        if (uid == null) {
            return expired();
        }
        JsonObject migration = obj(data, "migration");
        switch (method) {
            case "device.update":
                deviceInfo.put(deviceId, obj(data, "device"));
                return ok();
            case "migration.create":
                return new Reply(200, "{\"migration\":{\"token\":\"" + newMigrationToken(uid) + "\"}}");
            case "migration.user.create":
                return new Reply(200, "{\"user\":{\"uid\":\"" + uid + "\"},\"migration\":{\"token\":\""
                        + newMigrationToken(uid) + "\"}}");
            case "migration.ameba.create":
                return link(uidByAmeba, str(migration, "ameba"), bool(migration, "overwrite"), uid);
            case "migration.google.create":
                return link(uidByGoogle, str(migration, "google"), bool(migration, "overwrite"), uid);
            case "migration.googlePlay.create":
                return link(uidByGooglePlay, authCode(data), bool(migration, "overwrite"), uid);
            case "migration.googlePlay.get":
                return uid.equals(uidByGooglePlay.get(authCode(data))) ? ok() : notFound();
            case "migration.googlePlay.remove":
                return removeGooglePlay(authCode(data), bool(migration, "forceRemove"), uid);
            case "migration.account.create":
                return createLogin(accounts, migration, uid) ? ok() : taken();
            case "device.connect.create":
                return createDeviceConnect(migration, uid, deviceId);
            case "device.connect.add":
                return addDeviceConnect(uid, deviceId);
            case "device.connect.check":
                return checkDeviceConnect(migration, uid);
            case "device.connect.remove":
                return removeDeviceConnect(str(migration, "key"), uid);
            case "play.products.list":
                return new Reply(200, productsJson());
            case "purchase.googlePlay.register":
                return registerPurchase(obj(data, "purchase"), uid);
            case "purchase.googlePlay.get":
                return getPurchase(str(obj(data, "purchase"), "tid"), uid);
            case "purchase.googlePlay.charge":
                return chargePurchase(obj(data, "purchase"), uid);
            default:
                return failure(404, "method.notFound", method);
        }
    }

    // ---- devices and user tokens

    private Reply registerDevice(JsonObject data) {
        String id = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString().replace("-", "");
        deviceTokens.put(id, token);
        deviceInfo.put(id, obj(data, "device"));
        return new Reply(200, "{\"device\":{\"id\":\"" + id + "\",\"token\":\"" + token + "\"}}");
    }

    private String newUser() {
        return Integer.toString(nextUid++);
    }

    /** Issues a new token of the user and answers {"user":{"token"}}. */
    private Reply userToken(String uid) {
        return new Reply(200, "{\"user\":{\"token\":\"" + newToken(uid) + "\"}}");
    }

    private String newToken(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        uidByToken.put(token, uid);
        return token;
    }

    /** The user of data.user.token, or null when the token is unknown or expired. */
    private String userOf(JsonObject data) {
        String token = str(obj(data, "user"), "token");
        return token == null ? null : uidByToken.get(token);
    }

    private Reply resetApplication(JsonObject data) {
        String token = str(obj(data, "user"), "token");
        String uid = token == null ? null : uidByToken.remove(token);
        if (uid == null) {
            uid = token == null ? null : expiredTokens.remove(token);
        }
        if (uid == null) {
            return failure(404, "user.notFound", "no user has this token");
        }
        return userToken(uid);
    }

    // ---- migrations

    private String newMigrationToken(String uid) {
        String token = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        uidByMigrationToken.put(token, uid);
        return token;
    }

    /** Transfer codes are used once; with a uid given, the code must be that user's. */
    private Reply applyMigration(String token, String uid) {
        String owner = token == null ? null : uidByMigrationToken.get(token);
        if (owner == null || (uid != null && !uid.equals(owner))) {
            return notFound();
        }
        uidByMigrationToken.remove(token);
        return userToken(owner);
    }

    private Reply link(Map<String, String> links, String externalId, boolean overwrite, String uid) {
        if (empty(externalId)) {
            return failure(400, "migration.invalid", "no id to link");
        }
        String owner = links.get(externalId);
        if (owner != null && !owner.equals(uid) && !overwrite) {
            return taken();
        }
        links.put(externalId, uid);
        return ok();
    }

    private Reply applyLinked(Map<String, String> links, String externalId) {
        String uid = externalId == null ? null : links.get(externalId);
        return uid == null ? notFound() : userToken(uid);
    }

    private Reply removeGooglePlay(String authCode, boolean forceRemove, String uid) {
        String owner = authCode == null ? null : uidByGooglePlay.get(authCode);
        if (owner == null || (!owner.equals(uid) && !forceRemove)) {
            return notFound();
        }
        uidByGooglePlay.remove(authCode);
        return ok();
    }

    private static String authCode(JsonObject data) {
        return str(obj(obj(data, "migration"), "googlePlay"), "authCode");
    }

    /** Links an id and password to the user; false when the id is another user's. */
    private static boolean createLogin(Map<String, Login> logins, JsonObject migration, String uid) {
        String id = str(migration, "id");
        String pass = str(migration, "pass");
        Login login = id == null ? null : logins.get(id);
        if (empty(id) || empty(pass) || (login != null && !login.uid.equals(uid))) {
            return false;
        }
        logins.put(id, new Login(uid, pass));
        return true;
    }

    /** The user of an id and password, or null when it holds no such pair. */
    private static String loginUser(Map<String, Login> logins, JsonObject migration) {
        String id = str(migration, "id");
        Login login = id == null ? null : logins.get(id);
        return login != null && login.pass.equals(str(migration, "pass")) ? login.uid : null;
    }

    private Reply applyAccount(JsonObject migration) {
        String uid = loginUser(accounts, migration);
        return uid == null ? notFound() : userToken(uid);
    }

    // ---- device connect

    private String newConnectKey(String uid, String deviceId) {
        String key = UUID.randomUUID().toString();
        connectKeys.put(key, new ConnectKey(uid, deviceId));
        return key;
    }

    private Reply createDeviceConnect(JsonObject migration, String uid, String deviceId) {
        if (!createLogin(connectLogins, migration, uid)) {
            return taken();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", str(migration, "id"));
        answer.addProperty("pass", str(migration, "pass"));
        answer.addProperty("key", newConnectKey(uid, deviceId));
        return new Reply(200, "{\"migration\":" + answer + "}");
    }

    private boolean hasConnectLogin(String uid) {
        for (Login login : connectLogins.values()) {
            if (login.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private Reply addDeviceConnect(String uid, String deviceId) {
        if (!hasConnectLogin(uid)) {
            return notFound();
        }
        return new Reply(200, "{\"migration\":{\"key\":\"" + newConnectKey(uid, deviceId) + "\"}}");
    }

    /** Without a key, whether the user has device connect set up; with one, whether it is the user's. */
    private Reply checkDeviceConnect(JsonObject migration, String uid) {
        if (migration == null || !migration.has("key")) {
            return hasConnectLogin(uid) ? ok() : notFound();
        }
        ConnectKey key = connectKeys.get(str(migration, "key"));
        return key != null && key.uid.equals(uid) ? ok() : notFound();
    }

    private Reply applyDeviceConnect(JsonObject migration, String deviceId) {
        String uid = loginUser(connectLogins, migration);
        if (uid == null) {
            return notFound();
        }
        return new Reply(200, "{\"user\":{\"token\":\"" + newToken(uid) + "\"},\"migration\":{\"key\":\""
                + newConnectKey(uid, deviceId) + "\"}}");
    }

    private Reply removeDeviceConnect(String key, String uid) {
        ConnectKey connectKey = key == null ? null : connectKeys.get(key);
        if (connectKey == null || !connectKey.uid.equals(uid)) {
            return notFound();
        }
        connectKeys.remove(key);
        return ok();
    }

    private Reply switchDeviceConnect(String key, String deviceId) {
        ConnectKey connectKey = key == null ? null : connectKeys.get(key);
        if (connectKey == null) {
            return notFound();
        }
        if (!connectKey.deviceId.equals(deviceId)) {
            return failure(400, "migration.deviceDiffer", "the key was given to another device");
        }
        return userToken(connectKey.uid);
    }

    // ---- purchases

    private String productsJson() {
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonObject> product : products.entrySet()) {
            answer.add(product.getKey(), product.getValue());
        }
        return answer.toString();
    }

    private Reply registerPurchase(JsonObject purchase, String uid) {
        String productId = str(purchase, "productId");
        if (productId == null || !products.containsKey(productId)) {
            return failure(404, "product.notFound", "no such product");
        }
        if (empty(str(purchase, "description"))) {
            return failure(400, "purchase.description.empty", "no description");
        }
        String tid = UUID.randomUUID().toString();
        transactions.put(tid, new Transaction(uid, productId, System.currentTimeMillis()));
        return new Reply(200, "{\"tid\":\"" + tid + "\"}");
    }

    private Reply getPurchase(String tid, String uid) {
        Transaction transaction = tid == null ? null : transactions.get(tid);
        if (transaction == null || !transaction.uid.equals(uid)) {
            return failure(404, "purchase.notFound", "no such transaction");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", transaction.status);
        answer.addProperty("productId", transaction.productId);
        answer.addProperty("initiatedTime", transaction.initiatedTime);
        answer.addProperty("chargedTime", transaction.chargedTime);
        answer.addProperty("refundedTime", transaction.refundedTime);
        return new Reply(200, answer.toString());
    }

    /** Charges an initiated transaction of the user whose Play purchase, signed under the licence key, names it. */
    private Reply chargePurchase(JsonObject purchase, String uid) {
        String tid = str(purchase, "tid");
        Transaction transaction = tid == null ? null : transactions.get(tid);
        if (transaction == null || !transaction.uid.equals(uid)) {
            return failure(404, "purchase.notFound", "no such transaction");
        }
        if (!"initiated".equals(transaction.status)) {
            return failure(409, "purchase.alreadyCharged", "the transaction is " + transaction.status);
        }
        String purchaseData = str(purchase, "purchaseData");
        if (!verified(purchaseData, str(purchase, "signature"))) {
            return failure(400, "purchase.signature.invalid", "the purchase is not signed by the store");
        }
        JsonObject data;
        try {
            data = JsonParser.parseString(purchaseData).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure(400, "purchase.data.invalid", "purchase data is not JSON");
        }
        if (!tid.equals(str(data, "developerPayload")) || !transaction.productId.equals(str(data, "productId"))) {
            return failure(400, "purchase.data.invalid", "the purchase is not this transaction's");
        }
        transaction.status = "charged";
        transaction.chargedTime = System.currentTimeMillis();
        return ok();
    }

    private boolean verified(String signedData, String signature) {
        if (publicKey == null || empty(signedData) || empty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    // ---- protocol

    /**
     * The request signature: HMAC-SHA256 of the device id, device token and body, concatenated,
     * keyed with the same string, each taken one byte a character, in lower-case hex.
     */
    private static String signature(String signed) {
        byte[] bytes = new byte[signed.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) signed.charAt(i);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(bytes, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(bytes)) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok() {
        return new Reply(200, "{}");
    }

    private static Reply expired() {
        return failure(408, "api.expired", "the user token has expired");
    }

    private static Reply notFound() {
        return failure(404, "migration.notFound", "no such migration");
    }

    private static Reply taken() {
        return failure(409, "migration.alreadyExists", "linked to another user");
    }

    private static Reply failure(int status, String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return new Reply(status, answer.toString());
    }

    private static JsonObject obj(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String str(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static boolean bool(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
