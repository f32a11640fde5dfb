/*
 * Builds signed billing requests for the Parrot server and wraps each one as an ApiCall. Each of
 * the four methods fills a ParrotApiBody with a method name such as "purchase.googlePlay.register"
 * and the caller's data. It posts that body to the URL from newUri("device") with application-id,
 * device-id and signature headers. The methods differ only in the method string, the data type and
 * the class the success response is decoded to. ParrotFailureResponse is the failure type for all
 * four.
 */
package jp.co.cyberagent.base.parrot;

import jp.co.cyberagent.base.ParrotAbstractApi;
import jp.co.cyberagent.base.api.ApiCall;
import jp.co.cyberagent.base.dto.ParrotApiBody;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotFailureResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseCharge;
import jp.co.cyberagent.base.dto.ParrotPurchaseGet;
import jp.co.cyberagent.base.dto.ParrotPurchaseGetResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductList;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductListResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseRegister;
import jp.co.cyberagent.base.dto.ParrotPurchaseTransactionId;

public class ParrotApi extends ParrotAbstractApi {

    private static final String TAG = ParrotApi.class.getSimpleName();

    protected ParrotApi() {

    }

    /**
     * Returns a new instance on every call; the constructor is protected, so code in this package
     * goes through here.
     */
    static ParrotApi call() {
        return new ParrotApi();
    }

    ApiCall<ParrotPurchaseProductListResponse, ParrotFailureResponse> productsList(
            String appId, ParrotDevice device, ParrotPurchaseProductList data) {
        // The request setup is the same in all four methods, so a header or URL change must be
        // made in each of them.
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseProductList> body = new ParrotApiBody<>();
        body.method = "play.products.list";
        body.data = data;
        // The body is fully filled before provideSignature receives it, so the signature is
        // computed from the same method and data that newBody sends. device must be non-null
        // because device.id is read for the header.
        return newCall(newRequest(url)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", appId)
                .addHeader("x-parrot-device-id", device.id)
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotPurchaseProductListResponse.class, ParrotFailureResponse.class);
    }

    ApiCall<ParrotPurchaseTransactionId, ParrotFailureResponse> purchaseRegister(
            String appId, ParrotDevice device, ParrotPurchaseRegister data) {
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseRegister> body = new ParrotApiBody<>();
        body.method = "purchase.googlePlay.register";
        body.data = data;
        return newCall(newRequest(url)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", appId)
                .addHeader("x-parrot-device-id", device.id)
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotPurchaseTransactionId.class, ParrotFailureResponse.class);
    }

    ApiCall<ParrotPurchaseGetResponse, ParrotFailureResponse> purchaseGet(
            String appId, ParrotDevice device, ParrotPurchaseGet data) {
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseGet> body = new ParrotApiBody<>();
        body.method = "purchase.googlePlay.get";
        body.data = data;
        return newCall(newRequest(url)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", appId)
                .addHeader("x-parrot-device-id", device.id)
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                ParrotPurchaseGetResponse.class, ParrotFailureResponse.class);
    }

    /**
     * Uses Void as the success type, so a successful charge yields no result value, only success
     * or a ParrotFailureResponse.
     */
    ApiCall<Void, ParrotFailureResponse> purchaseCharge(
            String appId, ParrotDevice device, ParrotPurchaseCharge data) {
        String url = newUri("device").toString();
        ParrotApiBody<ParrotPurchaseCharge> body = new ParrotApiBody<>();
        body.method = "purchase.googlePlay.charge";
        body.data = data;
        return newCall(newRequest(url)
                .post(newBody(body))
                .addHeader("x-parrot-application-id", appId)
                .addHeader("x-parrot-device-id", device.id)
                .addHeader("x-parrot-signature", provideSignature(device, body)),
                Void.class, ParrotFailureResponse.class);
    }


}
