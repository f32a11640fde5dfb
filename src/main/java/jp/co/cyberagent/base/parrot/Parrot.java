/*
 * Runs in-app billing as a Base plugin: it pairs the Parrot server's product definitions, purchase
 * registration and charge APIs with Google Play purchases made through ParrotIABilling. Base calls
 * onStart to create the billing helper and the Mine logger. The caller then runs setup,
 * getProducts, purchase (with handleActivityResult forwarding the Play result) and consume, in
 * that order. getProducts fills mParrotProductMap, and purchase and consume check that map.
 * Recovery lists Play purchases that were never consumed, asks Parrot for each one's state, and
 * then consumes it on Play, or charges it on Parrot and consumes it. Each purchase, consumption
 * and recovery outcome is sent as a Mine system log.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.ParrotBase;
import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.async.Tuple2;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseCharge;
import jp.co.cyberagent.base.dto.ParrotPurchaseGet;
import jp.co.cyberagent.base.dto.ParrotPurchaseGetResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductList;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductListResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotPurchaseRegister;
import jp.co.cyberagent.base.dto.ParrotPurchaseTransactionId;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.parrot.util.Inventory;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.parrot.util.SkuDetails;
import jp.co.cyberagent.base.util.BLog;

/**
 * Parrot billing plugin for Base SDK.
 */
public class Parrot extends ParrotBase {

  /**
   * Log tag passed to every BLog call in this class.
   */
  private static final String TAG = Parrot.class.getSimpleName();

  // インスタンス
  private ParrotIABilling mBilling;
  /**
   * Created in onStart and used only to send system logs. Success and failure paths all fire those
   * logs without waiting on them.
   */
  private Mine mMine;

  // 商品情報
  private final Map<String, ParrotProduct> mParrotProductMap = new HashMap<>();

  /** コンストラクタ */
  protected Parrot(final String applicationId) {
    // Passes null and false for the extra ParrotBase arguments, so old-Parrot migration and
    // skipping the initial device check are both off.
    super(applicationId, null, false, false);
  }

  /**
   * Same as the single-argument constructor, but lets the caller turn on migration of old Parrot
   * purchase data.
   */
  protected Parrot(final String applicationId, final boolean enabledOldParrotMigration) {
    super(applicationId, null, enabledOldParrotMigration, false);
  }

  /**
   * Lets the caller set both the migration flag and whether ParrotBase skips its initial device
   * check.
   */
  protected Parrot(final String applicationId, final boolean enabledOldParrotMigration, boolean isSkipInitialCheckDevice) {
    super(applicationId, null, enabledOldParrotMigration, isSkipInitialCheckDevice);
  }

  /**
   * Parrotを生成します
   *
   * @param applicationId Application ID
   * @return Parrot instance.
   */
  @NonNull
  public static Parrot create(final String applicationId) {
    // Only builds the object. It has no billing helper until Base calls onStart.
    return new Parrot(applicationId);
  }

  /**
   * Parrotを生成します
   *
   * @param applicationId Application Id
   * @param enabledOldParrotMigration 旧Parrotの申請課金情報を引き継ぐか
   *
   * @see #create(String)
   */
  @NonNull
  public static Parrot create(@NonNull final String applicationId, boolean enabledOldParrotMigration) {
    return new Parrot(applicationId, enabledOldParrotMigration);
  }

  /**
   * Parrotを生成します
   *
   * @param applicationId Application Id
   * @param enabledOldParrotMigration 旧Parrotの申請課金情報を引き継ぐか
   *
   * @see #create(String)
   */
  @NonNull
  public static Parrot create(@NonNull final String applicationId, boolean enabledOldParrotMigration, boolean isSkipInitialCheckDevice) {
    return new Parrot(applicationId, enabledOldParrotMigration, isSkipInitialCheckDevice);
  }

  /**
   * Baseから生成済の{@code Parrot}インスタンスを取得します。
   * {@link #create(String)}もしくは
   * {@link #create(String, boolean)}等で生成したインスタンスが対象となります。
   *
   * @return {@link Parrot}インスタンス
   */
  @NonNull
  public static Parrot to() {
    // Looks up the instance Base already holds by class, so this only works after one of the
    // create methods has been registered with Base.
    return getPlugin(Parrot.class);
  }

  /**
   * 開始処理
   *
   * @param context 起動元Context
   * @param base    Base instance
   */
  @NonNull
  @Override
  protected Async<Void, AsyncException> onStart(final Context context, final Base base) {
    // 内部インスタンスの生成
    mBilling = ParrotIABilling.create();
    // Both helpers are assigned before the superclass start runs, so they are in place by the time
    // ParrotBase's start work is chained.
    mMine = Mine.to();
    return super.onStart(context, base);
  }

  /**
   * セットアップ処理を実行
   *
   * @return {@link Async}
   */
  public Async<Boolean, ApiException> setup(final Activity activity, final String baseKey) {
    // mBilling stays null until onStart has run. Calling setup before Base has started the plugin
    // therefore rejects with billing.object.empty rather than failing later.
    if (mBilling == null) {
      return rejectOnBillingObjectEmpty();
    } else if (activity == null || TextUtils.isEmpty(baseKey)) {
      return rejectOnEmptyRequiredArgument();
    }
    // The boolean from billing setup is ignored. The chain moves straight into recoverPurchase, so
    // setup resolves with recovery's result, and a failed recovery makes setup reject.
    return mBilling.setup(activity, baseKey)
        .then(new AsyncFilter<Boolean, Boolean, ApiException>() {
          @Override
          public Async<Boolean, ApiException> filter(Boolean result) {
            return recoverPurchase();
          }
        });
  }

  /**
   * Same checks and billing setup as setup, but it ends in recoverGamePurchase. Pending Play
   * purchases are handed back to the caller instead of being consumed here.
   */
  public Async<List<ParrotPurchaseRecovery>, ApiException> setupGame(final Activity activity, final String baseKey) {
    if (mBilling == null) {
      return rejectOnBillingObjectEmpty();
    } else if (activity == null || TextUtils.isEmpty(baseKey)) {
      return rejectOnEmptyRequiredArgument();
    }
    return mBilling.setup(activity, baseKey)
            .then(new AsyncFilter<Boolean, List<ParrotPurchaseRecovery>, ApiException>() {
              @Override
              public Async<List<ParrotPurchaseRecovery>, ApiException> filter(Boolean result) {
                return recoverGamePurchase();
              }
            });
  }

  /**
   * 必須引数が未入力の場合に返す{@link Async}
   *
   * @param <T> 入力データ型
   * @return reject {@link Async}
   */
  @NonNull
  private <T> Async<T, ApiException> rejectOnEmptyRequiredArgument() {
    // Local argument errors use status 400 with "localhost" as the domain, the same shape as the
    // other locally built rejections.
    return Async.reject(new ApiException(400, "required.argument.empty", "localhost"));
  }

  /**
   * 決済に必要なBillingオブジェクトがnullの場合の{@link Async}
   *
   * @param <T> 入力データ型
   * @return reject {@link Async}
   */
  @NonNull
  private <T> Async<T, ApiException> rejectOnBillingObjectEmpty() {
    return Async.reject(new ApiException(400, "billing.object.empty", "localhost"));
  }

  /**
   * ゲーム商品一覧を取得
   */
  public Async<List<ParrotProduct>, ApiException> getGameProducts() {
    // Same as getProducts; it shares its validation and its refresh of the product map.
    return getProducts();
  }

  /**
   * 商品リストを取得
   *
   * @return 商品ID順の商品一覧 {@link Async}
   */
  public Async<List<ParrotProduct>, ApiException> getProducts() {
    // Requires a completed billing setup. Otherwise it rejects with the 401
    // billing.setup.incomplete error before any network call.
    if (!mBilling.isSetup()) {
      return rejectOnSetupIncomplete();
    }

    // Local to this call. It carries the server's product definitions from the inventory step to
    // the merge step, which only receives the Inventory.
    final Map<String, ParrotPurchaseProduct> parrotItemMap = new HashMap<>();

    // Steps in order: get a user token, fetch server products, check they are not empty, query
    // Play for those SKUs, merge, cache, sort.
    return getFreshUserToken()
        .then(new AsyncFilter<ParrotUserToken, ParrotPurchaseProductListResponse, ApiException>() {
          @Override
          public Async<ParrotPurchaseProductListResponse, ApiException> filter(ParrotUserToken userToken) {
            final ParrotPurchaseProductList dto = new ParrotPurchaseProductList();
            dto.user.token = userToken.token;
            // 商品一覧取得
            return ApiAsync.when(ParrotApi.call().productsList(getAppId(), getDevice(), dto));
          }
        })
        .then(new Filter<ParrotPurchaseProductListResponse, Map<String, ParrotPurchaseProduct>>() {
          @Override
          public Map<String, ParrotPurchaseProduct> filter(ParrotPurchaseProductListResponse result) {
            BLog.d(TAG, "ParrotApi#productsList result=%s", result);
            // The server response is used as a map keyed by product id and exposed to later steps
            // as a read-only view.
            return Collections.unmodifiableMap(result);
          }
        })
        .then(new AsyncFilter<Map<String, ParrotPurchaseProduct>, Inventory, ApiException>() {
          @Override
          public Async<Inventory, ApiException> filter(Map<String, ParrotPurchaseProduct> productMap) {
            final Async<Inventory, ApiException> result;
            // A null or empty product list rejects with response.body.empty, so Play is never
            // queried when the server defines no products.
            if (productMap == null || productMap.isEmpty()) {
              result = Async.reject(new ApiException(400, "response.body.empty", "localhost"));
            } else {
              parrotItemMap.clear();
              parrotItemMap.putAll(productMap);
              // Asks Play only about the SKUs the server returned, not about every product in the
              // app.
              result = mBilling.queryInventory(new ArrayList<>(productMap.keySet()));
            }
            return result;
          }
        })
        .then(new Filter<Inventory, List<ParrotProduct>>() {
          @Override
          public List<ParrotProduct> filter(Inventory inv) {

            // Keeps only server products that Play returned SkuDetails for. For example, if the
            // server returns "a" and "b" but Play only knows "a", the result holds just "a".
            Map<String, ParrotProduct> map = convertProductMap(parrotItemMap, inv);
            // 閲覧用のマップに商品情報を登録
            mParrotProductMap.clear();
            mParrotProductMap.putAll(map);

            final ArrayList<ParrotProduct> parrotProducts = new ArrayList<>(mParrotProductMap.values());
            // Sorts by productId using plain String order, so "item10" comes before "item2".
            Collections.sort(parrotProducts, new Comparator<ParrotProduct>() {
              @Override
              public int compare(ParrotProduct lhs, ParrotProduct rhs) {
                return lhs.productId.compareTo(rhs.productId);
              }
            });

            return parrotProducts;
          }
        });
  }

  /**
   * 購入を復旧する
   *
   * @return 復旧処理の結果 {@link Async}
   */
  public Async<Boolean, ApiException> recoverPurchase() {
    final Async<Boolean, ApiException> result;
    // Checks run in order: user token first, then billing setup. Only when both pass is any
    // network work started.
    if (!isUserTokenCreated()) {
      result = rejectOnEmptyUserToken();
    } else if (!mBilling.isSetup()) {
      result = rejectOnSetupIncomplete();
    } else {
      result = getFreshUserToken()
          .then(new AsyncFilter<ParrotUserToken, Tuple2<ParrotUserToken, List<Purchase>>, ApiException>() {
            @Override
            public Async<Tuple2<ParrotUserToken, List<Purchase>>, ApiException> filter(ParrotUserToken token) {
              // listPendingPurchases runs getProducts again. That refreshes mParrotProductMap,
              // which consume needs when a recovered purchase is in the INITIATED state.
              return Async.join(token, listPendingPurchases());
            }
          })
          .then(new AsyncFilter<Tuple2<ParrotUserToken, List<Purchase>>, List<Boolean>, ApiException>() {
            @Override
            public Async<List<Boolean>, ApiException> filter(Tuple2<ParrotUserToken, List<Purchase>> tuple) {
              List<Async<Boolean, ApiException>> asyncs = new ArrayList<>();

              for (Purchase purchase : tuple.value2) {
                // Each pending purchase gets its own recovery chain, and every chain uses the same
                // fresh user token.
                asyncs.add(recoverConsumption(purchase, tuple.value1));
              }
              // Combines the per-purchase recovery chains into one Async of their Boolean results.
              return Async.all(asyncs);
            }
          })
          .then(new AsyncFilter<List<Boolean>, Boolean, ApiException>() {
            @Override
            public Async<Boolean, ApiException> filter(List<Boolean> input) {
              // The individual Boolean results are discarded; the method resolves with true once
              // the combined Async resolves.
              return Async.resolve(true);
            }
          });
    }
    return result;
  }

  /**
   * Has no token or setup check of its own, but getProducts inside listPendingPurchases still
   * rejects when setup is incomplete. Each purchase is only wrapped in a ParrotPurchaseRecovery;
   * nothing is sent to Parrot and nothing is consumed.
   */
  public Async<List<ParrotPurchaseRecovery>, ApiException> recoverGamePurchase() {
    return listPendingPurchases().then(new AsyncFilter<List<Purchase>, List<ParrotPurchaseRecovery>, ApiException>() {
      @Override
      public Async<List<ParrotPurchaseRecovery>, ApiException> filter(List<Purchase> purchases) {
        List<Async<ParrotPurchaseRecovery, ApiException>> asyncs = new ArrayList<>();

        for (Purchase purchase : purchases) {
          asyncs.add(Async.<ParrotPurchaseRecovery, ApiException>resolve(new ParrotPurchaseRecovery(purchase)));
        }
        return Async.all(asyncs);
      }
    });
  }

  /**
   * Google Play側で購入済みのまま残っているアイテムの復旧処理を行います。
   * まずParrot側の購入状態を確認します。
   * ・CHARGED：Google Play側に対してコンシューム呼び出し
   * ・INITIATED：Parrot側の課金処理からコンシュームを行う
   */
  private Async<Boolean, ApiException> recoverConsumption(final Purchase purchase, final ParrotUserToken userToken) {
    // The Play purchase's developer payload is used as the Parrot transaction id. purchase passes
    // the server's tid to the purchase flow, and consume reads it back the same way.
    ParrotPurchaseGet dto = new ParrotPurchaseGet();
    dto.purchase.tid = purchase.getDeveloperPayload();
    dto.user.token = userToken.token;

    return ApiAsync.when(ParrotApi.call().purchaseGet(getAppId(), getDevice(), dto))
        .then(
            new BiFilter<ParrotPurchaseGetResponse, ApiException, Async<ParrotPurchaseStatus, ApiException>>() {
              @Override
              public Async<ParrotPurchaseStatus, ApiException> filter(ParrotPurchaseGetResponse response,
                                                                      ApiException ex) {
                final Async<ParrotPurchaseStatus, ApiException> result;
                if (ex != null) {
                  // When isClientError reports the error, Parrot is treated as having no record of
                  // the purchase. The status becomes CHARGED, so the Play purchase is simply
                  // consumed and not left pending. Any other error rejects the whole recovery.
                  if (ex.isClientError()) {
                    // Parrot側に情報が存在しない場合はトランザクションをcloseする。
                    result = Async.resolve(ParrotPurchaseStatus.CHARGED);
                  } else {
                    result = Async.reject(ex);
                  }
                } else {
                  // A status string that ParrotPurchaseStatus.of cannot map gives null, and that
                  // case rejects with 500 invalid.parrot.purchase.status.
                  ParrotPurchaseStatus status = ParrotPurchaseStatus.of(response.status);
                  if (status != null) {
                    result = Async.resolve(status);
                  } else {
                    result = Async.reject(new ApiException(500, "invalid.parrot.purchase.status", "localhost"));
                  }
                }

                return result;
              }
            })
        .then(new AsyncFilter<ParrotPurchaseStatus, Boolean, ApiException>() {
          @Override
          public Async<Boolean, ApiException> filter(final ParrotPurchaseStatus status) {
            final Async<Boolean, ApiException> result;
            // CHARGED means Parrot has already charged, so only Play consumption is left.
            // INITIATED runs the full consume, which charges Parrot first. Any other status
            // rejects with billing.transaction.inconsistent and leaves the purchase as it is.
            switch (status) {
              case CHARGED:
                BLog.v(TAG, "Recovery start - consume billing purchase: %s", purchase);
                result = mBilling.consume(purchase);
                break;
              case INITIATED:
                BLog.v(TAG, "Recovery start - consume parrot purchase: %s", purchase);
                result = consume(purchase);
                break;
              default:
                BLog.w(TAG, "Unprocessable state: %s", status);
                ApiException ex = new ApiException(500, "billing.transaction.inconsistent", "localhost");
                result = Async.reject(ex);
                break;
            }
            return result;
          }
        })
        .then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {

          @Override
          public Async<Boolean, ApiException> filter(Boolean input, ApiException ex) {
            final Map<String, Object> contents = new HashMap<>();
            final Async<Boolean, ApiException> result;
            // The filter receives either a result or the error. A non-null input means consumption
            // finished: its orderId is logged as cab_purchase_recover and the value is passed on.
            // Otherwise the error is logged and rethrown.
            if (input != null) {
              contents.put("orderId", purchase.getOrderId());

              mMine.addSysLog()
                  .actionType("cab_purchase_recover")
                  .contents(contents)
                  .applicationId(getAppId())
                  .userToken(getUserToken())
                  .build()
                  .request()
                  .done();

              result = Async.resolve(input);
            } else {
              logError("cab_purchase_recover", ex);
              result = Async.reject(ex);
            }
            return result;
          }
        });
  }

  /**
   * parrot-serverの商品定義APIから購入可能商品の情報を取得し、Google play側に残留している未コンシュームのPurchaseオブジェクトのリストを返却します。
   * 基本的にはコンシューム処理ができないことにより購入処理が中断されたアイテムが対象となります。
   *
   * @return 購入済未コンシューム商品一覧 {@link Async}
   */
  private Async<List<Purchase>, ApiException> listPendingPurchases() {
    // Refreshes the product list first, then queries the whole Play inventory with no SKU list.
    return getProducts().then(
            new AsyncFilter<List<ParrotProduct>, Tuple2<List<ParrotProduct>, Inventory>, ApiException>() {
              @Override
              public Async<Tuple2<List<ParrotProduct>, Inventory>, ApiException> filter(List<ParrotProduct> parrotProducts) {
                return Async.join(parrotProducts, mBilling.queryInventory());
              }
            })
            .then(new Filter<Tuple2<List<ParrotProduct>, Inventory>, List<Purchase>>() {
              @Override
              public List<Purchase> filter(Tuple2<List<ParrotProduct>, Inventory> tuple) {
                final List<ParrotProduct> parrotProducts = tuple.value1;
                final Inventory inventory = tuple.value2;

                final List<Purchase> purchases = new ArrayList<>();
                // Only purchases whose SKU is in the merged product list are returned. Those are
                // SKUs defined by the server and known to Play; any other owned purchase is
                // ignored here.
                for (ParrotProduct parrotProduct : parrotProducts) {
                  String sku = parrotProduct.productId;
                  Purchase purchase = inventory.getPurchase(sku);
                  if (purchase != null) {
                    purchases.add(purchase);
                  }
                }

                return purchases;
              }
            });
  }

  /**
   * 商品情報のマージ処理
   */
  private Map<String, ParrotProduct> convertProductMap(Map<String, ParrotPurchaseProduct> productMap,
                                                       Inventory inventory) {
    // Walks the server map, so a SKU that Play knows but the server does not define never enters
    // the result.
    final Map<String, ParrotProduct> map = new HashMap<>();

    for (Map.Entry<String, ParrotPurchaseProduct> entry : productMap.entrySet()) {
      String productId = entry.getKey();
      ParrotPurchaseProduct p = entry.getValue();
      SkuDetails detail = inventory.getSkuDetails(productId);
      // SKUs without Play details are skipped, not given a partial product.
      if (detail != null) {
        ParrotProduct product = new ParrotProduct(productId, p, detail);
        map.put(productId, product);
      }
    }
    return map;
  }

  /**
   * 商品の購入処理
   *
   * @param activity    起動元Activity
   * @param productId   productId {@link String}
   * @param description Parrot側に保持するdescription {@link String}
   * @return {@link Async}
   */
  public Async<Purchase, ApiException> purchaseGame(final Activity activity, final String productId, final String description) {
    // Despite its name, this overload takes the full path: it registers the purchase with Parrot
    // and then launches Play.
    return purchase(activity, productId, description);
  }

  /**
   * Skips Parrot registration and passes forceTid to the purchase flow where the registered tid
   * would go. It runs the same token, setup and product-map checks, but not the description check.
   */
  public Async<Purchase, ApiException> purchaseGame(final Activity activity, final String productId, final String description, final String forceTid) {
    // 値のチェック
    if (!isUserTokenCreated()) {
      return rejectOnEmptyUserToken();
    } else if (!mBilling.isSetup()) {
      return rejectOnSetupIncomplete();
    } else if (mParrotProductMap.isEmpty()) {
      // An empty product map means getProducts has not yet succeeded. Only emptiness is checked,
      // not whether productId is in the map.
      return rejectOnEmptyProduct();
    }

    return mBilling.launchPurchaseFlow(activity, productId, forceTid).then(
            new BiFilter<Purchase, ApiException, Async<Purchase, ApiException>>() {
              @Override
              public Async<Purchase, ApiException> filter(Purchase purchase, ApiException ex) {
                Async<Purchase, ApiException> result;
                // A non-null purchase means the Play flow succeeded. The purchase's fields are
                // logged as cab_google_play_purchase before the purchase is passed on.
                if (purchase != null) {
                  final Map<String, Object> contents = new HashMap<>();
                  contents.put("orderId", purchase.getOrderId());
                  contents.put("packageName", purchase.getPackageName());
                  contents.put("sku", purchase.getSku());
                  contents.put("purchaseTime", purchase.getPurchaseTime());
                  contents.put("purchaseState", purchase.getPurchaseState());
                  contents.put("developerPayload", purchase.getDeveloperPayload());
                  contents.put("token", purchase.getToken());

                  // The log request is started and not chained, so its outcome does not change the
                  // result.
                  mMine.addSysLog()
                          .actionType("cab_google_play_purchase")
                          .contents(contents)
                          .applicationId(getAppId())
                          .userToken(getUserToken())
                          .build()
                          .request()
                          .done();
                  result = Async.resolve(purchase);
                } else {
                  // On failure the error is logged under the same action type and then rethrown.
                  logError("cab_google_play_purchase", ex);
                  result = Async.reject(ex);
                }
                return result;
              }
            }
    );
  }

  /**
   * 商品の購入処理
   *
   * @param activity    起動元Activity
   * @param productId   productId {@link String}
   * @param description Parrot側に保持するdescription {@link String}
   * @return {@link Async}
   */
  public Async<Purchase, ApiException> purchase(final Activity activity, final String productId,
                                                final String description) {
    // 値のチェック
    if (!isUserTokenCreated()) {
      // Checks run in this order, so a caller with no user token gets that rejection even if setup
      // is also missing.
      return rejectOnEmptyUserToken();
    } else if (!mBilling.isSetup()) {
      return rejectOnSetupIncomplete();
    } else if (mParrotProductMap.isEmpty()) {
      return rejectOnEmptyProduct();
    } else if (TextUtils.isEmpty(description)) {
      // Parrot registration needs a description, so an empty or null one is rejected locally.
      return Async.reject(new ApiException(400, "billing.description.empty", "localhost"));
    }

    return getFreshUserToken()
            .then(new AsyncFilter<ParrotUserToken, ParrotPurchaseTransactionId, ApiException>() {
              @Override
              public Async<ParrotPurchaseTransactionId, ApiException> filter(
                      ParrotUserToken userToken) {
                // Registers the intended purchase with Parrot, which returns a transaction id.
                final ParrotPurchaseRegister dto = new ParrotPurchaseRegister();
                dto.purchase.productId = productId;
                dto.purchase.description = description;
                dto.user.token = userToken.token;
                return ApiAsync
                        .when(ParrotApi.call().purchaseRegister(getAppId(), getDevice(), dto));
              }
            })
            .then(new AsyncFilter<ParrotPurchaseTransactionId, Purchase, ApiException>() {
              @Override
              public Async<Purchase, ApiException> filter(
                      ParrotPurchaseTransactionId transaction) {
                // The Parrot tid goes into the Play flow. Later, consume and recoverConsumption
                // read it back through getDeveloperPayload.
                return mBilling.launchPurchaseFlow(activity, productId,
                    transaction.tid);
              }
            })
            .then(new BiFilter<Purchase, ApiException, Async<Purchase, ApiException>>() {
              @Override
              public Async<Purchase, ApiException> filter(
                      Purchase purchase,
                      ApiException ex) {
                Async<Purchase, ApiException> result;
                // As in purchaseGame, a Play success is logged in full before it is passed on, and
                // a failure is logged and rethrown.
                if (purchase != null) {
                  final Map<String, Object> contents = new HashMap<>();
                  contents.put("orderId", purchase.getOrderId());
                  contents.put("packageName", purchase.getPackageName());
                  contents.put("sku", purchase.getSku());
                  contents.put("purchaseTime", purchase.getPurchaseTime());
                  contents.put("purchaseState", purchase.getPurchaseState());
                  contents.put("developerPayload", purchase.getDeveloperPayload());
                  contents.put("token", purchase.getToken());

                  mMine.addSysLog()
                          .actionType("cab_google_play_purchase")
                          .contents(contents)
                          .applicationId(getAppId())
                          .userToken(getUserToken())
                          .build()
                          .request()
                          .done();
                  result = Async.resolve(purchase);
                } else {
                  logError("cab_google_play_purchase", ex);
                  result = Async.reject(ex);
                }

                return result;
              }
            });
  }

  /**
   * 商品の消費処理（Async版）
   *
   * @param purchaseInfo 購入成功時に取得したPurchaseInfo {@link Purchase}
   * @return コンシュームの結果 {@link Async}
   */
  public Async<Boolean, ApiException> consume(final Purchase purchaseInfo) {
    // Charges the purchase on Parrot, then consumes it on Play, then logs the outcome.
    BLog.d(TAG, "Consuming purchase info=%s", purchaseInfo);

    // A null purchase or one without a SKU is reported as billing.product.empty, the same as an
    // unknown product.
    if (purchaseInfo == null || purchaseInfo.getSku() == null) {
      return rejectOnEmptyProduct();
    }

    // The SKU must be in the cache filled by getProducts. A purchase for a product the cache lacks
    // is rejected before any server call.
    ParrotProduct product = mParrotProductMap.get(purchaseInfo.getSku());
    if (product == null) {
      return rejectOnEmptyProduct();
    }

    return getFreshUserToken()
        .then(new AsyncFilter<ParrotUserToken, Void, ApiException>() {
          @Override
          public Async<Void, ApiException> filter(ParrotUserToken userToken) {
            final ParrotPurchaseCharge dto = new ParrotPurchaseCharge();
            dto.user.token = userToken.token;
            // Sends Parrot the raw purchase JSON, its signature, and the tid taken from the
            // developer payload.
            dto.purchase.purchaseData = purchaseInfo.getOriginalJson();
            dto.purchase.signature = purchaseInfo.getSignature();
            dto.purchase.tid = purchaseInfo.getDeveloperPayload();
            // Only the client IP field is taken from the client log built by the base class.
            dto.log.common.client_ip = createClientLog().common.client_ip;
            BLog.v(TAG, "ParrotPurchaseCharge dto=%s", dto);
            return ApiAsync.when(ParrotApi.call().purchaseCharge(getAppId(), getDevice(), dto));
          }
        })
        .then(new BiFilter<Void, ApiException, Async<Boolean, ApiException>>() {
          @Override
          public Async<Boolean, ApiException> filter(Void input, final ApiException ex) {
            Async<Boolean, ApiException> result;
            if (ex != null) {
              BLog.w(TAG, "Parrot purchase failed: { status: %s, code: %s, message:%s }",
                  ex.getStatus(), ex.getCode(), ex.getMessage());
              // After a client error from Parrot the Play purchase is still consumed. Any other
              // error rejects without consuming, so the purchase stays pending for a later
              // recoverPurchase to find.
              if (ex.isClientError()) {
                BLog.i(TAG, "Proceed to google play consumption while parrot purchase erred");
                result = mBilling.consume(purchaseInfo);
              } else {
                result = Async.reject(ex);
              }
            } else {
              // A successful Parrot charge is always followed by Play consumption.
              result = mBilling.consume(purchaseInfo);
            }

            return result;
          }
        })
        .then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
          @Override
          public Async<Boolean, ApiException> filter(Boolean input, ApiException ex) {
            final Async<Boolean, ApiException> result;
            // A non-null input means consumption finished. The orderId and the consumed flag are
            // logged as cab_google_play_consumption. Otherwise the error is logged and rethrown.
            if (input != null) {
              final Map<String, Object> contents = new HashMap<>();
              contents.put("orderId", purchaseInfo.getOrderId());
              contents.put("consumed", input);

              mMine.addSysLog()
                  .actionType("cab_google_play_consumption")
                  .contents(contents)
                  .applicationId(getAppId())
                  .userToken(getUserToken())
                  .build()
                  .request()
                  .done();

              result = Async.resolve(input);
            } else {
              logError("cab_google_play_consumption", ex);
              result = Async.reject(ex);
            }
            return result;
          }
        });
  }

  /**
   * Same checks as consume, but no Parrot charge call. It goes straight to Play consumption and
   * then to the same logging.
   */
  public Async<Boolean, ApiException> consumeGame(final Purchase purchaseInfo) {
    BLog.d(TAG, "Consuming purchase info=%s", purchaseInfo);

    if (purchaseInfo == null || purchaseInfo.getSku() == null) {
      return rejectOnEmptyProduct();
    }

    ParrotProduct product = mParrotProductMap.get(purchaseInfo.getSku());
    if (product == null) {
      return rejectOnEmptyProduct();
    }

    // Consumes on Play directly, so the purchase is consumed even if Parrot has no record of it.
    return mBilling.consume(purchaseInfo)
            .then(new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
              @Override
              public Async<Boolean, ApiException> filter(Boolean input, ApiException ex) {
                final Async<Boolean, ApiException> result;
                if (input != null) {
                  final Map<String, Object> contents = new HashMap<>();
                  contents.put("orderId", purchaseInfo.getOrderId());
                  contents.put("consumed", input);

                  mMine.addSysLog()
                          .actionType("cab_google_play_consumption")
                          .contents(contents)
                          .applicationId(getAppId())
                          .userToken(getUserToken())
                          .build()
                          .request()
                          .done();

                  result = Async.resolve(input);
                } else {
                  logError("cab_google_play_consumption", ex);
                  result = Async.reject(ex);
                }
                return result;
              }
            });
  }

  /**
   * Puts the error's status, code and domainId into a nested "error" map under the given action
   * type and sends it as a system log without waiting.
   */
  private void logError(String actionType, ApiException ex) {
    final Map<String, Object> contents = new HashMap<>();

    final Map<String, Object> errors = new HashMap<>();
    errors.put("status", ex.getStatus());
    errors.put("code", ex.getCode());
    errors.put("domainId", ex.getDomainId());
    // Only ParrotException carries a detail field, so other ApiExceptions are logged without it.
    if (ex instanceof ParrotException) {
      errors.put("detail", ((ParrotException) ex).getDetail());
    }
    contents.put("error", errors);

    mMine.addSysLog()
        .actionType(actionType)
        .contents(contents)
        .applicationId(getAppId())
        .userToken(getUserToken())
        .build()
        .request()
        .done();
  }

  /**
   * onActivityResultのゲーム版
   * requestCodeを内部判定して、呼び出し可能であれば内部処理を実行し、trueを返却します。
   *
   * @param requestCode Activityのリクエストコード
   * @param resultCode  Activityのリザルトコード
   * @param data        レスポンスデータ
   * @return 処理実行済みの場合はtrue、その他はfalseを返却 <code>(boolean)</code>
   */
  public boolean handleGameActivityResult(int requestCode, int resultCode, Intent data) {
    // Same as handleActivityResult; both just hand the result to the billing helper.
    return handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * onActivityResultの処理
   * requestCodeを内部判定して、呼び出し可能であれば内部処理を実行し、trueを返却します。
   *
   * @param requestCode Activityのリクエストコード
   * @param resultCode  Activityのリザルトコード
   * @param data        レスポンスデータ
   * @return 処理実行済みの場合はtrue、その他はfalseを返却
   * <code>(boolean)</code>
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // ハンドリング可能な場合は処理を進める
    return mBilling.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * 課金機能の終了処理
   */
  public void destroy() {
    // Checking for null lets destroy be called before onStart without failing.
    if (mBilling != null) {
      mBilling.destroy();
    }
  }

  /**
   * 課金機能のセットアップが完了していない場合に返す{@link Async}
   *
   * @param <T> 入力データ型
   * @return reject {@link Async}
   */
  private <T> Async<T, ApiException> rejectOnSetupIncomplete() {
    // Setup failures use status 401, unlike the 400 used by the other local rejections.
    BLog.v(TAG, "Process rejected due to incomplete setup");
    return Async.reject(new ApiException(401, "billing.setup.incomplete", "localhost"));
  }

  /**
   * 対象の商品情報が存在しない場合に返す{@link Async}
   *
   * @param <T> 入力データ型
   * @return reject {@link Async}
   */
  private <T> Async<T, ApiException> rejectOnEmptyProduct() {
    BLog.v(TAG, "Process rejected due to empty product");
    // Product errors name "play.google.com" as the domain, while the other local errors use
    // "localhost".
    return Async.reject(new ApiException(400, "billing.product.empty", "play.google.com"));
  }

}
