// Stand-in for the account SDK's mobile API server (sign-in and payment server, not had here).
// CyroliaSDK reaches it through the system property cyrolia.api.url (its base URL). It keeps, in
// memory, the UID of each game user, the registered accounts, the accounts bound to each UID and the
// order ids it has verified, and answers bindingAccount.php, register.php and payloadValidationKit.php
// with return_code 0 on success and a negative return_code with an error_message otherwise.
// A Facebook account is accepted for binding when its user id and token are those the sign-in
// stand-in (com.facebook) issued last, i.e. AccessToken.getCurrentAccessToken().
package standin;

import com.facebook.AccessToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CyroliaServer extends StandInServer {
    private static final String[] PLATFORMS = {"cyrolia", "facebook"};

    private final Map<String, String> uidByGameUser = new HashMap<>();
    private final Map<String, String> passwordByAccount = new HashMap<>();
    private final Map<String, Map<String, String>> bindingsByUid = new HashMap<>();
    private final Set<String> verifiedOrders = new HashSet<>();
    private int nextUid = 10000001;

    /** Adds a registered account that is bound to no UID, as if it had been registered elsewhere. */
    public synchronized void addAccount(String account, String password) {
        passwordByAccount.put(account, password);
    }

    /** Whether payloadValidationKit.php has verified this order id. */
    public synchronized boolean hasVerified(String orderID) {
        return verifiedOrders.contains(orderID);
    }

    @Override
    protected synchronized Reply handle(Request request) {
        String file = request.path.substring(request.path.lastIndexOf('/') + 1);
        switch (file) {
            case "bindingAccount.php":
                return bindingAccount(request.params);
            case "register.php":
                return register(request.params);
            case "payloadValidationKit.php":
                return payloadValidation(request.params);
            default:
                return new Reply(404, error(-404, "no such API"));
        }
    }

    private Reply bindingAccount(Map<String, String> p) {
        String type = p.get("type");
        if (empty(type)) {
            return new Reply(200, error(-1, "missing field"));
        }
        if (type.equals("GETUIDBYGID")) {
            if (empty(p.get("gametype")) || empty(p.get("gamedata"))) {
                return new Reply(200, error(-1, "missing field"));
            }
            String gameUser = p.get("gametype") + "\n" + p.get("gamedata");
            String uid = uidByGameUser.get(gameUser);
            if (uid == null) {
                uid = Integer.toString(nextUid++);
                uidByGameUser.put(gameUser, uid);
                bindingsByUid.put(uid, new HashMap<String, String>());
            }
            return new Reply(200, "{\"return_code\":0,\"UID\":\"" + uid + "\"}");
        }
        Map<String, String> bindings = bindingsByUid.get(p.get("uid"));
        if (bindings == null) {
            return new Reply(200, error(-2, "unknown UID"));
        }
        if (type.equals("authentication")) {
            StringBuilder answer = new StringBuilder("{\"return_code\":0,\"binding_account\":{");
            for (int i = 0; i < PLATFORMS.length; i++) {
                answer.append(i == 0 ? "" : ",").append('"').append(PLATFORMS[i]).append("\":")
                        .append(bindings.containsKey(PLATFORMS[i]) ? 1 : 0);
            }
            return new Reply(200, answer.append("}}").toString());
        }
        String account = p.get("userid");
        String password = p.get("passwd");
        if (empty(account) || empty(password)) {
            return new Reply(200, error(-1, "missing field"));
        }
        boolean accepted;
        if (type.equals("cyrolia")) {
            accepted = password.equals(passwordByAccount.get(account));
        } else if (type.equals("facebook")) {
            AccessToken issued = AccessToken.getCurrentAccessToken();
            accepted = issued != null && account.equals(issued.getUserId()) && password.equals(issued.getToken());
        } else {
            return new Reply(200, error(-5, "unknown type"));
        }
        if (!accepted) {
            return new Reply(200, error(-3, "account or password incorrect"));
        }
        bindings.put(type, account);
        return new Reply(200, "{\"return_code\":0}");
    }

    private Reply register(Map<String, String> p) {
        String account = p.get("userid");
        if (empty(account) || empty(p.get("passwd")) || empty(p.get("email"))) {
            return new Reply(200, error(-1, "missing field"));
        }
        if (passwordByAccount.containsKey(account)) {
            return new Reply(200, error(-4, "account id already taken"));
        }
        passwordByAccount.put(account, p.get("passwd"));
        // The SDK counts a new account as connected: it is bound to the UID it was registered from.
        Map<String, String> bindings = bindingsByUid.get(p.get("uid"));
        if (bindings != null) {
            bindings.put("cyrolia", account);
        }
        return new Reply(200, "{\"return_code\":0}");
    }

    private Reply payloadValidation(Map<String, String> p) {
        for (String field : new String[] {"oid", "payload", "signature", "sku", "uid", "cs"}) {
            if (empty(p.get(field))) {
                return new Reply(200, error(-1, "missing field " + field));
            }
        }
        if (!verifiedOrders.add(p.get("oid"))) {
            return new Reply(200, error(-502, "order already verified"));
        }
        return new Reply(200, "{\"return_code\":0}");
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String error(int code, String message) {
        return "{\"return_code\":" + code + ",\"error_message\":\"" + message + "\"}";
    }
}
