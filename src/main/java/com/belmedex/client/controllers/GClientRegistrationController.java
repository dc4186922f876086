/*
 * Runs a step-by-step account registration against a server over HTTP, with one shared controller
 * per process. Each public step builds a POST body whose outer form fields carry a JSON "args"
 * object. It then marks the shared RegistrationResponseModel as executing at that step and starts
 * an async POST. The matching handler parses the reply back into the same model. The cookie from
 * each reply is kept on the model and sent with the next request, so later steps reuse the session
 * that startRegistrationSession opened. Weakly held listeners hear of every model change, and a
 * separate callback fires when a register reply succeeds.
 */
package com.belmedex.client.controllers;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.belmedex.client.Settings;
import com.belmedex.client.model.RegistrationResponseModel;
import com.belmedex.client.utils.HttpUtils;
import com.belmedex.client.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GClientRegistrationController {
    private final static String LOG_TAG = GClientRegistrationController.class.getSimpleName();

    private final boolean debug = false;

    /**
     * Read from Settings once per instance, with a default. Both the registration URL and the
     * captcha URL derive from it, so a changed setting only applies after free() and a new
     * getInstance.
     */
    private String BELMEDEX_ROOT_URL = Settings.getInstance().getString("registration_root_url", "https://www.messenger.example/");
    private static final String BELMEDEX_REGISTRATION_URL_PATH = "/registration";
    private static final String API_VERSION = "3.0";

    private String BELMEDEX_CAPTCHA_URL_PATH = BELMEDEX_ROOT_URL + "capcha?code=%3Crandom()%3E";

    private static GClientRegistrationController mInstance;
    private String mBelmedexRegistrationUrl;
    /**
     * One model is shared by every request and handed to every listener. free() replaces it with a
     * fresh one.
     */
    private RegistrationResponseModel regModel = new RegistrationResponseModel();

    private Map<String,String> mRefParams;
    private static final String BELMEDEX_PROF_SUBSCRIPTION = "pro";
    private static final String BELMEDEX_FREE_SUBSCRIPTION = "free";
    private NetHttpTransport mHttpTransport;
    /**
     * Java regex for lowercase letters, digits, underscore, backslash and hyphen. Because
     * matches() must cover the whole string, "spring-2" passes and "a b" fails on the space.
     */
    private final static String pattern = "[a-z0-9_\\\\-]+";

    /**
     * Held weakly so that registering does not keep a listener alive. Entries whose listener was
     * collected are skipped when notifying but are never removed from the list.
     */
    private ArrayList<WeakReference<OnRegistrationChangeListener>> mOnRegistrationChangeListeners = new ArrayList<WeakReference<OnRegistrationChangeListener>>();

    /**
     * The session reply is not parsed as JSON. Only its cookie and whether the task was cancelled
     * are recorded.
     */
    private HttpUtils.OnTaskCompleteListener startSessionHandler = new HttpUtils.OnTaskCompleteListener() {
        @Override
        public void onTaskComplete(Object cookie, int statusCode, boolean cancelled, boolean hasJSONReply, String reply) {
            regModel.cookie = cookie;
            regModel.inExecution = false;
            regModel.executionError = cancelled;
            notifyChange();
        }
    };

    /**
     * Only updates the local model and notifies listeners; nothing is sent to the server.
     */
    public void codeReceived(String code){
        if(getModel() != null) {
            getModel().codeReceived(code);
            notifyChange();
        }
    }

    private HttpUtils.OnTaskCompleteListener activateRequestHandler = new HttpUtils.OnTaskCompleteListener() {
        @Override
        public void onTaskComplete(Object cookie, int statusCode, boolean cancelled, boolean hasJSONReply, String reply) {
            parseRequestReply(cookie, reply, cancelled);
        }
    };

    private HttpUtils.OnTaskCompleteListener initPhoneRequestHandler = new HttpUtils.OnTaskCompleteListener() {
        @Override
        public void onTaskComplete(Object cookie, int statusCode, boolean cancelled, boolean hasJSONReply, String reply) {
            parseRequestReply(cookie, reply, cancelled);
        }
    };

    private HttpUtils.OnTaskCompleteListener phoneVerifyRequestHandler = new HttpUtils.OnTaskCompleteListener() {
        @Override
        public void onTaskComplete(Object cookie, int statusCode, boolean cancelled, boolean hasJSONReply, String reply) {
            parseRequestReply(cookie, reply, cancelled);
        }
    };

    private HttpUtils.OnTaskCompleteListener registerRequestHandler = new HttpUtils.OnTaskCompleteListener() {
        @Override
        public void onTaskComplete(Object cookie, int statusCode, boolean cancelled, boolean hasJSONReply, String reply) {
            // The reply is trimmed here, and parseRequestReply trims again. isSuccessResult is
            // checked only after the model has been filled from this reply.
            reply=reply.trim();
            parseRequestReply(cookie, reply, cancelled);
            if (regModel.isSuccessResult()) {
                notifyRegSuccess();
            }
        }
    };

    /**
     * Private, so instances come only from getInstance. The registration URL is fixed here from
     * the current locale and the referral map.
     */
    private GClientRegistrationController(Map<String,String> refParams) {
        mHttpTransport = HttpUtils.getHttpTransport(false, false);
        mRefParams = refParams;
        mBelmedexRegistrationUrl = getRegistrationUrl();
    }

    public static boolean isCreated(){ return mInstance != null; }

    /**
     * refParams only matters when the first instance is created. Later calls return that instance
     * and ignore their argument until free() clears it.
     */
    public static GClientRegistrationController getInstance(Map<String,String> refParams){
        if (mInstance == null){
            mInstance = new GClientRegistrationController(refParams);
        }
        return mInstance;
    }

    public void free() {
        // Listeners are cleared and the transport shut down before the singleton is dropped. The
        // next getInstance then builds a new controller with a new transport.
        if (mInstance != null){
            mInstance.mOnRegistrationChangeListeners.clear();
            try {
                mInstance.mHttpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (regModel != null){
            regModel.p = "";
            regModel = new RegistrationResponseModel();
        }
        mInstance = null;
    }

    private String getRegistrationUrl(){
        String lang = Locale.getDefault().getLanguage();
        if(!lang.equals("ru"))
            lang = "en";

        String url = BELMEDEX_ROOT_URL+lang+BELMEDEX_REGISTRATION_URL_PATH;
        String refString = getRefString();
        // getRefString never returns null, because it starts from a literal and only reassigns
        // format results, so the query is always appended.
        if(refString != null)
            url = url + refString;
        return url;
    }

    private String getRefString() {
        // Each of pcode and target is appended only when non-empty and its lowercase form matches
        // pattern. The value is sent with its original casing. Example: pcode "AB-1" with target
        // "x y" gives "?inapp=android&pcode=AB-1".
        String refString = String.format("?inapp=android");
        if(mRefParams != null) {
            String referrer = null;
            String target = null;
            if(mRefParams.containsKey("pcode") && mRefParams.get("pcode") != null)
                referrer = mRefParams.get("pcode");
            if(mRefParams.containsKey("target") && mRefParams.get("target") != null)
                target = mRefParams.get("target");
            boolean useRef = false, refParam=false, useTarget=false;
            if(referrer != null && !referrer.isEmpty()) {
                refParam = referrer.toLowerCase().matches(pattern);
            }
            if(target!= null && !target.isEmpty()) {
                useTarget = target.toLowerCase().matches(pattern);
            }
            if(refParam || useTarget)
                useRef = true;
            if(useRef) {
                if(refParam) {
                    refString = String.format("%s&pcode=%s", refString, referrer);
                    useRef = true;
                }
                if(useTarget) {
                    refString = String.format("%s&target=%s", refString, target);
                    useRef = true;
                }
            }

        }
        return refString;
    }

    /**
     * Отправка запроса на сервер
     * @param countryCode - телефонный код страны
     * @param nationalNumber - телефонный номер
     * @param captchaCode - код для проверки что не бот
     */
    public void initPhoneVerify(String countryCode, String nationalNumber, String captchaCode) {

        StringBuilder sb = new StringBuilder();
        sb.append("version=" + API_VERSION);
        sb.append("&client=android");
        sb.append("&op=init_phone_verify");
        sb.append("&args={");
        // Country code and national number are joined with no separator. "7" and "9001234567" are
        // sent as "79001234567".
        sb.append("\"sms_phone\":" + quoteJson(countryCode + nationalNumber) + ",");

        if (Utils.checkString(captchaCode))
            sb.append("\"capcha_code\":" + quoteJson(captchaCode) + ",");

        // token is always the last field and has no trailing comma, which is why every optional
        // field before it ends with a comma.
        sb.append("\"token\":\"\"");
        sb.append("}");

        String postData = sb.toString();

        if(debug) Log.i(LOG_TAG, "initPhoneVerify postData:" + postData);

        regModel.directError = "";
        // The number parts are kept so phoneVerify can rebuild the same phone without the caller
        // passing it again.
        regModel.countryCode = countryCode;
        regModel.nationalNumber = nationalNumber;
        regModel.inExecution = true;
        regModel.url = mBelmedexRegistrationUrl;
        regModel.step = RegistrationResponseModel.RegStep.rsInitPhoneVerify;
        // Listeners are told before the request starts, so they can reflect the in-progress step.
        notifyChange();

        new HttpUtils.HttpPostRequestAsyncTask(mHttpTransport,
                mBelmedexRegistrationUrl, postData, regModel.cookie, initPhoneRequestHandler).execute();

    }

    /**
     * Обработка запроса
     * @param smsCode - код смс от северра
     * @param captchaCode - код для проверки что не бот
     */
    public void phoneVerify(String smsCode, String captchaCode) {

        StringBuilder sb = new StringBuilder();
        sb.append("version=" + API_VERSION);
        sb.append("&client=android");
        sb.append("&op=phone_verify");
        sb.append("&args={");

        // Reuses the number stored by initPhoneVerify, so that call must come first in the
        // session.
        String temp = "\"sms_phone\":" + quoteJson(regModel.countryCode + regModel.nationalNumber) + ",";
        sb.append(temp);

        temp = "\"code\":" + quoteJson(smsCode) + ",";
        sb.append(temp);

        if (Utils.checkString(captchaCode))
            sb.append("\"capcha_code\":" + quoteJson(captchaCode) + ",");

        sb.append("\"token\":\"\"");
        sb.append("}");

        String postData = sb.toString();

        if(debug) Log.i(LOG_TAG, "phoneVerify postData:" + postData);

        regModel.directError = "";
        regModel.inExecution = true;
        regModel.url = mBelmedexRegistrationUrl;
        // Unlike the other steps, no notifyChange happens before sending. Listeners first hear of
        // this step when the reply is parsed.
        regModel.step = RegistrationResponseModel.RegStep.rsPhoneVerify;

        new HttpUtils.HttpPostRequestAsyncTask(mHttpTransport,
                mBelmedexRegistrationUrl, postData, regModel.cookie,
                phoneVerifyRequestHandler).execute();

    }

    /**
     * Регистрация нового аккаунта на сервере.
     * @param registerOrRequest - регистрировать или проверять
     * @param login - логин
     * @param password - пароль
     * @param email - электронная почта
     * @param captchaCode - код для проверки не бот
     */
    public void register(boolean registerOrRequest, String login, String password, String phone, String email, String promocode, boolean proAccount, String captchaCode) {

        String referrer = null;
        // The body's referrer comes from the "ref" key, not the "pcode" key used in the URL.
        // Characters are stripped only when a double quote is present, and then backslashes go
        // too. So ab"c\d becomes abcd, while a\b stays as is.
        if(mRefParams != null && mRefParams.containsKey("ref") && mRefParams.get("ref") != null) {
            referrer = mRefParams.get("ref");
            if(referrer.contains("\""))
                referrer = referrer.replace("\"", "").replace("\\", "");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("version=" + API_VERSION);
        sb.append("&client=android");
        // true sends op=register. false sends register_request, which also adds the email field
        // further down.
        String temp = (registerOrRequest) ? "&op=register" : "&op=register_request";
        sb.append(temp);
        sb.append("&args={");
        temp = "\"login\":" + quoteJson(login) + ",";
        sb.append(temp);
        String encodedPassword = password;
        try {
            // The password is percent-encoded before JSON quoting, so "p@ss word" is sent as
            // "p%40ss+word". UTF-8 is a required charset, so the fallback keeps the raw password
            // only if the encoder throws.
            encodedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // fall back to the unencoded password
        }
        temp = "\"password\":" + quoteJson(encodedPassword) + ",";
        sb.append(temp);
        if(captchaCode!= null && captchaCode.length() > 0 ){
            temp = "\"capcha_code\":" + quoteJson(captchaCode) + ",";
            sb.append(temp);
        }
        if(referrer!= null && referrer.length() > 0 ){
            temp = "\"referrer\":" + quoteJson(referrer) + ",";
            sb.append(temp);
        } else {
            // referrer is always present in the body, as an empty string when no usable value
            // exists.
            sb.append("\"referrer\":\"\",");
        }
        sb.append("\"token\":\"\",");

        if(!registerOrRequest){
            temp = "\"email\":" + quoteJson(email) + ",";
            sb.append(temp);
        }

        // Unlike getRefString, this check is case-sensitive, so a promo code such as "ABC" is
        // silently left out.
        if(promocode!= null && promocode.length() > 0 && promocode.matches(pattern)) {
            temp = "\"promocode\":" + quoteJson(promocode) + ",";
            sb.append(temp);
        }
        // subscription is the last field, with no trailing comma, so it closes the args object.
        temp = "\"subscription\":\"" + ((proAccount) ? BELMEDEX_PROF_SUBSCRIPTION : BELMEDEX_FREE_SUBSCRIPTION) + "\"";
        sb.append(temp);
        sb.append("}");
        String postData = sb.toString();

        regModel.directError = "";
        regModel.inExecution = true;
        regModel.url = mBelmedexRegistrationUrl;
        regModel.u = login;
        regModel.p = password;
        regModel.step = RegistrationResponseModel.RegStep.rsRegistration;
        notifyChange();

        new HttpUtils.HttpPostRequestAsyncTask(mHttpTransport, mBelmedexRegistrationUrl, postData, regModel.cookie, registerRequestHandler).execute();

    }

    public void activate(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {}

        // A URL that fails to parse marks the model as failed and notifies listeners. A URL that
        // parses changes nothing.
        if(uri == null){
            regModel.inExecution = false;
            regModel.executionError = true;
            notifyChange();
            return;
        }
    }

    /**
     * Подтверждение аккаунта на сервере.
     */
    public void activate(String name, String phone, String resp, String capcha, Object cookie) {
        // The cookie comes from the caller rather than the model, and the reply's cookie then
        // replaces the model's cookie in parseRequestReply.
        StringBuilder sb = new StringBuilder();
        sb.append("version=" + API_VERSION);
        sb.append("&client=android");
        sb.append("&op=register_activate");
        sb.append("&args={");
        String temp = "\"login\":" + quoteJson(name) + ",";
        sb.append(temp);
        temp = "\"phone\":" + quoteJson(phone) + ",";
        sb.append(temp);
        if(capcha!= null && capcha.length() > 0 ){
            temp = "\"capcha_code\":" + quoteJson(capcha) + ",";
            sb.append(temp);
        }
        sb.append("\"token\":\"\",");
        // The raw locale language code is sent here, without the ru/en reduction applied to the
        // URL.
        sb.append("\"lang\":\"" + Locale.getDefault().getLanguage() + "\",");
        sb.append("\"os\":\"android\",");
        // code is the last field and closes the object without a comma.
        temp = "\"code\":" + quoteJson(resp);
        sb.append(temp);
        sb.append("}");
        String postData = sb.toString();

        if(debug) Log.i(LOG_TAG, "activate postData:" + postData);

        regModel.directError = "";
        regModel.inExecution = true;
        regModel.url = mBelmedexRegistrationUrl;
        regModel.step = RegistrationResponseModel.RegStep.rsActivation;
        notifyChange();

        new HttpUtils.HttpPostRequestAsyncTask(mHttpTransport,
                mBelmedexRegistrationUrl, postData, cookie, activateRequestHandler).execute();
    }

    /**
     * Оповещение всех слушателей
      */
    private void notifyChange(){
        // The model's cookie is saved to Settings once per live listener, before that listener's
        // callback. With no live listener, nothing is saved.
        for (WeakReference<OnRegistrationChangeListener> listener : mOnRegistrationChangeListeners) {
            if(listener !=null && listener.get() != null) {
                Settings.getInstance().saveCookie(regModel.cookie);
                listener.get().onChange(regModel);
            }
        }
    }

    private void notifyRegSuccess(){
        for (WeakReference<OnRegistrationChangeListener> listener : mOnRegistrationChangeListeners) {
            if(listener !=null && listener.get() != null) {
                // Only the success callback runs; listeners read the result from the model they
                // already got through onChange.
                listener.get().onRegistrationSuccess();
            }
        }
    }

    /**
     * Удаление слушателя.
     * @param listener
     */
    public void removeChangeListener(OnRegistrationChangeListener listener){
        for (WeakReference<OnRegistrationChangeListener> l : mOnRegistrationChangeListeners){
            // Matching is by identity, and only the first match is removed. Breaking out right
            // after remove is required, because continuing the for-each over a modified ArrayList
            // would throw ConcurrentModificationException.
            if (l != null && l.get() == listener){
                mOnRegistrationChangeListeners.remove(l);
                break;
            }
        }
    }


    /**
     * Добавление слушателя
     * @param listener
     */
    public void addChangeListener(OnRegistrationChangeListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        if (listener != null)
            mOnRegistrationChangeListeners.add( new WeakReference<OnRegistrationChangeListener>(listener) );
    }

    /**
     * Отправка запроса на получение сессии с сервера
     */
    public void startRegistrationSession() {

        String lang = "\"lang\":\"" + Locale.getDefault().getLanguage() + "\",";
        // This body has no outer version or client fields. The version goes inside args as a bare
        // JSON number, and a null cookie starts a new session.
        String postData = "op=get_version&args={\"version\":" + API_VERSION + ",\"token\":\"\"," + lang + "\"os\":\"android\"}";

        if(debug) Log.i(LOG_TAG, "startRegistrationSession postData:" + postData);

        regModel.inExecution = true;
        regModel.url = mBelmedexRegistrationUrl;
        regModel.step = RegistrationResponseModel.RegStep.rsStartSession;
        // The captcha flag is reset so a stale request from an earlier session does not carry
        // over.
        regModel.useCaptcha = false;
        notifyChange();

        new HttpUtils.HttpPostRequestAsyncTask(mHttpTransport,
                mBelmedexRegistrationUrl, postData, null , startSessionHandler).execute();
    }

    private void parseRequestReply(Object cookie, final String jsonStr, boolean isError) {
        // A cancelled task skips parsing and only notifies. Its cookie and error flag are still
        // stored first.
        String jsonString = jsonStr.trim();

        regModel.useCaptcha = false;
        regModel.cookie = cookie;
        regModel.inExecution = false;
        regModel.executionError = isError;
        if(isError)
            notifyChange();
        else {
            if(debug) Log.d(LOG_TAG, "parseRequestReply:"+jsonString);
            try {
                String utf8String = jsonString;
                try {
                    // The string's characters are read back as ISO-8859-1 bytes and decoded as
                    // UTF-8. This way, a UTF-8 body read as Latin-1 regains its multi-byte
                    // characters: two Latin-1 characters from one two-byte sequence become one
                    // character.
                    utf8String = new String(utf8String.getBytes("ISO-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "conversion", e);
                }
                JSONObject reply = new JSONObject(utf8String);
                // A missing or non-boolean "status" throws, and the catch marks the reply as
                // failed.
                regModel.status = reply.getBoolean("status");
                // getString throws when "description" is absent. The catch then skips the rest of
                // the block, including fromJson, and marks the reply as failed before listeners are
                // notified below.
                String desc = reply.getString("description").replace("<b>&quot;", "").replace("&quot;</b>", "");
                int resp = 0;
                // "response" is optional; when it is absent or not an int, resp stays 0 and no
                // captcha is requested.
                try{ resp = reply.getInt("response"); }catch (Exception e){}
                // these response codes mean the server wants a captcha
                if(resp == -550099 || resp == -550060) regModel.useCaptcha = true;
                // On failure, the cleaned description becomes the error shown through the model.
                // On success, the result is set and directError stays as cleared by the calling
                // step.
                if(!regModel.status){
                    regModel.directError = desc;
                } else {
                    regModel.result = "SUCCESS";
                }
                regModel.fromJson(utf8String);
            } catch (Exception ex) {
                Log.d(LOG_TAG, String.valueOf(ex.getLocalizedMessage()));
                regModel.status = false;
                regModel.executionError = true;
            }
            if(regModel.useCaptcha){
                // The captcha is fetched with the cookie just stored, and listeners are notified
                // only when the image arrives. This callback ignores the error flag, while
                // reloadCaptcha stores it.
                new HttpUtils.HttpCaptchaPostRequestAsyncTask(mHttpTransport, BELMEDEX_CAPTCHA_URL_PATH, regModel.cookie, new HttpUtils.OnCaptchaTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(Object cookie, boolean error, Bitmap bitmap) {
                        regModel.captchaBitmap = bitmap;
                        regModel.cookie = cookie;
                        notifyChange();
                    }
                }).execute();
            } else {
                notifyChange();
            }
        }
    }

    public RegistrationResponseModel getModel(){ return regModel; }

    private static String quoteJson(String value) {
        // String.valueOf turns null into the text "null", so a null argument is sent as the JSON
        // string "null" rather than JSON null.
        return JSONObject.quote(String.valueOf(value));
    }

    public void reloadCaptcha() throws IOException {
        // Does nothing unless the last parsed reply asked for a captcha. It fetches a new image
        // with the current cookie and records whether the fetch failed.
        if(regModel.useCaptcha){
            new HttpUtils.HttpCaptchaPostRequestAsyncTask(mHttpTransport, BELMEDEX_CAPTCHA_URL_PATH, regModel.cookie, new HttpUtils.OnCaptchaTaskCompleteListener() {
                @Override
                public void onTaskComplete(Object cookie, boolean error, Bitmap bitmap) {
                    regModel.captchaBitmap = bitmap;
                    regModel.cookie = cookie;
                    regModel.executionError = error;
                    notifyChange();
                }
            }).execute();
        }
    }

    /**
     * Listener, который будет принимать оповещения о том, что модель изменилась.
     */
    public interface OnRegistrationChangeListener {
        /**
         * Обработчик изменения модели.
         * @param model данные регистрации.
         */
        void onChange(RegistrationResponseModel model);

        /**
         * Called after onChange once a register or register_request reply leaves the model
         * reporting success.
         */
        void onRegistrationSuccess();
    }
}
