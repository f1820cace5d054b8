/*
 * Runs MCULManager, the module-check Activity, and checks its screen against the SDK. The steps
 * are the init message, the identity dialog opening on its own, a verified result, the status and
 * switch buttons, and the message view's click and long click. Views are found by child position,
 * so reordering the layout breaks the lookups. At the end the Activity is taken down and its
 * event-bus listener is expected to be gone.
 */
package cn.norrovia.module.modulecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.norrovia.idcheck.SdkTestBase;
import event.bus.core.EventCenter;

/**
 * Starts the module-check screen as the launcher does and uses it as a person would.
 * It prints each line the message view shows.
 */
public class ModuleCheckScreenTest extends SdkTestBase {
    private TextView messageView;

    private void awaitMessage(final String text) {
        await("message " + text, new Check() {
            @Override
            public boolean ok() {
                // Uses contains, so earlier lines in the message view do not prevent a match.
                return messageView.getText().toString().contains(text);
            }
        });
        System.out.println("message line: " + messageView.getText());
    }

    @Test
    public void screenVerifiesAndShowsIdentityThroughTheSdk() {
        ActivityController<MCULManager> controller = Robolectric.buildActivity(MCULManager.class).setup();
        // Replaces the base class's Activity so view(), submit() and the dialog helpers search
        // this screen.
        activity = controller.get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        messageView = (TextView) screen.getChildAt(0);
        ViewGroup row = (ViewGroup) screen.getChildAt(1);
        assertEquals("云帆实名认证:", ((TextView) row.getChildAt(0)).getText().toString());
        TextView checkButton = (TextView) row.getChildAt(1);
        TextView switchButton = (TextView) row.getChildAt(2);
        assertEquals("检查实名状态", checkButton.getText().toString());
        assertEquals("切换实名信息", switchButton.getText().toString());

        awaitMessage("初始化成功");
        awaitIdentityDialog();
        submit(NAME, ADULT_ID);
        awaitMessage("实名认证结果 年龄:36");
        assertFalse(identityDialogShown());

        checkButton.performClick();
        awaitMessage("已实名: " + NAME + " " + ADULT_ID + " 年龄:36");

        switchButton.performClick();
        awaitIdentityDialog();
        assertEquals(ADULT_ID, ((TextView) view("ul_et_identity_number")).getText().toString());

        // Emptying the view first means the text awaited next can only come from the click.
        messageView.setText("");
        messageView.performClick();
        awaitMessage("已实名");
        messageView.performLongClick();
        awaitMessage("初始化成功\n实名认证结果 年龄:36\n已实名");

        controller.pause().stop().destroy();
        // Reads the EventCenter's public listeners map directly, under the event name the screen
        // listens on.
        assertFalse(EventCenter.getInstance().listeners.containsKey("eventIdentityCheckCallBack"));
        assertTrue(server.requests.contains("/thirduserregister"));
    }
}
