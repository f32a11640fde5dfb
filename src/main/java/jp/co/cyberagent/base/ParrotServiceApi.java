/*
 * Builds the client-side calls for a remote device, application, migration and device-connect
 * service, with one package-private method per remote operation. Each method wraps its payload in
 * a ParrotApiBody tagged with an operation string and posts it to a URI from the inherited newUri.
 * It then adds identifying headers and hands the request, together with a success class and a
 * failure class, to the inherited newCall. registerDevice needs no ParrotDevice, while every other
 * method requires one, whose id and signature go into the headers. The class holds no state of its
 * own; the helpers it relies on are inherited from ParrotAbstractApi.
 */
package jp.co.cyberagent.base;

import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAccountMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApply;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotAmebaMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotApiBody;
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
import jp.co.cyberagent.base.dto.ParrotFailureResponse;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGoogleMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApply;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCheck;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotGooglePlayMigrationRemove;
import jp.co.cyberagent.base.dto.ParrotMigrationApply;
import jp.co.cyberagent.base.dto.ParrotMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotRegisterResponse;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApply;
import jp.co.cyberagent.base.dto.ParrotUserMigrationApplyResponse;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreate;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;

/**
 * Every operation method follows the same template: build the URL, create the body, set its method
 * string and data, then build the request with its headers. A new operation copies that template
 * with a new method string and new DTO types, keeps the header set, and passes the same populated
 * body object to both newBody and provideSignature.
 */
public class ParrotServiceApi extends ParrotAbstractApi {

  /**
   * Protected and empty, so instances come only from subclasses or classes in this package; any
   * setup is left to ParrotAbstractApi.
   */
  protected ParrotServiceApi() {}

  /**
   * Registers a device under the given application. It takes no ParrotDevice, so the request
   * carries only the application-id header, with no device id and no signature. It posts to the
   * "register" path instead of "device", and its result is a ParrotRegisterResponse on success or
   * a ParrotFailureResponse on failure.
   */
  ApiCall<ParrotRegisterResponse,ParrotFailureResponse> registerDevice(String applicationId, ParrotDeviceRegister data) {
    // newUri takes a path segment; "register" is used only by this method, and every other
    // operation passes "device".
    final String url = newUri("register").toString();
    final ParrotApiBody<ParrotDeviceRegister> body = new ParrotApiBody<>();
    // Most operations share one URL, so this string, not the path, names the operation for the
    // server. It must match the server's operation name exactly.
    body.method = "device.register";
    body.data = data;
    // applicationId passes through toHeaderValue before becoming a header; how a null or unusual
    // value is handled is up to that inherited helper.
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId)),
      ParrotRegisterResponse.class,
      ParrotFailureResponse.class
    );
  }

  /**
   * Sends "device.update" and expects no success payload: Void.class gives newCall no type to
   * decode on success, while a failure still maps to ParrotFailureResponse. It is the first of the
   * signed operations, all of which post to the "device" path.
   */
  ApiCall<Void,ParrotFailureResponse> updateDevice(String applicationId, ParrotDevice device, ParrotDeviceUpdate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceUpdate> body = new ParrotApiBody<>();
    body.method = "device.update";
    body.data = data;
    // body.method and body.data are set above, before newBody and provideSignature both receive
    // the same body object, so the signature is made from the fully populated body that is posted.
    // Changing body after this point would send content the signature was not computed from.
    // device.id is read while the headers are built, so a null device throws NullPointerException
    // here, after the URL and body exist but before newCall runs.
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      Void.class,
      ParrotFailureResponse.class
    );
  }

  /**
   * Sends "application.create", signed with the device; a successful reply decodes into
   * ParrotApplicationCreateResponse.
   */
  ApiCall<ParrotApplicationCreateResponse,ParrotFailureResponse> createApplication(String applicationId, ParrotDevice device, ParrotApplicationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotApplicationCreate> body = new ParrotApiBody<>();
    body.method = "application.create";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      ParrotApplicationCreateResponse.class,
      ParrotFailureResponse.class
    );
  }

  /**
   * Sends "application.check". Like updateDevice it returns Void on success, so the caller learns
   * the outcome only from whether the call succeeds or yields a ParrotFailureResponse.
   */
  ApiCall<Void,ParrotFailureResponse> checkApplication(String applicationId, ParrotDevice device, ParrotApplicationCheck data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotApplicationCheck> body = new ParrotApiBody<>();
    body.method = "application.check";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      Void.class,
      ParrotFailureResponse.class
    );
  }

  /**
   * Sends "application.reset" and decodes ParrotApplicationResetResponse, with the same three
   * headers as every other device-path call.
   */
  ApiCall<ParrotApplicationResetResponse,ParrotFailureResponse> resetApplication(String applicationId, ParrotDevice device, ParrotApplicationReset data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotApplicationReset> body = new ParrotApiBody<>();
    body.method = "application.reset";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      ParrotApplicationResetResponse.class,
      ParrotFailureResponse.class
    );
  }

  /**
   * Sends "migration.create", the generic migration create step. Unlike the provider-specific
   * create methods below, it has a typed response, ParrotMigrationCreateResponse.
   */
  ApiCall<ParrotMigrationCreateResponse,ParrotFailureResponse> createMigration(String applicationId, ParrotDevice device, ParrotMigrationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotMigrationCreate> body = new ParrotApiBody<>();
    body.method = "migration.create";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      ParrotMigrationCreateResponse.class,
      ParrotFailureResponse.class
    );
  }

  /**
   * Counterpart of createMigration in the generic migration flow, decoding
   * ParrotMigrationApplyResponse.
   */
  ApiCall<ParrotMigrationApplyResponse,ParrotFailureResponse> applyMigration(String applicationId, ParrotDevice device, ParrotMigrationApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotMigrationApply> body = new ParrotApiBody<>();
    // The apply methods send a ".setting" operation name, not ".apply", so searching for the
    // server operation name will not find the Java method name.
    body.method = "migration.setting";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      ParrotMigrationApplyResponse.class,
      ParrotFailureResponse.class
    );
  }

  @Deprecated
  ApiCall<ParrotUserMigrationCreateResponse,ParrotFailureResponse> createUserMigration(String applicationId, ParrotDevice device, ParrotUserMigrationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotUserMigrationCreate> body = new ParrotApiBody<>();
    body.method = "migration.user.create";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      ParrotUserMigrationCreateResponse.class,
      ParrotFailureResponse.class
    );
  }

  @Deprecated
  ApiCall<ParrotUserMigrationApplyResponse,ParrotFailureResponse> applyUserMigration(String applicationId, ParrotDevice device, ParrotUserMigrationApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotUserMigrationApply> body = new ParrotApiBody<>();
    body.method = "migration.user.setting";
    body.data = data;
    return newCall(newRequest(url)
      .post(newBody(body))
      .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
      .addHeader("x-parrot-device-id", toHeaderValue(device.id))
      .addHeader("x-parrot-signature", provideSignature(device, body)),
      ParrotUserMigrationApplyResponse.class,
      ParrotFailureResponse.class
     );
  }

  /**
   * Create step of the "migration.ameba" pair. It returns Void on success, so unlike
   * createMigration there is no create response for the caller to read; success means only that no
   * ParrotFailureResponse came back.
   */
  ApiCall<Void,ParrotFailureResponse> createAmebaMigration(String applicationId, ParrotDevice device, ParrotAmebaMigrationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotAmebaMigrationCreate> body = new ParrotApiBody<>();
    body.method = "migration.ameba.create";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Apply step of the same pair, sent as "migration.ameba.setting" and decoded into
   * ParrotAmebaMigrationApplyResponse.
   */
  ApiCall<ParrotAmebaMigrationApplyResponse,ParrotFailureResponse> applyAmebaMigration(String applicationId, ParrotDevice device, ParrotAmebaMigrationApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotAmebaMigrationApply> body = new ParrotApiBody<>();
    body.method = "migration.ameba.setting";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotAmebaMigrationApplyResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Create step of the "migration.google" pair, with the same Void-on-success shape as the other
   * provider-specific create methods.
   */
  ApiCall<Void,ParrotFailureResponse> createGoogleMigration(String applicationId, ParrotDevice device, ParrotGoogleMigrationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotGoogleMigrationCreate> body = new ParrotApiBody<>();
    body.method = "migration.google.create";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Apply step of the "migration.google" pair, sent as "migration.google.setting" and returning
   * ParrotGoogleMigrationApplyResponse.
   */
  ApiCall<ParrotGoogleMigrationApplyResponse,ParrotFailureResponse> applyGoogleMigration(String applicationId, ParrotDevice device, ParrotGoogleMigrationApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotGoogleMigrationApply> body = new ParrotApiBody<>();
    body.method = "migration.google.setting";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotGoogleMigrationApplyResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * First of the "migration.googlePlay" operations (create, apply, check and remove), which all
   * share the "device" path and signed headers; this create step returns Void.
   */
  ApiCall<Void,ParrotFailureResponse> createGooglePlayMigration(String applicationId, ParrotDevice device, ParrotGooglePlayMigrationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotGooglePlayMigrationCreate> body = new ParrotApiBody<>();
    body.method = "migration.googlePlay.create";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Apply step for the googlePlay group, sent as "migration.googlePlay.setting" and decoded into
   * ParrotGooglePlayMigrationApplyResponse.
   */
  ApiCall<ParrotGooglePlayMigrationApplyResponse, ParrotFailureResponse> applyGooglePlayMigration(String applicationId, ParrotDevice device, ParrotGooglePlayMigrationApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotGooglePlayMigrationApply> body = new ParrotApiBody<>();
    body.method = "migration.googlePlay.setting";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotGooglePlayMigrationApplyResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * The Java name says check, but the operation string below is "migration.googlePlay.get". The
   * success type is Void, so the caller gets no typed result, only success or a
   * ParrotFailureResponse.
   */
  ApiCall<Void,ParrotFailureResponse> checkGooglePlayMigration(String applicationId, ParrotDevice device, ParrotGooglePlayMigrationCheck data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotGooglePlayMigrationCheck> body = new ParrotApiBody<>();
    // The server operation name here is "get", not "check", unlike checkApplication and
    // checkDeviceConnect; keep the string as it is when renaming the Java method.
    body.method = "migration.googlePlay.get";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Sends "migration.googlePlay.remove" with a ParrotGooglePlayMigrationRemove payload; success
   * returns Void.
   */
  ApiCall<Void,ParrotFailureResponse> removeGooglePlayMigration(String applicationId, ParrotDevice device, ParrotGooglePlayMigrationRemove data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotGooglePlayMigrationRemove> body = new ParrotApiBody<>();
    body.method = "migration.googlePlay.remove";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Create step of the "migration.account" pair; like the other provider-specific create methods
   * it returns Void on success.
   */
  ApiCall<Void,ParrotFailureResponse> createAccountMigration(String applicationId, ParrotDevice device, ParrotAccountMigrationCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotAccountMigrationCreate> body = new ParrotApiBody<>();
    body.method = "migration.account.create";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Apply step of the account pair, sent as "migration.account.setting" and decoded into
   * ParrotAccountMigrationApplyResponse.
   */
  ApiCall<ParrotAccountMigrationApplyResponse, ParrotFailureResponse> applyAccountMigration(String applicationId, ParrotDevice device, ParrotAccountMigrationApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotAccountMigrationApply> body = new ParrotApiBody<>();
    body.method = "migration.account.setting";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotAccountMigrationApplyResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Start of the device-connect group: create, add, check, apply (sent as
   * "device.connect.setting"), remove and switch. All share the "device" path and signed headers.
   * This create step decodes ParrotDeviceConnectCreateResponse.
   */
  ApiCall<ParrotDeviceConnectCreateResponse, ParrotFailureResponse> createDeviceConnect(String applicationId, ParrotDevice device, ParrotDeviceConnectCreate data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceConnectCreate> body = new ParrotApiBody<>();
    body.method = "device.connect.create";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotDeviceConnectCreateResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Sends "device.connect.add" and decodes ParrotDeviceConnectAddResponse. Like every signed call,
   * it reads device.id while building the headers.
   */
  ApiCall<ParrotDeviceConnectAddResponse, ParrotFailureResponse> addDeviceConnect(String applicationId, ParrotDevice device, ParrotDeviceConnectAdd data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceConnectAdd> body = new ParrotApiBody<>();
    body.method = "device.connect.add";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotDeviceConnectAddResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Sends "device.connect.check" and returns Void, so the outcome is known only from success or
   * failure, as with the other check-named calls.
   */
  ApiCall<Void,ParrotFailureResponse> checkDeviceConnect(String applicationId, ParrotDevice device, ParrotDeviceConnectCheck data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceConnectCheck> body = new ParrotApiBody<>();
    body.method = "device.connect.check";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Sends "device.connect.setting", the naming used by all apply methods, and decodes
   * ParrotDeviceConnectApplyResponse.
   */
  ApiCall<ParrotDeviceConnectApplyResponse,ParrotFailureResponse> applyDeviceConnect(String applicationId, ParrotDevice device, ParrotDeviceConnectApply data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceConnectApply> body = new ParrotApiBody<>();
    body.method = "device.connect.setting";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotDeviceConnectApplyResponse.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Sends "device.connect.remove" with a ParrotDeviceConnectRemove payload; success returns Void.
   */
  ApiCall<Void,ParrotFailureResponse> removeDeviceConnect(String applicationId, ParrotDevice device, ParrotDeviceConnectRemove data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceConnectRemove> body = new ParrotApiBody<>();
    body.method = "device.connect.remove";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        Void.class,
        ParrotFailureResponse.class
    );
  }

  /**
   * Sends "device.connect.switch". The request type is ParrotDeviceConnectSwitch, but the success
   * type is ParrotSwitchConnectApplyResponse, whose name follows neither the request name nor the
   * pattern of the other response classes, so check both types when changing this call.
   */
  ApiCall<ParrotSwitchConnectApplyResponse,ParrotFailureResponse> switchDeviceConnect(String applicationId, ParrotDevice device, ParrotDeviceConnectSwitch data) {
    final String url = newUri("device").toString();
    final ParrotApiBody<ParrotDeviceConnectSwitch> body = new ParrotApiBody<>();
    body.method = "device.connect.switch";
    body.data = data;
    return newCall(newRequest(url)
        .post(newBody(body))
        .addHeader("x-parrot-application-id", toHeaderValue(applicationId))
        .addHeader("x-parrot-device-id", toHeaderValue(device.id))
        .addHeader("x-parrot-signature", provideSignature(device, body)),
        ParrotSwitchConnectApplyResponse.class,
        ParrotFailureResponse.class
    );
  }

}
