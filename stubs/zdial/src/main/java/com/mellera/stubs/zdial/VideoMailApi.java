/*
 * STAND-IN for the ZDial account server (see ZDialServer): the video mail of each number.
 */
package com.mellera.stubs.zdial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Iterator;

/**
 * Each account keeps its numbers' mailboxes under "video_mail" ({number: [message, ...]}), seeded
 * from videomail-data.json; a message is {id, sender, caller_name, status, timestamp}, and every
 * video is the data file's placeholder.
 * GET /videomail: the messages of all the caller's numbers, each with its "called_number".
 * GET /videomail/{id}: the message's video, base64 in "video".
 * PUT /videomail/{id} {id, mailbox_id, status}: sets the status (READ or UNREAD).
 * DELETE /videomail/{id}: removes the message.
 */
class VideoMailApi {

	static void register(final ZDialServer server) throws IOException {
		final ZDialState state = server.state;
		final String video;
		try (InputStream in = VideoMailApi.class.getResourceAsStream("/videomail-data.json")) {
			JSONObject data = new JSONObject(ZDialServer.read(in));
			try (InputStream v = VideoMailApi.class.getResourceAsStream("/" + data.getString("video"))) {
				video = Base64.getEncoder().encodeToString(v.readAllBytes());
			}
			JSONObject mailboxes = data.getJSONObject("mailboxes");
			for (Iterator<String> numbers = mailboxes.keys(); numbers.hasNext(); ) {
				String number = numbers.next();
				JSONObject account = owner(state, number);
				if (!account.has("video_mail"))
					account.put("video_mail", new JSONObject());
				account.getJSONObject("video_mail").put(number, mailboxes.getJSONArray(number));
			}
		} catch (JSONException e) {
			throw new IOException("videomail-data.json: " + e.getMessage());
		}

		server.route("GET", "/videomail", request -> {
			JSONObject mailboxes = mailboxes(request);
			JSONArray index = new JSONArray();
			for (Iterator<String> numbers = mailboxes.keys(); numbers.hasNext(); ) {
				String number = numbers.next();
				JSONArray messages = mailboxes.getJSONArray(number);
				for (int i = 0; i < messages.length(); i++)
					index.put(new JSONObject(messages.getJSONObject(i).toString()).put("called_number", number));
			}
			return new JSONObject().put("messages", index);
		});

		server.route("GET", "/videomail/{id}", request -> {
			mailbox(request);
			return new JSONObject().put("video", video);
		});

		server.route("PUT", "/videomail/{id}", request -> {
			String mailbox = mailbox(request);
			JSONArray messages = messages(request, mailbox);
			String status = request.body.optString("status");
			if (!status.equals("READ") && !status.equals("UNREAD"))
				throw new ZDialServer.Refusal(422, "Unknown status: " + status);
			if (!mailbox.equals(request.body.optString("mailbox_id")))
				throw new ZDialServer.Refusal(422, "The video mail is not in mailbox " + request.body.optString("mailbox_id") + ".");
			messages.getJSONObject(position(messages, request.intArg("id"))).put("status", status);
			return new JSONObject();
		});

		server.route("DELETE", "/videomail/{id}", request -> {
			JSONArray messages = messages(request, mailbox(request));
			messages.remove(position(messages, request.intArg("id")));
			return new JSONObject().put("message", "The video mail was deleted.");
		});
	}

	private static JSONObject owner(ZDialState state, String number) throws JSONException {
		for (int i = 0; i < state.accounts.length(); i++) {
			JSONArray devices = state.accounts.getJSONObject(i).getJSONArray("devices");
			for (int j = 0; j < devices.length(); j++)
				if (devices.getJSONObject(j).getString("phone_number").equals(number))
					return state.accounts.getJSONObject(i);
		}
		throw new JSONException("no account has " + number);
	}

	private static JSONObject mailboxes(ZDialServer.Request request) throws ZDialServer.Refusal {
		JSONObject mailboxes = request.session().account.optJSONObject("video_mail");
		return mailboxes == null ? new JSONObject() : mailboxes;
	}

	private static JSONArray messages(ZDialServer.Request request, String mailbox) throws Exception {
		return mailboxes(request).getJSONArray(mailbox);
	}

	/** The caller's number whose mailbox holds the message of the path; 404 if none does. */
	private static String mailbox(ZDialServer.Request request) throws Exception {
		JSONObject mailboxes = mailboxes(request);
		for (Iterator<String> numbers = mailboxes.keys(); numbers.hasNext(); ) {
			String number = numbers.next();
			if (position(mailboxes.getJSONArray(number), request.intArg("id")) >= 0)
				return number;
		}
		throw new ZDialServer.Refusal(404, "No such video mail.");
	}

	private static int position(JSONArray messages, int id) throws JSONException {
		for (int i = 0; i < messages.length(); i++)
			if (messages.getJSONObject(i).getInt("id") == id)
				return i;
		return -1;
	}
}
