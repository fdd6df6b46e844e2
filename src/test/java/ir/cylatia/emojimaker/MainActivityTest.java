/*
 * Robolectric tests that launch MainActivity, press its buttons and inspect the views and dialogs
 * that result. The helpers start an activity, click a button and return the dialog it opened, and
 * map drawables to resource ids so images can be compared as numbers. The tests check the launch
 * screen, the three picker grids, cancel and delete in the picker dialog, and saving. Saving is
 * checked for numbered PNG files, for numbering that continues across a new activity, and for
 * failures that must show only the checked_sd toast.
 */
package ir.cylatia.emojimaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The picker buttons, with the part each one sets and the names its grid shows.
    private static final int[] BUTTONS = {R.id.btnHead, R.id.btnEye, R.id.btnMouth};
    private static final int[] PARTS = {R.id.iHead, R.id.iEye, R.id.iMouth};
    private static final String[] NAMES = {"glasscircle", "animeeyes", "flatmouth"};

    /**
     * Each call builds a new instance through create, start and resume, which the save test uses
     * to stand in for an app restart.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Relies on the click opening its dialog synchronously; if none opens, this returns whatever
     * dialog opened last, or null.
     */
    private Dialog click(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Images are compared by the resource id the shadowed drawable was created from, not by
     * pixels.
     */
    private int shownId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a missing image shows up as 0 in an expected
     * array.
     */
    private int drawable(MainActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void startShowsTheFaceAndItsButtons() {
        MainActivity activity = start();
        assertEquals("Emoji Maker", activity.getSupportActionBar().getTitle().toString());
        for (int id : new int[] {R.id.face, R.id.btnHead, R.id.btnEye, R.id.btnMouth, R.id.btnSave}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void eachPickerShowsItsFiveImagesAndSetsThePickedOneOnItsPart() {
        MainActivity activity = start();
        for (int part = 0; part < 3; part++) {
            // Twice, since the names must run from 1 to 5 on every click.
            for (int pick = 1; pick <= 4; pick += 3) {
                Dialog dialog = click(activity, BUTTONS[part]);
                GridView grid = dialog.findViewById(R.id.gridDialog);
                int[] expected = new int[5];
                int[] shown = new int[5];
                for (int i = 0; i < 5; i++) {
                    expected[i] = drawable(activity, NAMES[part] + (i + 1));
                    // A null convertView makes the adapter build a fresh view for each position,
                    // so all five are read without scrolling the grid.
                    shown[i] = shownId((ImageView) grid.getAdapter().getView(i, null, grid));
                }
                assertArrayEquals(expected, shown);
                // Grid positions start at 0, so pick 1 selects image 2 and pick 4 selects image 5,
                // matching expected[pick].
                shadowOf(grid).performItemClick(pick);
                assertEquals(expected[pick], shownId(activity.findViewById(PARTS[part])));
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void deleteClearsOnlyThatPartAndCancelChangesNothing() {
        MainActivity activity = start();
        for (int button : BUTTONS) {
            // Position 2 picks image 3 for every part, which the checks below look up as
            // NAMES[other] + 3.
            shadowOf((GridView) click(activity, button).findViewById(R.id.gridDialog)).performItemClick(2);
        }
        Dialog dialog = click(activity, R.id.btnHead);
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(drawable(activity, "glasscircle3"), shownId(activity.findViewById(R.id.iHead)));

        // Deletes from mouth back to head, so parts before part still show image 3 and the rest
        // show back0; at part 1, the head keeps glasscircle3 while eye and mouth show back0.
        for (int part = 2; part >= 0; part--) {
            dialog = click(activity, BUTTONS[part]);
            dialog.findViewById(R.id.btnDeleteImage).performClick();
            assertFalse(dialog.isShowing());
            for (int other = 0; other < 3; other++) {
                int expected = other < part ? drawable(activity, NAMES[other] + 3) : R.drawable.back0;
                assertEquals(expected, shownId(activity.findViewById(PARTS[other])));
            }
        }
    }

    private void answerSave(MainActivity activity, int button) {
        AlertDialog dialog = (AlertDialog) click(activity, R.id.btnSave);
        dialog.getButton(button).performClick();
        // Runs work the answer posted to the main looper, such as writing the file and its toast,
        // before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveWritesNumberedPngsAndTheNumberingSurvivesARestart() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Emoji Maker");
        MainActivity activity = start();
        answerSave(activity, DialogInterface.BUTTON_NEGATIVE);
        // Declining must write nothing, so the first accepted save still gets number 0.
        assertFalse(new File(folder, "Emoji Maker0.png").exists());

        answerSave(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Image Saved to SD Card/Emoji Maker/Emoji Maker0.png", ShadowToast.getTextOfLatestToast());
        answerSave(activity, DialogInterface.BUTTON_POSITIVE);
        // A fresh activity must continue at 2; restarting at 0 would overwrite file 0 and leave
        // file 2 missing for the loop.
        answerSave(start(), DialogInterface.BUTTON_POSITIVE);

        int faceWidth = activity.findViewById(R.id.face).getWidth();
        assertTrue(faceWidth > 0);
        for (int i = 0; i < 3; i++) {
            // A PNG starts with its signature, then IHDR, whose first field is the width.
            ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(new File(folder, "Emoji Maker" + i + ".png").toPath()));
            // Offset 16 skips the 8-byte signature, the 4-byte chunk length and the 4-byte IHDR
            // type.
            assertEquals(0x89504E47, png.getInt(0));
            assertEquals(faceWidth, png.getInt(16));
        }
    }

    @Test
    public void saveThatCannotOpenOrWriteTheFileShowsOnlyCheckedSdAndKeepsTheNumber() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Emoji Maker");
        File file = new File(folder, "Emoji Maker0.png");
        // A plain file with the folder's name means neither the folder nor the image can be
        // created, so the save cannot open its file.
        assertTrue(folder.createNewFile());
        MainActivity activity = start();
        answerSave(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.checked_sd), ShadowToast.getTextOfLatestToast());

        // Now the file opens, but every write fails, as on a full card.
        assertTrue(folder.delete() && folder.mkdir());
        // /dev/full opens normally but fails every write for lack of space, so this step needs a
        // Linux host.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        ShadowToast.reset();
        answerSave(activity, DialogInterface.BUTTON_POSITIVE);
        // Exactly one toast, so the failed write must not also show the saved message.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.checked_sd), ShadowToast.getTextOfLatestToast());

        assertTrue(file.delete());
        // With the link gone, the save still writes number 0, which proves the two failed saves
        // did not advance the counter.
        answerSave(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(file.exists());
    }
}
