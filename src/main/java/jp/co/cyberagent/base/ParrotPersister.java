/*
 * Defines storage for a device record and a user token: saving and loading from internal and
 * external storage, copying external to internal, and migration from older storage layouts. Every
 * method except onCreate declares IOException, so callers must handle storage failures.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserToken;

public interface ParrotPersister {
  void onCreate(Context context, Base base);

  void saveDevice(ParrotDevice device) throws IOException;
  void saveDeviceToInternal(ParrotDevice device) throws IOException;

  ParrotDevice migrateDeviceFromOldParrot() throws IOException;
  ParrotDevice loadInternalDevice() throws IOException;

  /**
   * 古いバージョンで保存されていた ParrotDevice を移行するためのメソッド。
   *
   * @return 古い ParrotDevice
   */
  ParrotDevice migrateDeviceFromOldVersion() throws IOException;

  ParrotDevice loadExternalDevice() throws IOException;
  boolean copyFromExternalToInternal() throws IOException;

  ParrotUserToken loadUserToken() throws IOException;
  void saveUserToken(ParrotUserToken userToken) throws IOException;

  /**
   * Unlike the other migration methods, this one takes a ParrotDevice argument.
   */
  ParrotUserToken migrateTokenFromOldParrot(ParrotDevice device) throws IOException;

  ParrotUserToken migrateTokenFromOldVersion() throws IOException;
}
