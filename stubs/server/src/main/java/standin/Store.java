/*
 * Stand-in for the app's server, written for tests on this machine (not the real server).
 * Store: everything the stand-in holds, in memory for as long as it runs (uploaded bytes go to the
 * data dir), and the JSON shapes the app's beans read (flat npp = npp + PPT + author keys, user,
 * self with accessToken, PPT, folder, album, comment). Callers lock the Store while they use it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    /** A failed call: the envelope's code and errorInfo. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final int NOT_LOGIN = -305, ALREADY_COLLECTED = 605, BAD = 2;
    static final List<String> CATEGORIES = List.of("Education", "Technology", "Life", "Business", "Other");

    static final class User {
        long id; String phone, nickname, salt, pwHash, signature = ""; int sex = 1, avatarVersion; long createTime;
    }
    static final class Npp {
        int id, pptId, audioLength; long userId, albumId, audioSize, createTime, uploadTime;
        String title = "", description = "", category = "", privateKey = "", actionList = "";
        boolean published; Path audio; int playNum, shareNum;
        final Map<Long, Long> likes = new LinkedHashMap<>();
        final List<Map<String, Object>> actions = new ArrayList<>(); // socket actions of the latest recording
    }
    static final class Ppt { int id, pages; long userId, dirId, uploadTime; String filename; Path file; boolean deleted; }
    static final class Dir { long id, userId, createTime; String name; }
    static final class Album { long id, userId, createTime; String title; }
    static final class Comment { int id, nppId; long userId, commentAt, createTime; String content; }

    final Path dataDir;
    final String imageBase, pageBase;
    final SecureRandom random = new SecureRandom();
    long nextId = 1000;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new LinkedHashMap<>();
    final Map<Integer, Npp> npps = new LinkedHashMap<>();
    final Map<Integer, Ppt> ppts = new LinkedHashMap<>();
    final Map<Long, Dir> dirs = new LinkedHashMap<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Map<Integer, Long>> favorites = new LinkedHashMap<>(); // user -> npp -> time
    final Map<Long, Map<Long, Long>> follows = new LinkedHashMap<>();      // follower -> followee -> time
    final Map<String, Map<String, Object>> sms = new LinkedHashMap<>();    // purpose:phone -> code record
    final Map<String, Map<String, Object>> qrCodes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> lives = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>(), feedback = new ArrayList<>(),
            shares = new ArrayList<>(), plays = new ArrayList<>(), smsLog = new ArrayList<>();

    Store(Path dataDir, String imageBase, String pageBase) {
        this.dataDir = dataDir; this.imageBase = imageBase; this.pageBase = pageBase;
    }

    long id() { return ++nextId; }
    static long now() { return System.currentTimeMillis(); }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes]; random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---- accounts ----

    static String hash(String salt, String pw) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    void setPassword(User u, String pw) {
        if (pw == null || pw.length() < 6) throw new Fail(BAD, "The password must have at least 6 characters");
        u.salt = randomHex(8); u.pwHash = hash(u.salt, pw);
    }

    boolean checkPassword(User u, String pw) { return pw != null && u.pwHash.equals(hash(u.salt, pw)); }

    User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    User byAccount(String account) {
        User u = byPhone(account);
        if (u != null) return u;
        for (User x : users.values()) if (x.nickname.equals(account)) return x;
        return null;
    }

    String newToken(User u) { String t = randomHex(16); tokens.put(t, u.id); return t; }

    /** The logged-in user of a token, or a -305 failure. */
    User auth(String token) {
        Long id = token == null ? null : tokens.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(NOT_LOGIN, "Not logged in");
        return u;
    }

    User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail(BAD, "No such user");
        return u;
    }

    /** Makes, keeps and prints an SMS code; the stand-in "sends" it to its log. */
    String sendCode(String purpose, String phone) {
        if (phone == null || !phone.matches("\\+?\\d{5,20}")) throw new Fail(BAD, "Invalid phone number");
        String code = randomDigits(6);
        Map<String, Object> rec = Http.map("purpose", purpose, "phone", phone, "code", code, "time", now());
        sms.put(purpose + ":" + phone, rec);
        smsLog.add(rec);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    void checkCode(String purpose, String phone, String code) {
        Map<String, Object> rec = sms.get(purpose + ":" + phone);
        if (rec == null || code == null || !rec.get("code").equals(code.trim())
                || now() - (Long) rec.get("time") > 30 * 60_000L)
            throw new Fail(BAD, "Wrong or expired verification code");
        sms.remove(purpose + ":" + phone);
    }

    // ---- lookups with ownership ----

    Npp npp(long id) {
        Npp n = npps.get((int) id);
        if (n == null) throw new Fail(BAD, "No such npp");
        return n;
    }

    Npp ownNpp(User u, long id) {
        Npp n = npp(id);
        if (n.userId != u.id) throw new Fail(BAD, "This npp is not yours");
        return n;
    }

    Ppt ownPpt(User u, long id) {
        Ppt p = ppts.get((int) id);
        if (p == null || p.deleted || p.userId != u.id) throw new Fail(BAD, "No such PPT");
        return p;
    }

    Dir ownDir(User u, long id) {
        Dir d = dirs.get(id);
        if (d == null || d.userId != u.id) throw new Fail(BAD, "No such folder");
        return d;
    }

    Album ownAlbum(User u, long id) {
        Album a = albums.get(id);
        if (a == null || a.userId != u.id) throw new Fail(BAD, "No such album");
        return a;
    }

    boolean isFollowing(long a, long b) { return follows.getOrDefault(a, Map.of()).containsKey(b); }
    boolean isFavorite(long u, int npp) { return favorites.getOrDefault(u, Map.of()).containsKey(npp); }

    List<Npp> nppList(Predicate<Npp> keep, Comparator<Npp> order) {
        return npps.values().stream().filter(keep).sorted(order).collect(Collectors.toList());
    }

    static final Comparator<Npp> NEWEST = Comparator.comparingLong((Npp n) -> n.published ? n.uploadTime : n.createTime)
            .thenComparingInt(n -> n.id).reversed();

    int commentCount(int nppId) { return (int) comments.values().stream().filter(c -> c.nppId == nppId).count(); }
    int favoriteCount(int nppId) { return (int) favorites.values().stream().filter(m -> m.containsKey(nppId)).count(); }

    int hotScore(Npp n) {
        return n.playNum + 2 * n.likes.size() + 2 * commentCount(n.id) + 3 * favoriteCount(n.id) + n.shareNum;
    }

    // ---- JSON shapes ----

    String headerUrl(User u) { return imageBase + "/avatar/" + u.id + ".png" + (u.avatarVersion > 0 ? "?v=" + u.avatarVersion : ""); }
    String thumb(Ppt p) { return imageBase + "/ppt/" + p.id + "/0.jpg"; }

    Map<String, Object> userJson(User u, User viewer) {
        return Http.map("userId", u.id, "nickname", u.nickname, "headerUrl", headerUrl(u), "signature", u.signature,
                "sex", u.sex, "followNum", follows.getOrDefault(u.id, Map.of()).size(),
                "followedNum", follows.values().stream().filter(m -> m.containsKey(u.id)).count(),
                "nppNum", npps.values().stream().filter(n -> n.userId == u.id && n.published).count(),
                "favoriteNum", favorites.getOrDefault(u.id, Map.of()).size(),
                "following", viewer != null && isFollowing(viewer.id, u.id),
                "backgroundUrl", imageBase + "/bg/" + u.id + ".jpg", "description", "", "createTime", u.createTime);
    }

    Map<String, Object> selfJson(User u, String token) {
        Map<String, Object> m = userJson(u, u);
        m.put("username", u.phone);
        m.put("phoneNumber", u.phone);
        if (token != null) m.put("accessToken", token);
        return m;
    }

    Map<String, Object> pptJson(Ppt p) {
        String t = thumb(p);
        return Http.map("pptId", p.id, "filename", p.filename, "thumb", t, "thumbMedium", t, "thumbLarge", t,
                "pageAmount", p.pages, "htmlUrl", "", "status", "SUCCESS", "userId", p.userId,
                "directoryId", p.dirId, "uploadTime", p.uploadTime);
    }

    Map<String, Object> dirJson(Dir d) {
        return Http.map("directoryId", d.id, "directoryName", d.name, "createTime", d.createTime, "userId", d.userId,
                "pptNum", ppts.values().stream().filter(p -> !p.deleted && p.dirId == d.id).count());
    }

    Map<String, Object> albumJson(Album a) {
        return Http.map("albumId", a.id, "title", a.title, "userId", a.userId, "createTime", a.createTime,
                "nppNum", npps.values().stream().filter(n -> n.albumId == a.id && n.published).count());
    }

    Map<String, Object> nppJson(Npp n, User viewer) {
        Map<String, Object> m = userJson(users.get(n.userId), viewer);
        Ppt p = ppts.get(n.pptId);
        if (p != null) m.putAll(pptJson(p));
        m.putAll(Http.map("nppId", n.id, "title", n.title, "description", n.description, "userId", n.userId,
                "likeNum", n.likes.size(), "isLike", viewer != null && n.likes.containsKey(viewer.id),
                "commentNum", commentCount(n.id), "playNum", n.playNum, "shareNum", n.shareNum,
                "favoriteNum", favoriteCount(n.id), "isFavorite", viewer != null && isFavorite(viewer.id, n.id),
                "audioLength", n.audioLength, "audioSize", n.audioSize, "privateKey", n.privateKey,
                "actionList", n.actionList, "firstClassCategory", n.category, "albumId", n.albumId,
                "isAbort", n.published ? 0 : 1, "createTime", n.createTime,
                "uploadTime", n.published ? n.uploadTime : n.createTime,
                "audioUrl", n.audio == null ? "" : imageBase + "/audio/" + n.id + ".amr", "audioUrlMp3", ""));
        return m;
    }

    Map<String, Object> commentJson(Comment c, User viewer) {
        Map<String, Object> m = userJson(users.get(c.userId), viewer);
        User at = users.get(c.commentAt);
        m.putAll(Http.map("commentId", c.id, "nppId", c.nppId, "content", c.content, "createTime", c.createTime,
                "commentAt", c.commentAt, "atNickname", at == null ? "" : at.nickname));
        return m;
    }

    /** The timeline of the socket actions in the app's own local format (section 5.4 of the notes). */
    String timeline(Npp n) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> a : n.actions) {
            if ("END".equals(a.get("type"))) continue;
            Map<String, Object> it = Http.map("type", a.get("type"), "time", a.get("time"));
            if ("NEW".equals(a.get("type"))) it.put("version", a.get("version"));
            if (Integer.valueOf(2).equals(a.get("version"))) it.put("step", 0);
            it.put("page", a.get("shownPage"));
            items.add(it);
        }
        try { return Http.JSON.writeValueAsString(items); } catch (Exception e) { return "[]"; }
    }

    /** Everything held, for the stand-in's inspection route (password hashes left out). */
    Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users", users.values().stream().map(u -> {
            Map<String, Object> j = selfJson(u, null);
            j.put("tokens", tokens.entrySet().stream().filter(e -> e.getValue() == u.id).map(Map.Entry::getKey).collect(Collectors.toList()));
            return j;
        }).collect(Collectors.toList()));
        m.put("npps", npps.values().stream().map(n -> {
            Map<String, Object> j = nppJson(n, null);
            j.put("published", n.published);
            j.put("actions", n.actions);
            j.put("likedBy", n.likes.keySet());
            return j;
        }).collect(Collectors.toList()));
        m.put("ppts", ppts.values().stream().map(p -> { Map<String, Object> j = pptJson(p); j.put("deleted", p.deleted); return j; }).collect(Collectors.toList()));
        m.put("directories", dirs.values().stream().map(this::dirJson).collect(Collectors.toList()));
        m.put("albums", albums.values().stream().map(this::albumJson).collect(Collectors.toList()));
        m.put("comments", comments.values().stream().map(c -> commentJson(c, null)).collect(Collectors.toList()));
        m.put("favorites", favorites);
        m.put("follows", follows);
        m.put("reports", reports);
        m.put("feedback", feedback);
        m.put("shares", shares);
        m.put("plays", plays);
        m.put("lives", lives.values());
        m.put("qrCodes", qrCodes.values());
        m.put("sms", smsLog);
        return m;
    }

    Path save(String sub, String name, byte[] data) {
        try {
            Path dir = dataDir.resolve(sub);
            Files.createDirectories(dir);
            Path f = dir.resolve(name);
            Files.write(f, data);
            return f;
        } catch (java.io.IOException e) { throw new Fail(BAD, "Could not store the file: " + e.getMessage()); }
    }
}
