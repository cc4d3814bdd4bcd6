/*
 * STAND-IN: a small working replacement of the SDK's task server, which can't be had here. It
 * answers the SDK's endpoints (app.api.TaskApi) over HTTP on 127.0.0.1 through OkHttp's
 * MockWebServer, keeps its state in memory and seeds it from stubs/resources/taskserver/tasks.json.
 * Run alone: java taskserver.TaskServer [port]; it prints where it listens.
 */
package taskserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class TaskServer extends Dispatcher {

    public static final int CODE_OK = 200;
    public static final int CODE_BAD_TOKEN = 401;
    public static final int CODE_BAD_APP = 1001;
    public static final int CODE_BAD_SIGN = 1002;
    public static final int CODE_NO_TASK = 2001;
    public static final int CODE_SOLD_OUT = 2002;
    public static final int CODE_NOT_IN_PROGRESS = 2003;
    public static final int CODE_IN_PROGRESS = 2007;

    private final MockWebServer server = new MockWebServer();
    private String base;
    private JSONObject seed;
    /** appKey -> secret */
    private final Map<String, String> secrets = new HashMap<>();
    /** token -> {appKey, targetId} */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** taskId -> task, in the data file's order */
    public final Map<String, JSONObject> tasks = new java.util.LinkedHashMap<>();
    /** each: targetId, taskId, taskDataId, status, checkoutTime, expirationTime, submitTime, ... */
    public final List<JSONObject> participations = new ArrayList<>();
    /** file name -> bytes served under /files/ */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        TaskServer taskServer = new TaskServer();
        taskServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Task server listening on " + taskServer.baseUrl());
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and seeds the state. */
    public void start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + server.getPort();
        reset();
    }

    public String baseUrl() {
        return base;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Drops every change and reloads the data file. */
    public synchronized void reset() throws IOException {
        try (InputStream in = TaskServer.class.getResourceAsStream("/taskserver/tasks.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base));
        }
        secrets.clear();
        tokens.clear();
        tasks.clear();
        participations.clear();
        files.clear();
        for (Object app : seed.getJSONArray("apps")) {
            secrets.put(((JSONObject) app).getString("appKey"), ((JSONObject) app).getString("secret"));
        }
        for (Object task : seed.getJSONArray("tasks")) {
            tasks.put(((JSONObject) task).getString("taskId"), (JSONObject) task);
        }
        long now = System.currentTimeMillis();
        for (Object p : seed.getJSONArray("participations")) {
            JSONObject participation = (JSONObject) ((JSONObject) p).clone();
            long submitted = now - participation.getLongValue("submittedMinutesAgo") * 60_000L;
            participation.put("submitTime", submitted);
            participation.put("checkoutTime", submitted - 600_000L);
            participations.add(participation);
        }
        for (Map.Entry<String, Object> image : seed.getJSONObject("images").entrySet()) {
            files.put(image.getKey(), png(Color.decode((String) image.getValue())));
        }
        for (Object name : seed.getJSONArray("downloads")) {
            files.put((String) name, ("placeholder content of " + name + "\n").repeat(200).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 64x64 PNG of one colour. */
    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if (path.startsWith("/files/")) {
                return serveFile(request, path.substring("/files/".length()));
            }
            switch (path) {
                case "/api/v1/sign":
                    return sign(JSON.parseObject(request.getBody().readUtf8()));
                case "/api/v1/task/token":
                    return token(JSON.parseObject(request.getBody().readUtf8()));
                case "/api/upload/file":
                    return upload(request);
            }
            JSONObject params = params(request);
            String[] user = tokens.get(params.getString("token"));
            if (user == null) {
                return result(CODE_BAD_TOKEN, "token无效", null);
            }
            String targetId = user[1];
            switch (path) {
                case "/api/v1/task/list":
                    return taskList(targetId);
                case "/api/v1/task/history":
                    return history(targetId, params.getIntValue("status"));
                case "/api/v1/task/info":
                    return info(targetId, params.getString("taskId"), params.getString("taskDataId"));
                case "/api/v1/task/checkout":
                    return checkout(targetId, params.getString("taskId"));
                case "/api/v1/task/submit":
                    return submit(targetId, params);
                case "/api/v1/task/giveup":
                    return giveUp(targetId, params.getString("taskId"), params.getString("taskDataId"));
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return result(500, String.valueOf(e), null);
        }
    }

    /** Query parameters of a GET, the JSON body of a POST. */
    private static JSONObject params(RecordedRequest request) {
        if ("GET".equals(request.getMethod())) {
            JSONObject params = new JSONObject();
            for (String name : request.getRequestUrl().queryParameterNames()) {
                params.put(name, request.getRequestUrl().queryParameter(name));
            }
            return params;
        }
        return JSON.parseObject(request.getBody().readUtf8());
    }

    private static MockResponse result(int code, String msg, Object data) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSON.toJSONString(body));
    }

    private MockResponse sign(JSONObject body) {
        String secret = secrets.get(body.getString("appKey"));
        if (secret == null) {
            return result(CODE_BAD_APP, "appKey无效", null);
        }
        return result(CODE_OK, "success", Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks the sign the way the SDK builds it: every other field in key order, empty ones left
     * out, text without spaces and URL-encoded, then "secret=", all MD5 hashed and upper-cased.
     */
    private MockResponse token(JSONObject body) throws Exception {
        String appKey = body.getString("appKey");
        String secret = secrets.get(appKey);
        if (secret == null) {
            return result(CODE_BAD_APP, "appKey无效", null);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(body).entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey().equals("sign") || value == null || value.toString().isEmpty()) {
                continue;
            }
            if (value instanceof String) {
                value = URLEncoder.encode(((String) value).replaceAll(" ", ""), "UTF-8");
            }
            text.append(entry.getKey()).append('=').append(value).append('&');
        }
        text.append("secret=").append(URLEncoder.encode(secret, "UTF-8"));
        if (!md5(text.toString()).toUpperCase(Locale.ROOT).equals(body.getString("sign"))) {
            return result(CODE_BAD_SIGN, "签名错误", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{appKey, body.getString("targetId")});
        return result(CODE_OK, "success", token);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject participation(String targetId, String taskDataId) {
        for (JSONObject p : participations) {
            if (p.getString("targetId").equals(targetId) && p.getString("taskDataId").equals(taskDataId)) {
                return p;
            }
        }
        return null;
    }

    private JSONObject inProgress(String targetId) {
        for (JSONObject p : participations) {
            if (p.getString("targetId").equals(targetId) && p.getIntValue("status") == 1) {
                return p;
            }
        }
        return null;
    }

    /** The task as the user sees it: with the participation's state when there is one. */
    private JSONObject view(JSONObject task, JSONObject participation) {
        JSONObject view = (JSONObject) task.clone();
        view.put("taskStatus", 0);
        if (participation != null) {
            view.put("taskStatus", participation.getIntValue("status"));
            for (String key : new String[]{"taskDataId", "checkoutTime", "expirationTime", "submitTime", "rejectedReason"}) {
                view.put(key, participation.get(key));
            }
        }
        return view;
    }

    private MockResponse taskList(String targetId) {
        JSONObject doing = inProgress(targetId);
        JSONArray list = new JSONArray();
        for (JSONObject task : tasks.values()) {
            boolean mine = doing != null && doing.getString("taskId").equals(task.getString("taskId"));
            list.add(view(task, mine ? doing : null));
        }
        return result(CODE_OK, "success", list);
    }

    private MockResponse history(String targetId, int status) {
        JSONArray list = new JSONArray();
        for (JSONObject p : participations) {
            if (p.getString("targetId").equals(targetId) && (status == -1 || p.getIntValue("status") == status)) {
                list.add(view(tasks.get(p.getString("taskId")), p));
            }
        }
        return result(CODE_OK, "success", list);
    }

    private MockResponse info(String targetId, String taskId, String taskDataId) {
        JSONObject p = participation(targetId, taskDataId);
        if (p == null || !p.getString("taskId").equals(taskId)) {
            return result(CODE_NO_TASK, "任务不存在", null);
        }
        return result(CODE_OK, "success", view(tasks.get(taskId), p));
    }

    private MockResponse checkout(String targetId, String taskId) {
        JSONObject task = tasks.get(taskId);
        if (task == null) {
            return result(CODE_NO_TASK, "任务不存在", null);
        }
        JSONObject doing = inProgress(targetId);
        if (doing != null) {
            JSONObject started = new JSONObject();
            started.put("taskId", doing.getString("taskId"));
            started.put("taskDataId", doing.getString("taskDataId"));
            JSONArray data = new JSONArray();
            data.add(started);
            return result(CODE_IN_PROGRESS, "已有进行中的任务", data);
        }
        if (task.getIntValue("taskResidueCount") <= 0) {
            return result(CODE_SOLD_OUT, "任务已抢完", null);
        }
        task.put("taskResidueCount", task.getIntValue("taskResidueCount") - 1);
        long now = System.currentTimeMillis();
        JSONObject p = new JSONObject();
        p.put("targetId", targetId);
        p.put("taskId", taskId);
        p.put("taskDataId", "d" + (nextId++));
        p.put("status", 1);
        p.put("checkoutTime", now);
        p.put("expirationTime", now + task.getJSONObject("config").getLongValue("timeLimit") * 1000L);
        participations.add(p);
        return result(CODE_OK, "success", view(task, p));
    }

    private MockResponse submit(String targetId, JSONObject params) {
        JSONObject p = participation(targetId, params.getString("taskDataId"));
        if (p == null || p.getIntValue("status") != 1 || p.getLongValue("expirationTime") <= System.currentTimeMillis()) {
            return result(CODE_NOT_IN_PROGRESS, "任务不在进行中", null);
        }
        p.put("submitData", params.getJSONArray("submitData"));
        p.put("status", 2);
        p.put("submitTime", System.currentTimeMillis());
        return result(CODE_OK, "success", 1);
    }

    private MockResponse giveUp(String targetId, String taskId, String taskDataId) {
        JSONObject p = participation(targetId, taskDataId);
        if (p == null || p.getIntValue("status") != 1 || !p.getString("taskId").equals(taskId)) {
            return result(CODE_NOT_IN_PROGRESS, "任务不在进行中", null);
        }
        participations.remove(p);
        JSONObject task = tasks.get(taskId);
        task.put("taskResidueCount", task.getIntValue("taskResidueCount") + 1);
        return result(CODE_OK, "success", 1);
    }

    /** Multipart "file" and "token": keeps the file and answers the address it is served at. */
    private MockResponse upload(RecordedRequest request) throws IOException {
        String boundary = MediaType.parse(request.getHeader("Content-Type")).parameter("boundary");
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = null;
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition.replaceAll(".*\\bname=\"([^\"]*)\".*", "$1");
                if (name.equals("file")) {
                    fileName = disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1");
                }
                parts.put(name, part.body().readByteArray());
            }
        }
        if (parts.get("token") == null || !tokens.containsKey(new String(parts.get("token"), StandardCharsets.UTF_8))) {
            return result(CODE_BAD_TOKEN, "token无效", null);
        }
        if (parts.get("file") == null) {
            return result(400, "缺少文件", null);
        }
        String stored = "upload" + (nextId++) + "_" + fileName;
        files.put(stored, parts.get("file"));
        return result(CODE_OK, "success", base + "/files/" + stored);
    }

    /** GET and HEAD of a served file, with byte ranges (the downloader asks for them). */
    private MockResponse serveFile(RecordedRequest request, String name) throws UnsupportedEncodingException {
        byte[] bytes = files.get(java.net.URLDecoder.decode(name, "UTF-8"));
        if (bytes == null) {
            return new MockResponse().setResponseCode(404);
        }
        int from = 0, to = bytes.length - 1, code = 200;
        String range = request.getHeader("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            code = 206;
        }
        MockResponse response = new MockResponse().setResponseCode(code).setHeader("Accept-Ranges", "bytes");
        if (code == 206) {
            response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        if ("HEAD".equals(request.getMethod())) {
            return response.setHeader("Content-Length", to - from + 1);
        }
        return response.setBody(new Buffer().write(bytes, from, to - from + 1));
    }
}
