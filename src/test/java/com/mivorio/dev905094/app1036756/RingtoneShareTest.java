/*
 * Drives the three audio screens' context and options menus to set a track as ringtone, alarm or
 * notification sound, and to share it. Each test resets ServicePump, prepares the host and records
 * SetRingtoneService's result broadcasts before opening a screen through Screens, so no earlier
 * test's state or broadcasts leak in. Permissions are arranged before the menu entry is picked:
 * WRITE_SETTINGS through its app op, storage through the shadow application. The service answers
 * from its own thread, so results are awaited by pumping. The checks then read RingtoneManager's
 * defaults, MediaStore rows, dialogs, toasts and started intents.
 */
package com.mivorio.dev905094.app1036756;

import static com.mivorio.dev905094.app1036756.Screens.open;
import static com.mivorio.dev905094.app1036756.Screens.record;
import static com.mivorio.dev905094.app1036756.Screens.rowMenu;
import static com.mivorio.dev905094.app1036756.Screens.select;
import static com.mivorio.dev905094.app1036756.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.mivorio.stubs.ScreenHost;
import com.mivorio.stubs.ServicePump;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Set as ringtone, notification sound or alarm, and Share, through the screens' menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * The full action of the success broadcast, as the recorded intents carry it; record itself
     * takes the action without PKG.
     */
    private static final String RINGTONE_SET = Screens.PKG + "SetRingtoneService.RINGTONE_SET";

    private final Application app = RuntimeEnvironment.getApplication();
    /** SetRingtoneService's results. */
    private List<Intent> results;

    @Before
    public void setUp() {
        // Clears the services of the previous test, so ServicePump.get only ever sees services
        // this test started.
        ServicePump.reset();
        ScreenHost.prepareHost();
        // Records the error action too, so a failure shows up as a wrong list in the assertion
        // rather than as a timeout.
        results = record("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
    }

    @Test
    public void setAsRingtoneMakesAssetTrackTheDefaultRingtone() throws Exception {
        // With canWrite true the screen goes straight to the service; the alarm test shows the
        // dialog it asks first otherwise.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio596930 screen = open(Audio596930.class);
        // Row 0, group 1: the entry whose effect is checked below as the default ringtone.
        rowMenu(screen, 0, 1);
        // Exactly one broadcast, and it is the success one, not ERROR.
        assertEquals(List.of(RINGTONE_SET), awaitResults());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The default's URI must resolve to a MediaStore row with the asset's title and file name
        // and the ringtone flag set.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {
                MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.Media.IS_RINGTONE},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Low Chime", row.getString(0));
            assertEquals("chime_low.ogg", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        // The sound is the asset's bytes
        byte[] asset = app.getAssets().open("Audio596930/chime_low.ogg").readAllBytes();
        // Only the lengths are compared: the stored file holds as many bytes as the packaged
        // asset.
        assertEquals(asset.length, app.getContentResolver().openInputStream(ringtone).readAllBytes().length);
    }

    @Test
    public void writeSettingsDialogThenSettingsPageLeadToAlarmBeingSet() throws Exception {
        // MODE_ERRORED makes canWrite false, so picking the entry must first bring up the
        // explanation dialog.
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio596932 screen = open(Audio596932.class);
        // Row 1, group 3: the alarm entry, as the TYPE_ALARM check below shows.
        rowMenu(screen, 1, 3);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handler only runs once the main looper idles, and that is what starts the
        // settings page.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen recognises the settings page's return by request code 50.
        assertEquals(50, settings.requestCode);
        // Until the user comes back, nothing has reached the service.
        assertTrue(results.isEmpty());

        // The user allows it on the settings page and comes back
        allowWriteSettings(true);
        // The app op is flipped before the result is delivered, so the screen's check on return
        // sees canWrite true.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(RINGTONE_SET), awaitResults());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the alarm default changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedWithToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio596932 screen = open(Audio596932.class);
        // Row 4, group 2 on a fake menu item, with no layout needed; select does not pump, so the
        // next line does.
        select(screen, 4, 2);
        ServicePump.run();

        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // The refusal happens in the screen: SetRingtoneService is never created.
        assertNull(ServicePump.get(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutStoragePermissionDecliningTheRequestDoesNothing() throws Exception {
        allowWriteSettings(true);
        // The storage permission is not granted in this test.
        Audio596935 screen = open(Audio596935.class);
        // Asked before and refused: the screen explains first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        rowMenu(screen, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), message(dialog));
        // Declining the explanation must neither show the system request nor leave the dialog up.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Asked for the first time: the system request, refused
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // With the rationale flag false the screen goes straight to the system request, with no
        // dialog.
        rowMenu(screen, 0, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The denial is delivered by calling the screen's callback with the recorded request code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ServicePump.run();

        assertNull(ServicePump.get(SetRingtoneService.class));
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareOnRowSendsItsListeningToText() throws Exception {
        Audio596935 screen = open(Audio596935.class);
        // Row 2, group 4: Share, which needs no permission.
        rowMenu(screen, 2, 4);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is "Listening to", then the track's title, then its URL.
        assertEquals("Listening to Remote Sweep http://127.0.0.1:8765/files/remote_596935.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareInOptionsMenuSendsPlayingTrack() throws Exception {
        Audio596930 screen = open(Audio596930.class);
        // Row 3, group 14 starts Remote Chime playing; the service must be prepared so that the
        // options menu's Share has a playing track to send.
        select(screen, 3, 14);
        ServicePump.run();
        AudioService service = ServicePump.get(AudioService.class);
        assertTrue(service.isPrepared());

        // The menu item is built by its id alone; the screen acts on the id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Chime http://127.0.0.1:8765/files/remote_596930.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Settings.System.canWrite follows the WRITE_SETTINGS app op.
     */
    private void allowWriteSettings(boolean allowed) {
        // Sets the op for this app's own uid and package: MODE_ALLOWED grants, MODE_ERRORED
        // refuses.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms the shadow's mode reached canWrite before the test relies on it.
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /**
     * SetRingtoneService works on its own thread: waits (20 s at most) for its broadcast, and
     * gives the actions of its broadcasts.
     */
    private List<String> awaitResults() throws Exception {
        // Pumps until the first broadcast arrives, at most 20 s, then maps every recorded intent
        // to its action string.
        until(() -> !results.isEmpty());
        return results.stream().map(Screens::action).collect(Collectors.toList());
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's message view; its text is turned into a String
        // for comparison with the resource string.
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
