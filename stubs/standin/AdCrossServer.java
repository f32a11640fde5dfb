// Stand-in for the cross-promotion ad server (an ad service, not had here).
// AdCrossApi reaches it through the system property adcross.api.url (its base URL). It holds the
// ads a test puts into it and answers GET /adc/{adId} with that ad and GET /bulk/{id1,id2,...} with
// {"results":[...]} for the ids it holds; an id it doesn't hold gets a 404 with a JSON error body.
// It records the query (os, du, amb, dvc) of the last request.
package standin;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdCrossServer extends StandInServer {
    private static final Gson GSON = new Gson();

    /** An ad as the server sends it. */
    public static class Ad {
        public int pid;
        public int status;
        public int width;
        public int height;
        public String target;
        public String type;
        public int interval;
        public boolean overlay;
        public List<Creative> creatives = new ArrayList<>();
    }

    /** One creative of an ad. */
    public static class Creative {
        public int cid;
        public String text;
        public String title;
        public String description;
        public String html;
        public String img_url;
        public String click_url;
        public Map<String, String> option;
    }

    private final Map<String, Ad> ads = new HashMap<>();
    private Map<String, String> lastQuery = new LinkedHashMap<>();

    public synchronized void putAd(String adId, Ad ad) {
        ads.put(adId, ad);
    }

    /** The query parameters of the last request. */
    public synchronized Map<String, String> lastQuery() {
        return new LinkedHashMap<>(lastQuery);
    }

    @Override
    protected synchronized Reply handle(Request request) {
        lastQuery = new LinkedHashMap<>(request.params);
        String[] parts = request.path.split("/");
        if (!"GET".equals(request.method) || parts.length != 3) {
            return notFound();
        }
        if (parts[1].equals("adc")) {
            Ad ad = ads.get(parts[2]);
            return ad == null ? notFound() : new Reply(200, GSON.toJson(ad));
        }
        if (parts[1].equals("bulk")) {
            Map<String, List<Ad>> answer = new HashMap<>();
            List<Ad> results = new ArrayList<>();
            for (String id : parts[2].split(",")) {
                if (ads.containsKey(id)) {
                    results.add(ads.get(id));
                }
            }
            answer.put("results", results);
            return new Reply(200, GSON.toJson(answer));
        }
        return notFound();
    }

    private static Reply notFound() {
        return new Reply(404, "{\"error\":\"not found\"}");
    }
}
