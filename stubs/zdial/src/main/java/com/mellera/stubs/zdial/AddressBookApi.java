/*
 * STAND-IN for the ZDial account server (see ZDialServer): each account's address book and the
 * entries' avatars, seeded from address-book-data.json.
 */
package com.mellera.stubs.zdial;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * An account's entries are its "address_book" array: "id" (unique on the server), "label",
 * "address", "address_type_id" (1, or 3 for Spanish relay), "favorite", "read_only", and the
 * avatar as a base64 "avatar" with its "avatar_version". The server shows an entry with
 * "avatar_url", the path its avatar is served at (null without one).
 * GET /address_book: {"entries": [...]}.
 * POST /address_book {label, address, address_type_id, favorite}: {"entry"}.
 * PUT /address_book/{id} {label, address, address_type_id, favorite}, DELETE /address_book/{id}:
 * refused for a read-only entry.
 * PUT /address_book/{id}/avatar {"image": base64}, DELETE /address_book/{id}/avatar.
 * GET /avatars/{id}.png (no login needed, served by serveAvatar): the image.
 */
class AddressBookApi {

	static void register(final ZDialServer server) throws IOException {
		final ZDialState state = server.state;
		final int[] nextId = {1};
		try (InputStream in = AddressBookApi.class.getResourceAsStream("/address-book-data.json")) {
			JSONObject books = new JSONObject(ZDialServer.read(in)).getJSONObject("address_books");
			for (int i = 0; i < state.accounts.length(); i++) {
				JSONObject account = state.accounts.getJSONObject(i);
				JSONArray book = books.optJSONArray(account.getString("username"));
				account.put("address_book", book == null ? new JSONArray() : book);
				for (int j = 0; book != null && j < book.length(); j++)
					nextId[0] = Math.max(nextId[0], book.getJSONObject(j).getInt("id") + 1);
			}
		} catch (JSONException e) {
			throw new IOException("address-book-data.json: " + e.getMessage());
		}

		server.route("GET", "/address_book", request -> {
			JSONArray book = request.session().account.getJSONArray("address_book");
			JSONArray entries = new JSONArray();
			for (int i = 0; i < book.length(); i++)
				entries.put(publicEntry(book.getJSONObject(i)));
			return new JSONObject().put("entries", entries);
		});

		server.route("POST", "/address_book", request -> {
			JSONObject entry = new JSONObject().put("id", nextId[0]++).put("read_only", false);
			change(entry, request.body);
			request.session().account.getJSONArray("address_book").put(entry);
			return new JSONObject().put("entry", publicEntry(entry));
		});

		server.route("PUT", "/address_book/{id}", request -> {
			JSONObject entry = entry(request);
			change(entry, request.body);
			return new JSONObject().put("entry", publicEntry(entry));
		});

		server.route("DELETE", "/address_book/{id}", request -> {
			JSONObject entry = entry(request);
			JSONArray book = request.session().account.getJSONArray("address_book");
			for (int i = 0; i < book.length(); i++)
				if (book.getJSONObject(i) == entry)
					book.remove(i);
			return new JSONObject();
		});

		server.route("PUT", "/address_book/{id}/avatar", request -> {
			JSONObject entry = entry(request);
			try {
				byte[] image = Base64.getDecoder().decode(request.body.optString("image"));
				if (image.length == 0)
					throw new IllegalArgumentException();
				entry.put("avatar", Base64.getEncoder().encodeToString(image));
			} catch (IllegalArgumentException e) {
				throw new ZDialServer.Refusal(422, "The image could not be read.");
			}
			entry.put("avatar_version", entry.optInt("avatar_version") + 1);
			return new JSONObject().put("entry", publicEntry(entry));
		});

		server.route("DELETE", "/address_book/{id}/avatar", request -> {
			JSONObject entry = entry(request);
			entry.remove("avatar");
			return new JSONObject().put("entry", publicEntry(entry));
		});
	}

	/** The caller's entry of the path's id, to change: refused if it is read-only. */
	private static JSONObject entry(ZDialServer.Request request) throws Exception {
		int id = request.intArg("id");
		JSONArray book = request.session().account.getJSONArray("address_book");
		for (int i = 0; i < book.length(); i++) {
			JSONObject entry = book.getJSONObject(i);
			if (entry.getInt("id") == id) {
				if (entry.optBoolean("read_only"))
					throw new ZDialServer.Refusal(403, "This contact can't be changed.");
				return entry;
			}
		}
		throw new ZDialServer.Refusal(404, "No such contact.");
	}

	/** Takes the fields a user may set from body, checked. */
	private static void change(JSONObject entry, JSONObject body) throws Exception {
		String label = body.optString("label").trim();
		String address = body.optString("address").trim();
		int type = body.optInt("address_type_id", 1);
		if (label.isEmpty())
			throw new ZDialServer.Refusal(422, "Please enter a name.");
		if (!address.matches(".*[0-9].*"))
			throw new ZDialServer.Refusal(422, "Please enter a number.");
		if (type != 1 && type != 3)
			throw new ZDialServer.Refusal(422, "Unknown number type.");
		entry.put("label", label)
				.put("address", address)
				.put("address_type_id", type)
				.put("favorite", body.optBoolean("favorite"));
	}

	/** An entry as the server shows it: its avatar as the path that serves it. */
	private static JSONObject publicEntry(JSONObject entry) throws JSONException {
		JSONObject e = new JSONObject(entry.toString());
		e.remove("avatar");
		e.remove("avatar_version");
		e.put("avatar_url", entry.has("avatar")
				? "/avatars/" + entry.getInt("id") + ".png?" + entry.optInt("avatar_version") : JSONObject.NULL);
		return e;
	}

	/** GET /avatars/{id}.png: the entry's image, or 404. */
	static void serveAvatar(ZDialState state, HttpExchange exchange) throws IOException {
		byte[] image = null;
		String name = exchange.getRequestURI().getPath().substring("/avatars/".length());
		try {
			for (int i = 0; i < state.accounts.length(); i++) {
				JSONArray book = state.accounts.getJSONObject(i).getJSONArray("address_book");
				for (int j = 0; j < book.length(); j++) {
					JSONObject entry = book.getJSONObject(j);
					if (name.equals(entry.getInt("id") + ".png") && entry.has("avatar"))
						image = Base64.getDecoder().decode(entry.getString("avatar"));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (!exchange.getRequestMethod().equals("GET") || image == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, image.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(image);
		}
	}
}
