/*
 * Builds one call-history entry from the core's JSON. The constructor maps call_type to its index
 * in DIRECTIONS and parses the end and start times with time(). When both times parse, duration is
 * the end minus the start, in milliseconds.
 */
package com.cyveza.libzfive.objects;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * A call of the history, as the Mellera core's getHistory gives it: id, remote_party, call_type
 * (incoming, outgoing or missed) and its start and end ("yyyyMMddHHmmssSSS").
 */
public class Call implements Serializable {

	private static final String[] DIRECTIONS = {"incoming", "outgoing", "missed"};

	private long id;
	private String number;
	private int direction;
	private Calendar date;
	private long duration;

	public Call() {
	}

	public Call(JSONObject json) {
		id = json.optLong("id");
		number = json.optString("remote_party");
		// An unknown or missing call_type gives -1; for example, "missed" gives 2.
		direction = Arrays.asList(DIRECTIONS).indexOf(json.optString("call_type"));
		Calendar end = time(json.optString("end_date"));
		// Without start_date, date is the end time, so the duration works out to 0.
		date = json.has("start_date") ? time(json.optString("start_date")) : end;
		if (date != null && end != null)
			duration = end.getTimeInMillis() - date.getTimeInMillis();
	}

	private static Calendar time(String text) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).parse(text));
			return c;
		} catch (ParseException e) {
			// An empty or malformed time gives null; the duration then stays 0.
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/** 0 incoming, 1 outgoing, 2 missed. */
	public int getDirection() {
		return direction;
	}

	public Calendar getDate() {
		return date;
	}

	/** In ms. */
	public long getDuration() {
		return duration;
	}
}
