/*
 * Opens the photo editor under Robolectric through EditImageActivity.start and the intent it
 * fires. The input is a generated 200x120 PNG and the output folder sits in a temporary directory.
 * After every click or dialog answer the main looper is idled, so posted work runs before the
 * assertions. Helpers reach views by type, button text or child position, and fragments through
 * the activity's fragment manager; each test drives one editor feature from the UI side.
 */
package com.soltara.editimage.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.collections.AppResources.IdRes;
import app.collections.BitmapUtils;
import app.collections.BrushFragment;
import app.collections.ColorPickerFragment;
import app.collections.EditToolsFragment;
import app.collections.ImageEditorFragment;
import app.collections.ResultFragment;
import app.collections.TextStickerFragment;

/** The photo editor as its callers start it: an input photo and an output folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<EditImageActivity> controller;
    private EditImageActivity activity;
    private FragmentManager fragments;
    private StickerView stickerView;

    @Before
    public void start() throws IOException {
        File input = folder.newFile("photo.png");
        Bitmap photo = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        // The diagonal runs from (0, 0) to (199, 119), since 199 * 120 / 200 truncates to 119.
        // DST_OVER paints only beneath existing pixels, so each fill lands on the pixels still
        // transparent at that point.
        for (int x = 0; x < 200; x++) {
            photo.setPixel(x, x * 120 / 200, Color.YELLOW);
            new Canvas(photo).drawColor(Color.rgb(30, 90, x), android.graphics.PorterDuff.Mode.DST_OVER);
        }
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        EditImageActivity.start(caller, input.getPath(), new File(folder.getRoot(), "out").getPath(), true, 7);
        // Replaying the intent that start fired gives the activity exactly the extras that helper
        // writes.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(EditImageActivity.class, intent).setup();
        activity = controller.get();
        idle();
        fragments = activity.getSupportFragmentManager();
        stickerView = activity.findViewById(IdRes.ID_STICKER_VIEW);
    }

    private static void idle() {
        // Runs all work queued on the main looper; clicks and dialog buttons post work there, so
        // without this the next assertion could see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the button with this text inside view. */
    private static void clickText(View view, String text) {
        find(view, Button.class, text).performClick();
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first in child order and returns the first match or null. Text is
        // compared only when given, and the view is then cast to Button, so text searches are for
        // buttons. With null text the first view of the type wins, as for the seek bar.
        if (type.isInstance(view) && (text == null || text.contentEquals(((Button) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void answer(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private TextSticker addText(String text) {
        click(IdRes.ID_ADD_TEXT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(IdRes.ID_INPUT_TEXT)).setText(text);
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // The new sticker is taken to be the last in the view, so this relies on stickers being
        // appended.
        return (TextSticker) stickerView.getSticker(stickerView.getStickerCount() - 1);
    }

    /** Sticker tool > second folder > fifth picture. */
    private Sticker addImageSticker() {
        click(IdRes.ID_STICKER);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) fragment(ResultFragment.class).getView()).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        idle();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) fragment(TextStickerFragment.class).getView()).getChildAt(0)).getChildAt(0)).getChildAt(4).performClick();
        idle();
        return stickerView.getSticker(stickerView.getStickerCount() - 1);
    }

    private void touch(int action, float x, float y) {
        stickerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private EditToolsFragment tools() {
        return (EditToolsFragment) fragments.findFragmentByTag(ImageEditorFragment.FRAGMENT_TAG);
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Searches only the activity's own fragment manager, not child managers, and returns the
        // first fragment of the type or null.
        for (Fragment fragment : fragments.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private Bitmap shownPhoto() {
        View photo = activity.findViewById(IdRes.ID_PHOTO);
        // Draws the photo view into a bitmap of the view's size, so the capture is what the view
        // shows, not the bitmap it holds.
        Bitmap shown = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(shown));
        return shown;
    }

    @Test
    public void textStickerIsSavedAndReturned() throws InterruptedException {
        addText("Hello");
        click(IdRes.ID_SAVE);
        // Saving finishes the activity later; this polls for up to 5 s, in 500 rounds of 10 ms,
        // idling the looper each round.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(EditImageActivity.REQUEST_EDIT_IMAGE, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The saved image is expected at the sticker view's width, and the title extra must appear
        // in the output path.
        Bitmap saved = BitmapUtils.decodeSampled(result.getStringExtra(EditImageActivity.EXTRA_IMAGE_OUTPUT_PATH), 1, 1 << 20);
        assertEquals(stickerView.getWidth(), saved.getWidth());
        assertTrue(result.getStringExtra(EditImageActivity.EXTRA_IMAGE_OUTPUT_PATH).contains(result.getStringExtra(EditImageActivity.EXTRA_OUTPUT_TITLE)));
    }

    @Test
    public void undoTakesBackAFilter() {
        Bitmap original = shownPhoto();
        click(IdRes.ID_FILTER);
        // Grey is found by its text in whatever fragment fills the overlay container; sameAs
        // compares pixels, so undo must restore the exact image.
        clickText(fragments.findFragmentById(IdRes.ID_OVERLAY_CONTAINER).getView(), "Grey");
        assertFalse(original.sameAs(shownPhoto()));
        click(IdRes.ID_UNDO);
        assertTrue(original.sameAs(shownPhoto()));
    }

    @Test
    public void toolsPanelSetsTextSizeAndColour() {
        TextSticker sticker = addText("Hi");
        View panel = tools().getView();
        SeekBar size = find(fragment(BrushFragment.class).getView(), SeekBar.class, null);
        // Calls the seek bar's listener directly with fromUser true instead of dragging; progress
        // 30 must become text size 30 unchanged.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 30, true);
        assertEquals(30, sticker.getTextSize());

        ((TabLayout) panel.findViewById(IdRes.tab_layout)).getTabAt(EditToolsFragment.TAB_COLOR).select();
        idle();
        ColorPickerFragment colours = fragment(ColorPickerFragment.class);
        assertFalse(colours.isHidden());
        // The swatches are the first child of the panel's second child, and the third is expected
        // to be red, so a change to the layout or the palette order breaks this.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ((ViewGroup) colours.getView()).getChildAt(1)).getChildAt(0);
        swatches.getChildAt(2).performClick();
        assertEquals(Color.RED, sticker.getTextPaint().getColor());
    }

    @Test
    public void brushTabAndATappedTabAgainShowTheirTool() {
        addText("Tabs");
        TabLayout tabs = tools().getView().findViewById(IdRes.tab_layout);
        tabs.getTabAt(EditToolsFragment.TAB_COLOR).select();
        idle();
        tools().showBrushTab();
        idle();
        assertFalse(fragment(BrushFragment.class).isHidden());
        assertTrue(fragment(ColorPickerFragment.class).isHidden());

        // If showBrushTab left the colour tab selected, this select reaches TabLayout's reselected
        // callback, so that path must show the picker too.
        tabs.getTabAt(EditToolsFragment.TAB_COLOR).select();
        idle();
        assertFalse(fragment(ColorPickerFragment.class).isHidden());
        assertTrue(fragment(BrushFragment.class).isHidden());
    }

    @Test
    public void rotationKeepsOneEditor() {
        controller.recreate();
        idle();
        FragmentManager restored = controller.get().getSupportFragmentManager();
        // Exactly one back stack entry after recreation means the restored editor was not joined
        // by a second one.
        assertEquals(1, restored.getBackStackEntryCount());
        assertTrue(restored.findFragmentById(IdRes.editorContainer) instanceof ImageEditorFragment);
    }

    @Test
    public void resetRemovesEveryStickerAndTheEdits() {
        ImageView photo = activity.findViewById(IdRes.ID_PHOTO);
        // Compared by identity: the blur must replace the bitmap object, and reset must bring back
        // this very one once its confirmation dialog is answered.
        Bitmap original = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        addText("One");
        addImageSticker();
        click(IdRes.ID_BLUR);
        clickText(fragments.findFragmentById(IdRes.ID_OVERLAY_CONTAINER).getView(), "Strong");
        assertEquals(2, stickerView.getStickerCount());
        assertNotSame(original, ((BitmapDrawable) photo.getDrawable()).getBitmap());

        click(IdRes.ID_RESET);
        answer(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stickerView.getStickerCount());
        assertSame(original, ((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    @Test
    public void anImageStickerDragsFromItsMiddle() {
        Sticker sticker = addImageSticker();
        PointF from = sticker.getMappedCenterPoint();
        // Grabbing the sticker at its mapped centre and moving by (40, 30) must shift that centre
        // by the same amount within half a pixel, with the sticker count still 1.
        touch(MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(MotionEvent.ACTION_MOVE, from.x + 40, from.y + 30);
        touch(MotionEvent.ACTION_UP, from.x + 40, from.y + 30);
        assertEquals(1, stickerView.getStickerCount());
        assertEquals(from.x + 40, sticker.getMappedCenterPoint().x, 0.5f);
        assertEquals(from.y + 30, sticker.getMappedCenterPoint().y, 0.5f);
    }

    @Test
    public void undoOfAThreeQuarterTurnPutsStickersBack() {
        TextSticker sticker = addText("Turn");
        ImageEditorFragment editor = (ImageEditorFragment) fragments.findFragmentById(IdRes.editorContainer);
        float[] place = sticker.getMappedBoundPoints();
        // Both turn directions are tried; each must move the sticker's corners, and one undo must
        // return them to within 0.01.
        for (float degrees : new float[]{270, -270}) {
            editor.applyRotation(editor.captureImageBitmap(), degrees);
            assertFalse(Arrays.equals(place, sticker.getMappedBoundPoints()));
            click(IdRes.ID_UNDO);
            assertArrayEquals(place, sticker.getMappedBoundPoints(), 0.01f);
        }
    }

    @Test
    public void backClosesPanelsBeforeAskingToExit() {
        // With no panel open, back goes straight to the exit dialog; the negative answer dismisses
        // it so the test can go on.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        answer(exit, DialogInterface.BUTTON_NEGATIVE);

        addText("Back");
        Dialog textDialog = ShadowDialog.getLatestDialog();
        // With the tools panel open, the first back only hides it and opens no dialog, so the text
        // dialog stays the latest. The second back asks to exit, and only the positive answer
        // finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(tools().isHidden());
        assertSame(textDialog, ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        idle();
        exit = ShadowDialog.getLatestDialog();
        assertNotSame(textDialog, exit);
        assertFalse(activity.isFinishing());
        answer(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
