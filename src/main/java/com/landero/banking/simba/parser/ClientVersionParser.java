/*
 * Reads a login reply as JSON into a LoginResponseData holding the numeric result and the message.
 */
package com.landero.banking.simba.parser;

import com.landero.android.security.ILoginResponseData;
import com.landero.android.security.LoginResponseData;

import java.io.InputStream;

import org.json.JSONObject;

public class ClientVersionParser extends BaseParser {

	private static String TAG = ClientVersionParser.class.getName();
	
	private static String LOGIN_RESULT = "LoginResult";
	private static String LOGIN_MESSAGE = "Message";
	
	public Object parseInitData(InputStream is) throws Exception {
		// Reads the whole stream into a string with the inherited helper before parsing.
		return parseClientVersionData(readStreamToString(is));
	}
	
	public Object parseClientVersionData(String jsonString) throws Exception {
		
		ILoginResponseData responseData = new LoginResponseData();
		
		// Any body containing "HTTP Error" maps to the unknown-error result, without JSON parsing.
		if (jsonString.contains("HTTP Error")) {
			responseData.setLoginResult(LoginResponseData.LOGIN_UNKNOWN_ERROR);
			return responseData;
		}
		
		JSONObject obj = new JSONObject(jsonString);
		// getInt and getString throw JSONException when a key is missing or has the wrong type.
		responseData.setLoginResult(obj.getInt(LOGIN_RESULT));
		responseData.setMessage(obj.getString(LOGIN_MESSAGE));
		return responseData;
	}
}
