/*
 * Keeps one device record and one user token for the Parrot service, and turns each server
 * endpoint it uses into an Async chain. On start it loads both from a ParrotPersister, trying in
 * turn old-parrot migration, internal storage, external storage and old-version migration. It then
 * registers the device if no valid one is loaded, or sends changed model and OS data to the
 * server. Many calls first run getFreshUserToken, which checks the token and resets it when the
 * server answers with status 408, then build a DTO and send it through ParrotServiceApi. Calls
 * that receive a user token save it through onCreateUserToken, and the device-connect calls keep
 * their migration key in AppPreferences.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiCallback;
import jp.co.cyberagent.base.api.ApiEndpoint;
import jp.co.cyberagent.base.api.ApiErrorCode;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.api.ApiFilter;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotApplicationCheck;
import jp.co.cyberagent.base.dto.ParrotApplicationCreate;
import jp.co.cyberagent.base.dto.ParrotApplicationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotApplicationReset;
import jp.co.cyberagent.base.dto.ParrotApplicationResetResponse;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAdd;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApply;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCheck;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreate;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectRemove;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectSwitch;
import jp.co.cyberagent.base.dto.ParrotDeviceRegister;
import jp.co.cyberagent.base.dto.ParrotDeviceUpdate;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCheck;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationRemove;
import jp.co.cyberagent.base.dto.ParrotLog;
import jp.co.cyberagent.base.dto.ParrotMigrationApply;
import jp.co.cyberagent.base.dto.ParrotMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotRegisterResponse;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUserId;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApply;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.dto.ParrotUserTokenValidatable;
import jp.co.cyberagent.base.plugin.ParrotInterface;
import jp.co.cyberagent.base.util.BLog;

import static jp.co.cyberagent.base.api.ApiAsync.when;
import static jp.co.cyberagent.base.async.Async.reject;
import static jp.co.cyberagent.base.async.Async.resolve;
import static jp.co.cyberagent.base.async.Async.resolveVoid;

/**
 * Parrot service plugin.
 */
public class ParrotBase extends Plugin implements ParrotInterface {
    private static final String TAG = ParrotBase.class.getSimpleName();
    /**
     * Static, so the loaded device is shared by every ParrotBase instance in the process. It is
     * written only by onStart, onRegisterDevice, putDeviceOnMemory and purgeDeviceFromMemory, and
     * null means no device is loaded.
     */
    private static ParrotDevice mDevice;
    /**
     * Static like mDevice. It is written by onStart, onCreateUserToken and onResetUserToken, and
     * cleared by purgeUserTokenFromMemory. While it is null, getUserToken returns null and
     * isUserTokenCreated reports that no token exists.
     */
    private static ParrotUserToken mUserToken;
    private final String mAppId;
    /**
     * When true, loadDevice and loadUserToken first try migrating from old parrot, but only until
     * AppPreferences records that this was done.
     */
    private final boolean mEnabledOldParrotMigration;
    /**
     * Not final because setApi can replace it; setApi casts, so any replacement must be a
     * ParrotServiceApi.
     */
    private ParrotServiceApi mApi;
    private ParrotPersister mPersister;
    /**
     * Read from Base in onStart and sent only by createUserToken, as the log's ad_id, so it is
     * still null if a token is created before onStart.
     */
    private String mAdId;
    /**
     * When true, onStart still loads the stored device and token but makes no register or update
     * request.
     */
    private boolean mSkipInitialCheckDevice;

    protected ParrotBase(String appId, ParrotPersister persister, boolean enabledOldParrotMigration, boolean skipInitialCheckDevice) {
        mAppId = appId;
        mApi = new ParrotServiceApi();
        mPersister = persister;
        mEnabledOldParrotMigration = enabledOldParrotMigration;
        // A null persister falls back to file storage keyed by the app id. The public create
        // overloads depend on this, since they always pass null.
        if (mPersister == null) {
            mPersister = new ParrotFilePersister(appId);
        }
        mSkipInitialCheckDevice = skipInitialCheckDevice;
    }

    /**
     * Create {@code ParrotBase} instance.
     *
     * @param appId Application id for Parrot
     * @return ParrotBase instance
     */
    @NonNull
    public static ParrotBase create(@NonNull String appId) {
        // Uses file persistence, no old-parrot migration, and runs the register-or-update check on
        // start.
        return create(appId, null, false, false);
    }

    /**
     * Create {@code ParrotBase} instance.
     *
     * @param appId Application id for Parrot
     * @param enabledOldParrotMigration set true to migrate device and user token from old parrot
     * @return ParrotBase instance
     */
    @NonNull
    public static ParrotBase create(@NonNull String appId, boolean enabledOldParrotMigration) {
        // Same as the single-argument form, but lets the caller turn on the one-time migration
        // from old parrot.
        return create(appId, null, enabledOldParrotMigration, false);
    }

    /**
     * Create {@code ParrotBase} instance.
     *
     * @param appId     Application id for Parrot
     * @param persister Custom persistence layer
     * @return ParrotBase instance
     */
    @NonNull
    static ParrotBase create(@NonNull String appId, ParrotPersister persister, boolean enabledOldParrotMigration) {
        // Package-private so that a custom persister can be supplied, while the device check on
        // start stays on.
        return new ParrotBase(appId, persister, enabledOldParrotMigration, false);
    }

    /**
     * Create {@code ParrotBase} instance.
     *
     * @param appId                    Application id for Parrot
     * @param persister                Custom persistence layer
     * @param skipInitialCheckDevice   skip registering and updating the device on start
     * @return ParrotBase instance
     */
    @NonNull
    static ParrotBase create(@NonNull String appId, ParrotPersister persister, boolean enabledOldParrotMigration, boolean skipInitialCheckDevice) {
        return new ParrotBase(appId, persister, enabledOldParrotMigration, skipInitialCheckDevice);
    }

    @NonNull
    public static ParrotBase to() {
        // Looks up the ParrotBase instance by its class through getPlugin, rather than creating a
        // new one.
        return getPlugin(ParrotBase.class);
    }

    /**
     * Loads stored state first, then, unless skipped, makes sure the server knows this device. It
     * resolves only when loading and any register or update request succeed.
     */
    @Override
    @NonNull
    protected Async<Void, AsyncException> onStart(final Context context, final Base base) {
        // The persister gets context and base before any load call, because loadDevice and
        // loadUserToken read through it.
        mPersister.onCreate(context, base);
        mAdId = base.getAdvertisingId();
        try {
            // The device is loaded before the token, because the old-parrot token migration in
            // loadUserToken reads mDevice.
            mDevice = loadDevice();
            mUserToken = loadUserToken();
        } catch (IOException e) {
            // IOExceptions that the loaders do not swallow, such as a failure other than
            // FileNotFoundException on internal storage, end the start as a SERVICE_ERROR
            // rejection, and the migration flag is then left unset.
            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
        }
        // Marked after both loads succeed, whether or not migration is enabled, so old-parrot
        // migration is tried on starts only up to the first one that gets past loading.
        AppPreferences.create(getContext()).markOldParrotMigrated();

        // Registering and updating are exclusive: a device registered just now skips the update,
        // while one that was already registered goes through updateDeviceIfNeeded, which may run
        // onStart again.
        return !mSkipInitialCheckDevice ? registerDeviceIfNeeded()
                .then(new BiFilter<Boolean, AsyncException, Async<Void, AsyncException>>() {
                    @Override
                    public Async<Void, AsyncException> filter(Boolean registered, AsyncException error) {
                        if (error != null) {
                            return reject(error);
                        } else if (registered) {
                            return resolveVoid();
                        } else {
                            return updateDeviceIfNeeded(context, base);
                        }
                    }
                }) : resolveVoid();
    }

    /**
     * Resolves true after registering and saving a new device. It resolves false, with no network
     * call, when a valid device is already loaded, and passes registration errors on as a
     * rejection.
     */
    public Async<Boolean, AsyncException> registerDeviceIfNeeded() {
        return !isDeviceRegistered() ? registerDevice()
                .then(new BiFilter<ParrotDevice, ApiException, Async<Boolean, AsyncException>>() {
                    @Override
                    public Async<Boolean, AsyncException> filter(ParrotDevice d, ApiException error) {
                        if (error != null) {
                            return reject(error);
                        } else {
                            return resolve(true);
                        }
                    }
                }) : resolve(false);
    }

    /**
     * Public form that uses the plugin's own context and base.
     */
    public Async<Void, AsyncException> updateDeviceIfNeeded() {
        return updateDeviceIfNeeded(getContext(), getBase());
    }

    /**
     * Does work only when the current device info differs from the stored copy and a user token
     * exists; otherwise it resolves at once. The token is refreshed first because the update
     * request carries it. After a successful update the whole onStart sequence runs again,
     * reloading device and token and repeating the check against the device info that updateDevice
     * has just stored.
     */
    private Async<Void, AsyncException> updateDeviceIfNeeded(@NonNull final Context context, @NonNull final Base base) {
        // Captured once, so that the value compared in isChangedDeviceInfo is the same value sent
        // and stored by updateDevice.
        final DeviceInfo deviceInfo = DeviceInfo.fromDevice();
        return isChangedDeviceInfo(deviceInfo) && isUserTokenCreated() ?
                getFreshUserToken()
                        .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                            @Override
                            public Async<Void, ApiException> filter(ParrotUserToken token) {
                                return updateDevice(deviceInfo);
                            }
                        })
                        .then(new BiFilter<Void, ApiException, Async<Void, AsyncException>>() {
                            @Override
                            public Async<Void, AsyncException> filter(Void aVoid, ApiException e) {
                                // An update failure is returned as it is and onStart is not run
                                // again, so the stored device info stays old and the next start
                                // tries the update again.
                                if (e != null) {
                                    return reject(e);
                                } else {
                                    return onStart(context, base);
                                }
                            }
                        }) :
                resolveVoid();
    }

    @Override
    public String getAppId() {
        return mAppId;
    }

    /**
     * Memory is set before the write. If saveDevice throws, the in-memory device is already
     * replaced even though the caller receives a failure.
     */
    void onRegisterDevice(ParrotDevice device) throws IOException {
        mDevice = device;
        mPersister.saveDevice(mDevice);
    }

    /**
     * Same order as onRegisterDevice: mUserToken changes even when saveUserToken throws.
     */
    void onCreateUserToken(ParrotUserToken user) throws IOException {
        mUserToken = user;
        mPersister.saveUserToken(mUserToken);
    }

    /**
     * Stores a reset token exactly as onCreateUserToken stores a new one.
     */
    void onResetUserToken(ParrotUserToken user) throws IOException {
        mUserToken = user;
        mPersister.saveUserToken(mUserToken);
    }

    /**
     * Tries sources in a fixed order and returns the first non-null device: old-parrot migration
     * (only when enabled and not yet marked done), internal storage, external storage, then
     * migration from an old version. It returns null when all of them come up empty.
     */
    protected ParrotDevice loadDevice() throws IOException {
        ParrotDevice result = null;
        if (mEnabledOldParrotMigration && !AppPreferences.create(getContext()).isOldParrotMigrated()) {
            try {
                // A failure here is only logged, so an old-parrot store that cannot be migrated
                // never blocks the normal sources.
                result = mPersister.migrateDeviceFromOldParrot();
            } catch (IOException e) {
                // unmigratable old-parrot
                BLog.d(TAG, e);
            }
            // A null migration result falls through to the normal sources below.
            if (result != null) {
                return result;
            }
        }

        try {
            // Only FileNotFoundException is swallowed here. Any other IOException from internal
            // storage propagates to the caller, and onStart turns it into a rejection.
            result = mPersister.loadInternalDevice();
        } catch (FileNotFoundException e) {
            BLog.d(TAG, e);
        }
        if (result == null) {
            try {
                // A device found only on external storage is copied to internal storage, so the
                // next load finds it there.
                result = mPersister.loadExternalDevice();
                if (result != null) {
                    mPersister.copyFromExternalToInternal();
                    return result;
                }
            } catch (IOException e) {
                // Any IOException from external storage, including from the copy step, is only
                // logged, and the search moves on to old-version migration.
                BLog.d(TAG, e);
            }
            try {
                // Last source; its result is returned even when it is null, so callers must handle
                // a missing device.
                result = mPersister.migrateDeviceFromOldVersion();
            } catch (IOException e) {
                BLog.d(TAG, e);
            }
        }
        return result;
    }

    /**
     * A loaded device counts only if it also passes isValid, so an invalid stored device leads to
     * a new registration on start.
     */
    protected boolean isDeviceRegistered() {
        return mDevice != null && mDevice.isValid();
    }

    /**
     * Same search order as loadDevice, without the external-storage step. The old-parrot token
     * migration receives mDevice, so this must run after loadDevice.
     */
    protected ParrotUserToken loadUserToken() throws IOException {
        ParrotUserToken result = null;
        if (mEnabledOldParrotMigration && !AppPreferences.create(getContext()).isOldParrotMigrated()) {
            try {
                result = mPersister.migrateTokenFromOldParrot(mDevice);
            } catch (IOException e) {
                // unmigratable old-parrot
                BLog.d(TAG, e);
            }
            if (result != null) {
                return result;
            }
        }

        try {
            // As with the device, only FileNotFoundException is swallowed. Other IOExceptions
            // reach onStart and end the start.
            result = mPersister.loadUserToken();
        } catch (FileNotFoundException e) {
            BLog.d(TAG, e);
        }
        if (result == null) {
            try {
                result = mPersister.migrateTokenFromOldVersion();
            } catch (IOException e) {
                BLog.d(TAG, e);
            }
        }
        return result;
    }

    @Override
    public String getDeviceId() {
        // Null when no device is loaded, including after purgeDeviceFromMemory.
        return mDevice == null ? null : mDevice.id;
    }

    public String getUserToken() {
        return mUserToken == null ? null : mUserToken.token;
    }

    /**
     * Resolves the current token when the server accepts it, and otherwise resets it and resolves
     * the new one. Rejections from checkUserToken, such as no device, no token or a status other
     * than 408, skip the filter and reach the caller unchanged.
     */
    public Async<ParrotUserToken, ApiException> getFreshUserToken() {
        return checkUserToken()
                .then(new AsyncFilter<ParrotTokenResult, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotTokenResult result) {
                        if (result.isValid) {
                            // Resolves mUserToken as it is when the filter runs, not the value
                            // read at the time of the call.
                            return resolve(mUserToken);
                        } else {
                            return resetUserToken();
                        }
                    }
                });
    }

    protected boolean isUserTokenCreated() {
        return getUserToken() != null;
    }

    protected ParrotDevice getDevice() {
        return mDevice;
    }

    protected ParrotServiceApi getApi() {
        return mApi;
    }

    /**
     * The cast throws ClassCastException for an ApiEndpoint that is not a ParrotServiceApi.
     */
    protected void setApi(ApiEndpoint api) {
        mApi = (ParrotServiceApi) api;
    }

    ParrotPersister getPersister() {
        return mPersister;
    }

    void setPersister(ParrotPersister persister) {
        mPersister = persister;
    }

    /**
     * Sends the model and OS version from Build, with the OS name fixed to Android, plus a client
     * log. On success it saves the returned device through onRegisterDevice before resolving it. A
     * local save failure becomes a SERVICE_ERROR rejection even though the server has already
     * accepted the device.
     */
    public Async<ParrotDevice, ApiException> registerDevice() {
        ParrotDeviceRegister entity = new ParrotDeviceRegister();
        entity.log = createClientLog();
        entity.device.model.name = Build.MODEL;
        entity.device.os.version = Build.VERSION.RELEASE;
        entity.device.os.name = "Android";

        return when(mApi.registerDevice(getAppId(), entity))
                .then(new AsyncFilter<ParrotRegisterResponse, ParrotDevice, ApiException>() {
                    @Override
                    public Async<ParrotDevice, ApiException> filter(ParrotRegisterResponse response) {
                        try {
                            onRegisterDevice(response.device);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.device);
                    }
                });
    }

    /**
     * A missing stored copy, as on a first start or before any successful update, counts as
     * changed.
     */
    private boolean isChangedDeviceInfo(DeviceInfo current) {
        DeviceInfo stored = AppPreferences.create(getContext()).getDeviceInfo();
        return stored == null || !stored.matches(current);
    }

    /**
     * Sends the device info with the current token. Only on success does it store deviceInfo in
     * AppPreferences, which is what makes later isChangedDeviceInfo calls see the device as
     * unchanged.
     */
    private Async<Void, ApiException> updateDevice(final DeviceInfo deviceInfo) {
        ParrotDeviceUpdate entity = new ParrotDeviceUpdate();
        entity.user.token = getUserToken();
        entity.device.model.name = deviceInfo.model;
        entity.device.os.version = deviceInfo.osVersion;
        entity.device.os.name = deviceInfo.osName;
        return when(mApi.updateDevice(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<Void, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(Void aVoid) {
                        BLog.v(TAG, "Update device:version=%s, name=%s", deviceInfo.osVersion, deviceInfo.model);
                        AppPreferences.create(getContext()).setDeviceInfo(deviceInfo);
                        return resolveVoid();
                    }
                });
    }

    /**
     * Needs a registered device. It resolves the existing token with no request when one is
     * already loaded, so frm_id and the advertising id are sent only when a token is first
     * created.
     */
    public Async<ParrotUserToken, ApiException> createUserToken(final String frm_id) {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        if (isUserTokenCreated()) {
            return resolve(mUserToken);
        }
        ParrotApplicationCreate entity = new ParrotApplicationCreate();
        entity.log = createClientLog();
        entity.log.common.ad_id = mAdId;
        entity.log.common.frm_id = frm_id;
        return when(mApi.createApplication(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotApplicationCreateResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotApplicationCreateResponse response) {
                        // A null or invalid response resolves with a null token rather than
                        // rejecting, and nothing is saved, so isUserTokenCreated stays false.
                        ParrotUserToken token = response == null || !response.isValid() ? null
                                : response.user;
                        if (token != null) {
                            try {
                                onCreateUserToken(token);
                            } catch (IOException e) {
                                return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                            }
                        }
                        return resolve(token);
                    }
                });
    }

    /**
     * Rejects at once, with no request, when no device or no token is loaded. Any successful
     * response maps to a valid result.
     */
    public Async<ParrotTokenResult, ApiException> checkUserToken() {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }
        ParrotApplicationCheck entity = new ParrotApplicationCheck();
        entity.user.token = getUserToken();
        return when(mApi.checkApplication(getAppId(), getDevice(), entity))
                .then(new ApiFilter<Void, ParrotTokenResult>() {
                    @Override
                    public ParrotTokenResult filter(final Response raw, Void next) {
                        return new ParrotTokenResult(true);
                    }
                })
                .then(new BiFilter<ParrotTokenResult, ApiException, Async<ParrotTokenResult, ApiException>>() {
                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public Async<ParrotTokenResult, ApiException> filter(ParrotTokenResult result, ApiException e) {
                        // A null result means the request failed, so e is expected to be set.
                        // Status 408 becomes ParrotTokenResult(false), which makes
                        // getFreshUserToken reset the token; any other error status is passed on
                        // as a rejection.
                        return result != null ? resolve(result) :
                                e.getStatus() == 408 ? resolve(new ParrotTokenResult(false)) :
                                        reject(e);
                    }
                });
    }

    @Deprecated
    public void resetUserToken(final Callback<String, ApiException> callback) {
        if (!isDeviceRegistered()) {
            callbackOnEmptyDevice(callback);
            return;
        }
        if (!isUserTokenCreated()) {
            callbackOnEmptyUserToken(callback);
            return;
        }
        final ParrotApplicationReset entity = new ParrotApplicationReset();
        entity.user.token = getUserToken();
        mApi.resetApplication(getAppId(), getDevice(), entity).executeAsync(new ApiCallback<ParrotApplicationResetResponse>() {
            @Override
            public void onResponse(Request request, Response raw, Either<ParrotApplicationResetResponse, ApiException> response) {
                // The new token is saved only when the request succeeded. If the save fails, the
                // callback receives a SERVICE_ERROR and no token string.
                if (response.isRight()) {
                    try {
                        onResetUserToken(response.right().user);
                    } catch (IOException e) {
                        BLog.d(TAG, e);
                        callback(callback, Either.<String, ApiException>left(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e)));
                        return;
                    }
                }
                // Converts the reset response into its token string, so the callback receives the
                // token text on success and the unchanged error on failure.
                Either<String, ApiException> reply = response.mapRight(ParrotUserTokenValidatable.toTokenString());
                callback(callback, reply);
            }
        });
    }

    /**
     * Rejects without a request when no device or no token is loaded. On success the returned user
     * replaces mUserToken and is persisted before it is resolved.
     */
    public Async<ParrotUserToken, ApiException> resetUserToken() {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }
        ParrotApplicationReset entity = new ParrotApplicationReset();
        entity.user.token = getUserToken();
        return when(mApi.resetApplication(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotApplicationResetResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotApplicationResetResponse response) {
                        try {
                            onResetUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    /**
     * Reports the missing token to a callback as a ParrotException with status 401 and code
     * api.token.empty, the same error rejectOnEmptyUserToken produces for Async callers.
     */
    protected <T> void callbackOnEmptyUserToken(Callback<T, ApiException> callback) {
        BLog.d(TAG, "User token not found");
        callback(callback, Either.<T, ApiException>left(new ParrotException(401, "api.token.empty", "localhost")));
    }

    /**
     * Callback counterpart of rejectOnEmptyDevice, with status 401 and code api.device.empty.
     */
    protected <T> void callbackOnEmptyDevice(Callback<T, ApiException> callback) {
        BLog.d(TAG, "Device not found");
        callback(callback, Either.<T, ApiException>left(new ParrotException(401, "api.device.empty", "localhost")));
    }

    protected <T> Async<T, ApiException> rejectOnEmptyUserToken() {
        return rejectOn("api.token.empty", "User token not found");
    }

    protected <T> Async<T, ApiException> rejectOnEmptyDevice() {
        return rejectOn("api.device.empty", "Device not found");
    }

    /**
     * Logs the message and rejects with status 401 and the given code; no request is made.
     */
    private <T> Async<T, ApiException> rejectOn(String code, String message) {
        BLog.d(TAG, message);
        return reject(new ParrotException(401, code, "localhost"));
    }

    /**
     * Each call builds a new log. Only the client IP is filled here, and callers add fields such
     * as ad_id and frm_id to the returned object.
     */
    protected ParrotLog createClientLog() {
        ParrotLog log = new ParrotLog();
        // Passes every AddressType value to NetworkAddressHelper.getIpAddress.
        log.common.client_ip = NetworkAddressHelper.getIpAddress(NetworkAddressHelper.AddressType.values());
        return log;
    }

    /**
     * Refreshes the token, then sends it to create a migration and resolves the server response
     * unchanged.
     */
    public Async<ParrotMigrationCreateResponse, ApiException> createMigration() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotMigrationCreateResponse, ApiException>() {
                    @Override
                    public Async<ParrotMigrationCreateResponse, ApiException> filter(ParrotUserToken token) {
                        ParrotMigrationCreate entity = new ParrotMigrationCreate();
                        entity.user.token = token.token;
                        return when(mApi.createMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    /**
     * Requires a fresh token first, but the request carries only the external id and a client log.
     * The user returned by the server replaces and persists the current token.
     */
    public Async<ParrotUserToken, ApiException> applyMigration(final String externalId) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotMigrationApplyResponse, ApiException>() {
                    @Override
                    public Async<ParrotMigrationApplyResponse, ApiException> filter(ParrotUserToken user) {
                        ParrotMigrationApply entity = new ParrotMigrationApply();
                        entity.log = createClientLog();
                        entity.migration.token = externalId;
                        return when(mApi.applyMigration(getAppId(), getDevice(), entity));
                    }
                })
                .then(new AsyncFilter<ParrotMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    @Deprecated
    public Async<ParrotUserMigrationCreateResponse, ApiException> createUserMigration() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotUserMigrationCreateResponse, ApiException>() {
                    @Override
                    public Async<ParrotUserMigrationCreateResponse, ApiException> filter(ParrotUserToken token) {
                        ParrotUserMigrationCreate entity = new ParrotUserMigrationCreate();
                        entity.user.token = token.token;
                        return when(mApi.createUserMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    @Deprecated
    public Async<ParrotUserToken, ApiException> applyUserMigration(String uid, String token) {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        ParrotUserMigrationApply entity = new ParrotUserMigrationApply();
        entity.log = createClientLog();
        entity.user.uid = uid;
        entity.migration.token = token;
        return when(mApi.applyUserMigration(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotUserMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotUserMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    /**
     * Sends the fresh token with the given ameba value and overwrite flag; the response body is
     * not kept.
     */
    public Async<Void, ApiException> createAmebaMigration(final String ameba, final boolean overwrite) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotAmebaMigrationCreate entity = new ParrotAmebaMigrationCreate();
                        entity.user.token = user.token;
                        entity.migration.ameba = ameba;
                        entity.migration.overwrite = overwrite;
                        return when(mApi.createAmebaMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    /**
     * Needs only a registered device. The user returned by the server replaces and persists the
     * current token.
     */
    public Async<ParrotUserToken, ApiException> applyAmebaMigration(final String ameba) {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        ParrotAmebaMigrationApply entity = new ParrotAmebaMigrationApply();
        entity.log = createClientLog();
        entity.migration.ameba = ameba;
        return when(mApi.applyAmebaMigration(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotAmebaMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotAmebaMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    /**
     * Same pattern as createAmebaMigration, with the google value in place of the ameba value.
     */
    public Async<Void, ApiException> createGoogleMigration(final String google, final boolean overwrite) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotGoogleMigrationCreate entity = new ParrotGoogleMigrationCreate();
                        entity.user.token = user.token;
                        entity.migration.google = google;
                        entity.migration.overwrite = overwrite;
                        return when(mApi.createGoogleMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    /**
     * Same pattern as applyAmebaMigration: no token needed, and the returned user is stored.
     */
    public Async<ParrotUserToken, ApiException> applyGoogleMigration(final String google) {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        ParrotGoogleMigrationApply entity = new ParrotGoogleMigrationApply();
        entity.log = createClientLog();
        entity.migration.google = google;
        return when(mApi.applyGoogleMigration(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotGoogleMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotGoogleMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    /**
     * Sends the Google Play auth code with the overwrite flag under a fresh token.
     */
    public Async<Void, ApiException> createGooglePlayMigration(final String authCode, final boolean overwrite) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotGooglePlayMigrationCreate entity = new ParrotGooglePlayMigrationCreate();
                        entity.user.token = user.token;
                        entity.migration.googlePlay.authCode = authCode;
                        entity.migration.overwrite = overwrite;
                        return when(mApi.createGooglePlayMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    /**
     * Needs only a registered device. The returned user replaces the stored token.
     */
    public Async<ParrotUserToken, ApiException> applyGooglePlayMigration(final String authCode) {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        ParrotGooglePlayMigrationApply entity = new ParrotGooglePlayMigrationApply();
        entity.log = createClientLog();
        entity.migration.googlePlay.authCode = authCode;
        return when(mApi.applyGooglePlayMigration(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotGooglePlayMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotGooglePlayMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    /**
     * Sends the auth code with a fresh token; the result is only success or rejection.
     */
    public Async<Void, ApiException> checkGooglePlayMigration(final String authCode) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotGooglePlayMigrationCheck entity = new ParrotGooglePlayMigrationCheck();
                        entity.user.token = user.token;
                        entity.migration.googlePlay.authCode = authCode;
                        return when(mApi.checkGooglePlayMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    /**
     * Like checkGooglePlayMigration, but also sends the forceRemove flag.
     */
    public Async<Void, ApiException> removeGooglePlayMigration(final String authCode,final boolean forceRemove){
        return getFreshUserToken().then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
            @Override
            public Async<Void, ApiException> filter(ParrotUserToken user) {
                ParrotGooglePlayMigrationRemove entity = new ParrotGooglePlayMigrationRemove();
                entity.user.token = user.token;
                entity.migration.googlePlay.authCode = authCode;
                entity.migration.forceRemove = forceRemove;
                return when(mApi.removeGooglePlayMigration(getAppId(),getDevice(),entity));
            }
        });

    }

    /**
     * Creates a device connection from the id and password under a fresh token. On success the
     * returned migration key is stored in AppPreferences, where check, remove and switch read it.
     */
    public Async<ParrotDeviceConnectCreateResponse, ApiException> createDeviceConnect(final String connectId, final String connectPass) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotDeviceConnectCreateResponse, ApiException>() {
                    @Override
                    public Async<ParrotDeviceConnectCreateResponse, ApiException> filter(ParrotUserToken user) {
                        ParrotDeviceConnectCreate entity = new ParrotDeviceConnectCreate();
                        entity.user.token = user.token;

                        entity.migration.id = connectId;
                        entity.migration.pass = connectPass;

                        return when(mApi.createDeviceConnect(getAppId(), getDevice(), entity));
                    }
                }).then(new BiFilter<ParrotDeviceConnectCreateResponse, ApiException,
                        Async<ParrotDeviceConnectCreateResponse, ApiException>>() {
                    @Override
                    public Async<ParrotDeviceConnectCreateResponse, ApiException> filter(ParrotDeviceConnectCreateResponse response, ApiException e) {
                        Async<ParrotDeviceConnectCreateResponse, ApiException> ret;
                        if (response != null) {
                            // success
                            AppPreferences.create(getContext()).setDeviceConnect(response.migration.key);
                            ret = resolve(response);
                        } else {
                            // fail
                            ret = reject(e);
                        }
                        return ret;
                    }
                });
    }

    /**
     * Adds a device connection without id or password, and stores the migration key the server
     * returns, just as createDeviceConnect does.
     */
    public Async<ParrotDeviceConnectAddResponse, ApiException> addDeviceConnect() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, ParrotDeviceConnectAddResponse, ApiException>() {
                    @Override
                    public Async<ParrotDeviceConnectAddResponse, ApiException> filter(ParrotUserToken user) {
                        ParrotDeviceConnectAdd entity = new ParrotDeviceConnectAdd();
                        entity.user.token = user.token;

                        return when(mApi.addDeviceConnect(getAppId(), getDevice(), entity));
                    }
                }).then(new BiFilter<ParrotDeviceConnectAddResponse, ApiException,
                        Async<ParrotDeviceConnectAddResponse, ApiException>>() {
                    @Override
                    public Async<ParrotDeviceConnectAddResponse, ApiException> filter(ParrotDeviceConnectAddResponse response, ApiException e) {
                        Async<ParrotDeviceConnectAddResponse, ApiException> ret;
                        if (response != null) {
                            // success
                            AppPreferences.create(getContext()).setDeviceConnect(response.migration.key);
                            ret = resolve(response);
                        } else {
                            // fail
                            ret = reject(e);
                        }
                        return ret;
                    }
                });
    }

    /**
     * Sends the token with a null migration, so no stored key goes out. On the error code
     * migration.notFound the stored key is cleared.
     */
    public Async<Void, ApiException> checkDeviceConnect() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotDeviceConnectCheck entity = new ParrotDeviceConnectCheck();
                        entity.user.token = user.token;
                        entity.migration = null;
                        return when(mApi.checkDeviceConnect(getAppId(), getDevice(), entity)).then(new BiFilter<Void, ApiException, Async<Void, ApiException>>() {
                            @Override
                            public Async<Void, ApiException> filter(Void aVoid, ApiException e) {
                                Async<Void, ApiException> ret;
                                if (aVoid != null) {
                                    // success
                                    ret = resolveVoid();
                                } else {
                                    // error
                                    if (e.getCode().equals("migration.notFound")){
                                        // Only migration.notFound clears the key; other error
                                        // codes leave it in place.
                                        AppPreferences.create(getContext()).clearDeviceConnect();
                                    }
                                    ret = reject(e);
                                }
                                return ret;
                            }
                        });
                    }
                });
    }

    /**
     * Same check as checkDeviceConnect, but sends the key stored in AppPreferences, and clears it
     * on migration.notFound.
     */
    public Async<Void, ApiException> checkMigrationKeyDeviceConnect() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotDeviceConnectCheck entity = new ParrotDeviceConnectCheck();
                        entity.user.token = user.token;
                        entity.migration.key = AppPreferences.create(getContext()).getDeviceConnect();
                        return when(mApi.checkDeviceConnect(getAppId(), getDevice(), entity)).then(new BiFilter<Void, ApiException, Async<Void, ApiException>>() {
                            @Override
                            public Async<Void, ApiException> filter(Void aVoid, ApiException e) {
                                Async<Void, ApiException> ret;
                                if (aVoid != null) {
                                    // success
                                    ret = resolveVoid();
                                } else {
                                    // error
                                    if (e.getCode().equals("migration.notFound")){
                                        AppPreferences.create(getContext()).clearDeviceConnect();
                                    }
                                    ret = reject(e);
                                }
                                return ret;
                            }
                        });
                    }
                });
    }

    /**
     * Makes no device or token check of its own. On success it stores the returned user as the
     * token and then the migration key.
     */
    public Async<ParrotDeviceConnectApplyResponse, ApiException> applyDeviceConnect(String connectId, String connectPass) {
        ParrotDeviceConnectApply entity = new ParrotDeviceConnectApply();
        entity.migration.id = connectId;
        entity.migration.pass = connectPass;
        entity.log = createClientLog();
        return when(mApi.applyDeviceConnect(getAppId(), getDevice(), entity)).then(new BiFilter<ParrotDeviceConnectApplyResponse, ApiException,
                Async<ParrotDeviceConnectApplyResponse, ApiException>>() {
            @Override
            public Async<ParrotDeviceConnectApplyResponse, ApiException> filter(ParrotDeviceConnectApplyResponse response, ApiException e) {
                Async<ParrotDeviceConnectApplyResponse, ApiException> ret;
                if (response != null) {
                    // success
                    try {
                        onCreateUserToken(response.user);
                    } catch (IOException e1) {
                        // Returns before the key is stored, so a failed token save leaves the
                        // previous connect key.
                        return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e1));
                    }
                    AppPreferences.create(getContext()).setDeviceConnect(response.migration.key);
                    ret = resolve(response);
                } else {
                    // fail
                    ret = reject(e);
                }
                return ret;
            }
        });
    }


    /**
     * Sends the stored key under a fresh token. The key is cleared both on success and on
     * migration.notFound, and kept for other errors.
     */
    public Async<Void, ApiException> removeDeviceConnect() {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotDeviceConnectRemove entity = new ParrotDeviceConnectRemove();
                        entity.user.token = user.token;
                        entity.migration.key = AppPreferences.create(getContext()).getDeviceConnect();
                        return when(mApi.removeDeviceConnect(getAppId(), getDevice(), entity));
                    }
                }).then(new BiFilter<Void, ApiException, Async<Void, ApiException>>() {
            @Override
            public Async<Void, ApiException> filter(Void aVoid, ApiException e) {
                Async<Void, ApiException> ret;
                if (aVoid != null) {
                    // success
                    AppPreferences.create(getContext()).clearDeviceConnect();
                    ret = resolveVoid();
                } else {
                    // error
                    if (e.getCode().equals("migration.notFound")){
                        AppPreferences.create(getContext()).clearDeviceConnect();
                    }
                    ret = reject(e);
                }
                return ret;
            }
        });
    }

    /**
     * Uses the stored key and a client log, with no token and no device check. On success the
     * returned user becomes the token, while the stored key is left as it is.
     */
    public Async<ParrotSwitchConnectApplyResponse, ApiException> switchDeviceConnect() {
        ParrotDeviceConnectSwitch entity =  new ParrotDeviceConnectSwitch();
        entity.migration.key = AppPreferences.create(getContext()).getDeviceConnect();
        entity.log = createClientLog();
        return when(mApi.switchDeviceConnect(getAppId(), getDevice(),entity)).then(new BiFilter<ParrotSwitchConnectApplyResponse,ApiException,Async<ParrotSwitchConnectApplyResponse,ApiException>>() {
            @Override
            public Async<ParrotSwitchConnectApplyResponse, ApiException> filter(ParrotSwitchConnectApplyResponse response, ApiException e) {
                Async<ParrotSwitchConnectApplyResponse, ApiException> ret;
                if (response != null) {
                    // success
                    try {
                        onCreateUserToken(response.user);
                    } catch (IOException e1) {
                        return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e1));
                    }
                    ret = resolve(response);
                } else {
                    // fail
                    if (e.getCode().equals("migration.notFound") || e.getCode().equals("migration.deviceDiffer")){
                        AppPreferences.create(getContext()).clearDeviceConnect();
                    }
                    ret = reject(e);
                }
                return ret;
            }
        });
    }

    /**
     * Reads the key saved by the create, add or apply device-connect calls.
     */
    public String getDeviceConnectKey() {
        return AppPreferences.create(getContext()).getDeviceConnect();
    }

    public void removeDeviceConnectKey() {
        AppPreferences.create(getContext()).clearDeviceConnect();
    }

    /**
     * Sends the id and password under a fresh token; the response body is not kept.
     */
    public Async<Void, ApiException> createAccountMigration(final String connectId, final String connectPass) {
        return getFreshUserToken()
                .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken user) {
                        ParrotAccountMigrationCreate entity = new ParrotAccountMigrationCreate();
                        entity.user.token = user.token;

                        entity.migration.id = connectId;
                        entity.migration.pass = connectPass;

                        return when(mApi.createAccountMigration(getAppId(), getDevice(), entity));
                    }
                });
    }

    /**
     * Needs only a registered device. The user returned for the id and password replaces the
     * stored token.
     */
    public Async<ParrotUserToken, ApiException> applyAccountMigration(String userId, String userPassword) {
        if (!isDeviceRegistered()) {
            return rejectOnEmptyDevice();
        }
        ParrotAccountMigrationApply entity = new ParrotAccountMigrationApply();
        entity.migration.id = userId;
        entity.migration.pass = userPassword;
        entity.log = createClientLog();
        return when(mApi.applyAccountMigration(getAppId(), getDevice(), entity))
                .then(new AsyncFilter<ParrotAccountMigrationApplyResponse, ParrotUserToken, ApiException>() {
                    @Override
                    public Async<ParrotUserToken, ApiException> filter(ParrotAccountMigrationApplyResponse response) {
                        try {
                            onCreateUserToken(response.user);
                        } catch (IOException e) {
                            return reject(new ApiException(ApiErrorCode.Status.SERVICE_ERROR, "io.exception", "localhost", e));
                        }
                        return resolve(response.user);
                    }
                });
    }

    /**
     * Runs the deprecated createUserMigration, so it needs a fresh token, and copies only the uid
     * from its response.
     */
    public Async<ParrotUserId, ApiException> getUserId() {
        return createUserMigration()
                .then(new AsyncFilter<ParrotUserMigrationCreateResponse, ParrotUserId, ApiException>() {
                    @Override
                    public Async<ParrotUserId, ApiException> filter(ParrotUserMigrationCreateResponse next) {
                        ParrotUserId result = new ParrotUserId();
                        result.uid = next.user.uid;
                        return resolve(result);
                    }
                });
    }

    /**
     * Clears memory only; the persisted device stays, so putDeviceOnMemory or the next onStart can
     * load it again.
     */
    protected void purgeDeviceFromMemory() {
        mDevice = null;
    }

    /**
     * Clears memory only; the persisted token stays, and isUserTokenCreated reports false until a
     * reload.
     */
    public void purgeUserTokenFromMemory() {
        mUserToken = null;
    }

    /**
     * Reloads through the full loadDevice search. If loading throws, mDevice keeps its previous
     * value, which is then returned.
     */
    protected ParrotDevice putDeviceOnMemory() {
        try {
            mDevice = loadDevice();
        } catch (IOException ignored) {
        }
        return mDevice;
    }
}
