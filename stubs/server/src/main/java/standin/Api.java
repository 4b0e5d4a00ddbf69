/*
 * Stand-in for the app's server, written for tests on this machine (not the real server).
 * Api: every /api/ endpoint the app calls (and /logout), answered from the Store with the envelope
 * {code, data, errorInfo}: code 1 success, -305 without a known x-access-token, 605 favourite twice.
 * Stand-in additions the app never calls: POST /api/ppt/directory/create (name) makes a PPT folder,
 * and /api/ppt/uploadPpt takes an optional directoryId query.
 */
package standin;

import java.util.*;
import java.util.stream.Collectors;

import static standin.Store.*;

final class Api {
    private final Store s;

    Api(Store s) { this.s = s; }

    private static final Set<String> PUBLIC = Set.of("login", "register/sendVerificationCodeForRegister",
            "register/validateVCAndUpdatePasswordForRegister", "login/sendVerificationCodeForForgetPassword",
            "login/validateVCAndUpdatePasswordForForgetPassword", "npp/firstClassCategory");

    /** Answers one call; path is what follows /api/ (or "logout"). */
    void handle(Http r, String path) throws java.io.IOException {
        Map<String, Object> env;
        synchronized (s) {
            try {
                User me = PUBLIC.contains(path) ? null : s.auth(r.token());
                env = Http.map("code", 1, "data", call(r, path, me), "errorInfo", "");
            } catch (Fail f) {
                env = Http.map("code", f.code, "data", null, "errorInfo", f.getMessage());
            } catch (RuntimeException e) { // a slip of the stand-in: still an envelope, so no caller hangs
                e.printStackTrace();
                env = Http.map("code", 500, "data", null, "errorInfo", "Stand-in server error: " + e);
            }
        }
        System.out.println(r.method + " " + r.host + " /" + path + " -> " + env.get("code")
                + (Objects.equals(env.get("code"), 1) ? "" : " " + env.get("errorInfo")));
        r.sendJson(env);
    }

    private static String need(Http r, String k) {
        String v = r.p(k, "").trim();
        if (v.isEmpty()) throw new Fail(BAD, "Missing " + k);
        return v;
    }

    private static long needNum(Http r, String k) {
        long v = r.num(k, Long.MIN_VALUE);
        if (v == Long.MIN_VALUE) throw new Fail(BAD, "Missing or bad " + k);
        return v;
    }

    /** Paging as the lists send it: 1-based page, limit (absent or <= 0: everything). */
    static <T> List<T> page(Http r, List<T> all) {
        long limit = r.num("limit", -1), page = Math.max(1, r.num("page", 1));
        if (limit <= 0) return all;
        long from = (page - 1) * limit;
        if (from >= all.size()) return List.of();
        return all.subList((int) from, (int) Math.min(all.size(), from + limit));
    }

    private List<Map<String, Object>> npps(Http r, List<Npp> l, User me) {
        return page(r, l).stream().map(n -> s.nppJson(n, me)).collect(Collectors.toList());
    }

    private static boolean isPublic(Npp n) { return n.published && n.privateKey.isEmpty(); }

    private Object call(Http r, String path, User me) {
        boolean post = r.method.equals("POST");
        switch (path) {
            // ---- accounts ----
            case "login": {
                User u = s.byAccount(need(r, "account"));
                if (u == null || !s.checkPassword(u, r.p("password"))) throw new Fail(BAD, "Wrong account or password");
                return s.selfJson(u, s.newToken(u));
            }
            case "register/sendVerificationCodeForRegister": {
                String phone = need(r, "phoneNumber");
                if (s.byPhone(phone) != null) throw new Fail(BAD, "This phone number is already registered");
                s.sendCode("register", phone);
                return null;
            }
            case "register/validateVCAndUpdatePasswordForRegister": {
                String phone = need(r, "phoneNumber");
                if (s.byPhone(phone) != null) throw new Fail(BAD, "This phone number is already registered");
                s.checkCode("register", phone, r.p("code"));
                User u = new User();
                u.id = s.id(); u.phone = phone; u.createTime = now();
                u.nickname = "user" + phone.substring(Math.max(0, phone.length() - 4)) + "-" + u.id;
                s.setPassword(u, r.p("newPassword"));
                s.users.put(u.id, u);
                return s.selfJson(u, s.newToken(u));
            }
            case "login/sendVerificationCodeForForgetPassword": {
                String phone = need(r, "phoneNumber");
                if (s.byPhone(phone) == null) throw new Fail(BAD, "This phone number is not registered");
                s.sendCode("forget", phone);
                return null;
            }
            case "login/validateVCAndUpdatePasswordForForgetPassword": {
                String phone = need(r, "phoneNumber");
                User u = s.byPhone(phone);
                if (u == null) throw new Fail(BAD, "This phone number is not registered");
                s.checkCode("forget", phone, r.p("code"));
                s.setPassword(u, r.p("newPassword"));
                return s.selfJson(u, s.newToken(u));
            }
            case "user/updatePassword":
                if (!s.checkPassword(me, r.p("originalPassword"))) throw new Fail(BAD, "The original password is wrong");
                s.setPassword(me, r.p("newPassword"));
                return null;
            case "logout":
                s.tokens.remove(r.token());
                return null;
            case "authorizeQrLoginCode": {
                Map<String, Object> qr = s.qrCodes.get(need(r, "code"));
                if (qr == null || qr.get("userId") != null || now() - (Long) qr.get("createTime") > 10 * 60_000L)
                    throw new Fail(BAD, "This QR code is invalid or expired");
                qr.put("userId", me.id);
                qr.put("authorizedTime", now());
                return null;
            }
            // ---- users ----
            case "user": {
                long id = r.num("userId", -1);
                return id > 0 && id != me.id ? s.userJson(s.user(id), me) : s.selfJson(me, null);
            }
            case "user/updateSex": {
                long sex = needNum(r, "sex");
                if (sex != 1 && sex != 2) throw new Fail(BAD, "sex must be 1 or 2");
                me.sex = (int) sex;
                return null;
            }
            case "user/updateNickname": {
                String nick = need(r, "nickname");
                if (nick.length() > 20) throw new Fail(BAD, "The nickname is too long");
                User other = s.byAccount(nick);
                if (other != null && other != me) throw new Fail(BAD, "This nickname is taken");
                me.nickname = nick;
                return null;
            }
            case "user/updateSignature":
                me.signature = r.p("signature", "");
                return null;
            case "user/updateHeader": {
                Http.Part f = r.file();
                if (f == null || f.data.length == 0) throw new Fail(BAD, "No file");
                if (Images.size(f.data) == null) throw new Fail(BAD, "The file is not an image");
                s.save("avatar", me.id + ".img", f.data);
                me.avatarVersion++;
                return Http.map("headerUrl", s.headerUrl(me));
            }
            case "user/feedback":
                s.feedback.add(Http.map("userId", me.id, "content", need(r, "content"), "type", r.p("type", ""),
                        "platform", r.p("platform", ""), "version", r.p("version", ""), "time", now()));
                return null;
            case "search": {
                String q = r.p("search", "").toLowerCase();
                if ("npp".equals(r.p("type", "user")))
                    return npps(r, s.nppList(n -> isPublic(n) && (n.title + "\n" + n.description).toLowerCase().contains(q), NEWEST), me);
                return page(r, s.users.values().stream().filter(u -> u.nickname.toLowerCase().contains(q) || u.phone.equals(q))
                        .collect(Collectors.toList())).stream().map(u -> {
                    Map<String, Object> m = s.userJson(u, me);
                    m.put("userHeaderImg", m.get("headerUrl"));
                    m.put("userAttention", m.get("following"));
                    return m;
                }).collect(Collectors.toList());
            }
            // ---- follow ----
            case "follow/check":
                return Http.map("relation", s.isFollowing(me.id, needNum(r, "userFollowId")) ? "followed" : "unfollowed");
            case "follow": {
                User other = s.user(needNum(r, "userFollowId"));
                if (other == me) throw new Fail(BAD, "You cannot follow yourself");
                s.follows.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).putIfAbsent(other.id, now());
                return null;
            }
            case "follow/cancel":
                s.follows.getOrDefault(me.id, new HashMap<>()).remove(needNum(r, "userFollowId"));
                return null;
            case "follow/findFollow":
            case "follow/findFans": {
                User who = s.user(r.num("userId", me.id));
                List<Long> ids = path.endsWith("Fans")
                        ? s.follows.entrySet().stream().filter(e -> e.getValue().containsKey(who.id)).map(Map.Entry::getKey).collect(Collectors.toList())
                        : new ArrayList<>(s.follows.getOrDefault(who.id, Map.of()).keySet());
                return ids.stream().map(id -> s.userJson(s.users.get(id), me)).collect(Collectors.toList());
            }
            // ---- npp lists ----
            case "npp/latest":
                return npps(r, s.nppList(Api::isPublic, NEWEST), me);
            case "npp/follow":
                return npps(r, s.nppList(n -> isPublic(n) && s.isFollowing(me.id, n.userId), NEWEST), me);
            case "npp/hot":
                return npps(r, s.nppList(Api::isPublic, Comparator.comparingInt(s::hotScore).reversed().thenComparing(NEWEST)), me);
            case "npp/getNppByCategories": {
                List<String> cats = new ArrayList<>(CATEGORIES);
                String c = r.p("categories", "");
                if (!c.isEmpty()) {
                    cats.clear();
                    for (String t : c.replaceAll("^\\s*\\[|\\]\\s*$", "").split(","))
                        if (!t.isBlank()) cats.add(t.trim().replaceAll("^\"|\"$", ""));
                }
                Map<String, Object> out = new LinkedHashMap<>();
                for (String cat : cats) out.put(cat, npps(r, s.nppList(n -> isPublic(n) && n.category.equals(cat), NEWEST), me));
                return out;
            }
            case "npp": {
                if (post) break;
                long nppId = r.num("nppId", -1);
                if (nppId > 0) return s.nppJson(s.npp(nppId), me);
                long uid = r.num("userId", me.id);
                return npps(r, s.nppList(n -> n.userId == uid && n.published, NEWEST), me);
            }
            case "npp/favorite": {
                if (!post) {
                    Map<Integer, Long> fav = s.favorites.getOrDefault(me.id, Map.of());
                    List<Npp> l = fav.entrySet().stream().sorted(Map.Entry.<Integer, Long>comparingByValue().reversed())
                            .map(e -> s.npps.get(e.getKey())).filter(Objects::nonNull).collect(Collectors.toList());
                    return npps(r, l, me);
                }
                Npp n = s.npp(needNum(r, "nppId"));
                Map<Integer, Long> fav = s.favorites.computeIfAbsent(me.id, k -> new LinkedHashMap<>());
                if (fav.containsKey(n.id)) throw new Fail(ALREADY_COLLECTED, "Already collected");
                fav.put(n.id, now());
                return null;
            }
            case "npp/unfavorite":
                s.favorites.getOrDefault(me.id, new HashMap<>()).remove((int) needNum(r, "nppId"));
                return null;
            case "npp/isFavorite":
                return Http.map("isFavorite", s.isFavorite(me.id, s.npp(needNum(r, "nppId")).id));
            case "npp/getAbortNpp":
                return npps(r, s.nppList(n -> n.userId == me.id && !n.published, NEWEST), me);
            case "npp/getNppByAlbumId": {
                long albumId = needNum(r, "albumId");
                return npps(r, s.nppList(n -> n.albumId == albumId && n.published, NEWEST), me);
            }
            case "npp/getAlbumWithNppByUserId": {
                long uid = r.num("userId", me.id);
                List<Object> list = new ArrayList<>();
                Map<String, Object> map = new LinkedHashMap<>();
                for (Album a : s.albums.values()) {
                    if (a.userId != uid) continue;
                    list.add(s.albumJson(a));
                    map.put(String.valueOf(a.id), npps(r, s.nppList(n -> n.albumId == a.id && n.published, NEWEST), me));
                }
                return Http.map("albums", list, "nppsMap", map);
            }
            case "npp/getAlbumByUserId": {
                long uid = r.num("userId", me.id);
                return s.albums.values().stream().filter(a -> a.userId == uid).map(s::albumJson).collect(Collectors.toList());
            }
            case "npp/createAlbum": {
                Album a = new Album();
                a.id = s.id(); a.userId = me.id; a.title = need(r, "title"); a.createTime = now();
                s.albums.put(a.id, a);
                return s.albumJson(a);
            }
            case "npp/deleteAlbum": {
                Album a = s.ownAlbum(me, needNum(r, "albumId"));
                s.albums.remove(a.id);
                s.npps.values().forEach(n -> { if (n.albumId == a.id) n.albumId = 0; });
                return null;
            }
            case "npp/updateAlbumTitle":
                s.ownAlbum(me, needNum(r, "albumId")).title = need(r, "title");
                return null;
            // ---- npp actions ----
            case "npp/like": {
                Npp n = s.npp(needNum(r, "nppId"));
                if (n.likes.containsKey(me.id)) throw new Fail(BAD, "Already liked");
                n.likes.put(me.id, now());
                return null;
            }
            case "npp/cancelLike":
                s.npp(needNum(r, "nppId")).likes.remove(me.id);
                return null;
            case "npp/report": {
                Npp n = s.npp(needNum(r, "reportNppId"));
                s.reports.add(Http.map("reportId", s.id(), "userId", me.id, "nppId", n.id, "reason", r.p("reason", ""), "time", now()));
                return null;
            }
            case "npp/delete": {
                Npp n = s.ownNpp(me, needNum(r, "nppId"));
                s.npps.remove(n.id);
                s.comments.values().removeIf(c -> c.nppId == n.id);
                s.favorites.values().forEach(m -> m.remove(n.id));
                return null;
            }
            case "npp/logShare": {
                Npp n = s.npp(needNum(r, "nppId"));
                n.shareNum++;
                String id = s.randomHex(6);
                s.shares.add(Http.map("shareId", id, "nppId", n.id, "userId", me.id, "time", now()));
                return Http.map("shareId", id);
            }
            case "npp/logPlay": {
                Npp n = s.npp(needNum(r, "nppId"));
                n.playNum++;
                s.plays.add(Http.map("nppId", n.id, "userId", me.id, "via", "api", "time", now()));
                return null;
            }
            // ---- recording and publishing ----
            case "npp/firstClassCategory":
                return CATEGORIES;
            case "npp/addNpp": {
                Ppt p = s.ownPpt(me, needNum(r, "pptId"));
                Npp n = new Npp();
                n.id = (int) s.id(); n.userId = me.id; n.pptId = p.id; n.createTime = now();
                n.title = r.p("title", p.filename).replaceAll("\\.(pptx|ppt|pdf)$", "");
                s.npps.put(n.id, n);
                return s.nppJson(n, me);
            }
            case "npp/uploadAudio": {
                Http.Part f = r.file();
                if (f == null || f.data.length == 0) throw new Fail(BAD, "No file");
                String digits = f.filename.replaceAll("\\..*$", "");
                Npp n = digits.matches("\\d{1,9}") ? s.ownNpp(me, Long.parseLong(digits))
                        : s.nppList(x -> x.userId == me.id && !x.published, NEWEST).stream().findFirst()
                            .orElseThrow(() -> new Fail(BAD, "No npp for this audio"));
                n.audio = s.save("audio", n.id + ".amr", f.data);
                n.audioSize = f.data.length;
                return Http.map("nppId", n.id, "audioUrl", s.imageBase + "/audio/" + n.id + ".amr");
            }
            case "npp/updateNpp": {
                Npp n = s.ownNpp(me, needNum(r, "nppId"));
                boolean abort = r.num("isAbort", 0) == 1;
                String title = r.p("title", "").trim();
                if (!abort && title.isEmpty()) throw new Fail(BAD, "A title is needed");
                if (!abort && n.audio == null) throw new Fail(BAD, "The audio has not been uploaded");
                String desc = r.p("description", "");
                if (desc.length() > 140) throw new Fail(BAD, "The description is too long");
                String cat = r.p("firstClassCategory", "");
                if (!abort && !CATEGORIES.contains(cat)) throw new Fail(BAD, "Choose a category");
                long albumId = r.num("albumId", 0);
                if (albumId > 0) s.ownAlbum(me, albumId);
                if (!title.isEmpty()) n.title = title;
                n.description = desc;
                n.category = cat;
                n.audioLength = (int) Math.max(0, r.num("audioLength", n.audioLength));
                n.audioSize = Math.max(r.num("audioSize", 0), n.audioSize);
                if (albumId > 0 || !abort) n.albumId = Math.max(albumId, 0);
                n.privateKey = r.p("privateKey", "");
                String actions = r.p("actionList", "");
                if (!actions.isEmpty()) n.actionList = actions;
                else if (n.actionList.isEmpty() && !n.actions.isEmpty()) n.actionList = s.timeline(n);
                if (!abort && !n.published) { n.published = true; n.uploadTime = now(); }
                return s.nppJson(n, me);
            }
            // ---- comments ----
            case "comment": {
                if (!post) {
                    long nppId = needNum(r, "nppId");
                    List<Comment> l = s.comments.values().stream().filter(c -> c.nppId == nppId)
                            .sorted(Comparator.comparingLong((Comment c) -> c.createTime).thenComparingInt(c -> c.id).reversed())
                            .collect(Collectors.toList());
                    return page(r, l).stream().map(c -> s.commentJson(c, me)).collect(Collectors.toList());
                }
                Comment c = new Comment();
                c.nppId = s.npp(needNum(r, "nppId")).id;
                c.content = need(r, "content");
                c.commentAt = r.num("commentAt", 0);
                if (c.commentAt > 0) s.user(c.commentAt);
                c.id = (int) s.id(); c.userId = me.id; c.createTime = now();
                s.comments.put(c.id, c);
                return s.commentJson(c, me);
            }
            case "comment/delete": {
                Comment c = s.comments.get((int) needNum(r, "commentId"));
                if (c == null) throw new Fail(BAD, "No such comment");
                Npp n = s.npps.get(c.nppId);
                if (c.userId != me.id && (n == null || n.userId != me.id)) throw new Fail(BAD, "This comment is not yours");
                s.comments.remove(c.id);
                return null;
            }
            // ---- PPTs and folders ----
            case "ppt/directory":
                return s.dirs.values().stream().filter(d -> d.userId == me.id).map(s::dirJson).collect(Collectors.toList());
            case "ppt/directory/create": {
                Dir d = new Dir();
                d.id = s.id(); d.userId = me.id; d.name = need(r, "name"); d.createTime = now();
                s.dirs.put(d.id, d);
                return s.dirJson(d);
            }
            case "ppt": {
                long dir = r.num("directoryId", 0);
                if (dir > 0) s.ownDir(me, dir);
                else if (r.num("userId", me.id) != me.id) throw new Fail(BAD, "These PPTs are not yours");
                List<Ppt> l = s.ppts.values().stream().filter(p -> !p.deleted && p.userId == me.id && p.dirId == dir)
                        .sorted(Comparator.comparingLong((Ppt p) -> p.uploadTime).thenComparingInt(p -> p.id).reversed())
                        .collect(Collectors.toList());
                return page(r, l).stream().map(s::pptJson).collect(Collectors.toList());
            }
            case "ppt/uploadPpt": {
                Http.Part f = r.file();
                if (f == null || f.data.length == 0) throw new Fail(BAD, "No file");
                if (!f.filename.toLowerCase().matches(".*\\.(ppt|pptx|pdf)$")) throw new Fail(BAD, "Only .ppt, .pptx and .pdf files");
                long dir = r.num("directoryId", 0);
                if (dir > 0) s.ownDir(me, dir);
                Ppt p = new Ppt();
                p.id = (int) s.id(); p.userId = me.id; p.dirId = Math.max(dir, 0); p.uploadTime = now();
                p.filename = f.filename; p.pages = Images.pageCount(f.filename, f.data);
                p.file = s.save("ppt", p.id + "-" + f.filename.replaceAll("[^\\w.-]", "_"), f.data);
                s.ppts.put(p.id, p);
                return s.pptJson(p);
            }
            case "ppt/delete":
                s.ownPpt(me, needNum(r, "pptId")).deleted = true;
                return null;
            case "ppt/directory/delete": {
                Dir d = s.ownDir(me, needNum(r, "directoryId"));
                boolean del = r.num("deletePpt", 0) == 1;
                s.ppts.values().forEach(p -> { if (p.dirId == d.id) { if (del) p.deleted = true; else p.dirId = 0; } });
                s.dirs.remove(d.id);
                return null;
            }
            case "ppt/updateFilename":
                s.ownPpt(me, needNum(r, "pptId")).filename = need(r, "filename");
                return null;
            case "ppt/updateDirectoryName":
                s.ownDir(me, needNum(r, "directoryId")).name = need(r, "name");
                return null;
            // ---- live ----
            case "npp/addLive": {
                Npp n = s.ownNpp(me, needNum(r, "nppId"));
                String key;
                do key = s.randomDigits(6); while (s.lives.containsKey(key));
                Map<String, Object> live = Http.map("liveKey", key, "nppId", n.id, "userId", me.id,
                        "isHtml", r.num("isHtml", 0), "roomId", r.p("roomId", ""), "createTime", now(),
                        "liveAddress", s.pageBase + "/npp/live?liveKey=" + key);
                s.lives.put(key, live);
                return Http.map("liveAddress", live.get("liveAddress"), "liveKey", key);
            }
            case "npp/getLiveByLiveKey": {
                Map<String, Object> live = s.lives.get(need(r, "liveKey"));
                return live == null ? null : Http.map("liveAddress", live.get("liveAddress"), "liveKey", live.get("liveKey"), "nppId", live.get("nppId"));
            }
            default:
        }
        throw new Fail(-404, "Unknown call " + r.method + " /api/" + path);
    }

}
