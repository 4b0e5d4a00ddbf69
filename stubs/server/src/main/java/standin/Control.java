/*
 * Stand-in for the app's server, written for tests on this machine (not the real server).
 * Control: the socket.io remote-control channel (netty-socketio, Engine.IO 3, what socket.io-client
 * 1.0.2 speaks). "join" {userId, accessToken} is answered with "join" when the token is known (else the
 * client is disconnected); each "room" action {nppId, type, time, source, version, page, userId} of the
 * token's own npp is kept as that npp's timeline and answered with "receive-APP" carrying the page the
 * presenting side shows, with source "WEB" (the presenting web page is another machine, not rebuilt).
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Control {
    private final Store s;
    private final SocketIOServer server;
    private final Map<UUID, Long> joined = new ConcurrentHashMap<>();

    Control(Store s, String host, int port) {
        this.s = s;
        Configuration c = new Configuration();
        c.setHostname(host);
        c.setPort(port);
        // Long polling only: a reply sent while the client upgrades to a websocket was at times lost (the "join"
        // answer never arrived, so recording never started).
        c.setTransports(Transport.POLLING);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        c.setSocketConfig(sc);
        server = new SocketIOServer(c);
        server.addEventListener("join", Object.class, (client, data, ack) -> join(client, asMap(data)));
        server.addEventListener("room", Object.class, (client, data, ack) -> room(client, asMap(data)));
        server.addDisconnectListener(client -> joined.remove(client.getSessionId()));
    }

    void start() { server.start(); }

    /** The app sends a JSON object; a JSON text is read too. */
    private static Map<?, ?> asMap(Object data) {
        try {
            if (data instanceof Map) return (Map<?, ?>) data;
            if (data instanceof String) return Http.JSON.readValue((String) data, Map.class);
        } catch (Exception ignored) { }
        return Map.of();
    }

    private static long num(Map<?, ?> m, String k, long def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v)); } catch (NumberFormatException e) { return def; }
    }

    private void join(SocketIOClient client, Map<?, ?> data) {
        Long uid;
        synchronized (s) { uid = s.tokens.get(String.valueOf(data.get("accessToken"))); }
        System.out.println("socket join " + data.get("userId") + " -> " + (uid == null ? "unknown token" : "ok"));
        if (uid == null) { client.disconnect(); return; }
        joined.put(client.getSessionId(), uid);
        client.sendEvent("join", Http.map("code", 1, "userId", uid));
    }

    private void room(SocketIOClient client, Map<?, ?> a) {
        Long uid = joined.get(client.getSessionId());
        String type = String.valueOf(a.get("type"));
        Map<String, Object> reply;
        synchronized (s) {
            Store.Npp n = s.npps.get((int) num(a, "nppId", -1));
            if (uid == null || n == null || n.userId != uid) {
                System.out.println("socket room ignored (not joined or not the user's npp): " + a);
                return;
            }
            Store.Ppt p = s.ppts.get(n.pptId);
            int pages = p == null ? 1 : Math.max(1, p.pages);
            long version = num(a, "version", -1), page = num(a, "page", 0);
            if (type.equals("NEW")) { n.actions.clear(); if (!n.published) n.actionList = ""; }
            Map<String, Object> last = n.actions.isEmpty() ? null : n.actions.get(n.actions.size() - 1);
            if (version < 0) version = last == null ? 0 : ((Number) last.get("version")).longValue();
            long shown = last == null ? 1 : ((Number) last.get("shownPage")).longValue();
            if (version == 2 && type.equals("NEXT")) shown++;          // HTML slides: the app sends the old page
            else if (version == 2 && type.equals("PREVIOUS")) shown--;
            else if (page > 0) shown = page;                          // image slides and JUMP: the app's page
            shown = Math.max(1, Math.min(pages, shown));
            n.actions.add(Http.map("type", type, "time", num(a, "time", 0), "page", page, "version", version,
                    "shownPage", shown, "source", String.valueOf(a.get("source")), "receivedAt", Store.now()));
            if (type.equals("END") && !n.published) n.actionList = s.timeline(n);
            reply = Http.map("nppId", n.id, "type", type, "page", shown, "time", num(a, "time", 0), "step", 0,
                    "version", version, "source", "WEB");
        }
        System.out.println("socket room " + a.get("nppId") + " " + type + " -> page " + reply.get("page"));
        if (!type.equals("END")) client.sendEvent("receive-APP", reply);
    }
}
