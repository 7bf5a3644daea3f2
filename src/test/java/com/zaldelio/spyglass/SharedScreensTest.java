/*
 * The helpers start each screen through a full Robolectric setup and then run the main looper by
 * simulated time, so animations and posted work finish without real waits. Native graphics and a
 * fixed 360 by 640 dp screen give real view sizes, which assertShows needs to catch labels cut off
 * at the right edge. Results are read from the activity's shadow, and waitUntil alternates real
 * sleeps with looper runs for screens driven by a background timer. Screenshots go to a temporary
 * directory only.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The shared screens (action sheet, input form, settings list, loading), each started with the
 * intent its callers build; results are read as the caller's onActivityResult gets them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharedScreensTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, post-create, resume and makes the window visible, so views are
        // laid out.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Runs the tasks already due on the main looper without moving its clock.
        idle(0);
        return c.get();
    }

    private static void idle(long ms) {
        // Advances the paused looper's clock, running delayed posts such as animation steps that
        // fall within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Visible, holding the text, and laid out inside its row (not cut off at the right edge). */
    private static void assertShows(View v, String text) {
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(text, ((TextView) v).getText().toString());
        View parent = (View) v.getParent();
        // A zero-width parent would fail this check, so layout must have run.
        assertTrue(v.getRight() <= parent.getWidth() - parent.getPaddingRight());
    }

    /** Draws the window over a white screen into /tmp/ui-shots (not into the repository). */
    private static void shot(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        // Sized from the decor view, so it only works once the window has been laid out.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        File dir = new File("/tmp/ui-shots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless; the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ActivityMain.OnInfoPressed builds this sheet; a tap on the second item returns index 1.
    @Test
    public void actionSheetShowsItemsAndReturnsTappedIndex() throws Exception {
        String[] items = {"Settings", "Location", "Converter", "Help & info"};
        ActivityActionSheet a = start(ActivityActionSheet.class,
                ActivityActionSheet.createActionSheet(ctx, "Settings", items, "Cancel"));
        a.onEnterAnimationComplete(); // the system's call once the window is in; shows the table
        // Long enough for the table's entrance animation to finish.
        idle(400);

        assertShows(a.findViewById(R.id.lbl_header), "Settings");
        assertShows(a.findViewById(R.id.lbl_cancel), "Cancel");
        // Built without a description, so its row is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.row_description).getVisibility());
        View table = a.findViewById(R.id.layout_table);
        assertEquals(View.VISIBLE, table.getVisibility());
        for (int i = 0; i < items.length; i++) {
            // Item rows use their index as view id.
            View row = table.findViewById(i);
            assertTrue(row.getHeight() > 0);
            assertShows(row.findViewById(R.id.lbl_value), items[i]);
        }
        shot(a, "action_sheet.png");

        table.findViewById(1).performClick();
        idle(400); // the slide-down animation ends in finish()
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        // The default of -1 makes a missing extra fail rather than read as row 0.
        assertEquals(1, s.getResultIntent().getIntExtra(ActivityActionSheet.PRESSED_BTN, -1));
    }

    // Leaving the sheet (onPause) cancels it, as its Cancel row does.
    @Test
    public void actionSheetCancelsOnCancelRowAndOnPause() {
        String[] items = {"Copy"};
        ActivityActionSheet a = start(ActivityActionSheet.class,
                ActivityActionSheet.createActionSheet(ctx, "Copy", "Message", items, "Cancel"));
        assertShows(a.findViewById(R.id.lbl_description), "Message");
        a.findViewById(R.id.row_cancel).performClick();
        idle(400);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        ActivityController<ActivityActionSheet> c = Robolectric.buildActivity(ActivityActionSheet.class,
                ActivityActionSheet.createActionSheet(ctx, null, items, null)).setup();
        // Pausing alone is enough: the sheet finishes with RESULT_CANCELED.
        c.pause();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }

    // ActivityDestinations asks a file name this way; the typed text comes back as RESULT_TEXT.
    @Test
    public void inputFormReturnsTypedText() {
        ActivityInputForm a = start(ActivityInputForm.class,
                ActivityInputForm.createInput(ctx, "Enter file name", "Saved as kml", "file name", "points"));
        assertShows(a.findViewById(R.id.lbl_header), "Enter file name");
        assertShows(a.findViewById(R.id.lbl_description), "Saved as kml");
        assertShows(a.findViewById(R.id.btn_ok), "Done");
        assertShows(a.findViewById(R.id.btn_cancel), "Cancel");
        EditText input = a.findViewById(R.id.txt_input);
        assertEquals(View.VISIBLE, a.findViewById(R.id.l_input_block).getVisibility());
        assertEquals("points", input.getText().toString());
        // The cursor sits after the six letters of the prefilled text.
        assertEquals(6, input.getSelectionStart());

        input.setText("home");
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("home", shadowOf(a).getResultIntent().getStringExtra(ActivityInputForm.RESULT_TEXT));
    }

    @Test
    public void inputFormCancelReturnsNothing() {
        ActivityInputForm a = start(ActivityInputForm.class,
                ActivityInputForm.createInput(ctx, "Name", null, null, null));
        // A null description hides its label.
        assertEquals(View.GONE, a.findViewById(R.id.lbl_description).getVisibility());
        ((EditText) a.findViewById(R.id.txt_input)).setText("typed");
        a.findViewById(R.id.btn_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Cancel sets no result intent at all, so the typed text is dropped.
        assertNull(shadowOf(a).getResultIntent());
    }

    // The permission alert of ActivityBase: OK label first, cancel label second, no input block.
    @Test
    public void alertShowsTextsAndConfirmsWithoutText() {
        ActivityInputForm a = start(ActivityInputForm.class,
                ActivityInputForm.createAlert(ctx, "No GPS access", "Give permission", "Allow", "Not now"));
        assertShows(a.findViewById(R.id.lbl_header), "No GPS access");
        assertShows(a.findViewById(R.id.lbl_description), "Give permission");
        assertShows(a.findViewById(R.id.btn_ok), "Allow");
        assertShows(a.findViewById(R.id.btn_cancel), "Not now");
        assertEquals(View.GONE, a.findViewById(R.id.l_input_block).getVisibility());

        a.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The alert still returns an intent on OK, but with no RESULT_TEXT extra.
        assertFalse(shadowOf(a).getResultIntent().hasExtra(ActivityInputForm.RESULT_TEXT));
    }

    private static SettingsListRowInfo[] rows() {
        return new SettingsListRowInfo[]{
                new SettingsListRowInfo(-1, "Knots (kts)", "3.0 kts"),
                new SettingsListRowInfo(-1, "Feet per second", "5.1 fps"),
                new SettingsListRowInfo(-1, "Meters per second", "")};
    }

    private static View check(Activity a, int row) {
        // The check mark view inside the given row of the list's table.
        return a.findViewById(R.id.tableLayout).findViewById(row).findViewById(R.id.img_check);
    }

    // ActivitySettings opens a single-choice list with the current value marked.
    @Test
    public void settingsListSingleChoiceReturnsTappedRow() throws Exception {
        SettingsListRowInfo[] rows = rows();
        ActivitySettingsList a = start(ActivitySettingsList.class,
                ActivitySettingsList.createSettingsList(ctx, "Vertical speed units", "Pick one", rows, 1));
        assertShows(a.findViewById(R.id.lbl_description), "Pick one");
        View table = a.findViewById(R.id.tableLayout);
        for (int i = 0; i < rows.length; i++) {
            View row = table.findViewById(i);
            assertTrue(row.getHeight() > 0);
            assertShows(row.findViewById(R.id.lbl_value), rows[i].value);
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, check(a, i).getVisibility());
        }
        assertShows(check(a, 1), "✓");
        assertShows(table.findViewById(0).findViewById(R.id.lbl_comment), "3.0 kts");
        // The empty comment of the last row hides its comment label.
        assertEquals(View.GONE, table.findViewById(2).findViewById(R.id.lbl_comment).getVisibility());
        assertEquals(View.GONE, table.findViewById(0).findViewById(R.id.img_icon).getVisibility());
        shot(a, "settings_list.png");

        table.findViewById(2).performClick();
        // Single choice: checking row 2 clears the mark on row 1.
        assertEquals(View.INVISIBLE, check(a, 1).getVisibility());
        a.findViewById(R.id.btn_done).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Exactly one index comes back, the row tapped last.
        assertArrayEquals(new int[]{2}, shadowOf(a).getResultIntent()
                .getIntArrayExtra(ActivitySettingsList.SELECTED_ROWS_INDEXES));
    }

    // ActivityDestinations picks files or stars this way; Back accepts, Cancel returns nothing.
    @Test
    public void settingsListMultipleChoiceTogglesRows() {
        ActivitySettingsList a = start(ActivitySettingsList.class,
                ActivitySettingsList.createSettingsList(ctx, "Select files", rows(), true));
        View table = a.findViewById(R.id.tableLayout);
        table.findViewById(2).performClick();
        table.findViewById(0).performClick();
        table.findViewById(1).performClick();
        // The second tap on row 1 unchecks it again.
        table.findViewById(1).performClick();
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Indexes come back in ascending order, not in tap order.
        assertArrayEquals(new int[]{0, 2}, shadowOf(a).getResultIntent()
                .getIntArrayExtra(ActivitySettingsList.SELECTED_ROWS_INDEXES));

        ActivitySettingsList b = start(ActivitySettingsList.class,
                ActivitySettingsList.createSettingsList(ctx, "Select files", rows(), true));
        b.findViewById(R.id.tableLayout).findViewById(0).performClick();
        b.findViewById(R.id.btn_cancel).performClick();
        // Cancel discards a toggled row and returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    private static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        // The loading screen ticks on a java.util.Timer thread that posts to the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets the timer thread run; the idle call then runs what it posted.
            Thread.sleep(20);
            idle(0);
        }
        return done.getAsBoolean();
    }

    // ActivityMain's file import: the dots animate, Back is ignored, the static flag closes it.
    @Test
    public void loadingAnimatesAndClosesWhenTold() throws Exception {
        ActivityLoading a = start(ActivityLoading.class, new Intent(ctx, ActivityLoading.class));
        // The flag is static, so it is cleared in case an earlier run left it true.
        ActivityLoading.finishActivity = false;
        TextView dots = a.findViewById(R.id.lbl_progress);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // The dot text has to change over real time before the test goes on.
        assertTrue(waitUntil(() -> dots.getText().toString().equals("..")));
        a.onBackPressed();
        // Back leaves the screen open.
        assertFalse(a.isFinishing());

        ActivityLoading.finishActivity = true;
        // The screen closes on its own once the next timer tick sees the flag.
        assertTrue(waitUntil(a::isFinishing));
    }
}
