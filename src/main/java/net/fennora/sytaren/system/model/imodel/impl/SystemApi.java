/*
 * Adapts one call of the account API into an Observable. request() sets the body, installs a
 * listener that turns the server's answer into one onNext plus onComplete or one error, and posts.
 * apiName and clazz stay on the instance, so HttpApiBase can build the address and parse the
 * answer. Each subscription posts again on the same instance.
 */
package net.fennora.sytaren.system.model.imodel.impl;

import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.BaseRequest;
import net.fennora.sytaren.utils.GsonUtils;

/**
 * One call of the maker's account API (POST /v3.3.3/&lt;apiName&gt;.json) as an Observable that
 * emits the answer's context read as T on the main thread, or fails with the server's
 * JsonHttpResponseException.
 */
public class SystemApi<T> extends HttpApiBase<Object, T> {
    private final String apiName;
    private final Class<T> clazz;

    public SystemApi(String apiName, Class<T> clazz) {
        this.apiName = apiName;
        this.clazz = clazz;
    }

    @Override
    protected Class<T> getClazz() {
        return clazz;
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    public Observable<T> request(Object body) {
        return Observable.<T>create(emitter -> {
            // A JSONObject is sent as is, a BaseRequest through its own overload, any other object
            // as GsonUtils JSON, and null as an empty JSON object.
            if (body instanceof JSONObject) {
                setBody((JSONObject) body);
            } else if (body instanceof BaseRequest) {
                setBody((BaseRequest) body);
            } else if (body != null) {
                setBody(GsonUtils.toJson(body));
            } else {
                setBody(new JSONObject());
            }
            setOnJsonHttpResponseListener(new JsonHttpResponseListener<T>() {
                @Override
                public void onFailure(Throwable e, String rawString) {
                    // tryOnError drops the error instead of passing it to RxJavaPlugins when the
                    // subscriber has already disposed.
                    emitter.tryOnError(e);
                }

                @Override
                public void onSuccess(T result, String rawString) {
                    T value = result;
                    // A success with no parsed result still emits a value, a new T from its
                    // no-argument constructor; if T has none, the call fails with that reflection
                    // exception.
                    if (value == null) {
                        try {
                            value = clazz.getDeclaredConstructor().newInstance();
                        } catch (Exception e) {
                            emitter.tryOnError(e);
                            return;
                        }
                    }
                    emitter.onNext(value);
                    emitter.onComplete();
                }
            });
            // The result reaches the emitter only through the listener set above.
            post();
        }).observeOn(AndroidSchedulers.mainThread());
    }
}
