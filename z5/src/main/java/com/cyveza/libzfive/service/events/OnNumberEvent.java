/*
 * Reads the JSON response carried in a number-service Bundle and reports it through one hook,
 * chosen by the response's status field. The hook reports an area-code list or an order
 * confirmation, or, for any other or missing status, an empty area-code list.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnNumberEvent implements GenericEvent {
	
	enum ResponseType {
		AREA_CODES("AREACODES"),
		ORDERED("ORDERED");
		String res;
		
		private ResponseType(String response) {
			res = response;
		}
		
		public String toString() { 
			return res;
		}
		
		public static ResponseType fromString(String s) {
			for (ResponseType r : values())
			     if (r.toString().equals(s))
			          return r;
			return null;
		}
	}
	

	/**
	 * If the response is not valid JSON, or an AREACODES reply lacks a readable area_codes array,
	 * the error is printed and dropped and no hook fires. An ORDERED reply without a message gets
	 * a fixed default text.
	 */
	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		ResponseType type;
		JSONArray tempList;
		
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		
		try {
			JSONObject response = new JSONObject(data.getString("response"));
			
			type = ResponseType.fromString(response.optString("status","UNKNOWN"));
			
			if (type == null) {
				onEmptyAreaCodeList();
			} else {
				switch (type) {
					case AREA_CODES:
						tempList = response.getJSONArray("area_codes");
						String[] areaCodes = new String[tempList.length()];
						for (int i = 0; i < tempList.length(); i++)
							areaCodes[i] = tempList.getString(i);
						onAreaCodeList(areaCodes);
						break;
					case ORDERED:
						onOrdered(response.optString("message","A number was successfully ordered for you."));
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onAreaCodeList(String [] areaCodes) {}
	public void onOrdered(String message) {}
	public void onEmptyAreaCodeList() {}
	public void onListReceived(String areaCode, String[] index, String[] values) {}
	public void onEmptyList() {}
}
