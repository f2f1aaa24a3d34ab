package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Message;

import java.io.File;
import java.util.ArrayList;

public abstract class OnVideoMailEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		String reason = data.getString("reason");
		if (reason.equals("index")) {
			// "index": the server's list of messages as JSON.
			ArrayList<Message> index = Message.getBookFromJSON(data.getString("index"));
			onIndex(index.toArray(new Message[index.size()]));
		} else if (reason.equals("remove")) {
			onRemove(data.getBoolean("success"), data.getString("message"));
		} else if (reason.equals("download")) {
			onDownload(new File(data.getString("file")));
		}
	}

	public void onIndex(Message[] index) {}
	/** success: whether the server deleted it; message: its answer or its reasons. */
	public void onRemove(boolean success, String message) {}
	/** file: the message's video, downloaded. */
	public void onDownload(File file) {}
}
