// Small working replacement for the log server (MineLogApi hosts, not had here). MineLogApi
// reaches it through the system property mine.log.url (its base URL). It takes POST /tr/{mine_id}
// with a JSON array of logs, keeps each log in memory under its mine id and answers {}; a body
// that is not a JSON array of objects gets 400 with an error object (the MineFailureResponse form).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MineLogServer extends StandInServer {
    private static final Gson GSON = new Gson();

    private final Map<String, List<Map<String, Object>>> logsByMineId = new LinkedHashMap<>();

    /** The logs held under this mine id, oldest first (empty when none). */
    public synchronized List<Map<String, Object>> logs(String mineId) {
        List<Map<String, Object>> logs = logsByMineId.get(mineId);
        return logs == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(logs);
    }

    /** Everything held, by mine id. */
    public synchronized Map<String, List<Map<String, Object>>> all() {
        return new LinkedHashMap<>(logsByMineId);
    }

    @Override
    protected synchronized Reply handle(Request request) {
        String[] parts = request.path.split("/");
        if (!"POST".equals(request.method) || parts.length != 3 || !"tr".equals(parts[1])) {
            return new Reply(404, "{\"error\":\"not found\"}");
        }
        JsonArray array;
        try {
            JsonElement body = JsonParser.parseString(request.body);
            if (!body.isJsonArray()) {
                return new Reply(400, "{\"error\":\"not a JSON array\"}");
            }
            array = body.getAsJsonArray();
        } catch (RuntimeException e) {
            return new Reply(400, "{\"error\":\"not JSON\"}");
        }
        List<Map<String, Object>> logs = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                return new Reply(400, "{\"error\":\"not a JSON object\"}");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> log = GSON.fromJson(element, LinkedHashMap.class);
            logs.add(log);
        }
        List<Map<String, Object>> held = logsByMineId.get(parts[2]);
        if (held == null) {
            held = new ArrayList<>();
            logsByMineId.put(parts[2], held);
        }
        held.addAll(logs);
        return new Reply(200, "{}");
    }
}
