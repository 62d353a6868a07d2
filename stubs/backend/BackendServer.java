// Stand-in for the app's server, which can't be had here: it listens on this machine at the app's
// server_url and answers messages.php, push_message_details.php and subscriptions.php from what its
// caller gives it, in the JSON forms that JsonParser reads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {

    private final HttpServer mServer;
    private final List<JSONObject> mMessages = new ArrayList<>();
    private final Map<String, String> mTopics = new LinkedHashMap<>();
    private final Map<String, Set<String>> mChosenTopics = new HashMap<>();
    // the forms posted to subscriptions.php, in order
    public final List<Map<String, String>> subscriptionPosts = new ArrayList<>();

    public BackendServer(String serverUrl) throws IOException {
        URI uri = URI.create(serverUrl);
        mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    // a message in JsonParser's form, its tab in "tabId"
    public synchronized void putMessage(JSONObject message) {
        removeMessage(message.optString("id"));
        mMessages.add(message);
    }

    public synchronized void removeMessage(String id) {
        mMessages.removeIf(message -> message.optString("id").equals(id));
    }

    public synchronized void putTopic(String id, String title) {
        mTopics.put(id, title);
    }

    public synchronized Set<String> getChosenTopics(String devToken) {
        return mChosenTopics.computeIfAbsent(devToken, token -> new HashSet<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized String answer(String page, Map<String, String> params) throws JSONException {
        switch (page) {
            case "messages.php":
                JSONArray messages = new JSONArray();
                for (JSONObject message : mMessages) {
                    if (message.optString("tabId").equals(params.get("tab_id"))) {
                        messages.put(message);
                    }
                }
                return messages.toString();
            case "push_message_details.php":
                for (JSONObject message : mMessages) {
                    if (message.optString("id").equals(params.get("push_id"))) {
                        return message.toString();
                    }
                }
                return null;
            case "subscriptions.php":
                subscriptionPosts.add(params);
                Set<String> chosen = getChosenTopics(params.get("devToken"));
                if ("save".equals(params.get("action"))) {
                    JSONArray ids = new JSONArray(params.get("subscriptions"));
                    chosen.clear();
                    for (int i = 0; i < ids.length(); i++) {
                        chosen.add(ids.getString(i));
                    }
                }
                JSONArray topics = new JSONArray();
                for (Map.Entry<String, String> topic : mTopics.entrySet()) {
                    topics.put(new JSONObject().put("id", topic.getKey()).put("title", topic.getValue())
                            .put("selected", chosen.contains(topic.getKey())));
                }
                return topics.toString();
            default:
                return null;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int split = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
