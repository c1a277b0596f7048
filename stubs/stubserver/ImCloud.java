// Stand-in for the chat service's cloud (the Yuntongxun IM SDK's server side), served by the stub server under /im/.
// It keeps in memory the accounts' passwords (an app user's is the one the stub server gave it) and current logins (a
// new login ends the account's login on another device, and replaces that of its own device), a mailbox per account
// (messages and group notices waiting to be polled), the groups and the uploaded files. Requests
// and answers are JSON; every answer carries "status" (200 = done, else an error code with "msg"). The SDK stand-in
// (com.yuntongxun.ecsdk) is its client; a test may post to /im/send as any account, without a session.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ImCloud implements HttpHandler {

    private static final Gson GSON = new Gson();
    private static final List<String> TYPES = Arrays.asList("TXT", "FILE", "IMAGE", "VOICE");

    private static final int OK = 200;
    private static final int BAD_REQUEST = 400;
    private static final int WRONG_PASSWORD = 401;
    private static final int NOT_OWNER = 403;
    private static final int NOT_FOUND = 404;
    /** The session named is not the account's current login (it logged in elsewhere, or out). */
    private static final int KICKED_OFF = 175004;
    /** The session named was replaced by a later login of its account from the same device. */
    private static final int REPLACED = 175005;
    private static final int NOT_MEMBER = 590019;

    private static class Group {
        String groupId;
        String name;
        String declare;
        String scope;
        String permission;
        String owner;
        String dateCreated;
        List<String> members = new ArrayList<String>();
    }

    private static class StoredFile {
        String name;
        byte[] bytes;
    }

    private final StubServer server;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> devices = new HashMap<String, String>();
    private final Set<String> replaced = new HashSet<String>();
    private final Map<String, List<JsonObject>> mailboxes = new HashMap<String, List<JsonObject>>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int nextMsgId = 1;
    private int nextGroupId = 1;
    private int nextFileId = 1;

    public ImCloud(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath().substring("/im/".length());
            byte[] body = readAll(exchange.getRequestBody());
            if (route.startsWith("file/")) {
                serveFile(exchange, route.split("/")[1]);
            } else if (route.equals("upload")) {
                reply(exchange, upload(exchange, body));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                JsonObject request = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject answer = answer(route, request);
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    reply(exchange, answer);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, status(BAD_REQUEST, "bad request: " + e));
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject answer(String route, JsonObject request) {
        switch (route) {
            case "login":
                return login(request);
            case "send":
                return send(request);
            case "logout":
            case "poll":
            case "group/create":
            case "group/invite":
            case "group/quit":
            case "group/delete":
            case "group/detail":
                String account = caller(request);
                if (account == null) {
                    if (replaced.contains(string(request, "session"))) {
                        return status(REPLACED, "replaced by a later login of this device");
                    }
                    return status(KICKED_OFF, "not logged in with this session");
                }
                return signedIn(route, account, request);
            default:
                return null;
        }
    }

    private JsonObject signedIn(String route, String account, JsonObject request) {
        switch (route) {
            case "logout":
                sessions.remove(account);
                return status(OK, "");
            case "poll":
                return poll(account);
            case "group/create":
                return createGroup(account, request.getAsJsonObject("group"));
            case "group/invite":
                return invite(account, request);
            case "group/quit":
                return quit(account, string(request, "groupId"));
            case "group/delete":
                return deleteGroup(account, string(request, "groupId"));
            default:
                Group group = groups.get(string(request, "groupId"));
                return group == null ? status(NOT_FOUND, "no such group") : withGroup(group);
        }
    }

    /**
     * An app user logs in with the chat password the stub server gave it; any other account (a lawyer's, the desk's)
     * sets its password at its first login. A login ends the account's earlier login.
     */
    private JsonObject login(JsonObject request) {
        String account = string(request, "account");
        String pwd = string(request, "pwd");
        if (isEmpty(account) || isEmpty(pwd)) {
            return status(BAD_REQUEST, "account and pwd are needed");
        }
        String known = appPassword(account);
        if (known == null) {
            known = passwords.get(account);
        }
        if (known == null) {
            passwords.put(account, pwd);
        } else if (!known.equals(pwd)) {
            return status(WRONG_PASSWORD, "wrong password");
        }
        String device = string(request, "device");
        if (device != null && device.equals(devices.get(account)) && sessions.containsKey(account)) {
            replaced.add(sessions.get(account));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(account, session);
        devices.put(account, device);
        JsonObject answer = status(OK, "");
        answer.addProperty("session", session);
        return answer;
    }

    private String appPassword(String account) {
        synchronized (server) {
            for (Accounts.User user : server.accounts.users) {
                if (account.equals(user.im)) {
                    return user.imPwd;
                }
            }
        }
        return null;
    }

    private String caller(JsonObject request) {
        String account = string(request, "account");
        String session = string(request, "session");
        return account != null && session != null && session.equals(sessions.get(account)) ? account : null;
    }

    /**
     * A message from "from" to "to" (an account, or a group id: then to the group's other members). With a "session"
     * it must be the sender's current login; without one anybody may post as "from".
     */
    private JsonObject send(JsonObject request) {
        String from = string(request, "from");
        String to = string(request, "to");
        String session = string(request, "session");
        if (isEmpty(from) || isEmpty(to) || !TYPES.contains(string(request, "type"))
                || !request.has("body") || !request.get("body").isJsonObject()) {
            return status(BAD_REQUEST, "from, to, type (one of " + TYPES + ") and body are needed");
        }
        if (session != null && !session.equals(sessions.get(from))) {
            return status(KICKED_OFF, "not logged in with this session");
        }
        List<String> recipients = new ArrayList<String>();
        Group group = groups.get(to);
        if (group != null) {
            if (!group.members.contains(from)) {
                return status(NOT_MEMBER, from + " is not in group " + to);
            }
            recipients.addAll(group.members);
            recipients.remove(from);
        } else if (to.startsWith("g")) {
            return status(NOT_FOUND, "no such group: " + to);
        } else {
            recipients.add(to);
        }
        JsonObject message = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            if (!entry.getKey().equals("session")) {
                message.add(entry.getKey(), entry.getValue());
            }
        }
        message.addProperty("kind", "message");
        message.addProperty("msgId", String.valueOf(nextMsgId++));
        message.addProperty("msgTime", System.currentTimeMillis());
        for (String recipient : recipients) {
            mailbox(recipient).add(message);
        }
        JsonObject answer = status(OK, "");
        answer.addProperty("msgId", message.get("msgId").getAsString());
        answer.addProperty("msgTime", message.get("msgTime").getAsLong());
        return answer;
    }

    /** Empties the account's mailbox: its messages and notices in the order they came. */
    private JsonObject poll(String account) {
        JsonArray items = new JsonArray();
        List<JsonObject> mailbox = mailbox(account);
        for (JsonObject item : mailbox) {
            items.add(item);
        }
        mailbox.clear();
        JsonObject answer = status(OK, "");
        answer.add("items", items);
        return answer;
    }

    private JsonObject createGroup(String account, JsonObject request) {
        Group group = new Group();
        group.groupId = "g" + nextGroupId++;
        group.name = string(request, "name");
        group.declare = string(request, "declare");
        group.scope = string(request, "scope");
        group.permission = string(request, "permission");
        group.owner = account;
        group.dateCreated = dateFormat.format(new Date());
        group.members.add(account);
        groups.put(group.groupId, group);
        return withGroup(group);
    }

    /** Members join at once: each new one gets an INVITE notice, the members already in (but the inviter) a JOIN. */
    private JsonObject invite(String account, JsonObject request) {
        Group group = groups.get(string(request, "groupId"));
        if (group == null) {
            return status(NOT_FOUND, "no such group");
        }
        if (!group.members.contains(account)) {
            return status(NOT_MEMBER, account + " is not in the group");
        }
        List<String> earlier = new ArrayList<String>(group.members);
        earlier.remove(account);
        for (JsonElement element : request.getAsJsonArray("members")) {
            String member = element.getAsString();
            if (group.members.contains(member)) {
                continue;
            }
            group.members.add(member);
            JsonObject invite = notice("INVITE", group);
            invite.addProperty("admin", account);
            invite.addProperty("declare", string(request, "declare"));
            mailbox(member).add(invite);
            for (String other : earlier) {
                JsonObject join = notice("JOIN", group);
                join.addProperty("member", member);
                mailbox(other).add(join);
            }
        }
        return status(OK, "");
    }

    /** The members left get a QUIT notice; a group left empty is gone. */
    private JsonObject quit(String account, String groupId) {
        Group group = groups.get(groupId);
        if (group == null || !group.members.remove(account)) {
            return status(NOT_MEMBER, account + " is not in group " + groupId);
        }
        for (String member : group.members) {
            JsonObject quit = notice("QUIT", group);
            quit.addProperty("member", account);
            mailbox(member).add(quit);
        }
        if (group.members.isEmpty()) {
            groups.remove(groupId);
        }
        return status(OK, "");
    }

    private JsonObject deleteGroup(String account, String groupId) {
        Group group = groups.get(groupId);
        if (group == null) {
            return status(NOT_FOUND, "no such group");
        }
        if (!group.owner.equals(account)) {
            return status(NOT_OWNER, "only the owner may dissolve the group");
        }
        groups.remove(groupId);
        return status(OK, "");
    }

    private JsonObject notice(String type, Group group) {
        JsonObject notice = new JsonObject();
        notice.addProperty("kind", "notice");
        notice.addProperty("type", type);
        notice.addProperty("groupId", group.groupId);
        notice.addProperty("groupName", group.name);
        notice.addProperty("dateCreated", dateFormat.format(new Date()));
        return notice;
    }

    private JsonObject withGroup(Group group) {
        JsonObject answer = status(OK, "");
        answer.add("group", GSON.toJsonTree(group));
        return answer;
    }

    /** Keeps the request's bytes as a file named by ?name= and answers its URL, on the host the request was sent to. */
    private JsonObject upload(HttpExchange exchange, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("name=") || query.length() == "name=".length()) {
            return status(BAD_REQUEST, "upload?name=<file name> is needed");
        }
        StoredFile file = new StoredFile();
        file.name = URLDecoder.decode(query.substring("name=".length()), "UTF-8");
        file.bytes = body;
        String id;
        synchronized (this) {
            id = String.valueOf(nextFileId++);
            files.put(id, file);
        }
        JsonObject answer = status(OK, "");
        answer.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/im/file/" + id + "/"
                + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20"));
        return answer;
    }

    private void serveFile(HttpExchange exchange, String id) throws IOException {
        StoredFile file;
        synchronized (this) {
            file = files.get(id);
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(file.bytes);
        out.close();
    }

    private List<JsonObject> mailbox(String account) {
        List<JsonObject> mailbox = mailboxes.get(account);
        if (mailbox == null) {
            mailbox = new ArrayList<JsonObject>();
            mailboxes.put(account, mailbox);
        }
        return mailbox;
    }

    private static JsonObject status(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
