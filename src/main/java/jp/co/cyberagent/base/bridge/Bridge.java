/*
 * Static facade that turns the Base SDK's Parrot (user tokens, migrations, device connect,
 * purchases), Mine (action logs) and Notifier (local notifications) plugins into flat static calls
 * for a caller that speaks in request ids and JSON strings. Each asynchronous method starts a
 * plugin task and, in its done callback, reports to a Callback with the same id, the payload
 * through toJson(Object) and the exception through an exception-to-JSON overload. setContext must
 * run before init, which builds Base with all three plugins. The synchronous token and key getters
 * return null before setup, while the asynchronous calls reach Parrot.to() without checking. The
 * purchase flows share the static sActivity, which the set…PurchaseActivity methods assign and
 * clearPurchaseActivity resets.
 */
package jp.co.cyberagent.base.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.ActionLogBuilder;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.bridge.dto.BridgeException;
import jp.co.cyberagent.base.bridge.dto.PurchaseException;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseDataSignature;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.notification.Notifier;
import jp.co.cyberagent.base.parrot.Parrot;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.util.JsonUtil;

public class Bridge {
    /**
     * Application context saved by setContext; init hands it to Base.with and
     * cancelAllLocalNotification passes it to Notifier, so both depend on setContext having run
     * first.
     */
    private static Context sContext;
    /**
     * Activity used by purchase, purchaseGame and consumeGame, shared by the regular and game
     * flows so the last setter wins; those methods report "purchase activity is invalid." when it
     * is null or finishing.
     */
    private static Activity sActivity;

    /**
     * Yields null instead of touching Parrot while Base is not set up yet.
     */
    public static String getDeviceId() {
        return Base.isSetup() ? Parrot.to().getDeviceId() : null;
    }

    public static String getUserToken() {
        return Base.isSetup() ? Parrot.to().getUserToken() : null;
    }

    /**
     * Keeps the application context rather than the passed one, so the static field never pins an
     * Activity.
     */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * When Base is already set up, the callback fires at once with null result and null error and
     * every other argument is ignored. Otherwise sandbox 0 selects PRODUCT with debug off, and any
     * other value (1, -1, 2…) selects STAGING with debug on. The result string is always null;
     * only the error carries information.
     */
    public static void init(final int id, String frameworkId, String baseId, int sandbox, final Callback callback) {
        if (Base.isSetup()) {
            callback.onResult(id, null, null);
        } else {
            Base.Environment env = (sandbox == 0 ? Base.Environment.PRODUCT : Base.Environment.STAGING);
            // Parrot, Mine and Notifier are registered here, and every later Parrot.to(),
            // Mine.to() and Notifier.to() call relies on this setup.
            Base.with(sContext)
                .plugin(Parrot.create(frameworkId, true, true))
                .plugin(Mine.create(baseId))
                .plugin(Notifier.create())
                .setEnvironment(env)
                .setDebug(sandbox == 0 ? false : true)
                .create(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void aVoid, AsyncException exception) {
                        callback.onResult(id, null, toJson(exception));
                    }
                });
        }
    }

    /**
     * The token response passes through UserFilter, so a response R is reported as {"user": R},
     * and a null response gives a null result.
     */
    public static void createUserToken(final int id, String frmId, final Callback callback) {
        Parrot.to()
            .createUserToken(frmId)
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * A call that succeeds but reports the token as not valid is turned into a synthetic
     * ApiException, so the caller sees expiry only through the error string; the result argument
     * is always null.
     */
    public static void checkUserToken(final int id, final Callback callback) {
        Parrot.to()
            .checkUserToken()
            .done(new jp.co.cyberagent.base.Callback<ParrotTokenResult, ApiException>() {
                @Override
                public void onResult(ParrotTokenResult result, ApiException exception) {
                    if (exception == null && !result.isValid) {
                        // The synthetic error is serialized by toJson(Exception) like a server
                        // error, so the caller cannot tell it apart by shape.
                        exception = new ApiException(408, "api.expired", "localhost");
                    }
                    callback.onResult(id, null, toJson(exception));
                }
            });
    }

    /**
     * Same {"user": …} wrapping as createUserToken, applied to the token returned after the reset.
     */
    public static void resetUserToken(final int id, final Callback callback) {
        Parrot.to()
            .resetUserToken()
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * The migration response is serialized as is, without the UserFilter wrapping.
     */
    public static void createUserMigration(final int id, final Callback callback) {
        Parrot.to()
            .createMigration()
            .done(new jp.co.cyberagent.base.Callback<ParrotMigrationCreateResponse, ApiException>() {
                @Override
                public void onResult(ParrotMigrationCreateResponse response, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(response), toJson(exception));
                }
            });
    }

    /**
     * Applying a migration yields a user, which the caller receives wrapped as {"user": …}.
     */
    public static void applyUserMigration(final int id, String token, final Callback callback) {
        Parrot.to()
            .applyMigration(token)
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Only reports success or failure; the result string is always null.
     */
    public static void createAmebaMigration(final int id, String as, boolean overwrite, final Callback callback) {
        Parrot.to()
            .createAmebaMigration(as, overwrite)
            .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                @Override
                public void onResult(Void result, ApiException exception) {
                    callback.onResult(id, null, toJson(exception));
                }
            });
    }

    /**
     * The migrated user comes back wrapped as {"user": …} by UserFilter.
     */
    public static void applyAmebaMigration(final int id, String as, final Callback callback) {
        Parrot.to()
            .applyAmebaMigration(as)
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Like createAmebaMigration, only the error string carries information.
     */
    public static void createGoogleMigration(final int id, String gs, boolean overwrite, final Callback callback) {
        Parrot.to()
            .createGoogleMigration(gs, overwrite)
            .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                @Override
                public void onResult(Void result, ApiException exception) {
                    callback.onResult(id, null, toJson(exception));
                }
            });
    }

    /**
     * Same {"user": …} wrapping as the other apply…Migration calls.
     */
    public static void applyGoogleMigration(final int id, String gs, final Callback callback) {
        Parrot.to()
            .applyGoogleMigration(gs)
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Reports only the error; the Void payload is never serialized.
     */
    public static void createGooglePlayMigration(final int id, String authCode, boolean overwrite, final Callback callback) {
        Parrot.to()
                .createGooglePlayMigration(authCode, overwrite)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void aVoid, ApiException exception) {
                        callback.onResult(id, null, toJson(exception));
                    }
                });
    }

    /**
     * The user obtained from the auth code is wrapped as {"user": …} before serialization.
     */
    public static void applyGooglePlayMigration(final int id, String authCode, final Callback callback) {
        Parrot.to()
                .applyGooglePlayMigration(authCode)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException exception) {
                        callback.onResult(id, Bridge.toJson(map), toJson(exception));
                    }
                });
    }

    /**
     * Success is signalled by a null error, since the result is always null.
     */
    public static void checkGooglePlayMigration(final int id, String authCode, final Callback callback) {
        Parrot.to()
                .checkGooglePlayMigration(authCode)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void aVoid, ApiException exception) {
                        callback.onResult(id, null, toJson(exception));
                    }
                });
    }

    /**
     * The force flag is passed through unchanged; only the error is reported.
     */
    public static void removeGooglePlayMigration(final int id, String authCode, boolean force, final Callback callback) {
        Parrot.to()
                .removeGooglePlayMigration(authCode, force)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void aVoid, ApiException exception) {
                        callback.onResult(id, null, toJson(exception));
                    }
                });
    }

    /**
     * The identifier and password are forwarded to Parrot, and the create response is serialized
     * whole.
     */
    public static void createDeviceConnect(final int id, String identifier, String password, final Callback callback) {
        Parrot.to()
            .createDeviceConnect(identifier, password)
            .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectCreateResponse, ApiException>() {
                @Override
                public void onResult(ParrotDeviceConnectCreateResponse result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Takes no arguments, and the add response is serialized whole.
     */
    public static void addDeviceConnect(final int id, final Callback callback) {
        Parrot.to()
            .addDeviceConnect()
            .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectAddResponse, ApiException>() {
                @Override
                public void onResult(ParrotDeviceConnectAddResponse result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * The payload type is Void, so toJson(Object) always yields a null result here and only the
     * error matters.
     */
    public static void checkDeviceConnect(final int id, final Callback callback) {
        Parrot.to()
            .checkDeviceConnect()
            .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                @Override
                public void onResult(Void result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Same shape as checkDeviceConnect: the result is always null and the error string decides the
     * outcome.
     */
    public static void checkMigrationKeyDeviceConnect(final int id, final Callback callback) {
        Parrot.to()
            .checkMigrationKeyDeviceConnect()
            .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                @Override
                public void onResult(Void result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * The apply response is serialized whole, without the {"user": …} wrapping used by the
     * migration apply calls.
     */
    public static void applyDeviceConnect(final int id, String identifier, String password, final Callback callback) {
        Parrot.to()
            .applyDeviceConnect(identifier, password)
            .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectApplyResponse, ApiException>() {
                @Override
                public void onResult(ParrotDeviceConnectApplyResponse result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * The result is always null because the payload is Void.
     */
    public static void removeDeviceConnect(final int id, final Callback callback) {
        Parrot.to()
            .removeDeviceConnect()
            .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                @Override
                public void onResult(Void result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * The switch response is serialized whole for the caller.
     */
    public static void switchDeviceConnect(final int id, final Callback callback) {
        Parrot.to()
            .switchDeviceConnect()
            .done(new jp.co.cyberagent.base.Callback<ParrotSwitchConnectApplyResponse, ApiException>() {
                @Override
                public void onResult(ParrotSwitchConnectApplyResponse result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Returns null before setup instead of calling into Parrot.
     */
    public static String getDeviceConnectKey() {
        return Base.isSetup() ? Parrot.to().getDeviceConnectKey() : null;
    }

    /**
     * Silently does nothing when Base is not set up.
     */
    public static void removeDeviceConnectKey() {
        if (Base.isSetup()) {
            Parrot.to().removeDeviceConnectKey();
        }
    }

    /**
     * Only the error carries information, since the Void result serializes to null.
     */
    public static void createAccountMigration(final int id, final String userId, final String password, final Callback callback) {
        Parrot.to()
            .createAccountMigration(userId, password)
            .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                @Override
                public void onResult(Void result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * The account migration result is wrapped as {"user": …} like the other apply calls.
     */
    public static void applyAccountMigration(final int id, String userId, String password, final Callback callback) {
        Parrot.to()
            .applyAccountMigration(userId, password)
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Even a plain user-id lookup is wrapped as {"user": …} before being serialized.
     */
    public static void getUserId(final int id, final Callback callback) {
        Parrot.to()
            .getUserId()
            .then(createUserFilter())
            .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                @Override
                public void onResult(HashMap result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Builds one Mine action log from flat arguments and sends it; only the request's error is
     * reported back, and the Boolean result is dropped.
     */
    public static void addActionLog(final int id, String actionType, String version, String serviceUserId, boolean isActiveUser, String[] pageCategories, int pageCategoryNum, String pageId, String contents, final Callback callback) {
        // An anonymous subclass keeps the generic HashMap<String, String> type at runtime, so
        // JsonUtil receives a full parameterized Type instead of a raw class.
        Type type = new HashMap<String, String>() {}.getClass().getGenericSuperclass();
        Map<String, Object> contentsMap = null;
        try {
            contentsMap = JsonUtil.toObject(contents, type);
        } catch (IOException ignore) {
        }
        // Covers both a parse failure (the IOException is swallowed) and a parse that returns
        // null, such as null contents, so the log is still sent with an empty contents map.
        if (contentsMap == null) {
            contentsMap = new HashMap<>();
        }

        ActionLogBuilder builder = Mine.to().addActionLog();
        builder.actionType(actionType)
               .version(version)
               .serviceUserId(serviceUserId)
               .contents(contentsMap)
               .activeUser(isActiveUser);
        if (pageCategories != null) {
            // The array is copied into a new ArrayList, so the builder never holds a fixed-size
            // list backed by the caller's array.
            builder.pageCategories(new ArrayList<>(Arrays.asList(pageCategories)));
        }
        // Several page ids may be packed into one string: "top|detail" is split on the literal
        // pipe (escaped because split takes a regex) into "top" and "detail", and builder.pageId
        // is called once for each, in order.
        if (!TextUtils.isEmpty(pageId)) {
            String[] pageIds = TextUtils.split(pageId, "\\|");
            if (pageIds != null && pageIds.length > 0) {
                for (String pid : pageIds) {
                    builder.pageId(pid);
                }
            }
        }
        builder.build()
               .request()
               .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                   @Override
                   public void onResult(Boolean result, ApiException exception) {
                       callback.onResult(id, null, Bridge.toJson(exception));
                   }
               });
    }

    /* Bridge start */

    public static void setPurchaseActivity(final int id, Activity activity, String publicKey, final Callback callback) {
        // The activity is stored before setup starts, so purchase sees it even while setup is
        // still running; the setup's Boolean is reported as the JSON result.
        sActivity = activity;
        Parrot.to()
            .setup(activity, publicKey)
            .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                @Override
                public void onResult(Boolean result, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(result), toJson(exception));
                }
            });
    }

    /**
     * Does nothing; purchase setup happens in setPurchaseActivity.
     */
    public static void initPurchase() {
        // do nothing.
    }

    /**
     * The product list is serialized as a JSON array, or the result is null if the list is null.
     */
    public static void getProducts(final int id, final Callback callback) {
        Parrot.to()
            .getProducts()
            .done(new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                @Override
                public void onResult(List<ParrotProduct> products, ApiException exception) {
                    callback.onResult(id, Bridge.toJson(products), toJson(exception));
                }
            });
    }

    /**
     * Runs a purchase and then immediately consumes it, delivering both callbacks on the
     * activity's main looper. On a successful consume the result is {"tid": developer payload}. If
     * the consume fails, the error JSON also carries the tid and the purchase's original JSON.
     */
    public static void purchase(final int id, String sku, String message, final Callback callback) {
        // Fails fast without touching Parrot when no usable activity is present.
        if (sActivity == null || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
        } else {
            Parrot.to()
                .purchase(sActivity, sku, message)
                .callbackOn(new Handler(sActivity.getMainLooper()))
                .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                    @Override
                    public void onResult(final Purchase purchase, ApiException error) {
                        if (error != null) {
                            callback.onResult(id, null, toJson(error));
                        } else {
                            Parrot.to()
                                .consume(purchase)
                                .callbackOn(new Handler(sActivity.getMainLooper()))
                                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                                    @Override
                                    public void onResult(Boolean success, ApiException exception) {
                                        HashMap<String, String> data = null;
                                        // A null or false success leaves data null, so if the
                                        // consume also returns no exception the caller receives
                                        // null for both result and error.
                                        if (success != null && success) {
                                            data = new HashMap<>();
                                            data.put("tid", purchase.getDeveloperPayload());
                                        }
                                        // Uses the purchase-aware overload, so a consume error
                                        // includes tid and purchaseData alongside domain, code and
                                        // message.
                                        callback.onResult(id, Bridge.toJson(data), toJson(exception, purchase));
                                    }
                                });
                        }
                    }
                });
        }
    }

    /**
     * Forwards activity results to Parrot and returns whatever it answers.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return Parrot.to().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The finally clause resets sActivity even if destroy throws; the exception still propagates
     * to the caller.
     */
    public static void clearPurchaseActivity() {
        try {
            Parrot.to().destroy();
        } finally {
            sActivity = null;
        }
    }

    /**
     * datetime is epoch milliseconds wrapped in a Date, and the Integer from Notifier is
     * serialized as the result, so 5 becomes "5".
     */
    public static void registerLocalNotification(final int id, Context context, long datetime, String title, String message, int icon, Activity activity, final Callback callback) {
        Notifier.to()
                .sendNotification(context, new Date(datetime), title, message, icon, activity, new jp.co.cyberagent.base.Callback<Integer, ApiException>() {
                    @Override
                    public void onResult(Integer integer, ApiException exception) {
                        callback.onResult(id, Bridge.toJson(integer), Bridge.toJson(exception));
                    }
                });
    }

    /**
     * Same as the shorter overload, but the head-up, silent, sound and light flags are passed
     * through to Notifier.
     */
    public static void registerLocalNotification(final int id, Context context, long datetime, String title, String message, int icon, Activity activity, boolean headUp, boolean silent, boolean usePopUpSound, boolean usePopUpLight, final Callback callback) {
        Notifier.to()
                .sendNotification(context, new Date(datetime), title, message, icon, activity, headUp, silent, usePopUpSound, usePopUpLight, new jp.co.cyberagent.base.Callback<Integer, ApiException>() {
            @Override
            public void onResult(Integer integer, ApiException exception) {
                callback.onResult(id, Bridge.toJson(integer), Bridge.toJson(exception));
            }
        });
    }

    /**
     * Cancels both the notifications already shown and those still scheduled; the second call
     * needs sContext, so setContext must have run.
     */
    public static void cancelAllLocalNotification() {
        Notifier.to().cancelAllShownNotification();
        Notifier.to().cancelSendingNotification(sContext);
    }

    /* Bridge end */


    /* private start */

    private static <T> Filter<T, HashMap> createUserFilter() {
        // The generic T lets one filter type follow any Parrot call whose response is then wrapped
        // as {"user": …}.
        return new Bridge.UserFilter<>();
    }

    /**
     * A null input gives a Java null rather than the JSON text "null", so the caller can test for
     * absence directly. Arguments whose static type is an Exception pick the overload below
     * instead.
     */
    private static String toJson(Object object) {
        return object == null ? null : JsonUtil.toJson(object);
    }

    /**
     * Flattens an exception into BridgeException JSON. For an ApiException, domain comes from
     * getDomainId, code from getStatus and message from getCode. Any other exception fills only
     * message from getMessage, for example "purchase activity is invalid.".
     */
    private static String toJson(Exception error) {
        if (error == null) return null;

        BridgeException exception = new BridgeException();
        if (error instanceof ApiException) {
            ApiException apiException = (ApiException) error;
            exception.domain = apiException.getDomainId();
            exception.code = apiException.getStatus();
            exception.message = apiException.getCode();
        } else {
            exception.message = error.getMessage();
        }

        return JsonUtil.toJson(exception);
    }

    /**
     * Same mapping as toJson(Exception), plus the purchase's developer payload as tid and its
     * original JSON as purchaseData; purchase is dereferenced whenever error is non-null.
     */
    private static String toJson(Exception error, Purchase purchase) {
        if (error == null) return null;

        PurchaseException exception = new PurchaseException();
        if (error instanceof ApiException) {
            ApiException apiException = (ApiException) error;
            exception.domain = apiException.getDomainId();
            exception.code = apiException.getStatus();
            exception.message = apiException.getCode();
        } else {
            exception.message = error.getMessage();
        }
        exception.tid = purchase.getDeveloperPayload();
        exception.purchaseData = purchase.getOriginalJson();

        return JsonUtil.toJson(exception);
    }

    /* private end */

    public static class UserFilter<T> implements Filter<T, HashMap> {
        /**
         * A non-null response R becomes a new map {"user": R}; null stays null, so the callers'
         * toJson gives a null result instead of an empty wrapper.
         */
        @Override
        public HashMap filter(T response) {
            if (response == null) {
                return null;
            } else {
                HashMap data = new HashMap();
                data.put("user", response);
                return data;
            }
        }
    }

    /* Bridge game start */

    public static void setGamePurchaseActivity(final int id, Activity activity, String publicKey, final Callback callback) {
        // Shares sActivity with the non-game flow; the list of recovered purchases from setupGame
        // is serialized as the JSON result.
        sActivity = activity;
        Parrot.to()
                .setupGame(activity, publicKey)
                .done(new jp.co.cyberagent.base.Callback<List<ParrotPurchaseRecovery>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotPurchaseRecovery> responses, ApiException exception) {
                        callback.onResult(id, Bridge.toJson(responses), toJson(exception));
                    }
                });
    }

    /**
     * Does nothing; game purchase setup happens in setGamePurchaseActivity.
     */
    public static void initGamePurchase() {
        // do nothing.
    }

    /**
     * Reports the game product list as a JSON array.
     */
    public static void getGameProducts(final int id, final Callback callback) {
        Parrot.to()
                .getGameProducts()
                .done(new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException exception) {
                        callback.onResult(id, Bridge.toJson(products), toJson(exception));
                    }
                });
    }

    /**
     * Unlike purchase, this does not consume. It returns the purchase serialized as purchaseData,
     * together with tid and signature, and leaves consumption to a later consumeGame call.
     */
    public static void purchaseGame(final int id, String sku, String message, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
        } else {
            Parrot.to()
                    .purchaseGame(sActivity, sku, message)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException error) {
                            if (error != null) {
                                callback.onResult(id, null, toJson(error));
                            } else {
                                ParrotPurchaseDataSignature data = new ParrotPurchaseDataSignature();
                                // Serializes the whole Purchase with JsonUtil, the same utility
                                // consumeGame uses to read a Purchase back.
                                data.purchaseData = Bridge.toJson(purchase);
                                data.tid = purchase.getDeveloperPayload();
                                data.signature = purchase.getSignature();
                                // The error is always null on this path; failures were handled in
                                // the branch above.
                                callback.onResult(id, Bridge.toJson(data), null);
                            }
                        }
                    });
        }
    }

    /**
     * Same as the three-argument purchaseGame except that tid is forwarded to Parrot.purchaseGame.
     */
    public static void purchaseGame(final int id, String sku, String message, String tid, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
        } else {
            Parrot.to()
                    .purchaseGame(sActivity, sku, message, tid)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                        @Override
                        public void onResult(final Purchase purchase, ApiException error) {
                            if (error != null) {
                                callback.onResult(id, null, toJson(error));
                            } else {
                                ParrotPurchaseDataSignature data = new ParrotPurchaseDataSignature();
                                data.purchaseData = Bridge.toJson(purchase);
                                data.tid = purchase.getDeveloperPayload();
                                data.signature = purchase.getSignature();
                                callback.onResult(id, Bridge.toJson(data), null);
                            }
                        }
                    });
        }
    }

    /**
     * Parses purchaseData back into a Purchase and consumes it, reporting the Boolean outcome as
     * the JSON result.
     */
    public static void consumeGame(final int id, String purchaseData, final Callback callback) {
        if (sActivity == null || sActivity.isFinishing()) {
            Exception e = new Exception("purchase activity is invalid.");
            callback.onResult(id, null, toJson(e));
        } else {
            Purchase purchase = null;
            try {
                // A parse failure is reported as error JSON carrying the IOException's message and
                // returns before any Parrot call.
                purchase = JsonUtil.toObject(purchaseData, Purchase.class);
            } catch (IOException e) {
                callback.onResult(id, null, toJson(e));
                return;
            }
            Parrot.to()
                    .consumeGame(purchase)
                    .callbackOn(new Handler(sActivity.getMainLooper()))
                    .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                        @Override
                        public void onResult(final Boolean result, ApiException error) {
                            callback.onResult(id, Bridge.toJson(result), toJson(error));
                        }
                    });
        }
    }

    /**
     * Game-flow counterpart of handleActivityResult, returning Parrot's answer unchanged.
     */
    public static boolean handleGameActivityResult(int requestCode, int resultCode, Intent data) {
        return Parrot.to().handleGameActivityResult(requestCode, resultCode, data);
    }

    public static void clearGamePurchaseActivity() {
        // Delegates to clearPurchaseActivity, which destroys Parrot and clears sActivity for both
        // flows.
        clearPurchaseActivity();
    }

    /* Bridge game end */

    public static void purgeUserToken() {
        // Does nothing before setup.
        if (Base.isSetup()) {
            Parrot.to().purgeUserTokenFromMemory();
        }
    }

    /**
     * The Boolean payload is discarded; only the error is reported, so a null error means the call
     * succeeded.
     */
    public static void registerDevice(final int id, final Callback callback) {
        Parrot.to()
                .registerDeviceIfNeeded()
                .done(new jp.co.cyberagent.base.Callback<Boolean, AsyncException>() {
                    @Override
                    public void onResult(Boolean aBoolean, AsyncException exception) {
                        callback.onResult(id, null, toJson(exception));
                    }
                });
    }

    /**
     * Like registerDevice, the result is always null and the outcome lives in the error string.
     */
    public static void updateDevice(final int id, final Callback callback) {
        Parrot.to()
                .updateDeviceIfNeeded()
                .done(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void aVoid, AsyncException exception) {
                        callback.onResult(id, null, toJson(exception));
                    }
                });
    }
}
