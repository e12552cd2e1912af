/*
 * Lazily builds one Retrofit implementation of AkosbookingInterface and keeps it in a static
 * field, so every caller shares the same service object. getInstance runs the private constructor
 * only while that field is null, and the constructor's sole effect is to fill it. The class also
 * offers a helper that shows a simple alert with an OK button.
 */
package com.selrolin.android.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selrolin.android.model.Consts;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AkosbookingClient {
    /**
     * Null until the first getInstance call; set by the constructor and then returned on every
     * later call.
     */
    private static AkosbookingInterface akosbookingInterface;

    private AkosbookingClient(Context context) {
        final Gson gson = new GsonBuilder()
                .create();
        // No response cache is configured, so each request goes over the network.
        OkHttpClient client =
                new OkHttpClient.Builder()
                        .cache(null)
                        .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Consts.URL_SERVER)
                // callbacks on the main thread, as Retrofit gives them on Android (on another host
                // they would run on OkHttp's thread)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        akosbookingInterface = retrofit.create(AkosbookingInterface.class);
    }

    /**
     * Returns the cached service, building it on the first call.
     */
    public static AkosbookingInterface getInstance(Context context) {
        if (akosbookingInterface == null) {
            new AkosbookingClient(context);
        }
        return akosbookingInterface;
    }

    /**
     * Shows a titled message whose single OK button only dismisses the dialog. The context must be
     * able to host a window, such as an Activity.
     */
    public static void dialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }
}
