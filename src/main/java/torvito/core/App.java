package torvito.core;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.HistoryResponse;
import torvito.common.CookieImageDownloader;
import torvito.common.Facebook;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.SugarContext;
import com.squareup.picasso.Picasso;

/**
 * The application: starts the database, Facebook and the cookie sync, and holds the shared Gson
 * and image loader.
 */
public class App extends Application {

    private static Context context;
    private static Gson gson;
    private static Picasso imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, because getContext() and getImageLoader depend on it, and the calls
        // below may ask for it.
        context = this;
        // Dropping the loader makes the next getImageLoader build one for this context.
        imageLoader = null;

        SugarContext.init(this);
        Facebook.initialize(this);
        ProfileBackend.refreshProfileStored();
        // It is created here so that CookieSyncManager.getInstance() works later.
        CookieSyncManager.createInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * A Gson that reads the history and ads answers with their own deserializers.
     */
    public static synchronized Gson getGson() {
        // Built once, on first use. The method is synchronized so two threads can't each build
        // one.
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(HistoryResponse.class, new HistoryResponse.Deserializer())
                    .registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer())
                    .create();
        }
        return gson;
    }

    /**
     * Picasso with the app's session cookie on every image request.
     */
    public static synchronized Picasso getImageLoader() {
        // Built lazily and only once, under the same lock as getGson.
        if (imageLoader == null) {
            imageLoader = new Picasso.Builder(context)
                    .downloader(new CookieImageDownloader(context))
                    .build();
        }
        return imageLoader;
    }
}
