/*
 * Stand-in for the app's server, written for tests on this machine (not the real server).
 * Web: the one HTTP handler of both listeners (80 and 443, every host name): /api/ and /logout go to
 * Api; the rest are the non-API URLs the app fetches (version file, apk, H5 wrappers, player, share,
 * live, about and agreement pages, images, uploaded audio).
 * The stand-in's own inspection routes, which the app never calls, for tests to read what reached it:
 *   GET /standin/state[?kind=users|npps|ppts|comments|feedback|...]  everything held, as JSON
 *   GET /standin/sms?phone=<phone>    the codes "sent" to that phone (latest last), as JSON
 *   GET /standin/qrcode               issues a new 24-character web-login code (what a web login page would
 *                                     show as a QR code), to be authorized by the app's authorizeQrLoginCode
 *   GET /standin/version?version=1.2.0 sets the version the version file announces (no value: back to 1.0.0)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Web implements HttpHandler {
    private final Store s;
    private final Api api;
    private final int socketPort;
    private volatile String version = "1.0.0";

    Web(Store s, int socketPort) { this.s = s; this.api = new Api(s); this.socketPort = socketPort; }

    @Override
    public void handle(HttpExchange ex) {
        try {
            Http r = new Http(ex);
            if (r.path.startsWith("/api/")) api.handle(r, r.path.substring(5).replaceAll("/+$", ""));
            else if (r.path.equals("/logout") || r.path.equals("/api/logout")) api.handle(r, "logout");
            else page(r);
        } catch (Throwable t) {
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
            ex.close();
        }
    }

    private static final Pattern PPT_PAGE = Pattern.compile("/ppt/(\\d+)/(\\d+)\\.jpg"),
            AVATAR = Pattern.compile("/avatar/(\\d+)\\.png"), BG = Pattern.compile("/bg/(\\d+)\\.jpg"),
            AUDIO = Pattern.compile("/audio/(\\d+)\\.amr");

    private void page(Http r) throws IOException {
        String p = r.path;
        Matcher m;
        System.out.println(r.method + " " + r.host + " " + p);
        if (p.equals("/download/android_version_v2")) r.sendText(200, "text/plain", versionFile());
        else if (p.equals("/download/app.apk")) r.send(200, "application/vnd.android.package-archive", apk());
        else if (p.equals("/static/controlWrapper.html")) r.sendText(200, "text/html", CONTROL_WRAPPER);
        else if (p.equals("/static/replayWrapper.html")) r.sendText(200, "text/html", REPLAY_WRAPPER);
        else if (p.equals("/static/image/iosandandroid.png"))
            r.send(200, "image/png", Images.draw(480, 480, 7, "App", s.pageBase + "/download/app.apk", "png"));
        else if (p.equals("/login/aboutus"))
            r.sendText(200, "text/html", html("About us", "<p>This app records a voice over slides and shares it as an npp.</p>"
                    + "<p>This page is served by a stand-in server for tests.</p>"));
        else if (p.equals("/login/agreement"))
            r.sendText(200, "text/html", html("User agreement", "<p>By registering you agree to use this service lawfully "
                    + "and to publish only content you have the right to share.</p><p>Served by a stand-in server for tests.</p>"));
        else if (p.equals("/npp/player2Mobile") || p.equals("/npp/player2Mobile1") || p.equals("/npp/player")) player(r);
        else if (p.equals("/npp/live")) live(r);
        else if ((m = PPT_PAGE.matcher(p)).matches()) pptPage(r, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        else if ((m = AVATAR.matcher(p)).matches()) avatar(r, Long.parseLong(m.group(1)));
        else if ((m = BG.matcher(p)).matches()) r.send(200, "image/jpeg", Images.draw(720, 360, Long.parseLong(m.group(1)) + 3, "", "", "jpg"));
        else if ((m = AUDIO.matcher(p)).matches()) audio(r, Integer.parseInt(m.group(1)));
        else if (p.equals("/standin/state")) standinState(r);
        else if (p.equals("/standin/sms")) {
            String phone = r.p("phone", "");
            synchronized (s) { r.sendJson(s.smsLog.stream().filter(x -> phone.isEmpty() || phone.equals(x.get("phone"))).collect(Collectors.toList())); }
        } else if (p.equals("/standin/qrcode")) {
            Map<String, Object> qr;
            synchronized (s) {
                String code = s.randomHex(12);
                qr = Http.map("code", code, "createTime", Store.now(), "userId", null);
                s.qrCodes.put(code, qr);
            }
            r.sendJson(qr);
        } else if (p.equals("/standin/version")) {
            version = r.p("version", "").isEmpty() ? "1.0.0" : r.p("version", "");
            r.sendJson(Http.map("version", version));
        } else r.sendText(404, "text/plain", "Not found: " + p + "\n");
    }

    String versionFile() {
        String b = s.pageBase;
        return String.join("\n", "version=" + version, "forceUpdate=false", "notify=true", "closeWhenNotUpdate=false",
                "updateInfo=Version " + version + " on the stand-in server", "socketAddress=http://socket.app.example",
                "socketPort=" + socketPort, "htmlShareUrl=" + b + "/npp/player2Mobile1?nppId=%d",
                "imageShareUrl=" + b + "/npp/player?nppId=%d", "playHtmlUrl=" + b + "/npp/player2Mobile?nppId=%d",
                "appDownloadUrl=" + s.imageBase + "/static/image/iosandandroid.png",
                "aboutUs=http://www.site.example/login/aboutus", "agreement=http://www.site.example/login/agreement") + "\n";
    }

    /** A placeholder package: a zip with one text entry (no real apk is built by the stand-in). */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write("Placeholder package served by the stand-in server for tests.\n".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private void pptPage(Http r, int pptId, int index) throws IOException {
        Store.Ppt p;
        synchronized (s) { p = s.ppts.get(pptId); }
        if (p == null || index >= p.pages) { r.sendText(404, "text/plain", "No such page\n"); return; }
        // The page image is a drawn placeholder showing "index+1 / pages" and the file name on a
        // colour taken from the PPT id, where a real converter renders the slide itself; the same
        // pptId always gives the same colour.
        r.send(200, "image/jpeg", Images.page(p.id, index, p.pages, p.filename));
    }

    private void avatar(Http r, long userId) throws IOException {
        Store.User u;
        synchronized (s) { u = s.users.get(userId); }
        if (u == null) { r.sendText(404, "text/plain", "No such user\n"); return; }
        java.nio.file.Path f = s.dataDir.resolve("avatar").resolve(userId + ".img");
        if (u.avatarVersion > 0 && Files.exists(f)) {
            byte[] b = Files.readAllBytes(f);
            r.send(200, Images.type(b), b);
        } else r.send(200, "image/png", Images.avatar(u.id, u.nickname));
    }

    private void audio(Http r, int nppId) throws IOException {
        Store.Npp n;
        synchronized (s) { n = s.npps.get(nppId); }
        if (n == null || n.audio == null) { r.sendText(404, "text/plain", "No audio\n"); return; }
        r.send(200, "audio/amr", Files.readAllBytes(n.audio));
    }

    private void standinState(Http r) throws IOException {
        Object out;
        synchronized (s) {
            Map<String, Object> st = s.state();
            String kind = r.p("kind", "");
            out = kind.isEmpty() ? st : st.get(kind);
        }
        r.sendJson(out);
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>\n";
    }

    /** Page to show (1-based) at each action of a timeline, from its JSON text. */
    static List<long[]> pages(String actionList) {
        List<long[]> out = new ArrayList<>();
        try {
            long page = 1;
            for (Object o : Http.JSON.readValue(actionList.isEmpty() ? "[]" : actionList, List.class)) {
                Map<?, ?> a = (Map<?, ?>) o;
                String type = String.valueOf(a.get("type"));
                long given = a.get("page") instanceof Number ? ((Number) a.get("page")).longValue() : -1;
                if (given > 0) page = given;
                else if (type.equals("NEXT")) page++;
                else if (type.equals("PREVIOUS")) page = Math.max(1, page - 1);
                long time = a.get("time") instanceof Number ? ((Number) a.get("time")).longValue() : 0;
                out.add(new long[]{time, page});
            }
        } catch (Exception ignored) { }
        return out;
    }

    /** The web player (in-app playback) and the share pages: slides following the timeline, and the audio. */
    private void player(Http r) throws IOException {
        String body;
        synchronized (s) {
            Store.Npp n = s.npps.get((int) r.num("nppId", -1));
            Long viewer = r.token() == null ? null : s.tokens.get(r.token());
            if (n == null || !n.published && !Objects.equals(viewer, n.userId)) {
                r.sendText(404, "text/html", html("Not found", "<p>No such npp.</p>"));
                return;
            }
            if (!n.privateKey.isEmpty() && !n.privateKey.equals(r.p("privateKey", "")) && !Objects.equals(viewer, n.userId)) {
                r.sendText(403, "text/html", html("Private", "<p>This npp is private.</p>"));
                return;
            }
            n.playNum++;
            s.plays.add(Http.map("nppId", n.id, "userId", viewer, "via", r.path, "time", Store.now()));
            Store.Ppt p = s.ppts.get(n.pptId);
            Store.User u = s.users.get(n.userId);
            String pattern = p == null ? "" : s.imageBase + "/ppt/" + p.id + "/";
            StringBuilder tl = new StringBuilder("[");
            for (long[] a : pages(n.actionList)) tl.append(tl.length() > 1 ? "," : "").append("[").append(a[0]).append(",").append(a[1]).append("]");
            tl.append("]");
            body = "<p id=\"author\">" + esc(u == null ? "" : u.nickname) + "</p><p>" + esc(n.description) + "</p>"
                    + "<img id=\"slide\" style=\"max-width:100%\" src=\"" + esc(pattern) + "0.jpg\">"
                    + "<p><span id=\"page\">1</span> / " + (p == null ? 0 : p.pages) + "</p>"
                    + (n.audio == null ? "" : "<audio id=\"audio\" controls src=\"" + s.imageBase + "/audio/" + n.id + ".amr\"></audio>")
                    + "<script>var base=\"" + pattern + "\",tl=" + tl + ";var au=document.getElementById('audio');"
                    + "function show(ms){var pg=1;for(var i=0;i<tl.length;i++){if(tl[i][0]<=ms)pg=tl[i][1];}"
                    + "document.getElementById('slide').src=base+(pg-1)+'.jpg';document.getElementById('page').textContent=pg;}"
                    + "if(au)au.addEventListener('timeupdate',function(){show(au.currentTime*1000);});</script>";
            body = html(n.title, body);
        }
        r.sendText(200, "text/html", body);
    }

    /** A live: the page the presenter shows now, from the npp's latest socket action; reloads itself. */
    private void live(Http r) throws IOException {
        String body;
        synchronized (s) {
            Map<String, Object> live = s.lives.get(r.p("liveKey", ""));
            Store.Npp n = live == null ? null : s.npps.get((Integer) live.get("nppId"));
            if (n == null) { r.sendText(404, "text/html", html("No live", "<p>No live with this key.</p>")); return; }
            Object shown = n.actions.isEmpty() ? 1 : n.actions.get(n.actions.size() - 1).get("shownPage");
            int pg = shown instanceof Number ? ((Number) shown).intValue() : 1;
            body = html(n.title, "<meta http-equiv=\"refresh\" content=\"3\"><img style=\"max-width:100%\" src=\""
                    + s.imageBase + "/ppt/" + n.pptId + "/" + (pg - 1) + ".jpg\"><p>Page " + pg + "</p>");
        }
        r.sendText(200, "text/html", body);
    }

    /** Control wrapper: loads controlWrapper.js (relativeAddress = the slides' URL) and reports page changes. */
    static final String CONTROL_WRAPPER = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><script src=\"controlWrapper.js\"></script></head>"
            + "<body style=\"margin:0\"><iframe id=\"f\" style=\"border:0;width:100%;height:100vh\"></iframe><script>"
            + "var page=1,step=0,f=document.getElementById('f');"
            + "function load(){f.src=(typeof relativeAddress!=='undefined'?relativeAddress:'about:blank')+'#'+page;}"
            + "function report(a){try{AppInterface.callBackToApp(a,page,step);}catch(e){}}"
            + "function next(){page++;load();report('NEXT');}"
            + "function prev(){if(page>1)page--;load();report('PREVIOUS');}"
            + "function gotoPage(n){page=n;load();report('JUMP');}"
            + "function start(){}function stop(){}function resume(){}function pause(){}function setActionList(l){}function slideToTime(t){}"
            + "load();</script></body></html>\n";

    static final String REPLAY_WRAPPER = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<script src=\"replayWrapper.js\"></script></head><body style=\"margin:0\">"
            + "<iframe id=\"f\" style=\"border:0;width:100%;height:100vh\"></iframe><script>"
            + "var f=document.getElementById('f');function gotoPage(n){f.src=(typeof relativeAddress!=='undefined'?relativeAddress:'about:blank')+'#'+n;}"
            + "gotoPage(1);</script></body></html>\n";
}
