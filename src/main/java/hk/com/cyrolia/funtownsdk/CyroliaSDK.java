/*
 * Binds a game player to a vendor member account, sends in-app purchase records to the server for
 * checking, builds signed URLs for web pages and tracks which external platform accounts are
 * linked. sdkInitialize stores the context and reads the advertising ID in the background.
 * startSession asks the server for the member UID, and most later calls only act once that UID is
 * set. Every request runs on its own new thread through sendRequest, so response handlers run off
 * the main thread and post any dialogs to the main looper. Purchase records are saved to shared
 * preferences before they are sent, and each one is removed once the server gives any answer other
 * than a network error.
 */
package hk.com.cyrolia.funtownsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance holds all session state, so every caller sees the same member ID, game
 * identity and link statuses. Most members are package-private so other classes in this package
 * can reach them.
 */
public class CyroliaSDK {
    /**
     * Created eagerly when the class loads, so sharedInstance never returns null and needs no
     * locking.
     */
    private static CyroliaSDK _instance = new CyroliaSDK();
    /**
     * Context from the first sdkInitialize call. It is used to start activities and read package
     * info. It also shows dialogs and opens preferences when activityContext is null.
     */
    private Context context = null;

    /**
     * getContext prefers this over context whenever it is set.
     */
    Context activityContext = null;
    /**
     * Stored by the first sdkInitialize call; defaults to 1.
     */
    int screenOrientation = 1;
    /**
     * Set by each startSession call that passes its checks. It picks the test or live API host and
     * turns on ftlog output.
     */
    private boolean developmentMode = false;
    String gameType = "";
    String gameServer = "";
    String userInGameID = "";
    /**
     * Member UID returned by the server. Null or empty means there is no session, which is what
     * isSessionStarted tests. Passing force to startSession sets it to null.
     */
    String userCyroliaID = "";
    /**
     * Advertising ID, filled in after sdkInitialize in the background, or empty when it could not
     * be read. Until then, requests send this empty default.
     */
    String deviceID = "";

    /**
     * Registered adapters, keyed by their platform type ID.
     */
    HashMap<String, ConnectionAdapter> connectionAdapterDict = new HashMap<String, ConnectionAdapter>();
    /**
     * Link status for each platform, keyed by type ID. fetchConnectedInfo and connectPlatform fill
     * it, and a successful registration adds the key "cyrolia".
     */
    HashMap<String, Boolean> connectionAdapterStatusDict = new HashMap<String, Boolean>();

    // @hide
    Context getContext(){
        // Dialogs and preferences go through here, so an activity context is used when one is set,
        // in place of the initialization context.
        return (activityContext != null) ? activityContext : context;
    }

    /**
     * 返回FuntownSDK實例
     * @return CyroliaSDK(CyroliaSDK)
     */
    public static CyroliaSDK sharedInstance() {
        return _instance;
    }

    static void ftlog(String log){
        // Logging stays silent until a startSession call turns developmentMode on, so messages
        // sent before that are dropped.
        if(CyroliaSDK.sharedInstance().developmentMode){
            android.util.Log.d("CyroliaSDK", log);
        }
    }

    private void retryStartSession()  {
        // Reuses the identity saved by the last accepted startSession call, without forcing. If no
        // call was ever accepted, the saved strings are empty and startSession does nothing.
        startSession(gameType, gameServer, userInGameID, developmentMode, false);
    }

    private void showRetryAlert(){
        // The dialog must be built on the main thread, and callers may be on a request thread, so
        // the work is posted to the main looper.
        Handler m_handler = new Handler(Looper.getMainLooper());
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The alert is shown as soon as the retry is started and does not wait for its
                // outcome.
                new AlertDialog.Builder(getContext())
                        .setTitle("無法連接")
                        .setMessage("請確認設備網絡狀態良好後重試。")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            // No action here: the positive button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    private String getAPIURL(String function){
        if(System.getProperty("cyrolia.api.url") != null){
            return System.getProperty("cyrolia.api.url") + function;
        }
        // Otherwise developmentMode picks the test or live host, followed by a slash and the
        // function name.
        return "https://" +
                (developmentMode ? "mobileapitest.sdkvendor.example" : "mobileapi.sdkvendor.example")
                + "/"
                + function;
    }

    private void sendRequest(final HttpUriRequest httpRequest, final ResponseHandler handler){
        // Each request gets its own new thread, so the handler runs on that thread rather than the
        // main thread. UI work in handlers must be posted, as showAlertView does.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new client is created for each request, so requests share no connection
                    // state.
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
                    // Only HTTP 200 counts as success. Any other status reaches the handler as
                    // "Error Code:" plus the number, e.g. "Error Code:500", with a null body.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // 12. Get Results by calling HttpResponse.getEntity().
                        if(handler != null){
                            handler.onResponsed(EntityUtils.toString(httpResponse.getEntity()), null);
                        }
                    } else {
                        if(handler != null){
                            handler.onResponsed(null, "Error Code:" + httpResponse.getStatusLine().getStatusCode());
                        }
                    }
                } catch(Exception e) {
                    // Exceptions go to the handler through the same error argument, so handlers
                    // only check whether err is null.
                    ftlog(e.toString());
                    if(handler != null){
                        handler.onResponsed(null, e.toString());
                    }
                }
            }
        });
        thread.start();
    }

    private void sendGetRequest(String url, List<NameValuePair> params, final ResponseHandler handler){
        ftlog("get url : " + url);

        // Query parameters are added in list order, and Uri.Builder percent-encodes each name and
        // value.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        for (NameValuePair item : params) {
            uriBuilder.appendQueryParameter(item.getName(), item.getValue());
        }

        sendRequest(new HttpGet(uriBuilder.build().toString()), handler);
    }

    private void sendPostRequest(String url, List<NameValuePair> params, final ResponseHandler handler){
        ftlog("post url : " + url);

        // 7. Create an HttpPost with the URI.
        HttpPost httpRequest = new HttpPost(url);

        // Form-encodes the list in UTF-8 as the POST body. If the charset were refused, the
        // request would be sent with no body.
        try {
            // 9. Assign POST into the HttpPost Entity.
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            ftlog(e1.toString());
        }

        sendRequest(httpRequest, handler);
    }

    /**
     * 初始化FuntownSDK
     * @param context 傳入Activity
     */
    public void sdkInitialize(Context context, int screenOrientation) {
        // Only the first call has any effect. Later calls keep the first context and orientation
        // and do not fetch the advertising ID again.
        if(this.context == null){
            this.context = context;
            this.screenOrientation = screenOrientation;

            // 獲取DeviceID - 需要另開Thread取資料
            final Context taskContext = context;
            // The advertising ID lookup blocks, so it runs in doInBackground and the result is
            // applied in onPostExecute on the main thread.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Any failure, including Play Services being absent, leaves adId null, and the
                    // code below turns that into the empty string.
                    String adId = null;
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(taskContext);
                        adId = idInfo.getId();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        ftlog(e.toString());
                    } catch (GooglePlayServicesRepairableException e) {
                        ftlog(e.toString());
                    } catch (IOException e) {
                        ftlog(e.toString());
                    } catch (Exception e) {
                        ftlog(e.toString());
                    }

                    if(adId == null){
                        adId = "";
                    }
                    return adId;
                }

                @Override
                protected void onPostExecute(String adId) {
                    // Written to the shared instance. A startSession call that builds its request
                    // before this runs sends an empty device_token.
                    _instance.deviceID = adId;
                }
            };
            task.execute();
        }
    }

    /**
     * 加入連接庫
     * @param connectionAdapter ConnectionAdapter
     */
    public void addConnectionAdapter(ConnectionAdapter connectionAdapter){
        // A second adapter with the same platform type ID replaces the first.
        connectionAdapterDict.put(connectionAdapter.getPlatformTypeID(), connectionAdapter);
    }

    /**
     * 開始連接Funtown連接庫 - 自動化登入/連接會員系統方法
     * @param gameType 遊戲類型
     * @param gameServer 遊戲內自定義Server Name例如[tw],[app],[obt]
     * @param userInGameID 玩家在遊戲內本身帳戶ID,例如: 遊戲暱稱/ID
     * @param development 是否測試環境
     * @param force 是否清除已登入的會員ID後重新開始
     */
    public void startSession(String gameType, String gameServer, String userInGameID, boolean development, boolean force){
        // Clearing the ID makes isSessionStarted false, so the check below lets a new lookup go
        // out even when a member is already bound.
        if(force) {
            userCyroliaID = null;
        }
        // Does nothing while a session exists, or when any of the three identity strings is null
        // or empty. In that case the fields below, developmentMode included, keep their old
        // values.
        if(!isSessionStarted() && gameType != null && !gameType.isEmpty() && gameServer != null && !gameServer.isEmpty() && userInGameID != null && !userInGameID.isEmpty()){
            this.gameType = gameType;
            this.gameServer = gameServer;
            this.userInGameID = userInGameID;
            developmentMode = development;

            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // Builds the device name. For example, manufacturer "Acme" and model "X1" give "Acme
            // X1", while a model that already starts with the manufacturer is kept as it is.
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }

            String gameData = "";
            try {
                // The game data is a JSON object with gid and server, e.g.
                // {"gid":"hero01","server":"tw"}. A JSON failure ends the call without sending a
                // request.
                JSONObject json = new JSONObject();
                json.put("gid", userInGameID);
                json.put("server", gameServer);
                gameData = json.toString();
            } catch (JSONException e) {
                ftlog(e.toString());
                return ;
            }

            // The digest of gameType is split into two 16-character halves, which become the last
            // two arguments of encryptDataByAES128. It must therefore be at least 32 characters
            // long, or substring throws.
            String gdtMD5 = ApiCrypt.getMD5(gameType);
            String encrpytedGameDataString = ApiCrypt.encryptDataByAES128(gameData, gdtMD5.substring(0, 16), gdtMD5.substring(16, 32));
            // Seconds since the epoch, fed into the checksum below.
            long ts = System.currentTimeMillis() / 1000L;

            // Fixed request shape for the GETUIDBYGID lookup. Unused account fields are sent as
            // empty strings, and the same label also fills access_token.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("type", "GETUIDBYGID"));
            params.add(new BasicNameValuePair("platform", "Android"));
            params.add(new BasicNameValuePair("gametype", gameType));
            params.add(new BasicNameValuePair("userid", ""));
            params.add(new BasicNameValuePair("passwd", ""));
            params.add(new BasicNameValuePair("uid", ""));
            // The checksum is built from the game type, the GETUIDBYGID label, the unencrypted
            // game data and ts.
            params.add(new BasicNameValuePair("cs", ApiCheckSum.getAPICheckSum(gameType, "", "", "", "GETUIDBYGID", gameData, ts)));
            params.add(new BasicNameValuePair("nickname", ""));
            params.add(new BasicNameValuePair("email", ""));
            params.add(new BasicNameValuePair("access_token", "GETUIDBYGID"));
            params.add(new BasicNameValuePair("gamedata", encrpytedGameDataString));
            params.add(new BasicNameValuePair("logintype", ""));
            params.add(new BasicNameValuePair("device_token", deviceID));
            params.add(new BasicNameValuePair("device_type", model));
            ftlog("Start Session Parameter : " + params.toString());

            // The response is handled on the request thread. Only return_code 0 starts the
            // session; every other outcome is only logged, so callers learn the result by checking
            // isSessionStarted.
            sendGetRequest(getAPIURL("bindingAccount.php"), params, new ResponseHandler() {
                @Override
                public void onResponsed(String msg, String err) {
                    if(err == null){
                        ftlog(msg);
                        try {
                            JSONObject joResult = new JSONObject(msg);
                            if(joResult.has("return_code")){
                                int returnCode = joResult.getInt("return_code");
                                switch (returnCode){
                                    case 0: // Success
                                        // Storing the UID here is what makes isSessionStarted true
                                        // for all later calls.
                                        userCyroliaID = joResult.getString("UID");
                                        break;
                                    default: // 錯誤
                                        // A non-zero code with no error_message makes getString
                                        // throw, and the catch below logs that.
                                        ftlog("[Result Code:" + returnCode + "] " + joResult.getString("error_message"));
                                        break;
                                }
                            }
                            else{
                                ftlog("返回Json格式有誤");
                            }
                        } catch (JSONException e) {
                            ftlog(e.toString());
                        }
                    }
                    else{
                        ftlog(err);
                    }
                }
            });
        }
    }

    /**
     * 返回會員是否已登入
     * @return 是否已登入
     */
    public boolean isSessionStarted(){
        // This check gates the page-opening methods below.
        return userCyroliaID != null && !userCyroliaID.isEmpty();
    }

    /**
     * 返回Funtown會員ID
     * @return Funtown會員ID
      */
    public String getUserCyroliaID(){
        return userCyroliaID;
    }

    /**
     * 打開Funtown會員管理系統
     */
    public void openCyroliaUserInfo(){
        // Without a session, the page is not opened. Instead, a retry with the saved identity
        // starts and an alert asks the user to check the network and try again.
        if(!isSessionStarted()){
            retryStartSession();
            showRetryAlert();
        }
        else{
            context.startActivity(new Intent(context, FTUserInfoActivity.class));
        }
    }

    /**
     * 打開Funtown銷售點系統
     */
    public void openCyroliaSaleChannel(){
        // Same session check and retry as openCyroliaUserInfo.
        if(!isSessionStarted()){
            retryStartSession();
            showRetryAlert();
        }
        else{
            context.startActivity(new Intent(context, FTSaleChannelActivity.class));
        }
    }

    /**
     * 打開Funtown到客服中心
     */
    public void openCyroliaCustomerEnquiry(){
        // Same session check and retry as openCyroliaUserInfo.
        if(!isSessionStarted()){
            retryStartSession();
            showRetryAlert();
        }
        else{
            context.startActivity(new Intent(context, FTCSEnquiryActivity.class));
        }
    }

    /**
     * 儲存購買紀錄到儲存空間等待上傳至Funtown伺服器
     * @param orderID String	訂單Id
     * @param payload String	訂單自定義資料
     * @param signature String	訂單數據簽名
     * @param sku String	儲值是IAP 商品編號
     */
    public void reportInAppPayment(String orderID, String payload, String signature, String sku){
        // Captures the current member ID, in-game ID and server at this point. The record is later
        // verified with the identity active at purchase time, even if the session changes.
        reportInAppPayment(new PaymentRecord(orderID, payload, signature, sku, userCyroliaID, userInGameID, gameServer));
    }

    // @hide
    public void reportOldInAppPayment(){
        // Passes no new record, so only records queued by earlier calls are sent again.
        reportInAppPayment(null);
    }

    private void reportInAppPayment(PaymentRecord newRecord){
        Vector<PaymentRecord> records;
        // Reading and appending happen under the instance lock. Without it, two reports could each
        // read the old queue and overwrite each other's record when storing.
        synchronized(this) {
            records = getPaymentRecordFromPreference();
            // The new record is stored before any request starts, so it stays queued if sending
            // fails.
            if(newRecord != null){
                records.add(newRecord);
                storePaymentRecordToPreference(records);
            }
        }

        // Every queued record is sent on each call. The loop runs outside the lock because sending
        // only starts threads.
        for (int i = 0; i < records.size(); i++) {
            final PaymentRecord record = records.elementAt(i);
            // resend is true for every record except the last. With three queued records, indices
            // 0 and 1 go out as resends and index 2, which is the new record when one was added,
            // goes out as "0".
            verifyInAppPayment(record.orderID,
                               record.payload,
                               record.signature,
                               record.sku,
                               record.cyroliaID,
                               record.inGameID,
                               (i != records.size() - 1) ? true : false,
                               record.gameServer,
                               new VerifyInAppPaymentListenter() {
                @Override
                public void onComplete(boolean connection, VerifyInAppPaymentResult viapResult) {
                    // Removal re-reads the stored queue under the same lock, so completions on
                    // different threads each remove their own record from the latest list.
                    synchronized(CyroliaSDK.this) {
                        // Success, duplicate and server errors all drop the record. Only
                        // VIAP_NETWORK_ERROR, which also covers a reply that is not JSON, keeps it
                        // for a later resend.
                        if (viapResult != VerifyInAppPaymentResult.VIAP_NETWORK_ERROR) {
                            Vector<PaymentRecord> recordsNew = getPaymentRecordFromPreference();
                            recordsNew.remove(record);
                            storePaymentRecordToPreference(recordsNew);
                        }
                    }
                }
            });
        }
    }

    /**
     *  驗證購買紀錄是否正確
     * @param orderID String	訂單Id
     * @param payload String	訂單自定義資料
     * @param signature String	訂單數據簽名
     * @param sku String	儲值是IAP 商品編號
     * @param listener VerifyInAppPaymentListenter 伺服器反饋通知
     */
    public void verifyInAppPayment(String orderID, String payload, String signature, String sku, VerifyInAppPaymentListenter listener){
        // Uses the current session's identity and marks the request as not a resend.
        verifyInAppPayment(orderID, payload, signature, sku, userCyroliaID, userInGameID, false, gameServer, listener);
    }

    public void verifyInAppPayment(String orderID, String payload, String signature, String sku, String cyroliaID, String inGameID, boolean resend, String gameServer, final VerifyInAppPaymentListenter listener){
        // If the package info lookup fails, nothing is sent and the listener is never called.
        String url = getAPIURL("payloadValidationKit.php");
        long ts = System.currentTimeMillis() / 1000L;
        PackageManager m = context.getPackageManager();
        PackageInfo p = null;
        try {
            p = m.getPackageInfo(context.getPackageName(), 0);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appid", context.getPackageName()));
            params.add(new BasicNameValuePair("oid", orderID));
            // The payload is Base64 encoded. trim removes the line break Base64.DEFAULT adds at
            // the end; breaks inside longer output stay.
            params.add(new BasicNameValuePair("payload", new String(Base64.encode(payload.getBytes(), Base64.DEFAULT)).trim()));
            params.add(new BasicNameValuePair("signature", signature));
            params.add(new BasicNameValuePair("sku", sku));
            params.add(new BasicNameValuePair("uid", cyroliaID));
            params.add(new BasicNameValuePair("platform", "ANDROID"));
            params.add(new BasicNameValuePair("appver", p.versionName));
            params.add(new BasicNameValuePair("ts", Long.toString(ts)));
            params.add(new BasicNameValuePair("gametype", gameType));
            params.add(new BasicNameValuePair("gid", inGameID));
            params.add(new BasicNameValuePair("resend", resend ? "1" : "0"));
            params.add(new BasicNameValuePair("server", gameServer));
            // Parameters are sorted by name before the checksum is built, giving the order appid,
            // appver, gametype, gid, oid, payload, platform, resend, server, signature, sku, ts,
            // uid.
            Collections.sort(params, new Comparator<NameValuePair>() {
                @Override
                public int compare(NameValuePair lhs, NameValuePair rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            // The checksum input is the package name followed by every sorted value, with ts
            // replaced by getMD5 of its value. For example, package p and version 1.0 make the
            // input start "pp1.0", then the game type.
            StringBuilder csMessage = new StringBuilder();
            csMessage.append(context.getPackageName());
            for(NameValuePair posData : params){
                if(posData.getName().equals("ts")){
                    csMessage.append(ApiCrypt.getMD5(posData.getValue()));
                }
                else{
                    csMessage.append(posData.getValue());
                }
            }
            // cs is added after sorting and is not part of its own input, so the body carries the
            // sorted parameters followed by cs.
            params.add(new BasicNameValuePair("cs", ApiCrypt.getSHA256(csMessage.toString())));

            sendPostRequest(url, params, new ResponseHandler() {
                @Override
                public void onResponsed(String msg, String err) {
                    if(err == null){
                        ftlog(msg);
                        try {
                            JSONObject joResult = new JSONObject(msg);
                            if(joResult.has("return_code")){
                                int returnCode = joResult.getInt("return_code");
                                // Maps the reply to a result. Code 0 gives VIAP_SUCCESS and -502
                                // gives VIAP_SUCCESS_DUPLICATE, both with connection true. Any
                                // other code, or a reply without return_code, gives VIAP_ERROR
                                // with false.
                                switch (returnCode){
                                    case 0: // 成功
                                        if(listener != null){
                                            listener.onComplete(true, VerifyInAppPaymentResult.VIAP_SUCCESS);
                                        }
                                        break;
                                    // -502 is still treated as delivered, so a queued record the
                                    // server already has is dropped from the queue.
                                    case -502: // 惟一性驗證失敗
                                        if(listener != null){
                                            listener.onComplete(true, VerifyInAppPaymentResult.VIAP_SUCCESS_DUPLICATE);
                                        }
                                        break;
                                    default: // 錯誤
                                        ftlog(joResult.getString("error_message"));
                                        if(listener != null){
                                            listener.onComplete(false, VerifyInAppPaymentResult.VIAP_ERROR);
                                        }
                                        break;
                                }
                            }
                            else{
                                ftlog("返回Json格式有誤");
                                if(listener != null){
                                    listener.onComplete(false, VerifyInAppPaymentResult.VIAP_ERROR);
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON is reported as a network error, so
                            // reportInAppPayment keeps the record.
                            ftlog(e.toString());
                            if(listener != null){
                                listener.onComplete(false, VerifyInAppPaymentResult.VIAP_NETWORK_ERROR);
                            }
                        }
                    }
                    else{
                        ftlog(err);
                        if(listener != null){
                            listener.onComplete(false, VerifyInAppPaymentResult.VIAP_NETWORK_ERROR);
                        }
                    }
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            ftlog(e.toString());
        }
    }

    /**
     * 打印FuntownSDK當前版本號
     */
    public void printSDKInfo(){
        // Printed to standard output rather than through ftlog, so it appears whatever
        // developmentMode is.
        System.out.println("版本名稱:2.0");
    }

    private static String urlEncodeUTF8(String message){
        try {
            // On failure the original text is returned unencoded. URLEncoder turns spaces into
            // "+".
            message = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ftlog(e.toString());
        }
        return message;
    }

    void showAlertView(final String message, final int reasonCode){
        // Posted to the main looper because callers are usually request threads. A reasonCode of 0
        // shows only the message; any other value is appended, so message "X" with -3 shows "X
        // (-3)".
        Handler m_handler = new Handler(Looper.getMainLooper());
        m_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(getContext())
                        .setTitle("發生錯誤")
                        .setMessage(message + ((reasonCode == 0) ? "" : (" (" + reasonCode + ")")))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }

                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    void storePaymentRecordToPreference(Vector<PaymentRecord> records){
        // The queue lives in the private preferences file "FTPRQ", under a key of the same name.
        // It is stored as Base64 of a JSON array with one object per record.
        SharedPreferences pRef = getContext().getSharedPreferences("FTPRQ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pRef.edit();
        String recordsStr = "";
        try {
            JSONArray jsonArr = new JSONArray();
            for(int i=0; i<records.size(); i++){
                JSONObject js = new JSONObject();
                js.put("orderID", records.elementAt(i).orderID);
                js.put("payload", records.elementAt(i).payload);
                js.put("signature", records.elementAt(i).signature);
                js.put("sku", records.elementAt(i).sku);
                js.put("cyroliaID", records.elementAt(i).cyroliaID);
                js.put("inGameID", records.elementAt(i).inGameID);
                js.put("gameServer", records.elementAt(i).gameServer);
                jsonArr.put(js);
            }

            // If building the JSON fails, recordsStr stays empty, and
            // getPaymentRecordFromPreference reads that back as an empty queue.
            recordsStr = Base64.encodeToString(jsonArr.toString().getBytes(), Base64.DEFAULT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("FTPRQ", recordsStr);
        // commit writes synchronously, so the queue is saved before the caller goes on.
        editor.commit();
    }

    Vector<PaymentRecord> getPaymentRecordFromPreference(){
        Vector<PaymentRecord> records = new Vector<PaymentRecord>();

        SharedPreferences pRef = getContext().getSharedPreferences("FTPRQ", Context.MODE_PRIVATE);
        String recordsStr = pRef.getString("FTPRQ", "");
        // An empty or absent value gives an empty vector, never null.
        if(!recordsStr.equals("")){
            try {
                // A parse error stops reading and returns the records parsed before it.
                JSONArray jsonArr = new JSONArray(new String(Base64.decode(recordsStr, Base64.DEFAULT)));
                for(int i=0; i<jsonArr.length(); i++){
                    JSONObject js = (JSONObject) jsonArr.get(i);
                    // Every field except cyroliaID is required. A record stored while the member
                    // ID was null has no cyroliaID key, because JSONObject.put with null removes
                    // it, so it comes back as null.
                    records.add(new PaymentRecord(js.getString("orderID"),
                                                  js.getString("payload"),
                                                  js.getString("signature"),
                                                  js.getString("sku"),
                                                  js.optString("cyroliaID", null),
                                                  js.getString("inGameID"),
                                                  js.getString("gameServer")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    /**
     * Registers an account for the current member. The listener gets true only for return_code 0,
     * and every failure also shows an error dialog.
     */
    void registerCyroliaAccount(String userID, String password, String email, final RegisterAccountListener listener){
        long ts = System.currentTimeMillis() / 1000L;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gametype", gameType));
        params.add(new BasicNameValuePair("userid", userID));
        params.add(new BasicNameValuePair("passwd", password));
        params.add(new BasicNameValuePair("uid", userCyroliaID));
        params.add(new BasicNameValuePair("platform", "Android"));
        // The checksum takes the user ID and password in its second and third slots; every other
        // slot is empty apart from ts.
        params.add(new BasicNameValuePair("cs", ApiCheckSum.getAPICheckSum("", userID, password, "", "", "", ts)));
        params.add(new BasicNameValuePair("ts", Long.toString(ts)));
        params.add(new BasicNameValuePair("nickname", ""));
        params.add(new BasicNameValuePair("email", email));
        // 密碼不寫入log
        List<NameValuePair> logParams = new ArrayList<NameValuePair>();
        // Only a copy with the password masked is logged; the request itself still carries the
        // real password.
        for (NameValuePair pair : params) {
            logParams.add(pair.getName().equals("passwd") ? new BasicNameValuePair("passwd", "***") : pair);
        }
        ftlog("Start Session Parameter : " + logParams.toString());

        sendPostRequest(getAPIURL("register.php"), params, new ResponseHandler() {
            @Override
            public void onResponsed(String msg, String err) {
                if(err == null){
                    ftlog(msg);
                    try {
                        JSONObject joResult = new JSONObject(msg);
                        if(joResult.has("return_code")){
                            int returnCode = joResult.getInt("return_code");
                            switch (returnCode){
                                case 0: // Success
                                    // Marks the "cyrolia" link as connected, which also makes
                                    // isFetchedConnectedInfo return true.
                                    connectionAdapterStatusDict.put("cyrolia", true);
                                    if(listener != null){
                                        listener.onComplete(true);
                                    }
                                    break;
                                default: // 錯誤
                                    ftlog(joResult.getString("error_message"));
                                    // Server errors show the dialog with the return code. A
                                    // missing return_code or a reply that is not JSON passes 0, so
                                    // only the message is shown.
                                    showAlertView("請聯絡客戶服務中心回報錯誤。", returnCode);
                                    if(listener != null){
                                        listener.onComplete(false);
                                    }
                                    break;
                            }
                        }
                        else{
                            ftlog("返回Json格式有誤");
                            showAlertView("返回Json格式有誤", 0);
                            if(listener != null){
                                listener.onComplete(false);
                            }
                        }
                    } catch (JSONException e) {
                        ftlog(e.toString());
                        showAlertView("返回Json格式有誤", 0);
                        if(listener != null){
                            listener.onComplete(false);
                        }
                    }
                }
                else{
                    ftlog(err);
                    showAlertView("請聯絡客戶服務中心回報錯誤。", 0);
                    if(listener != null){
                        listener.onComplete(false);
                    }
                }
            }
        });
    }

    Intent getIntent(Class<?> activityToStart){
        // Built from the initialization context, not from getContext.
        return new Intent(context, activityToStart);
    }

    void startActivity(Intent intent){
        context.startActivity(intent);
    }

    String getCSEnquiryUrl(){
        // Falls back to "UNKNOWN" when the package cannot be found, so the URL is still built.
        String gameVersion = "UNKNOWN";
        try {
            gameVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ftlog(e.toString());
        }

        long ts = System.currentTimeMillis() / 1000L;

        // A HashMap, so the query parameters come out in no fixed order. The checksum is computed
        // separately from the values, not from this string.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fdUID", userCyroliaID);
        params.put("gametype", this.gameType);
        params.put("server", gameServer);
        params.put("gameversion", gameVersion);
        params.put("platform", "Android");
        params.put("ts", Long.toString(ts));
        params.put("cs", ApiCheckSum.getCSEnquiryCheckSum(userCyroliaID, gameServer, "Android", gameVersion, ts));

        StringBuilder postData = new StringBuilder();
        // Each key and value is URL-encoded and joined as pairs separated by '&'. For example,
        // gametype "a b" becomes gametype=a+b.
        for (Map.Entry<?, ?> param : params.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(String.format("%s=%s",
                    urlEncodeUTF8(param.getKey().toString()),
                    urlEncodeUTF8(param.getValue().toString())));
        }

        ftlog("https://enquirytools.sdkvendor.example/mobile_login.php?" + postData.toString());
        return "https://enquirytools.sdkvendor.example/mobile_login.php?" + postData.toString();
    }

    String getPaymentGatewayUrl(){
        String timezone = android.text.format.Time.getCurrentTimezone();
        long ts = System.currentTimeMillis() / 1000L;

        // sandbox is a Boolean, so it appears in the query as true or false.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("platform", "web");
        params.put("uid", userCyroliaID);
        params.put("ts", Long.toString(ts));
        // The checksum is getMD5 of "openpaygate", member ID, server, ts and the URL-encoded
        // timezone. For example, U1, tw, 1000 and Asia/Hong_Kong give the input
        // "openpaygateU1tw1000Asia%2FHong_Kong". The timezone query parameter itself holds the raw
        // value, encoded once by the loop below.
        params.put("cs", ApiCrypt.getMD5("openpaygate" + userCyroliaID + gameServer + Long.toString(ts) + urlEncodeUTF8(timezone)));
        params.put("server", gameServer);
        params.put("sandbox", developmentMode);
        params.put("timezone", timezone);
        params.put("gametype", gameType);

        StringBuilder postData = new StringBuilder();
        for (Map.Entry<?, ?> param : params.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(String.format("%s=%s",
                    urlEncodeUTF8(param.getKey().toString()),
                    urlEncodeUTF8(param.getValue().toString())));
        }
        ftlog(
                "https://" +
                (developmentMode
                        ? "opgtest.sdkvendor.example"
                        : "openpaygate.sdkvendor.example") +
                "/entry.php?" +
                postData.toString()
        );
        // developmentMode picks the test or live gateway host, the same way getAPIURL picks the
        // API host.
        return "https://" +
                (developmentMode
                        ? "opgtest.sdkvendor.example"
                        : "openpaygate.sdkvendor.example") +
                "/entry.php?" +
                postData.toString();
    }

    boolean isFetchedConnectedInfo(){
        // True once any status entry exists, including one set by a successful registration, not
        // only after fetchConnectedInfo.
        return connectionAdapterStatusDict.size() > 0;
    }

    void fetchConnectedInfo(final FetchConnectedInfoListener listener){
        // Without a session nothing is sent and the listener is not called.
        if(isSessionStarted()){
            long ts = System.currentTimeMillis() / 1000L;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("type", "authentication"));
            params.add(new BasicNameValuePair("gametype", gameType));
            params.add(new BasicNameValuePair("userid", ""));
            params.add(new BasicNameValuePair("passwd", ""));
            params.add(new BasicNameValuePair("uid", userCyroliaID));
            params.add(new BasicNameValuePair("platform", "web"));
            // Here the checksum covers only the game type and ts; uid is sent but not passed to
            // it.
            params.add(new BasicNameValuePair("cs", ApiCheckSum.getAPICheckSum(gameType, "", "", "", "", "", ts)));
            params.add(new BasicNameValuePair("ts", Long.toString(ts)));
            params.add(new BasicNameValuePair("nickname", ""));
            params.add(new BasicNameValuePair("email", ""));
            params.add(new BasicNameValuePair("access_token", ""));
            params.add(new BasicNameValuePair("gamedata", ""));
            params.add(new BasicNameValuePair("logintype", ""));

            sendPostRequest(getAPIURL("bindingAccount.php"), params, new ResponseHandler() {
                @Override
                public void onResponsed(String resultMessage, String errorMessage) {
                    if (errorMessage == null) {
                        ftlog(resultMessage);
                        try {
                            JSONObject joResult = new JSONObject(resultMessage);
                            if (joResult.has("return_code")) {
                                int returnCode = joResult.getInt("return_code");
                                switch (returnCode) {
                                    case 0: // Success
                                        // Each registered adapter needs an integer entry in
                                        // binding_account, where 1 means linked and any other
                                        // value means not linked. A missing key throws into the
                                        // catch below, and adapters already processed keep their
                                        // new status.
                                        JSONObject bindingResult = joResult.getJSONObject("binding_account");
                                        for (ConnectionAdapter adapter : sharedInstance().connectionAdapterDict.values()) {
                                            connectionAdapterStatusDict.put(adapter.getPlatformTypeID(), bindingResult.getInt(adapter.getPlatformTypeID()) == 1 ? true : false);
                                        }
                                        if(listener != null){
                                            listener.onComplete(true);
                                        }
                                        break;
                                    default: // 錯誤
                                        ftlog(joResult.getString("error_message"));
                                        showAlertView("請聯絡客戶服務中心回報錯誤。", returnCode);
                                        if(listener != null){
                                            listener.onComplete(false);
                                        }
                                        break;
                                }
                            }
                            else {
                                ftlog("返回Json格式有誤");
                                showAlertView("返回Json格式有誤", 0);
                                if(listener != null){
                                    listener.onComplete(false);
                                }
                            }
                        } catch (JSONException e) {
                            ftlog(e.toString());
                            showAlertView("返回Json格式有誤", 0);
                            if(listener != null){
                                listener.onComplete(false);
                            }
                        }
                    }
                    else{
                        ftlog(errorMessage);
                        showAlertView("無法連接", 0);
                        if(listener != null){
                            listener.onComplete(false);
                        }
                    }
                }
            });
        }
    }

    boolean isConnectedPlatform(String platformTypeID){
        // containsKey is checked first so an unknown ID returns false instead of unboxing a null.
        return connectionAdapterStatusDict.containsKey(platformTypeID) && connectionAdapterStatusDict.get(platformTypeID);
    }

    void connectPlatform(final String platformTypeID, final ConnectionAdapterListener listener){
        // An unknown platform type ID is ignored, and the listener is not called.
        if(connectionAdapterDict.containsKey(platformTypeID)){
            ConnectionAdapter adapter = connectionAdapterDict.get(platformTypeID);
            // When the adapter is not ready, only prepare is called and nothing is sent or
            // reported. The link request needs another connectPlatform call after preparation.
            if(adapter.isReady()){
                long ts = System.currentTimeMillis() / 1000L;
                String platformAccountID = adapter.getPlatformAccountID();
                String platformPassword = adapter.getPlatformPassword();

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("type", adapter.getPlatformTypeID()));
                params.add(new BasicNameValuePair("gametype", gameType));
                params.add(new BasicNameValuePair("userid", platformAccountID));
                params.add(new BasicNameValuePair("passwd", platformPassword));
                params.add(new BasicNameValuePair("uid", userCyroliaID));
                params.add(new BasicNameValuePair("platform", "Android"));
                // The checksum takes the game type, the platform account ID and password, and the
                // member ID.
                params.add(new BasicNameValuePair("cs", ApiCheckSum.getAPICheckSum(gameType, platformAccountID, platformPassword, userCyroliaID, "", "", ts)));
                params.add(new BasicNameValuePair("ts", Long.toString(ts)));
                params.add(new BasicNameValuePair("nickname", ""));
                params.add(new BasicNameValuePair("email", ""));
                params.add(new BasicNameValuePair("access_token", ""));
                params.add(new BasicNameValuePair("gamedata", ""));
                params.add(new BasicNameValuePair("logintype", ""));

                sendPostRequest(getAPIURL("bindingAccount.php"), params, new ResponseHandler() {
                    @Override
                    public void onResponsed(String resultMessage, String errorMessage) {
                        if (errorMessage == null) {
                            ftlog(resultMessage);
                            try {
                                JSONObject joResult = new JSONObject(resultMessage);
                                if (joResult.has("return_code")) {
                                    int returnCode = joResult.getInt("return_code");
                                    switch (returnCode) {
                                        case 0: // Success
                                            // Marks the platform as linked, then refreshes the
                                            // user info list if the activity reference still
                                            // returns an activity.
                                            connectionAdapterStatusDict.put(platformTypeID, true);
                                            if(FTUserInfoActivity.userInfoActivity.get() != null){
                                                FTUserInfoActivity.userInfoActivity.get().refreshListView();
                                            }
                                            if(listener != null){
                                                listener.onComplete(true);
                                            }
                                            break;
                                        default: // 錯誤
                                            ftlog(joResult.getString("error_message"));
                                            showAlertView("請聯絡客戶服務中心回報錯誤。", returnCode);
                                            if(listener != null){
                                                listener.onComplete(false);
                                            }
                                            break;
                                    }
                                }
                                else {
                                    ftlog("返回Json格式有誤");
                                    showAlertView("返回Json格式有誤", 0);
                                    if(listener != null){
                                        listener.onComplete(false);
                                    }
                                }
                            } catch (JSONException e) {
                                ftlog(e.toString());
                                showAlertView("返回Json格式有誤", 0);
                                if(listener != null){
                                    listener.onComplete(false);
                                }
                            }
                        }
                        else{
                            ftlog(errorMessage);
                            showAlertView("無法連接", 0);
                            if(listener != null){
                                listener.onComplete(false);
                            }
                        }
                    }
                });
            }
            else{
                adapter.prepare();
            }
        }
    }
}
