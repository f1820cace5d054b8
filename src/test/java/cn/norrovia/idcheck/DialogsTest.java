/*
 * Drives the identity dialog through its views by resource name. It covers the rules and question
 * links, the visibility flags from the builder, what becomes of typed input on re-show and on
 * close, the age-level image, rebuilding on an orientation change with a custom view, dismissal,
 * listener removal and the debug log file. Each test starts the SDK with startAndCheck and waits
 * for the dialog before touching views, and events holds what the recorder heard, newest last.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.norrovia.idcheck.util.Logger;

public class DialogsTest extends SdkTestBase {

    /**
     * Casts the view found by name to TextView and returns its current text as a String.
     */
    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    @Test
    public void rulesAndQuestionOpenInPlaceAndConfirmBringsDialogBack() {
        startAndCheck(builder(HOST).build());
        awaitIdentityDialog();

        // The rule link swaps the identity dialog for the rules dialog, which shows both the
        // recharge text and the ID reason by default.
        click("ul_btn_identity_check_anti_addiction_rule_click");
        assertFalse(identityDialogShown());
        assertEquals(View.VISIBLE, view("ul_identity_check_anti_addiction_rules_dialog_recharge_text").getVisibility());
        assertEquals(View.VISIBLE, view("ul_identity_check_id_collection_reason_id").getVisibility());
        click("ul_identity_check_anti_addiction_rules_dialog_confirm");
        assertTrue(identityDialogShown());
        // Once confirmed, the rules dialog's views are gone, so view() finds nothing.
        assertNull(view("ul_identity_check_anti_addiction_rules_dialog_recharge_text"));

        // The question link opens the same rules dialog, closed by the same confirm button.
        click("ul_btn_identity_check_anti_addiction_question_click");
        assertFalse(identityDialogShown());
        click("ul_identity_check_anti_addiction_rules_dialog_confirm");
        assertTrue(identityDialogShown());
        assertNull(view("ul_identity_check_anti_addiction_rules_dialog_confirm"));
    }

    @Test
    public void hiddenReasonAndRechargeTip() {
        // Both flags hide their text with GONE, in the identity dialog and the rules dialog alike.
        startAndCheck(builder(HOST).setHideIdReason(true).setRechargeTipShown(false).build());
        awaitIdentityDialog();
        assertEquals(View.GONE, view("ul_identity_check_id_collection_reason_id").getVisibility());

        click("ul_btn_identity_check_anti_addiction_rule_click");
        assertEquals(View.GONE, view("ul_identity_check_id_collection_reason_id").getVisibility());
        assertEquals(View.GONE, view("ul_identity_check_anti_addiction_rules_dialog_recharge_text").getVisibility());
    }

    @Test
    public void typedInputIsKeptUntilClosedAndSavedIdentityWins() {
        startAndCheck(builder(HOST).build());
        awaitIdentityDialog();
        // The clear button is INVISIBLE, not GONE, while the name field is empty, and it shows
        // once text is typed.
        assertEquals(View.INVISIBLE, view("ul_et_identity_name_clear").getVisibility());
        ((TextView) view("ul_et_identity_name")).setText(NAME);
        ((TextView) view("ul_et_identity_number")).setText("1101");
        assertEquals(View.VISIBLE, view("ul_et_identity_name_clear").getVisibility());

        // Showing the dialog again while it is open keeps both typed values.
        manager().showVerifyDialog(activity);
        assertEquals(NAME, text("ul_et_identity_name"));
        assertEquals("1101", text("ul_et_identity_number"));
        click("ul_et_identity_number_clear");
        assertEquals("", text("ul_et_identity_number"));

        // limitType 3: closing takes the dialog away, reports a failed close and forgets the input
        click("ul_btn_identity_check_close");
        assertFalse(identityDialogShown());
        assertEquals("play:true", events.get(events.size() - 1));
        manager().showVerifyDialog(activity);
        // A fresh show after closing starts with empty fields.
        assertEquals("", text("ul_et_identity_name"));

        // A saved identity overrides typed text: the next show fills in the saved name and number.
        saveIdentity(ADULT_ID);
        ((TextView) view("ul_et_identity_name")).setText("李四");
        manager().showVerifyDialog(activity);
        assertEquals(NAME, text("ul_et_identity_name"));
        assertEquals(ADULT_ID, text("ul_et_identity_number"));
    }

    @Test
    public void closingWithLimitTypeOneKeepsInput() {
        // With limitType 1, closing reports play:false and the typed name survives, unlike the
        // default case above.
        startAndCheck(builder(HOST).setLimitType(1).build());
        awaitIdentityDialog();
        ((TextView) view("ul_et_identity_name")).setText(NAME);
        click("ul_btn_identity_check_close");
        assertFalse(identityDialogShown());
        assertEquals("play:false", events.get(events.size() - 1));
        manager().showVerifyDialog(activity);
        assertEquals(NAME, text("ul_et_identity_name"));
    }

    @Test
    public void ageLevelImageShowsForItsLevel() {
        // Age level 16 makes the notice image visible with a background set.
        startAndCheck(builder(HOST).setAgeLevel(16).build());
        awaitIdentityDialog();
        assertEquals(View.VISIBLE, view("ul_iv_age_level_notice").getVisibility());
        assertNotNull(view("ul_iv_age_level_notice").getBackground());
    }

    @Test
    public void orientationChangeRebuildsDialogWithCustomView() {
        TextView custom = new TextView(activity);
        // The custom view is hosted as a child of the dialog's activity container.
        startAndCheck(builder(HOST).setView(custom).build());
        awaitIdentityDialog();
        View container = view("ul_identity_check_activity_container");
        assertSame(container, custom.getParent());
        View nameField = view("ul_et_identity_name");

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Flips the orientation whichever way it is now, so the change is always a real one.
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        manager().onConfigurationChanged(config);

        // The dialog is rebuilt, so the name field is a new view, while the same custom view moves
        // into the new container as its only child.
        assertNotSame(nameField, view("ul_et_identity_name"));
        assertSame(view("ul_identity_check_activity_container"), custom.getParent());
        assertEquals(1, ((ViewGroup) custom.getParent()).getChildCount());
    }

    @Test
    public void dismissRemovesDialog() {
        startAndCheck(builder(HOST).build());
        awaitIdentityDialog();
        manager().dismissVerifyDialog();
        // settle() lets pending work run before the check.
        settle();
        assertFalse(identityDialogShown());
    }

    @Test
    public void removedListenerHearsNothing() {
        startAndCheck(builder(HOST).setLimitType(1).build());
        awaitIdentityDialog();
        // After removal, the same close that reported play:false with limitType 1 adds no event at
        // all.
        manager().removeListener(recorder);
        events.clear();
        click("ul_btn_identity_check_close");
        assertTrue(events.isEmpty());
    }

    @Test
    public void debugModeWritesLogFile() throws Exception {
        // Debug mode is static, so the finally block resets it to keep other tests unaffected.
        IdCheckManager.setDebugMode(true);
        try {
            startAndCheck(builder(HOST).build());
            // The log goes under the app's external files dir in idcheck/log, and exactly one file
            // is expected, holding the init line.
            final File dir = new File(activity.getExternalFilesDir("idcheck"), "log");
            await("log file", new Check() {
                @Override
                public boolean ok() throws Exception {
                    File[] files = dir.listFiles();
                    return files != null && files.length == 1
                            && new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("ULIdCheck:IdCheckManager:initGameTime");
                }
            });

            // a line logged while external storage is away is dropped; later lines are still written
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
            Logger.info("t", "storage away");
            // Reads Logger's private handler by reflection so the test can wait until its queue
            // has processed the line logged while storage was away.
            final MessageQueue queue = ((Handler) getStatic(Logger.class, "logHandler")).getLooper().getQueue();
            await("log queue", new Check() {
                @Override
                public boolean ok() {
                    return queue.isIdle();
                }
            });
            // Storage is restored only after the queue is idle, so the earlier line was handled
            // while storage was unavailable.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Logger.info("t", "storage back");
            await("line after storage is back", new Check() {
                @Override
                public boolean ok() throws Exception {
                    String log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
                    return log.contains("storage back") && !log.contains("storage away");
                }
            });
        } finally {
            IdCheckManager.setDebugMode(false);
        }
    }
}
