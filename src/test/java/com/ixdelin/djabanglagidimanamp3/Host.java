/*
 * Drives Robolectric the way the Android host would, so that tests can work the screens end to
 * end. The constructor installs a media info provider on ShadowMediaPlayer and binds one
 * AudioService instance for that component, so screens and tests share one service object. Started
 * service intents wait in the shadow application until runStartedServices or run delivers them.
 * The main looper is idled between deliveries, so posted work and broadcasts land in order. The
 * static helpers move the looper's clock, poll conditions, retry a busy port and capture local
 * broadcasts.
 */
package com.ixdelin.djabanglagidimanamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part for the app under Robolectric, as Android would: binds the screens to one
 * AudioService instance, runs the services that were started, and gives the shadow media player
 * media info for each data source.
 */
final class Host {

    /**
     * The Robolectric application for the current test; bindings, started services and broadcasts
     * all go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per Host. Every bind and every AudioService start intent reaches this one
     * object, so its state carries across screens within a test.
     */
    final AudioService audioService;

    Host() {
        // A duration of 3000 ms, which the playback tests read back as a total time of 0:03 and a
        // seek bar maximum of 3000.
        this(3000);
    }

    /** Every data source plays for durationMs and prepares after 100 ms. */
    Host(final int durationMs) {
        // The provider is global to ShadowMediaPlayer, so it must be set before any player takes a
        // data source; tests may replace it afterwards for their own sources.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                // Every source gets the same info, whatever its path or URL; the second argument
                // is the preparation delay.
                return new MediaInfo(durationMs, 100);
            }
        });
        // The service is built and created but not started; start commands arrive only through
        // run.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registers the binder from onBind, so a screen's bindService connects to audioService and
        // not to a freshly built instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs every service started so far (and those they start), then idles the main looper. */
    void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Idling first lets work posted before this call, which may itself start services, reach
        // the queue before the loop reads it.
        idle();
        // Loops until the queue is empty, so services started by a service that just ran are
        // picked up too.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            run(intent);
            idle();
        }
    }

    /** Runs one started service intent the way Android would deliver it. */
    void run(Intent intent) {
        // Precondition: the intent names its component explicitly.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // AudioService intents go to the shared instance and not to a newly built one, so
            // playback state stays in one place; flags 0 and start id 1 match the other branches.
            audioService.onStartCommand(intent, 0, 1);
            return;
        }
        try {
            Class<?> cls = Class.forName(name);
            // IntentService subclasses have their intent handled synchronously on this thread
            // through handleIntent; any other Service gets an ordinary start command.
            if (IntentService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> service = (Class<? extends IntentService>) cls;
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            }
            else {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> service = (Class<? extends android.app.Service>) cls;
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            // A started component that is not on the test classpath fails the test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs everything already due on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by ms, running what falls due. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds (background threads may answer); fails after 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses real time, because the condition may wait on background threads that
        // the looper clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            // A short real sleep gives those threads time before the next idle and check.
            Thread.sleep(10);
        }
    }

    /** Binds with bind, retrying for up to 60 s while another run holds the port. */
    static <T> T onPort(Callable<T> bind) throws Exception {
        // Each failed bind waits 200 ms, so the 60 s deadline allows about 300 tries.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return bind.call();
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    // Past the deadline, the last BindException goes to the caller.
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Starts the stand-in server on its default port with the files in dir, waiting for the port. */
    static StreamServer serve(File dir) throws Exception {
        return onPort(() -> StreamServer.start(StreamServer.DEFAULT_PORT, dir));
    }

    /** Starts the stand-in server with the stations that the track arrays name. */
    static StreamServer serveStations() throws Exception {
        // The relative path resolves against the working directory of the test run.
        return serve(new File("stubs/streamserver"));
    }

    /** Records the actions of local broadcasts that match the given actions. */
    static List<Intent> record(String... actions) {
        // The list is returned live: the receiver keeps appending to it after record returns, and
        // callers may read or clear it at any time.
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver goes to LocalBroadcastManager, so it sees only broadcasts sent through that
        // manager in this process, delivered as the main looper runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        seen.add(intent);
                    }
                }, filter);
        return seen;
    }
}
