/*
 * Checks that a row's context menu on a launched Audio573627 sets the row's track as a system
 * sound. setUp creates the Host, reports external storage as mounted and waits for the four
 * expanded rows. Each test then sets the write-settings app op and grants storage permission
 * before choose long-presses a row and clicks a menu item by its text. Results are read from
 * RingtoneManager, from the row values and files in host.media, from the activities started for a
 * result and from the latest toast.
 */
package com.valleza;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On Audio573627: a row's context menu sets its track as a sound of the system.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private Host host;
    private Audio573627 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        // Makes external storage read as mounted for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.<Audio573627>launch("Audio573627").setup().get();
        list = (RecyclerView)screen.findViewById(R.id.recycler);
        // The rows are filled only after expansion, so tests wait for all four before
        // long-pressing one.
        host.waitFor("the expanded playlist", () -> list.getChildCount() == 4);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Long-presses the row and chooses the context menu's item with this text.
     */
    private void choose(int row, int text)
    {
        list.getChildAt(row).performLongClick();
        // Lets pending work run before the latest alert dialog, the context menu, is read.
        host.pump();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Compares titles with the screen's rendering of the string resource, so text is a
            // string resource id, not a position.
            if (((MenuItem)items.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(text)))
            {
                shadowOf(items).performItemClick(i);
                host.pump();
                return;
            }
        }
        // Fails the test when no menu item carries that text.
        throw new AssertionError("No menu item " + screen.getString(text));
    }

    /**
     * The user's switch on the system's write-settings screen for this app.
     */
    private void allowWriteSettings(boolean allowed)
    {
        AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for the switch turned off. The mode is set for this process's uid
        // and the app's package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception
    {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 1 is Evening Tide, an asset track.
        choose(1, R.string.audio_context_menu_notification_sound);
        // Waits until a notification sound URI exists, since setting it is not finished when the
        // click returns.
        host.waitFor("the new notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        // host.media.rows maps the sound's URI to the values of its media row.
        ContentValues row = host.media.rows.get(sound);
        assertEquals("evening_tide.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("audio/mpeg", host.app.getContentResolver().getType(sound));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // IS_PENDING of 0 means the entry was published after its bytes were written.
        assertEquals(0, (int)row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        try (InputStream asset = host.app.getAssets().open("audio/evening_tide.mp3"); InputStream file = new FileInputStream(host.media.file(sound)))
        {
            // The stored file must match the asset byte for byte.
            assertArrayEquals(Host.readAll(asset), Host.readAll(file));
        }
        // Only the notification sound changed, and the alarm sound is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void returningFromTheSettingsScreenWithoutThePermissionEndsTheAction()
    {
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With the switch off, choosing an alarm sound for row 0 brings up the permission prompt
        // first.
        choose(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView)prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Confirming the prompt opens the system write-settings screen for this package, expecting
        // a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.valleza", settings.getDataString());

        // Returns from settings with the switch still off. The screen then starts no service and
        // requests no runtime permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void liveStreamIsRefusedWithAToast()
    {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 3 is the live stream Valleza Radio.
        choose(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
