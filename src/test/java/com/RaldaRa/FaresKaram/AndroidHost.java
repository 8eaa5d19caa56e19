package com.RaldaRa.FaresKaram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import trackserver.TrackServer;

/**
 * Acts as Android for the app under Robolectric, which runs none of the app's services by itself:
 * each intent that the app starts goes to the app's own service class, created once as Android
 * keeps it, a bound service answers with its own onBind, and the main looper runs while the
 * services' threads work. The track server stand-in is started on the port of the playlist's URLs.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // * Robolectric lists bound intents among the started ones; these are not starts
    private final List<Intent.FilterComparison> bound = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    AndroidHost() throws Exception {
        String url = app.getResources().getStringArray(R.array.playlist_files)[0];
        TrackServer.start(Uri.parse(url).getPort());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    // * Binding the service answers with the binder that its onBind returns
    void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        bound.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    // * The intents of the given broadcasts that the app sends from now on, as they arrive
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    // *
    // * Hands each started intent to its service and runs the main looper until done holds, for
    // * some seconds at most.
    // *
    void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int round = 0; !done.getAsBoolean(); round++) {
            if (round == 2000) throw new AssertionError("the app did not get there in time");
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bound.contains(new Intent.FilterComparison(intent))) continue;
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    // *
    // * Ends the services, as Android does when the app stops. LocalBroadcastManager outlives a
    // * Robolectric test, so its receivers go too.
    // *
    void stop() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
