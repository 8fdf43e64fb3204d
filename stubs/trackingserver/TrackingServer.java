// Stand-in for the GPS tracking server that QuikTrak talks to (the real one can't be had here).
// It serves the seven calls of ua.landefen.quiktrak.Network.ServiceApi on loopback from the state
// in tracking-data.json beside it: users, their assets and each asset's track. Track times count
// from the server's clock start, so the assets are online, offline or moving as a run goes on.
// Changes (asset edits, user details, passwords) live until the server stops.
package trackingserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TrackingServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final long clockStart;
    private final Data data;

    static class Data {
        List<Account> users;
        List<Asset> assets;
    }

    static class Account {
        String login, password, account, email, firstName, surName, mobile, telephone, code, userCode, timeFormat;
        List<String> assets;
    }

    static class Asset {
        String id, imei, name, tag, icon, speedUnit, beMonitor, initMileage, initAccHours, state, prdtName,
                features, alerts, attr1, attr2, attr3, attr4, attr5, protocolClass;
        List<double[]> track;
    }

    private static final int TIME = 0, LAT = 1, LNG = 2, SPEED = 3, MILEAGE = 4, ACC = 5, BATTERY = 6;

    /**
     * Starts the server on a loopback port (0: any free one) with its clock started at
     * clockStart (milliseconds since the epoch).
     */
    public static TrackingServer start(int port, long clockStart) throws IOException {
        return new TrackingServer(port, clockStart);
    }

    private TrackingServer(int port, long clockStart) throws IOException {
        this.clockStart = clockStart;
        try (InputStreamReader reader = new InputStreamReader(
                TrackingServer.class.getResourceAsStream("tracking-data.json"), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        Object answer;
        switch (call) {
            case "Login": answer = login(q); break;
            case "GetPosInfoArray": answer = positions(q); break;
            case "GetHisPosArray": answer = history(q); break;
            case "SetAssetInfo": answer = setAssetInfo(q); break;
            case "ChangeUserInfo": answer = changeUserInfo(q); break;
            case "ChangePassword": answer = changePassword(q); break;
            case "CheckMailBeforeResetPassword": answer = checkMail(q); break;
            default: answer = null;
        }
        byte[] body = GSON.toJson(answer != null ? answer : status("404", "refused")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("[&?]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static JsonObject status(String major, String minor) {
        JsonObject status = new JsonObject();
        status.addProperty("MajorCode", major);
        status.addProperty("MinorCode", minor);
        return status;
    }

    private Object login(Map<String, String> q) {
        for (Account user : data.users) {
            if (user.login.equals(q.get("username")) && user.password.equals(q.get("password"))
                    && user.account.equals(q.get("account"))) {
                JsonObject answer = status("000", "");
                answer.add("Data", userJson(user, true));
                return answer;
            }
        }
        return status("100", "wrong login or password");
    }

    private JsonObject userJson(Account user, boolean withAssets) {
        JsonObject json = new JsonObject();
        json.addProperty("login", user.login);
        json.addProperty("account", user.account);
        json.addProperty("firstName", user.firstName);
        json.addProperty("surName", user.surName);
        json.addProperty("mobile", user.mobile);
        json.addProperty("telephone", user.telephone);
        json.addProperty("email", user.email);
        json.addProperty("timeFormat", user.timeFormat);
        json.addProperty("code", user.code);
        json.addProperty("userCode", user.userCode);
        if (withAssets) {
            List<List<String>> rows = new ArrayList<>();
            for (String id : user.assets) {
                Asset a = asset(id);
                rows.add(Arrays.asList(a.id, a.imei, a.name, a.tag, a.icon, a.speedUnit, a.beMonitor,
                        a.initMileage, a.initAccHours, a.state, a.prdtName, a.features, a.alerts,
                        a.attr1, a.attr2, a.attr3, a.attr4, a.attr5));
            }
            json.add("assetList", GSON.toJsonTree(rows));
        }
        return json;
    }

    private Asset asset(String id) {
        for (Asset asset : data.assets) {
            if (asset.id.equals(id)) {
                return asset;
            }
        }
        return null;
    }

    private Account userByUserCode(String userCode, String account) {
        for (Account user : data.users) {
            if (user.userCode.equals(userCode) && user.account.equals(account)) {
                return user;
            }
        }
        return null;
    }

    /** An asset of the user with that code, or null. */
    private Asset ownAsset(Map<String, String> q) {
        for (Account user : data.users) {
            if (user.code.equals(q.get("code")) && user.assets.contains(q.get("id"))) {
                return asset(q.get("id"));
            }
        }
        return null;
    }

    private long now() {
        return (System.currentTimeMillis() - clockStart) / 1000;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private Object positions(Map<String, String> q) {
        String ids = q.get("assets");
        if (ids == null) {
            return null;
        }
        JsonArray rows = new JsonArray();
        SimpleDateFormat format = format("yyyy-MM-dd'T'HH:mm:ss");
        long now = now();
        for (String id : ids.replaceAll("[\\[\\] ]", "").split(",")) {
            Asset a = asset(id);
            if (a == null || !accountHas(q.get("account"), id)) {
                continue;
            }
            double[] p = null;
            for (double[] point : a.track) {
                if (point[TIME] <= now) {
                    p = point;
                }
            }
            if (p == null) {
                continue;
            }
            String time = format.format(clockStart + (long) p[TIME] * 1000);
            Object[] row = {a.id, a.imei, a.protocolClass, "GPS", "1", time, time, "0", "1", "1", "", "",
                    p[LAT], p[LNG], number(p[BATTERY]), "0", number(p[SPEED]), number(p[MILEAGE]), a.initAccHours,
                    a.alerts, number(p[ACC]), "", ""};
            rows.add(GSON.toJsonTree(row));
        }
        return rows;
    }

    private boolean accountHas(String account, String id) {
        for (Account user : data.users) {
            if (user.account.equals(account) && user.assets.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** A whole number without ".0", as the server's text fields give it. */
    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private Object history(Map<String, String> q) {
        Asset a = ownAsset(q);
        if (a == null) {
            return null;
        }
        long begin, end;
        try {
            SimpleDateFormat format = format("yyyy-MM-dd HH:mm:ss");
            begin = format.parse(q.get("b")).getTime() / 1000;
            end = format.parse(q.get("e")).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            return null;
        }
        JsonArray points = new JsonArray();
        long now = now();
        for (double[] p : a.track) {
            long time = clockStart / 1000 + (long) p[TIME];
            if (p[TIME] <= now && time >= begin && time <= end) {
                points.add(GSON.toJsonTree(new double[]{time, p[LAT], p[LNG], p[ACC], p[SPEED], p[BATTERY], p[MILEAGE]}));
            }
        }
        return points;
    }

    private Object setAssetInfo(Map<String, String> q) {
        Asset a = ownAsset(q);
        if (a == null || q.get("name") == null || q.get("name").isEmpty()) {
            return null;
        }
        a.name = q.get("name");
        a.speedUnit = q.get("speedUnit");
        a.initMileage = q.get("initMileage");
        a.initAccHours = q.get("initAccHours");
        a.tag = q.get("tag");
        a.attr1 = q.get("attr1");
        a.attr2 = q.get("attr2");
        a.attr3 = q.get("attr3");
        a.attr4 = q.get("attr4");
        a.attr5 = q.get("attr5");
        JsonObject answer = GSON.toJsonTree(a).getAsJsonObject();
        answer.remove("track");
        return answer;
    }

    private Object changeUserInfo(Map<String, String> q) {
        Account user = userByUserCode(q.get("code"), q.get("account"));
        if (user == null) {
            return null;
        }
        user.firstName = q.get("firstName");
        user.surName = q.get("surName");
        user.mobile = q.get("mobile");
        user.telephone = q.get("phone");
        user.email = q.get("email");
        return userJson(user, false);
    }

    private Object changePassword(Map<String, String> q) {
        Account user = userByUserCode(q.get("code"), q.get("account"));
        String newPassword = q.get("newPwd");
        if (user == null || !user.password.equals(q.get("oldPwd")) || newPassword == null || newPassword.isEmpty()
                || !newPassword.equals(q.get("confirmPwd"))) {
            return null;
        }
        user.password = newPassword;
        return userJson(user, false);
    }

    private Object checkMail(Map<String, String> q) {
        for (Account user : data.users) {
            if (user.email.equalsIgnoreCase(String.valueOf(q.get("mail")))) {
                JsonObject answer = status("000", "");
                JsonObject mail = new JsonObject();
                mail.addProperty("email", user.email);
                answer.add("Data", mail);
                return answer;
            }
        }
        return null;
    }
}
