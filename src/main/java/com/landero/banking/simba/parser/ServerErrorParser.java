package com.landero.banking.simba.parser;

import android.util.Log;

import com.landero.banking.simba.activity.hid.helper.HidLog;
import com.landero.banking.simba.classes.ServerError;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerErrorParser extends BaseParser {

	private static String TAG = ServerErrorParser.class.getName();
	
	/**
	 * Parse server error to server error domain object
	 * @param json
	 * @return parsed error, or null if the string cannot be encoded
	 */
	public ServerError parseServerError(String json) {
		try {
			// UTF-8 is always supported by Java, so the null return is practically unreachable.
			return parseServerError(new ByteArrayInputStream(json.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			HidLog.e(TAG, "Error creating server error" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Parse server error to server error domain object
	 * @param is
	 * @return
	 */
	public ServerError parseServerError(InputStream is) {
		// -1 is returned whenever no nonzero code can be read.
		ServerError serverError = new ServerError(-1);
		
		String serverResponse = readStreamToString(is);
		
		try {
			//Check if error code is contained in string response
			if(serverResponse.contains("ErrorResult")) {
				int errCodeParsed;
				
				JSONObject jObject = new JSONObject(serverResponse);
				// optInt yields 0 when the key is missing or not numeric, so 0 is treated as "no
				// code" and cannot be reported as a real error code.
				errCodeParsed = jObject.optInt("ErrorResult");
				
				if (errCodeParsed != 0){
						serverError = new ServerError(errCodeParsed);
				}
				else {
					//serverError keeps the default code
					HidLog.e(TAG, "Failed to parse error code: " + errCodeParsed);
				}
			}
			
		} catch (JSONException e) {
			//serverError keeps the default code
			Log.w(TAG, "Invalid error json: " + serverResponse);
		}
		
		return serverError;
	}
	
}
