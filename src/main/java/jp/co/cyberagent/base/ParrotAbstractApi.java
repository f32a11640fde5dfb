package jp.co.cyberagent.base;

import android.support.annotation.NonNull;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import jp.co.cyberagent.base.dto.Loggable;
import jp.co.cyberagent.base.dto.ParrotApiBody;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.util.BLog;
import jp.co.cyberagent.base.util.JsonUtil;

public abstract class ParrotAbstractApi extends BaseUrlApi {

  private static final String TAG = ParrotAbstractApi.class.getSimpleName();

  protected static final String HEADER_SIGNATURE = "x-parrot-signature";
  protected static final String HEADER_APP_ID = "x-parrot-application-id";
  protected static final String HEADER_DEVICE_ID = "x-parrot-device-id";

  @Override
  @NonNull
  protected String domainIdentifier() {
    return "api.service.example";
  }

  @Override
  @NonNull
  protected String baseUrl(@NonNull Base.Environment environment) {
    // The setting parrot.api.url, when given, takes the place of the hosts below.
    String url = System.getProperty("parrot.api.url");
    if (url != null) {
      return url;
    }
    if (environment == Base.Environment.PRODUCT) {
      url = "https://api.service.example/api/v1/";
    } else {
      url = "https://stg.api.service.example/api/v1/";
    }
    return url;
  }

  /**
   * Parrot API に投げる Request Body を生成する。
   *
   * @param body
   *
   * @return Parrot API への Request Body
   */
  @NonNull
  protected RequestBody newBody(@NonNull ParrotApiBody<?> body) {
    return RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                              JsonUtil.toJson(body));
  }

  /**
   * Parrot API の署名値生成メソッド.
   * <p/>
   * 署名値は以下を連結した文字列を HMAC-SHA256 でハッシュ化したものです。
   * <ul>
   * <li>ParrotDevice id</li>
   * <li>ParrotDevice token</li>
   * <li>request body</li>
   * </ul>
   *
   * @param device ParrotDevice
   * @param body   {@link ParrotApiBody}
   *
   * @return Parrot API における認証用文字列
   */
  protected String provideSignature(@NonNull ParrotDevice device,
                                    @NonNull ParrotApiBody<? extends Loggable> body) {
    // Signing input is id, then token, then the body's JSON, concatenated with no separator. The
    // same string is used as both the HMAC key and the message.
    String stringToSign =
      device.id
      + device.token
      + JsonUtil.toJson(body);
    String signature = Util.hmacSHA256hash(stringToSign, stringToSign);
    // This writes the signature to the verbose log.
    BLog.v(TAG, "hashedSignature: %s", signature);

    return signature;
  }

  // deviceId、userToken、リクエストボディを連結して署名値を生成する
  protected String provideSignature(@NonNull String deviceId,
                                    String userToken,
                                    @NonNull ParrotApiBody<? extends Loggable> body) {
    String stringToSign =
      deviceId
      + userToken
      + JsonUtil.toJson(body);
    return Util.hmacSHA256hash(stringToSign, stringToSign);
  }
}
