/*
 * Adapts a transform that also needs the HTTP response into a plain Filter. create captures one
 * call's Response so filter can read it while mapping the success body. FilteredAsync calls create
 * for failed calls too, passing a null Response.
 */
package jp.co.cyberagent.base.api;

import com.squareup.okhttp.Response;

import jp.co.cyberagent.base.async.Filter;

public abstract class ApiFilter<TSuccess, TSuccessOut> {

    public final Filter<TSuccess, TSuccessOut> create(final Response response) {
        return new Filter<TSuccess, TSuccessOut>() {
            @Override
            public TSuccessOut filter(TSuccess in) {
                return ApiFilter.this.filter(response, in);
            }
        };
    }

    protected abstract TSuccessOut filter(Response response, TSuccess in);

}
