/*
 * Holds the state of a registration flow and the server's answer to its latest request. fromJson
 * resets the required-field list and the per-field errors, then lets JsonSerializer copy matching
 * public fields from the response JSON into this instance; failures are logged rather than thrown.
 * Server result codes are turned into string resource ids through two static tables: one is used
 * only at the activation step, and the other at every other step and by FieldError. codeReceived
 * stores a code handed in by the caller.
 */
package com.belmedex.client.model;

import android.graphics.Bitmap;

import com.belmedex.client.R;
import com.belmedex.client.json.JsonSerializeException;
import com.belmedex.client.json.JsonSerializer;
import com.belmedex.client.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class RegistrationResponseModel {
	
	private static final boolean D = false;

    public static final String RES_SUCCESS = "SUCCESS";
	public static final String RES_FAILURE = "FAILURE";
	public static final String RES_API_VERSION_DOES_NOT_MATCH = "API_VERSION_DOES_NOT_MATCH";
	public static final String RES_INVALID_REQUEST = "INVALID_REQUEST";
	public static final String RES_INTERNAL_ERROR = "INTERNAL_ERROR";
	public static final String RES_LOGIN_IS_NOT_UNIQUE_IN_WEBSITE = "LOGIN_IS_NOT_UNIQUE_IN_WEBSITE";
	public static final String RES_LOGIN_IS_NOT_UNIQUE_IN_SERVICE = "LOGIN_IS_NOT_UNIQUE_IN_SERVICE";
	public static final String RES_LOGIN_IS_NOT_UNIQUE = "LOGIN_IS_NOT_UNIQUE";
	public static final String RES_LOGIN_HAS_INVALID_SYMBOLS = "LOGIN_HAS_INVALID_SYMBOLS";
	public static final String RES_LOGIN_HAS_INVALID_VARIANCE = "LOGIN_HAS_INVALID_VARIANCE";
	public static final String RES_LOGIN_HAS_INVALID_LENGTH = "LOGIN_HAS_INVALID_LENGTH";
	public static final String RES_LOGIN_IS_EMPTY = "LOGIN_IS_EMPTY";
	public static final String RES_PASSWORD_HAS_INVALID_LENGTH = "PASSWORD_HAS_INVALID_LENGTH";
	public static final String RES_PASSWORD_IS_EMPTY = "PASSWORD_IS_EMPTY";
	public static final String RES_EMAIL_ADDRESS_IS_NOT_UNIQUE = "EMAIL_ADDRESS_IS_NOT_UNIQUE";
	public static final String RES_EMAIL_ADDRESS_HAS_INVALID_FORMAT = "EMAIL_ADDRESS_HAS_INVALID_FORMAT";
	public static final String RES_EMAIL_ADDRESS_IS_EMPTY = "EMAIL_ADDRESS_IS_EMPTY";
	public static final String RES_RATE_IS_EMPTY = "RATE_IS_EMPTY";
	public static final String RES_RATE_IS_NOT_VALID = "RATE_IS_NOT_VALID";
	public static final String RES_CAPTCHA_DOES_NOT_MATCH = "CAPTCHA_DOES_NOT_MATCH";
	public static final String RES_CAPTCHA_IS_EMPTY = "CAPTCHA_IS_EMPTY";
	
	/**
	 * Activation reuses the strings "SUCCESS" and "FAILURE", so the same result text maps to a
	 * different message depending on the step.
	 */
	public static final String RES_ACTIVATION_RES_SUCCESS = "SUCCESS";
	public static final String RES_ACTIVATION_RES_FAILURE = "FAILURE";
	public static final String RES_ACTIVATION_RES_NOP = "NOP";
	public static final String RES_ACTIVATION_RES_EXPIRED = "EXPIRED";
	public static final String RES_ACTIVATION_RES_ALREADY_ACTIVATED = "ALREADY_ACTIVATED";	
	
	/**
	 * Both tables are filled once in the static block below, and every lookup returns 0 for a code
	 * that isn't present.
	 */
	private static final HashMap<String, Integer> sErrorMessages = new  HashMap<String, Integer>();
	private static final HashMap<String, Integer> sActivationErrorMessages = new  HashMap<String, Integer>();

    /**
     * Like every public non-transient field here, these are overwritten by fromJson whenever the
     * response has a matching non-null property.
     */
    public boolean executionError;
	public boolean inExecution;
	
	static {
		sErrorMessages.put(RES_SUCCESS, R.string.res_success);
		sErrorMessages.put(RES_FAILURE, R.string.res_failure);
		sErrorMessages.put(RES_API_VERSION_DOES_NOT_MATCH, R.string.res_api_version_does_not_match);
		sErrorMessages.put(RES_INVALID_REQUEST, R.string.res_invalid_request);
		sErrorMessages.put(RES_INTERNAL_ERROR, R.string.res_internal_error);
		sErrorMessages.put(RES_LOGIN_IS_NOT_UNIQUE_IN_WEBSITE, R.string.res_login_is_not_unique_in_website);
		sErrorMessages.put(RES_LOGIN_IS_NOT_UNIQUE_IN_SERVICE, R.string.res_login_is_not_unique_in_service);
		sErrorMessages.put(RES_LOGIN_IS_NOT_UNIQUE, R.string.res_login_is_not_unique);
		sErrorMessages.put(RES_LOGIN_HAS_INVALID_SYMBOLS, R.string.res_login_has_invalid_symbols);
		sErrorMessages.put(RES_LOGIN_HAS_INVALID_VARIANCE, R.string.res_login_has_invalid_variance);
		sErrorMessages.put(RES_LOGIN_HAS_INVALID_LENGTH, R.string.res_login_has_invalid_length);
		sErrorMessages.put(RES_LOGIN_IS_EMPTY, R.string.res_login_is_empty);
		sErrorMessages.put(RES_PASSWORD_HAS_INVALID_LENGTH, R.string.res_password_has_invalid_length);
		sErrorMessages.put(RES_PASSWORD_IS_EMPTY, R.string.res_password_is_empty);
		sErrorMessages.put(RES_EMAIL_ADDRESS_IS_NOT_UNIQUE, R.string.res_email_address_is_not_unique);
		sErrorMessages.put(RES_EMAIL_ADDRESS_HAS_INVALID_FORMAT, R.string.res_email_address_has_invalid_format);
		sErrorMessages.put(RES_EMAIL_ADDRESS_IS_EMPTY, R.string.res_email_address_is_empty);
		sErrorMessages.put(RES_RATE_IS_EMPTY, R.string.res_rate_is_empty);
		sErrorMessages.put(RES_RATE_IS_NOT_VALID, R.string.res_rate_is_not_valid);
		sErrorMessages.put(RES_CAPTCHA_DOES_NOT_MATCH, R.string.res_captcha_does_not_match);
		sErrorMessages.put(RES_CAPTCHA_IS_EMPTY, R.string.res_captcha_is_empty);
		
		sActivationErrorMessages.put(RES_ACTIVATION_RES_SUCCESS, R.string.res_activation_res_success);
		sActivationErrorMessages.put(RES_ACTIVATION_RES_FAILURE, R.string.res_activation_res_failure);
		sActivationErrorMessages.put(RES_ACTIVATION_RES_NOP, R.string.res_activation_res_nop);
		sActivationErrorMessages.put(RES_ACTIVATION_RES_EXPIRED, R.string.res_activation_res_expired);
		sActivationErrorMessages.put(RES_ACTIVATION_RES_ALREADY_ACTIVATED, R.string.res_activation_res_already_activated);
	}
	
	public static class FieldError {
		public String code;
		public String message;

		/**
		 * A null or unknown code gives 0, which signals that no message exists.
		 */
		public int getMessageResId() {
			if (sErrorMessages.containsKey(code)) {
				return sErrorMessages.get(code);
			} else
				return 0;
		}
	}
	
	public static enum RegStep{rsUndefined, rsInitPhoneVerify, rsPhoneVerify, rsStartSession, rsRegistration, rsActivation};

	/**
	 * One FieldError per form field. Because these types are neither lists nor maps, readJson
	 * fills them by recursing into the nested JSON objects.
	 */
	public static class Errors {
		public FieldError login;
		public FieldError pass;
		public FieldError email;
		public FieldError rate;
		public FieldError captcha;
	}
	
	public boolean useCaptcha;
	/**
	 * Starts as an empty string, not null.
	 */
	public String directError = "";
	public String countryCode;
	public String nationalNumber;

	/**
	 * Defaults to rsUndefined, so getResultMessageResId uses the general table until the step
	 * becomes rsActivation. It is read from JSON by constant name.
	 */
	public RegStep step = RegStep.rsUndefined; 
	public ArrayList<String> requiredFields = new ArrayList<String>();
	public Errors errors = new Errors(); 
	
	public Bitmap captchaBitmap;
	public String url;
	public String p;
	public String receivedCode;
	/**
	 * False until set, and it is the only input to isSuccessResult; the result code is not
	 * consulted there.
	 */
	public boolean status = false;  
	public Object cookie;

	public String u;
	public String result;
	public boolean isSuccessResult() {
		return status;
	}
	
	/**
	 * Example: with step rsActivation and result "EXPIRED" the lookup gives
	 * res_activation_res_expired. The same result at rsRegistration isn't in the general table, so
	 * it gives 0.
	 */
	public int getResultMessageResId() {
        HashMap<String, Integer> errorMap;
        if (step == RegStep.rsActivation)
            errorMap = sActivationErrorMessages;
        else
			errorMap = sErrorMessages;
		if (errorMap.containsKey(result)) {
			return errorMap.get(result);
		} else
			return 0;
	}
	
	public String captcha;
	
	public void fromJson(String jsonStr) {
		// A fresh list and a fresh Errors are needed because readJson appends to existing lists
		// and reads nested objects into existing instances. Without them, entries from an earlier
		// response would remain. Other fields absent from the JSON keep their previous values.
		requiredFields = new ArrayList<String>();
		errors = new Errors();
		JsonSerializer ser = new JsonSerializer();
		try {
			// getClass() is used so that the public fields of a subclass are read as well.
			ser.readJson(getClass(), this, jsonStr);
		} catch (JsonSerializeException e) {
			// Exceptions are swallowed here, so fields assigned before the failure keep their new
			// values.
			Logger.error("RegistrationResponseModel", "json serialization error" , e);
		}
	}

	public void codeReceived(String code) {
		this.receivedCode = code;
	}

}
