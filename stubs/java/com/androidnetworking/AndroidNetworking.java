// Stand-in for the networking library, which Maven Central does not serve: posts forms through
// OkHttp (which honours the JVM's proxy setting) and answers on the main thread.
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class AndroidNetworking {
    private static OkHttpClient client;
    private static Handler mainHandler;

    public static void initialize(Context context) {
        if (client == null) {
            client = new OkHttpClient();
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        /**
         * The priority is ignored here, whereas the networking library uses it to order its queued
         * requests.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public Request build() {
            return new Request(new okhttp3.Request.Builder().url(url).post(form.build()).build());
        }
    }

    public static class Request {
        private final okhttp3.Request request;

        Request(okhttp3.Request request) {
            this.request = request;
        }

        public void getAsString(final StringRequestListener listener) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        final String body = response.body().string();
                        if (response.isSuccessful()) {
                            mainHandler.post(() -> listener.onResponse(body));
                        } else {
                            fail(listener, new ANError(response,
                                    "server answered HTTP " + response.code() + ": " + body));
                        }
                    } catch (IOException e) {
                        onFailure(call, e);
                    } finally {
                        response.close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    fail(listener, new ANError(null, "connection error: " + e));
                }
            });
        }

        private static void fail(StringRequestListener listener, ANError error) {
            mainHandler.post(() -> listener.onError(error));
        }
    }
}
