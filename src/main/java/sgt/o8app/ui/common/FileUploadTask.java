/*
 * Adapts a FileUploader's raw callbacks into chat-level events, tagging each progress, success or
 * failure report with the chat style and chat id given at construction. A success response is
 * parsed with UploadResponseParser. Only a result code of 0 is reported as success, with the
 * parsed URL, while any other code or a JSON parse error is reported as failure. Every callback is
 * skipped when no listener is set.
 */
package sgt.o8app.ui.common;

import upload.UploadResponseParser;

import org.json.JSONException;

import app.util.Logger;
import sgt.o8app.message.ChatMessage;
import sgt.utils.filehelper.FileUploader;

public class FileUploadTask implements FileUploader.UploadCallback {

	public interface UploadCallback {
		void onProgress(ChatMessage.ChatStyle style, String chatId, int progress);
		void onSuccess(ChatMessage.ChatStyle style, String chatId, String url, long size);
		void onFailure(ChatMessage.ChatStyle style, String chatId);
	}
	
	private final String fileName;
	private final String chatId;
	private final ChatMessage.ChatStyle style;
	private UploadCallback listener = null;
	/**
	 * The value -1 means no size is known; onSuccess uses this only when it is positive, in place
	 * of the size the uploader reports.
	 */
	private long knownSize = -1;
	
	public FileUploadTask(String fileName, String chatId, ChatMessage.ChatStyle style) {
		this.fileName = fileName;
		this.chatId = chatId;
		this.style = style;
	}
	
	@Override
	public void onError(String error) {
		Logger.error("upload file: " + fileName + " error, due to " + error);
		if (listener != null) {
			listener.onFailure(style, chatId);
		}
	}

	@Override
	public void onSuccess(String response, long fileSize) {
		UploadResponseParser.UploadResult result;
		try {
			result = new UploadResponseParser.UploadResult();
			UploadResponseParser.parse(response, result);
			if (result.code == 0) {
				Logger.debug("upload file: " + fileName + " success, url: " + result.url);
				//call success callback
				if (listener != null) {
					// A positive known size wins over the uploader's count. With knownSize 5000
					// and fileSize 4800 the listener gets 5000, while knownSize 0 or -1 falls back
					// to 4800.
					listener.onSuccess(style, chatId, result.url, (knownSize > 0 ? knownSize : fileSize));
				}
			} else {
				Logger.error("upload file: " + fileName + " fail, result code: " + result.code + ", result message: " + result.message);
				//call failure callback
				if (listener != null) {
					listener.onFailure(style, chatId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(style, chatId);
			}
		}
	}

	@Override
	public void onProgress(int progress) {
		if (listener != null) {
			listener.onProgress(style, chatId, progress);
		}
	}
	
	public void setListener(UploadCallback listener) {
		this.listener = listener;
	}
	
	public void setKnownSize(long knownSize) {
		this.knownSize = knownSize;
	}
}
