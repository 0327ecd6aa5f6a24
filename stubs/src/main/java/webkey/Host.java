// Stand-in for the web-key host the hosted classes ran in (see README, stubs/): spawns a maker class
// in a vat and serves its objects over HTTP by web-key, as JSON.
package webkey;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.cyberex.array.ByteArray;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ref_send.Record;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Vats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Host {
    private final Map<String, Object> objects = new HashMap<String, Object>();
    private final Map<Object, String> keys = new IdentityHashMap<Object, String>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /** The web-key of the maker's top object. */
    public final String top;

    /** Usage: Host maker-class [port] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        System.out.println(new Host(Class.forName(args[0]), port).top);
    }

    /** Spawns maker and serves its top object on port (0: any free port). */
    public Host(Class<?> maker, int port) throws IOException {
        Object made = Vats.boot().spawn(null, maker).top;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        top = webKey(export(made));
    }

    private String webKey(String key) {
        return "http://localhost:" + server.getAddress().getPort() + "/#" + key;
    }

    private synchronized String export(Object x) {
        String key = keys.get(x);
        if (key == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            key = hex.toString();
            keys.put(x, key);
            objects.put(key, x);
        }
        return key;
    }

    private synchronized Object lookup(String key) {
        return objects.get(key);
    }

    private static final class NotFound extends Exception {
        private static final long serialVersionUID = 1L;

        NotFound(String what) {
            super(what);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            Object self = lookup(String.valueOf(query.get("s")));
            String name = query.get("p");
            if (self == null || name == null) throw new NotFound("no such object");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONArray args = body.isEmpty() ? new JSONArray() : new JSONArray(body);
            Object value = Vats.run(self, target -> invoke(target, name, args));
            reply = JSONObject.valueToString(Vats.run(self, target -> encode(value)));
        } catch (NotFound e) {
            status = 404;
            reply = new JSONObject().put("!", e.getMessage()).toString();
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject().put("!", String.valueOf(e.getMessage() != null ? e.getMessage() : e)).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs in the target's vat: the public method of that name and arity, on the object itself. */
    private Object invoke(Object target, String name, JSONArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length() && !Modifier.isStatic(m.getModifiers())) {
                Object[] params = new Object[args.length()];
                for (int i = 0; i < params.length; i++) params[i] = decode(args.get(i), m.getParameterTypes()[i]);
                m.setAccessible(true);
                try {
                    return m.invoke(target, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NotFound("no such method: " + name);
    }

    private Object decode(Object json, Class<?> type) throws NotFound {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            String url = ((JSONObject) json).getString("@");
            Object x = lookup(url.substring(url.indexOf('#') + 1));
            if (x == null) throw new NotFound("no such object: " + url);
            return type == Promise.class ? Eventual.ref(x) : x;
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
        }
        if (json instanceof JSONArray && (type == byte[].class || type == ByteArray.class)) {
            JSONArray list = (JSONArray) json;
            byte[] bytes = new byte[list.length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) list.getInt(i);
            return type == byte[].class ? bytes : ByteArray.array(bytes);
        }
        return json;
    }

    /** Runs in the vat whose turn produced x: JSON of x, exporting what is not data. */
    private Object encode(Object x) throws Exception {
        if (x == null) return JSONObject.NULL;
        if (x instanceof String || x instanceof Number || x instanceof Boolean) return x;
        if (x instanceof Character) return x.toString();
        if (x instanceof Promise && !Proxy.isProxyClass(x.getClass())) {
            try {
                return encode(((Promise<?>) x).call());
            } catch (Exception e) {
                return JSONObject.NULL;
            }
        }
        if (x instanceof Record) {
            JSONObject record = new JSONObject();
            for (Field f : x.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) record.put(f.getName(), encode(f.get(x)));
            }
            return record;
        }
        if (x instanceof Iterable) {
            JSONArray list = new JSONArray();
            for (Object each : (Iterable<?>) x) list.put(encode(each));
            return list;
        }
        if (x.getClass().isArray()) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < Array.getLength(x); i++) list.put(encode(Array.get(x, i)));
            return list;
        }
        Vats.adopt(x);
        return new JSONObject().put("@", webKey(export(x)));
    }
}
