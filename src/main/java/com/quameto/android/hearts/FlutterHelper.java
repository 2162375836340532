/*
 * Singleton enum that owns one cached Flutter engine running the mainSecondary entry point, and
 * routes host-app requests into it. Navigation methods first tell Dart which page to show through
 * NavigationRouteApi, and only a success reply launches FlutterActivityIntegrated on that cached
 * engine. ProductInfoProvider answers Dart's product-info request with the app's name, version and
 * a PNG of its icon. Every path reaches the engine through getFlutterEngine, so the first caller
 * creates it and later callers reuse it.
 */
package com.quameto.android.hearts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.adwhirl.util.AdWhirlUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterMain;

import java.io.ByteArrayOutputStream;

public enum FlutterHelper {

    flutterHelper;

    /**
     * Created lazily by getNavigationRouteApi and then reused; it keeps the messenger of the
     * engine that was current at that moment.
     */
    FlutterGate.NavigationRouteApi navigationRouteApi;


    /**
     * Uses the application context, so the engine holds no reference to any activity.
     */
    FlutterEngine getFlutterEngine() {
        return getFlutterEngine(CardGameApplication.getAppContext());
    }

    FlutterEngine getFlutterEngine(Context context) {
        FlutterEngineCache flutterEngineCache = FlutterEngineCache.getInstance();
        // This cache key must match the engine ID passed to CachedEngineIntentBuilder in
        // startFlutterActivity; otherwise the activity cannot find the engine.
        FlutterEngine flutterEngine = flutterEngineCache.get("com.quameto.android.hearts");
        if (flutterEngine != null) {
            return flutterEngine;
        }
        flutterEngine = new FlutterEngine(context);

        //  Start executing Dart code in the FlutterEngine.
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint(
                        FlutterMain.findAppBundlePath(),
                        "mainSecondary")
        );

        // Cache the pre-warmed FlutterEngine to be used later by FlutterActivity.
        FlutterEngineCache.getInstance().put("com.quameto.android.hearts", flutterEngine);

        return flutterEngine;
    }

    /**
     * Any channel access through this method creates and starts the engine if it does not exist
     * yet.
     */
    BinaryMessenger getBinaryMessenger() {
        return getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    FlutterGate.NavigationRouteApi getNavigationRouteApi() {
        if (null == navigationRouteApi) {
            navigationRouteApi = new FlutterGate.NavigationRouteApi(getBinaryMessenger());
        }

        return navigationRouteApi;
    }

    void startFlutterActivity(Context context) { // Launch a `FlutterActivity` using the pre-warmed FlutterEngine.
        // Makes sure the cached engine exists before the intent refers to it by ID.
        getFlutterEngine(context);
        context.startActivity(
                new FlutterActivity.CachedEngineIntentBuilder(FlutterActivityIntegrated.class, "com.quameto.android.hearts")
                        .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                        .build(context)
        );
    }

    void showCreditsPage(Context context) {
        // Flutter is told which page to show first. The activity is started only after a success
        // reply. An error is reported, and no page opens.
        getNavigationRouteApi().navigateToCreditsPage(ResultAndError.handle(
                flutterOutput -> {
                    Log.d("Flutter", "showCreditsPage returned");
                    startFlutterActivity(context);
                },
                throwable -> {
                    AdWhirlUtil.NonFatalError.collectReport("showCreditsPage failed", throwable);
                }
        ));
    }

    void showIconsPage(Context context, int suitIndex) {
        // The int index is widened to long to match the channel's Long argument. The flow is then
        // the same as showCreditsPage: the activity starts only on success, and failures are
        // reported.
        getNavigationRouteApi().navigateToIconsPage((long) suitIndex, ResultAndError.handle(
                flutterOutput -> {
                    Log.d("Flutter", "showIconsPage returned");
                    startFlutterActivity(context);
                },
                (throwable) -> {
                    AdWhirlUtil.NonFatalError.collectReport("showIconsPage failed", throwable);
                }
        ));
    }

    /**
     * Turns two Consumers into a Result; each reply from Dart reaches exactly one of them.
     */
    public abstract static class ResultAndError {
        public static <T> FlutterGate.Result<T> handle(Consumer<T> successConsumer, Consumer<Throwable> errorConsumer) {
            return new FlutterGate.Result<T>() {
                @Override
                public void success(T result) {
                    successConsumer.accept(result);
                }

                @Override
                public void error(Throwable error) {
                    errorConsumer.accept(error);
                }
            };
        }
    }

    /**
     * The constant is built on first access to productInfoProvider. Its constructor then registers
     * it as the ProductInfoApi handler and creates the engine if needed, so Dart's requests are
     * answered only after something touches this constant.
     */
    enum ProductInfoProvider implements FlutterGate.ProductInfoApi {
        productInfoProvider;

        ProductInfoProvider() {
            FlutterGate.ProductInfoApi.setUp(flutterHelper.getBinaryMessenger(), this);
        }

        @NonNull
        @Override
        public FlutterGate.ProductInfo getProductInfo() {
            PackageManager packageManager = CardGameApplication.getAppContext().getPackageManager();
            FlutterGate.ProductInfo productInfo = new FlutterGate.ProductInfo();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(CardGameApplication.getAppContext().getPackageName(), 0);
                productInfo.setApplicationName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                productInfo.setApplicationVersion(packageInfo.versionName);
                Drawable appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                // Render the icon into a PNG.
                int appIconSizePx = appIcon.getIntrinsicWidth();
                Bitmap bitmap = Bitmap.createBitmap(appIconSizePx, appIconSizePx, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                appIcon.setBounds(0, 0, appIconSizePx, appIconSizePx);
                appIcon.draw(canvas);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                productInfo.setPngIcon(stream.toByteArray());
                // Converts pixels to density-independent units; for example, a 192 px icon at
                // density 3.0 gives 64.0.
                double w = appIconSizePx / Resources.getSystem().getDisplayMetrics().density;
                productInfo.setPngIconSize(w);
            } catch (Throwable throwable) {
                // Any failure is reported and the partly filled object is still returned. For
                // example, if icon rendering fails, the name and version stay set and the icon
                // fields stay null, so Dart always gets a non-null reply.
                AdWhirlUtil.NonFatalError.collectReport(throwable);
            }
            return productInfo;
        }
    }

}
