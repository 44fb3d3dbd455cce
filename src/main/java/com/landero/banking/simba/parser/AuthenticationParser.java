package com.landero.banking.simba.parser;

import com.landero.android.security.ILoginResponseData;
import com.landero.android.security.IMobileTokenResponseData;
import com.landero.android.security.LoginResponseData;
import com.landero.android.security.MobileTokenResponseData;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Parses the response to the initial login or token call. Callers get an Object and must check its
 * type to tell the two results apart.
 */
public class AuthenticationParser extends BaseParser{
    
    private static String TAG = AuthenticationParser.class.getName();
    
    private static String LOGIN_RESULT_CODE = "LoginResult";
    private static String LOGIN_RESULT_MESSAGE = "Message";
    private static String LOGIN_RESULT_SESSIONDATA= "SessionData";

    private static String RESULT_STATUS = "ResultStatus";
    private static String ENCRYPTION_KEY = "EncryptionKey";
    private static String SYMETRIC_KEY = "SymmetricKey";
    

    public Object parseInitData(InputStream input) throws Exception {
        return parseInitData(readStreamToString(input));
    }

    /**
     * Parses given string and returns an {@link ILoginResponseData} or
     * {@link IMobileTokenResponseData} object depending on the key that is
     * contained in string. If key "LoginResult" exists, it parses string to
     * {@link ILoginResponseData} object, otherwise it parses
     * string to {@link IMobileTokenResponseData} object.
     *
     * @param string
     * @return {@link ILoginResponseData} or {@link IMobileTokenResponseData}
     * @throws Exception if JSON parse fails
     */
    public Object parseInitData(String string) throws Exception {
        JSONObject json = new JSONObject(string);
        
        // has() is true even when LoginResult is JSON null. Such a value makes getInt throw
        // instead of falling through to the token branch.
        if(json.has(LOGIN_RESULT_CODE)) {
            ILoginResponseData result = new LoginResponseData();
            // LoginResult must be readable as an integer, otherwise this throws.
            result.setLoginResult(json.getInt(LOGIN_RESULT_CODE));
            result.setMessage(getStringOrNull(json, LOGIN_RESULT_MESSAGE));
            result.setSessionData(getStringOrNull(json, LOGIN_RESULT_SESSIONDATA));
            
            return result;
        } else {
            // Any object without LoginResult ends here, even {}. Absent fields leave the token
            // data null.
            IMobileTokenResponseData result = new MobileTokenResponseData();
            result.setResultStatus(getStringOrNull(json, RESULT_STATUS));
            result.setEncryptionKey(getStringOrNull(json, ENCRYPTION_KEY));
            result.setSymmetricKey(getStringOrNull(json, SYMETRIC_KEY));
            
            return result;
        }
    }

}
