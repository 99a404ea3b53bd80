/*
 * Checks the set-ringtone flow of both audio screens under Robolectric. A context-menu choice on a
 * track row must start SetRingtoneService with the track, a folder and the sound type. Running
 * that service must copy the file into the matching public directory, insert a flagged row into
 * the stub media provider and point the system setting at that row's URI. Host supplies the
 * application, runs started services and records broadcasts, while MediaStub captures every insert
 * so its values and returned URIs can be compared. Other tests cover the permission steps that
 * must come before the service starts, and the refusals for live streams, a missing phone radio
 * and a missing asset.
 */
package com.ixdelin.djabanglagidimanamp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions; each use appends a name
     * such as "AUDIO_ITEM" or "ERROR".
     */
    private static final String P = "com.ixdelin.djabanglagidimanamp3.SetRingtoneService.";
    /**
     * TYPES, SETTINGS, DIRS and FLAGS are parallel arrays indexed 0 to 2 for ringtone,
     * notification and alarm; context-menu group i + 1 maps to index i.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] SETTINGS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
            Settings.System.ALARM_ALERT};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};

    /** Stands in for the system MediaStore ("media"): keeps the rows inserted. */
    public static class MediaStub extends ContentProvider {
        /**
         * Values in insert order, so index i holds the i-th sound the service set in a test.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Kept parallel to rows: uris.get(i) is what insert returned for rows.get(i).
         */
        final List<Uri> uris = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The appended id is the row count after adding, so the first insert returns the table
            // URI with /1 and the second with /2; setsEachSound compares the system settings
            // against these.
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(rows.size() - 1);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Returns no cursor; the flows tested here only insert.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Host host;
    private MediaStub media;
    private StreamServer server;

    @Before
    public void setUp() {
        host = new Host();
        // Registering under the "media" authority routes MediaStore inserts to this stub, and a
        // fresh instance per test starts with empty lists.
        media = Robolectric.setupContentProvider(MediaStub.class, "media");
        // Mounted storage and a granted write permission are the default, so most tests reach the
        // service directly; the permission test revokes them itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only open395 starts a server, so tests that use only Audio599530 leave it null.
        if (server != null) {
            server.stop();
        }
    }

    private Activity open530() {
        Activity a = Robolectric.buildActivity(Audio599530.class).setup().get();
        // Runs what the screen started during setup so its playlist rows are in place before a row
        // is selected.
        host.runStartedServices();
        return a;
    }

    /** Opens Audio599395 with the stand-in server up, so its manager expands the remote playlist. */
    private Activity open395() throws Exception {
        // The server must be up before the activity starts so the remote playlist can be expanded;
        // more than four rows proves its entries were appended.
        server = Host.serveStations();
        Activity a = Robolectric.buildActivity(Audio599395.class).setup().get();
        host.runStartedServices();
        assertTrue(rows(a).getItemCount() > 4);
        return a;
    }

    private static TrackListAdapter rows(Activity a) {
        return (TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * The row position goes in as the item id and the sound choice as the group id.
     */
    private static void select(Activity a, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    /** Returns the SetRingtoneService start for that row and type, checking its extras. */
    private Intent started(Activity a, int row, int type) {
        // Peeking leaves the intent queued, so the caller can still run it with
        // host.runStartedServices.
        Intent sent = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals(rows(a).getItem(row).url, ((AudioItem) sent.getParcelableExtra(P + "AUDIO_ITEM")).url);
        assertTrue(sent.hasExtra(P + "AUDIO_FOLDER"));
        assertEquals(type, sent.getIntExtra(P + "RINGTONE_TYPE", 0));
        return sent;
    }

    /** Groups 1, 2 and 3 on the given rows set the ringtone, notification and alarm sound. */
    private void setsEachSound(Activity a, int... rowOf) {
        // The list fills in broadcast order, so entry i is the outcome of the i-th service run
        // below.
        List<Intent> seen = Host.record(P + "RINGTONE_SET", P + "ERROR");
        for (int i = 0; i < 3; i++) {
            select(a, i + 1, rowOf[i]);
            started(a, rowOf[i], TYPES[i]);
            host.runStartedServices();
            // The copy keeps the last path segment of the track URL; a URL ending in
            // /files/tone.mp3 is written as tone.mp3 in the type's public directory.
            String name = Uri.parse(rows(a).getItem(rowOf[i]).url).getLastPathSegment();
            File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[i]), name);
            // More than 1000 bytes shows real audio was copied rather than an empty file.
            assertTrue(file.length() > 1000);
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(Media.DATA));
            assertTrue(row.getAsBoolean(FLAGS[i]));
            // Checks the next type's flag is off: ringtone checks notification, notification
            // checks alarm, alarm checks ringtone.
            assertFalse(row.getAsBoolean(FLAGS[(i + 1) % 3]));
            String value = Settings.System.getString(host.app.getContentResolver(), SETTINGS[i]);
            // The stored setting may carry a user id in its authority, so that id is stripped
            // before comparing with the URI the stub returned.
            assertEquals(media.uris.get(i), ContentProvider.getUriWithoutUserId(Uri.parse(value)));
            assertEquals(P + "RINGTONE_SET", seen.get(i).getAction());
        }
    }

    @Test
    public void setsEachSoundFrom530() {
        // Three different tracks, one per sound type.
        setsEachSound(open530(), 0, 1, 2);
    }

    @Test
    public void setsEachSoundFrom395AssetAndRemoteFile() throws Exception {
        // Row 0 is the asset and row 1 the remote file; row 2 is the live stream, which is
        // refused, so the alarm reuses row 0 in a different directory.
        setsEachSound(open395(), 0, 1, 0);
    }

    /** Write-settings explanation, settings screen (50), back, storage request (code = group), granted. */
    private void asksBothPermissionsFirst(Activity a) {
        // Write-settings access and storage permission are both refused so that the screen has to
        // go through both steps in order.
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm, row 0 the first track.
        select(a, 3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work queued by the button click before the started activity
        // is read.
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // No service yet: the choice waits until both permissions are in place.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Allowed before the result is delivered, so the check on return passes and the flow moves
        // on to the storage request.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Still no service while the storage request is pending.
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The service starts with row 0 as an alarm, so the choice made before the dialogs is
        // resumed after the grant.
        started(a, 0, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void permissionStepsComeFirstAndResume() throws Exception {
        asksBothPermissionsFirst(open530());
        // Each call sets the app-op mode and permissions itself, so the second screen starts from
        // the same refused state.
        asksBothPermissionsFirst(open395());
    }

    /** Without a phone radio the ringtone item is refused; the notification item still works. */
    private void refusesRingtoneWithoutRadio(Activity a) {
        ShadowToast.reset();
        // No phone radio, so the ringtone choice below must be refused.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(a, 1, 0);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        select(a, 2, 0);
        started(a, 0, RingtoneManager.TYPE_NOTIFICATION);
        // Clearing keeps this service start from being read by later checks in the same test.
        shadowOf(host.app).clearStartedServices();
    }

    @Test
    public void refusesLiveStreamsAndRingtonesWithoutPhone() throws Exception {
        Activity a = open395();
        // Group 2 on row 2 asks for the live stream as a notification sound, which must be refused
        // with a toast naming that type.
        select(a, 2, 2);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        refusesRingtoneWithoutRadio(a);
        refusesRingtoneWithoutRadio(open530());
    }

    @Test
    public void missingAssetBroadcastsError() {
        List<Intent> seen = Host.record(P + "RINGTONE_SET", P + "ERROR");
        // Starts the service directly with an asset name the app does not ship and no AUDIO_FOLDER
        // extra.
        host.run(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET))
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        Host.idle();
        // Failure is reported by the ERROR broadcast, with no media row and the alarm setting left
        // unset.
        assertEquals(P + "ERROR", seen.get(0).getAction());
        assertTrue(media.rows.isEmpty());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
