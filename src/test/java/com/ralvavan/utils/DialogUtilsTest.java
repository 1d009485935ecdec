/*
 * Checks that DialogUtils.showSimpleQuestionDial reports each way of closing its dialog to the
 * listener, once and with that dialog's userInfo.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogUtilsTest {

    private final List<String> _answers = new ArrayList<>();

    /**
     * Records each callback as one string, the response or the cancel plus the userInfo, so order
     * and count can be checked at once.
     */
    private final DialogUtils.SimpleQuestionListener _listener = new DialogUtils.SimpleQuestionListener() {
        @Override
        public void dialogResponse(boolean response, Object userInfo) {
            _answers.add(response + " " + userInfo);
        }

        @Override
        public void dialogCancelled(Object userInfo) {
            _answers.add("cancelled " + userInfo);
        }
    };

    private AlertDialog ask(Object userInfo) {
        return DialogUtils.showSimpleQuestionDial(RuntimeEnvironment.getApplication(), 0, 0, "Delete", "Delete this issue?",
                "Yes", "No", _listener, userInfo);
    }

    @Test
    public void questionDialogReportsTheButtonOrTheCancelOnce() {
        ask("a").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ask("b").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ask("c").cancel();
        // Runs the tasks queued on the main looper, so callbacks that the dialogs post there are
        // delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // One entry per dialog: a button press is not also reported as a cancel.
        assertEquals("[true a, false b, cancelled c]", _answers.toString());
    }
}
