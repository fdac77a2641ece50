/*
 * Decides whether a decoded QR string is plain text, a web link or a login link, and passes it,
 * with the Context given at construction, to the matching method of the callback given at
 * construction. Nothing is cached, so each handleResult call classifies its string again.
 */
package com.zalrevio.zxing;

import android.content.Context;

import com.zalrevio.ydgcxt.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class QRCodeResultHandler {
	
	private QRHandlerCallback mCallback;
	private Context context;
	public QRCodeResultHandler(Context context,
			QRHandlerCallback QRHandlerCallback) {
		this.context = context;
		this.mCallback = QRHandlerCallback;
	}
	
	public void handleResult(String result) {
		QRType type = checkResultType(result);
		switch(type) {
			case TEXT:
				mCallback.handleText(context, result);
				break;
			case URL:
				mCallback.handleUrl(context, result);
				break;
			case LOGIN:
				mCallback.handleLogin(context, result);
				break;
		}
	}

	
	private QRType checkResultType(String result) {
		if (result.startsWith("http://")
				|| result.startsWith("https://")) {
			try {
				URL url = new URL(result) ;
				final String query = url.getQuery();
				// 带有登录所需参数的链接视为登录二维码
				if(!StringUtils.isNull(query) && query.contains("title=") && query.contains("app_id=") && query.contains("client_id") && query.contains("redirect_url")) {
					return QRType.LOGIN;
				}
			} catch (MalformedURLException e) {
				return QRType.TEXT;
			}
			return QRType.URL;
		} else {
			return QRType.TEXT;
		}
	}
	
	public interface QRHandlerCallback {
		public void handleLogin(Context context, String url);
		public void handleUrl(Context context, String url);
		public void handleText(Context context, String text);
	}
	
	public enum QRType {
		TEXT(0), URL(1), LOGIN(2);
		private int value;
		private QRType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		} 
	}


}
