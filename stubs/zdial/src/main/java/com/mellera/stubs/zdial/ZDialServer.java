/*
 * STAND-IN for the ZDial account server that Z5 (libzfive's ZCoreService) talks to; the real one
 * can't be had. HTTP + JSON on 127.0.0.1 (the JDK's com.sun.net.httpserver), state in memory in
 * ZDialState, seeded from zdial-data.json. Every endpoint does its work on that state.
 */
package com.mellera.stubs.zdial;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server: a table of routes (method + path pattern, "{name}" for an argument) to handlers.
 * Each group of endpoints is one class with a static register(ZDialServer) that adds its routes
 * (SessionApi, DeviceApi, ...); add a group by writing its class and one line in the constructor.
 * Requests are handled one at a time on the server's thread, so the state needs no locks.
 */
public class ZDialServer {

	/** One endpoint. A Refusal thrown here becomes its HTTP status with {"errors": [...]}. */
	public interface Handler {
		JSONObject handle(Request request) throws Exception;
	}

	/** A refused request: the status and the reasons shown to the user. */
	public static class Refusal extends Exception {
		final int status;
		final String[] errors;

		public Refusal(int status, String... errors) {
			super(String.join(" ", errors));
			this.status = status;
			this.errors = errors;
		}
	}

	/** A request: path arguments, query, JSON body and the caller's session. */
	public static class Request {
		public final Map<String, String> args = new HashMap<>();
		public final Map<String, String> query = new HashMap<>();
		public final JSONObject body;
		final ZDialServer server;
		final String token;

		Request(ZDialServer server, JSONObject body, String token) {
			this.server = server;
			this.body = body;
			this.token = token;
		}

		/** The session of the "Authorization: Token ..." header; 401 without one. */
		public ZDialState.Session session() throws Refusal {
			ZDialState.Session s = token == null ? null : server.state.sessions.get(token);
			if (s == null)
				throw new Refusal(401, "Please log in.");
			return s;
		}

		public int intArg(String name) throws Refusal {
			try {
				return Integer.parseInt(args.get(name));
			} catch (NumberFormatException e) {
				throw new Refusal(404, "Not found.");
			}
		}
	}

	private static class Route {
		final String method;
		final String[] parts;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.parts = pattern.split("/");
			this.handler = handler;
		}

		boolean matches(String method, String[] path, Map<String, String> args) {
			if (!this.method.equals(method) || parts.length != path.length)
				return false;
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith("{"))
					args.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
				else if (!parts[i].equals(path[i]))
					return false;
			}
			return true;
		}
	}

	public final ZDialState state;
	private final HttpServer server;
	private final List<Route> routes = new ArrayList<>();

	public ZDialServer(ZDialState state, int port) throws IOException {
		this.state = state;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::dispatch);

		SessionApi.register(this);
		DeviceApi.register(this);
		// Address book.
		AddressBookApi.register(this);
		server.createContext("/avatars/", exchange -> AddressBookApi.serveAvatar(state, exchange));

		// Sign-up, numbers and locations.
		SignupApi.register(this);

		// Profile, devices, 1Number and information.
		SettingsApi.register(this);

		// Video mail.
		VideoMailApi.register(this);

	}

	/** Starts a server with the seeded state on a free port of 127.0.0.1. */
	public static ZDialServer start() throws IOException {
		ZDialServer s = new ZDialServer(ZDialState.seeded(), 0);
		s.server.start();
		return s;
	}

	/** The base URL that Z5's ZDial setting takes. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void route(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, handler));
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject reply;
		try {
			URI uri = exchange.getRequestURI();
			String text = read(exchange.getRequestBody());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			Request request = new Request(this, text.isEmpty() ? new JSONObject() : new JSONObject(text),
					auth != null && auth.startsWith("Token ") ? auth.substring(6) : null);
			if (uri.getRawQuery() != null) {
				for (String pair : uri.getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
			Handler handler = null;
			for (Route r : routes) {
				if (r.matches(exchange.getRequestMethod(), uri.getPath().split("/"), request.args)) {
					handler = r.handler;
					break;
				}
				request.args.clear();
			}
			if (handler == null)
				throw new Refusal(404, "Not found.");
			reply = handler.handle(request);
		} catch (Refusal r) {
			status = r.status;
			reply = errors(r.errors);
		} catch (Exception e) {
			status = 500;
			reply = errors(String.valueOf(e));
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static JSONObject errors(String... errors) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("errors", new JSONArray(Arrays.asList(errors)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}

	/** Runs the server on its own: [port], default a free one; prints the base URL. */
	public static void main(String[] args) throws Exception {
		ZDialServer s = new ZDialServer(ZDialState.seeded(), args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.server.start();
		System.out.println("ZDial stand-in at " + s.baseUrl());
	}
}
