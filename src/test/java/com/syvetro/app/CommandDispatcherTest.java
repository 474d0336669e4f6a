/*
 * Checks CommandDispatcher with Robolectric activities. Context and sender codes are registered, a
 * command class is bound to an activity, a view id and an action, and dispatch builds and runs it.
 * Record logs each lifecycle step into the static calls list and stores itself in last, so a test
 * can read both the order of steps and which class was built.
 */
package com.syvetro.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {
    // The dispatcher's tables are static: each test uses its own activities and view ids.
    public static class TapActivity extends Activity {}
    public static class GlobalActivity extends Activity {}
    public static class LocalActivity extends Activity {}
    public static class OtherActivity extends Activity {}
    public static class FailActivity extends Activity {}

    /**
     * Filled by Record's hooks as pre, execute and post entries; cleared in setUp and between the
     * two dispatches of the tap test.
     */
    static final List<String> calls = new ArrayList<>();
    static Command<String> last;

    public static class Record extends Command<String> {
        public Record(Activity context, View sender, Action action) {
            super(context, sender, action);
            // Set on construction, so it shows which class dispatch built, subclasses included.
            last = this;
        }

        public String getName() {
            return "record";
        }

        public String getDisplayName() {
            return "Record";
        }

        protected boolean OnPreExecute(Activity context, View sender, Action action, String... params) {
            calls.add("pre " + context.getClass().getSimpleName() + " " + sender.getId() + " " + action + " "
                    + Arrays.toString(params));
            // The empty key is added to show that it is dropped: the tap test expects only the by
            // entry in getCommandInfo.
            addCommandInfo("", "dropped");
            addCommandInfo("by", getName());
            // Refusing here stops OnExecute and OnPostExecute, as the skip dispatch in the tap
            // test shows.
            return !Arrays.asList(params).contains("skip");
        }

        protected void OnExecute(Activity context, View sender, Action action, String... params) {
            calls.add("execute " + params.length);
        }

        protected void OnPostExecute(Activity context, View sender, Action action, String... params) {
            calls.add("post " + params.length);
        }
    }

    /**
     * Global binds it for every activity. The global test expects it to answer for an activity
     * with no binding of its own, and expects getCommandContext to give no context list for it.
     */
    @Global
    public static class Everywhere extends Record {
        public Everywhere(Activity context, View sender, Action action) {
            super(context, sender, action);
        }

        public String getName() {
            return "everywhere";
        }
    }

    /**
     * Has no (Activity, View, Action) constructor, so dispatch cannot build it and returns false
     * before any hook runs.
     */
    public static class NoConstructor extends Record {
        NoConstructor() {
            super(null, null, null);
        }
    }

    @Before
    public void setUp() {
        calls.clear();
    }

    private static View view(Class<? extends Activity> activityClass, int id) {
        // setup() drives the activity through creation, so the button's context is a live
        // activity, which tap casts back to pass as the dispatch context.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        Button button = new Button(activity);
        button.setId(id);
        return button;
    }

    private static boolean tap(View view, String... params) {
        return CommandDispatcher.dispatch((Activity) view.getContext(), view, Command.Action.Tap, params);
    }

    @Test
    public void tapRunsTheBoundCommandInOrderUnlessPreExecuteRefuses() {
        CommandDispatcher.addContextCode(TapActivity.class, (byte) 1);
        CommandDispatcher.addSenderCode(101, (short) 1);
        CommandDispatcher.bindCommand(TapActivity.class, 101, Command.Action.Tap, Record.class);
        assertTrue(tap(view(TapActivity.class, 101), "a", "b"));
        assertEquals(Arrays.asList("pre TapActivity 101 Tap [a, b]", "execute 2", "post 2"), calls);
        assertEquals(Collections.singletonMap("by", "record"), last.getCommandInfo());
        // Checked with contains rather than equals, since the tables outlive the test and Record
        // is also bound to another activity.
        assertTrue(CommandDispatcher.getCommandContext(Record.class).contains(TapActivity.class));
        calls.clear();
        assertTrue(tap(view(TapActivity.class, 101), "skip"));
        assertEquals(Arrays.asList("pre TapActivity 101 Tap [skip]"), calls);
    }

    @Test
    public void globalCommandRunsEverywhereUnlessBoundLocally() {
        CommandDispatcher.addContextCode(GlobalActivity.class, (byte) 3);
        CommandDispatcher.addContextCode(LocalActivity.class, (byte) 4);
        CommandDispatcher.addSenderCode(103, (short) 0x400);
        CommandDispatcher.bindCommand(GlobalActivity.class, 103, Command.Action.Tap, Everywhere.class);
        CommandDispatcher.bindCommand(LocalActivity.class, 103, Command.Action.Tap, Record.class);
        // OtherActivity has no binding of its own, so the global command answers; LocalActivity's
        // own binding wins over it.
        assertTrue(tap(view(OtherActivity.class, 103)));
        assertEquals("everywhere", last.getName());
        assertTrue(tap(view(LocalActivity.class, 103)));
        assertEquals("record", last.getName());
        // View id 99 was never registered, so nothing is dispatched.
        assertFalse(tap(view(LocalActivity.class, 99)));
        assertNull(CommandDispatcher.getCommandContext(Everywhere.class));
    }

    @Test
    public void unboundViewsBadCommandsAndRepeatedCodesFail() {
        CommandDispatcher.addContextCode(FailActivity.class, (byte) 5);
        CommandDispatcher.addSenderCode(104, (short) 4);
        CommandDispatcher.bindCommand(FailActivity.class, 104, Command.Action.Tap, NoConstructor.class);
        // Id 105 has no sender code, and id 104 below is bound to a command that cannot be built;
        // both return false.
        assertFalse(tap(view(FailActivity.class, 105)));
        assertFalse(tap(view(FailActivity.class, 104)));
        assertTrue(calls.isEmpty());
        try {
            // Registering the same activity or view id a second time throws, even with a new code.
            CommandDispatcher.addContextCode(FailActivity.class, (byte) 6);
            throw new AssertionError("context registered twice");
        } catch (RuntimeException expected) {
            assertEquals("context already exists", expected.getMessage());
        }
        try {
            CommandDispatcher.addSenderCode(104, (short) 5);
            throw new AssertionError("sender registered twice");
        } catch (RuntimeException expected) {
            assertEquals("sender already exists", expected.getMessage());
        }
    }
}
