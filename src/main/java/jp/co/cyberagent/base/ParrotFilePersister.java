/*
 * Keeps a device record and a user token as encrypted JSON files, and migrates both from two older
 * file layouts. Device data goes to internal storage and also to a fixed external directory, but
 * the external write happens only when external storage is writable and the write permission is
 * granted. The token stays internal. onCreate must run first because it supplies the Context and
 * the environment that decides every file name. In STAGING, every name differs from the names used
 * in other environments.
 */
package jp.co.cyberagent.base;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

class ParrotFilePersister implements ParrotPersister {
    private static final String TAG = ParrotFilePersister.class.getSimpleName();

    /**
     * Goes into token-related names so that each key gets its own token file; device file names
     * leave it out and are shared across keys.
     */
    private final String keyPrefix;

    Context context;
    /**
     * Null until onCreate runs; any value other than STAGING gives the unprefixed file names.
     */
    private Base.Environment environment;

    ParrotFilePersister(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    /**
     * Must be called before any save, load or migrate method, since each of them relies on the
     * Context or environment captured here.
     */
    @Override
    public void onCreate(Context context, Base base) {
        this.context = context;
        this.environment = base.getEnvironment();
    }

    /**
     * The external write is best effort, and a failure there is only logged. The internal write
     * always follows, and its IOException reaches the caller.
     */
    @Override
    public void saveDevice(ParrotDevice device) throws IOException {
        String fileName = getDeviceFileName();
        String contents = Util.encrypt(JsonUtil.toJson(device));

        if (Util.isExternalStorageWritable() && Util.isWriteExternalStoragePermission(context)) {
            try {
                ParrotFilePersister.writeToParrotDir(fileName, contents);
            } catch (IOException e) {
                BLog.d(TAG, "write external error.");
            }
        }

        Util.writeToInternal(context, fileName, contents);
    }

    /**
     * Used by migrateDeviceFromOldParrot when an external copy already exists, so that copy is not
     * rewritten.
     */
    @Override
    public void saveDeviceToInternal(ParrotDevice device) throws IOException {
        String fileName = getDeviceFileName();
        String contents = Util.encrypt(JsonUtil.toJson(device));

        Util.writeToInternal(context, fileName, contents);
    }

    @Override
    public void saveUserToken(ParrotUserToken token) throws IOException {
        String fileName = getTokenFileName();
        String contents = Util.encrypt(JsonUtil.toJson(token));

        Util.writeToInternal(context, fileName, contents);
    }

    /**
     * Reads only the external directory. Returns null when external storage is not writable;
     * otherwise returns what parseDevice yields, which includes null for empty or unparsable
     * content.
     */
    @Override
    public ParrotDevice loadExternalDevice() throws IOException {
        String deviceFileName = getDeviceFileName();
        if (Util.isExternalStorageWritable()) {
            String encrypted = ParrotFilePersister.readFromParrotDir(deviceFileName);
            return parseDevice(encrypted);
        }
        return null;
    }

    @Override
    public ParrotDevice loadInternalDevice() throws IOException {
        String deviceFileName = getDeviceFileName();
        String encrypted = Util.readFromInternal(context, deviceFileName);
        return parseDevice(encrypted);
    }

    /**
     * An empty decrypted text or a JSON parse error gives null rather than an exception. An
     * IOException from reading the file is not caught here.
     */
    @Override
    public ParrotUserToken loadUserToken() throws IOException {
        String tokenFileName = getTokenFileName();
        String contents = Util.decrypt(Util.readFromInternal(context, tokenFileName));

        if (TextUtils.isEmpty(contents)) {
            return null;
        }

        try {
            return JsonUtil.toObject(contents, ParrotUserToken.class);
        } catch (IOException e) {
            BLog.w(TAG, e);
        }
        return null;
    }

    /**
     * Moves a token from the old JSON file name into the current encrypted token file; for
     * example, keyPrefix app in STAGING looks for stg_app_user_token.json. The old file is deleted
     * after the read even when nothing was parsed, so the migration is tried only once.
     */
    @Override
    public ParrotUserToken migrateTokenFromOldVersion() throws IOException {
        String deprecatedName = applyEnvPrefix(prefixWithKey("user_token.json"));
        File file = context.getFileStreamPath(deprecatedName);
        ParrotUserToken userToken = null;

        if (file.exists()) {
            userToken = Util.readFromInternal(context, deprecatedName, ParrotUserToken.class);
            if (userToken != null) {
                saveUserToken(userToken);
            }
            file.delete();
        }
        return userToken;
    }

    /**
     * Looks for a plain device.json in the external directory when external storage is writable,
     * and in the internal files directory otherwise. Any device found is re-saved through
     * saveDevice, and the old file is then deleted.
     */
    @Override
    public ParrotDevice migrateDeviceFromOldVersion() throws IOException {
        String path = Util.isExternalStorageWritable() ? getParrotDir() : context.getFilesDir().getAbsolutePath();
        File file = new File(path, applyEnvPrefix("device.json"));
        ParrotDevice device = null;

        if (file.exists()) {
            device = Util.readFromFile(file, ParrotDevice.class);
            if (device != null) {
                saveDevice(device);
            }
            file.delete();
        }
        return device;
    }

    /**
     * Passes the device id to CipherHelper.decryptBytes to recover the token, so a device is
     * required. A null device, a missing or unreadable file, or a failed decryption gives null,
     * and nothing is saved in those cases.
     */
    @Override
    public ParrotUserToken migrateTokenFromOldParrot(ParrotDevice device) throws IOException {
        ParrotUserToken userToken = null;
        if (device != null) {
            // 保存先ファイル名は [user_token{keyPrefix}] とする（区切りの "_" は無い）。
            File keychainFile = findKeychainFile("user_token" + keyPrefix);
            if (keychainFile != null) {
                byte[] contentBytes = Util.readRawFromFile(keychainFile);
                if (contentBytes != null) {
                    try {
                        String accessToken = CipherHelper.decryptBytes(CipherHelper.getAlgorithm(),
                                device.id, contentBytes);
                        userToken = new ParrotUserToken();
                        userToken.token = accessToken;
                        saveUserToken(userToken);
                    } catch (CipherHelper.CryptoException e) {
                        BLog.w(TAG, e);
                    }
                }
            }
        }
        return userToken;
    }

    /**
     * Rebuilds a device from two older keychain files. The device_id file holds the id as text,
     * and the device_token file holds the token encrypted with that id. A missing file, unreadable
     * content or failed decryption returns null.
     */
    @Override
    public ParrotDevice migrateDeviceFromOldParrot() throws IOException {
        File deviceIdFile = findKeychainFile("device_id");
        if (deviceIdFile == null) {
            return null;
        }
        File deviceTokenFile = findKeychainFile("device_token");
        if (deviceTokenFile == null) {
            return null;
        }

        String deviceId = Util.readFromFile(deviceIdFile);
        byte[] contentBytes = Util.readRawFromFile(deviceTokenFile);
        if (deviceId == null || contentBytes == null) {
            return null;
        }

        String deviceToken = null;
        try {
            deviceToken = CipherHelper.decryptBytes(CipherHelper.getAlgorithm(),
                    deviceId, contentBytes);
        } catch (CipherHelper.CryptoException e) {
            BLog.w(TAG, e);
        }

        if (deviceToken == null) {
            return null;
        }

        ParrotDevice device = new ParrotDevice();
        device.id = deviceId;
        device.token = deviceToken;

        // 保存
        // A missing external copy counts as none, as in ParrotBase.loadDevice.
        ParrotDevice externalDevice = null;
        try {
            externalDevice = loadExternalDevice();
        } catch (FileNotFoundException e) {
            BLog.d(TAG, e);
        }
        // With no external copy, the device is written to both places; otherwise it is written
        // only internally, so an existing external record is not overwritten.
        if (externalDevice == null) {
            saveDevice(device);
        } else {
            saveDeviceToInternal(device);
        }
        return device;
    }

    /**
     * The external keychain directory is searched first, and the internal app_root/keychain
     * directory only if nothing matched there, so an external match wins when both exist.
     */
    private File findKeychainFile(final String prefix) {
        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        externalDir += "/Android/data/AmebaNativeCore/keychain/";
        File file = findFileIn(externalDir, prefix);
        if (file == null) {
            String internalDir = context.getFilesDir().getAbsolutePath() + "/app_root/keychain/";
            file = findFileIn(internalDir, prefix);
            if (file == null) {
                // どこにも無い
                return null;
            }
        }

        return file;
    }

    private File findFileIn(String dirPath, final String prefix) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // In STAGING the base name must be followed by one of four environment suffixes,
                // for example device_idstg.dat. Other environments accept only the exact name,
                // such as device_id.dat.
                if (Base.Environment.STAGING == environment) {
                    return filename.matches(prefix + "(dev|develop|stg|staging)\\.dat");
                }
                return filename.equals(prefix + ".dat");
            }
        });

        if (files == null || files.length <= 0) {
            return null;
        }

        return files[0];
    }

    /**
     * Copies the external device file into internal storage still encrypted, without parsing it.
     * Returns true only when non-empty text was read.
     */
    @Override
    public boolean copyFromExternalToInternal() throws IOException {
        String deviceFileName = getDeviceFileName();

        if (Util.isExternalStorageWritable()) {
            String encrypted = ParrotFilePersister.readFromParrotDir(deviceFileName);
            if (!TextUtils.isEmpty(encrypted)) {
                Util.writeToInternal(context, deviceFileName, encrypted);
                return true;
            }
        }
        return false;
    }

    private static String getParrotDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/jp.co.cyberagent.base/files/.parrot/";
    }

    /**
     * If creating the directory fails, writeToFile is skipped and false is returned.
     */
    private static boolean writeToParrotDir(String name, String content) throws IOException {
        // external
        String path = getParrotDir();
        File file = new File(path, name);

        // ディレクトリを作成してから書き込む
        return Util.makeDirectory(path) && Util.writeToFile(file, content);
    }

    private static String readFromParrotDir(String name) throws IOException {
        // external
        String path = getParrotDir();
        File file = new File(path, name);

        return Util.readFromFile(file);
    }

    /**
     * Leaves out keyPrefix: this gives stg_di in STAGING and di otherwise.
     */
    private String getDeviceFileName() {
        return applyEnvPrefix("di");
    }

    /**
     * For keyPrefix app this is app_ut, or stg_app_ut in STAGING.
     */
    private String getTokenFileName() {
        return applyEnvPrefix(prefixWithKey("ut"));
    }

    private String applyEnvPrefix(String name) {
        StringBuilder sb = new StringBuilder();
        if (Base.Environment.STAGING == environment) {
            sb.append("stg_");
        }
        return sb.append(name).toString();
    }

    private String prefixWithKey(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(keyPrefix);
        sb.append('_');
        sb.append(name);
        return sb.toString();
    }

    /**
     * Shared by both device loaders: it decrypts, then parses JSON. Empty decrypted text or a
     * parse error gives null.
     */
    private ParrotDevice parseDevice(String encrypted) {
        String contents = Util.decrypt(encrypted);
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        try {
            return JsonUtil.toObject(contents, ParrotDevice.class);
        } catch (IOException e) {
            BLog.w(TAG, e);
        }
        return null;
    }
}
