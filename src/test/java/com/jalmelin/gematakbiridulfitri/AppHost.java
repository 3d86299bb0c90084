package com.jalmelin.gematakbiridulfitri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: the host that runs the app under Robolectric, in place of a device. start() opens
 * the manifest's launcher activity (or the activity named by -Dactivity=SimpleName), prints the
 * texts on the screen and writes a PNG of it to target/screen.png. The static methods are the
 * device's part, which the tests use too: the media player's answers, and the services that the
 * app starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** Length of every track, in milliseconds, as the device's player reports it. */
    static final int TRACK_MILLIS = 2000;

    static AudioService audioService;
    static AudioCacheService cacheService;

    /**
     * Starts the device's part: the media player knows every track, and the player and cache
     * services run for the app to bind.
     */
    static void startDevice() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs the services that the app started, as the system does: each start reaches
     * onStartCommand at once, and an IntentService works on its own thread. Returns when nothing
     * is left to run.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        List<ServiceController<? extends Service>> working = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(main).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(main).idle()) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class)
                    audioService.onStartCommand(intent, 0, 0);
                else if (type == AudioCacheService.class)
                    cacheService.onStartCommand(intent, 0, 0);
                else
                    working.add(Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1));
            }
            working.removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
            if (!working.isEmpty())
                Thread.sleep(5);
        } while ((!working.isEmpty() || shadowOf(app).peekNextStartedService() != null) && System.currentTimeMillis() < end);
        shadowOf(main).idle();
    }

    @Test
    public void start() throws Exception {
        startDevice();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        String name = System.getProperty("activity");
        Intent intent = name == null || name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent().setClassName(packageName, packageName + "." + name);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        runServices();
        runServices();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
