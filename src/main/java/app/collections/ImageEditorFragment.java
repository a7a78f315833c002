/*
 * Hosts a photo editor screen: a photo view under a sticker view, a toolbar of tools, and panels
 * that are fragments placed on the back stack. Tool buttons capture the current photo as a bitmap
 * and pass it to a tool fragment. The tool calls back with a new bitmap, and before each swap the
 * previous image is put into BitmapCache so one undo step can restore it. Text and image stickers
 * are added to the sticker view, and currentSticker is the sticker that every move, rotate, scale
 * and style callback acts on. The input image loads only after layout, because its target size
 * comes from measured view heights, and Save renders the sticker view into a bitmap for
 * SaveImageTask.
 */
package app.collections;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltara.editimage.activity.EditImageActivity;
import com.soltara.filter.FilterFragment;
import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements every tool listener itself, so each tool fragment is created with this fragment as
 * its callback and reports straight back into the shared fields below.
 */
public class ImageEditorFragment extends BaseEditorFragment implements View.OnClickListener,
        FilterFragment.FilterListener, OverlayFragment.OverlayListener, BlurFragment.BlurListener,
        CropFragment.CropListener, FrameFragment.FrameListener, ColorFragment.ColorListener, PaintFragment.PaintListener,
        TextStyleFragment.TextStyleListener, EditImageListener, EditIconHandler.EditIconListener {

    /**
     * Used both as the tag of the EditToolsFragment panel and as its back stack name.
     * showTextOpacityPanel, onEditorExited and several callbacks find the panel by this tag, so it
     * is created once and then shown or hidden.
     */
    public static final String FRAGMENT_TAG = "ImageEditorFragment";
    /**
     * Request code sent with the storage permission request in updateStickerIcons.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 110;
    /**
     * Holds the stickers drawn over the photo; Save renders this view into the output bitmap.
     */
    private StickerView stickerView;
    /**
     * Shows the current image, and its drawn content is what captureImageBitmap snapshots for undo
     * and for the tool fragments.
     */
    private ImageView photoView;
    /**
     * Read from the arguments in onViewReady and handed to SaveImageTask.
     */
    private String outputFolder;
    /**
     * Corner icons are built once in initStickerIcons and reused. updateStickerIcons picks three
     * of them for image stickers, and all four, adding the edit icon, for text stickers.
     */
    private BitmapStickerIcon deleteIcon;
    private BitmapStickerIcon zoomIcon;
    private BitmapStickerIcon flipIcon;
    private BitmapStickerIcon editIcon;
    /**
     * Only ever raised, by onLineSpacingChanged, and never lowered here, so it holds the largest limit
     * computed for any text sticker so far.
     */
    public float textTopLimit = 0F;
    /**
     * Hidden while a tool or image sticker panel is open, and switched on or off by the toggle
     * button.
     */
    private LinearLayout toolbarLayout;
    /**
     * The sticker that every move, rotate, scale and style callback acts on. It is set when a text
     * sticker is added, when a sticker is tapped, and in showStickerFragment, so it is null until
     * one of these happens.
     */
    private Sticker currentSticker = null;
    /**
     * Fixed steps per button press. Rotation is in degrees, and a positive value turns clockwise
     * on screen. Translation is in pixels, and a negative y moves up because screen y grows
     * downward.
     */
    private float rotateStep = 5.0F;
    private float rotateStepBack = -5.0F;
    private float moveUpStep = -5.0F;
    private float moveLeftStep = -5.0F;
    private float moveRightStep = 5.0F;
    private float moveDownStep = 5.0F;
    /**
     * Mirrors whether the sticker view shows borders and icons, so the add and select paths only
     * call setShowBorderAndIcons(true) when they were hidden.
     */
    private boolean stickersEnabled = true;
    /**
     * Text size given to a newly created tools panel for a new text sticker.
     */
    private int defaultTextSize = 20;
    /**
     * Decoded input image, set by loadInputBitmap and shown again by the Reset action.
     */
    private Bitmap originalBitmap = null;
    /**
     * Rotation in degrees applied by the last applyRotation. Every other image change sets it to
     * 0, and undo turns the stickers back only while it is non-zero.
     */
    private float rotationAngle = 0;
    /**
     * True after Reset until the next image change. While it is set, undo does nothing, so the
     * original is not replaced by an older snapshot.
     */
    private boolean isShowingOriginal = false;
    /**
     * Raised by addImageFromPath and lowered when a non-text sticker is deleted, but never below
     * 0.
     */
    private int imageStickerCount = 0;
    /**
     * Photo view pivot, read right after a rotated image is set and reused by undo so stickers
     * turn back around the same points.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Stays true until any toolbar button is clicked; until then every global layout pass reloads
     * the input image.
     */
    boolean isFirstLayout = true;
    /**
     * Thêm một fragment vào container được chỉ định và đưa vào back stack.
     */
    private void showOverlayFragment(int containerId, Fragment fragment, String tag) {
        // The tag names only the back stack entry: the fragment itself is added without a tag, so
        // it can be found by container id alone.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(AppResources.AnimRes.ANIM_ENTER,
                        AppResources.AnimRes.ANIM_EXIT,
                        AppResources.AnimRes.ANIM_POP_ENTER,
                        AppResources.AnimRes.ANIM_POP_EXIT)
                .add(containerId, fragment)
                .addToBackStack(tag)
                .commit();
    }

    // ---- Sticker Fragment ----
    private void showStickerFragment(final Sticker sticker) {
        // Closes any open style panel first. A TextStyleFragment takes one pop and a
        // StickerMenuFragment two, and because pops are queued, they run before the replace
        // committed below.
        FragmentManager fragmentManager = getFragmentManager();
        int fragmentContainerId = AppResources.IdRes.ID_FRAGMENT_CONTAINER;
        Fragment currentFragment = fragmentManager.findFragmentById(fragmentContainerId);
        if (currentFragment instanceof TextStyleFragment) {
            getFragmentManager().popBackStack();
        }
        if (currentFragment instanceof StickerMenuFragment) {
            getFragmentManager().popBackStack();
            getFragmentManager().popBackStack();
        }
        // Set before the panel is built, so the style callbacks reach this sticker.
        currentSticker = sticker;
        // The panel receives the sticker and the overlay container id, while the panel itself
        // replaces whatever fills the main fragment container.
        TextStyleFragment textStyleFragment = TextStyleFragment.newInstance(null, AppResources.IdRes.ID_OVERLAY_CONTAINER, sticker).setListener(this);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(AppResources.AnimRes.ANIM_ENTER_2,
                        AppResources.AnimRes.ANIM_EXIT_2,
                        AppResources.AnimRes.ANIM_POP_ENTER_2,
                        AppResources.AnimRes.ANIM_POP_EXIT_2)
                .replace(fragmentContainerId, textStyleFragment)
                .addToBackStack(TextStickerFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Builds a blue, centred text sticker sized by resizeText. It becomes the current sticker
     * before it is added, so the tools panel opened next acts on it.
     */
    private void addTextSticker(String text) {
        TextSticker sticker = new TextSticker(requireContext());
        sticker.setText(text);
        sticker.setTextColor(Color.BLUE);
        sticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        sticker.resizeText();
        currentSticker = sticker;
        stickerView.addSticker(sticker);
        // Text stickers get the edit icon; this call may also prompt for storage permission.
        updateStickerIcons(true);
        // Brings borders and icons back if a tap on the photo had hidden them, so the new sticker
        // shows its handles.
        if (!stickersEnabled) {
            stickersEnabled = true;
            stickerView.setShowBorderAndIcons(true);
        }
    }

    /**
     * Creates the tools panel the first time text is edited and sets
     * EditImageActivity.exitConfirmed to true; onEditorExited sets it back to false when the panel
     * is hidden.
     */
    private void showAdjustFragment(int textSize) {
        EditImageActivity.exitConfirmed = true;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppResources.AnimRes.ANIM_ENTER, AppResources.AnimRes.ANIM_EXIT, AppResources.AnimRes.ANIM_POP_ENTER, AppResources.AnimRes.ANIM_POP_EXIT);
        // Added under FRAGMENT_TAG, so later calls find this instance by tag and show or hide it
        // instead of adding another.
        transaction.add(AppResources.IdRes.ID_TOOLS_CONTAINER, EditToolsFragment.newInstance(textSize).setListener(this), FRAGMENT_TAG);
        transaction.addToBackStack(FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * Every toolbar button shares this fragment's onClick, which dispatches on the view id.
     */
    private void setupClickListeners() {
        findView(AppResources.IdRes.ID_BACK).setOnClickListener(this);
        findView(AppResources.IdRes.ID_BLUR).setOnClickListener(this);
        findView(AppResources.IdRes.ID_TOGGLE_TOOLBAR).setOnClickListener(this);
        findView(AppResources.IdRes.ID_FILTER).setOnClickListener(this);
        findView(AppResources.IdRes.ID_CROP).setOnClickListener(this);
        findView(AppResources.IdRes.ID_FRAME).setOnClickListener(this);
        findView(AppResources.IdRes.ID_OVERLAY).setOnClickListener(this);
        findView(AppResources.IdRes.ID_NOISE).setOnClickListener(this);
        findView(AppResources.IdRes.ID_STICKER).setOnClickListener(this);
        findView(AppResources.IdRes.ID_ADD_TEXT).setOnClickListener(this);
        findView(AppResources.IdRes.ID_SAVE).setOnClickListener(this);
        findView(AppResources.IdRes.ID_RESET).setOnClickListener(this);
        findView(AppResources.IdRes.ID_UNDO).setOnClickListener(this);

        // Tapping the photo deselects. Borders and icons disappear, any text style or sticker menu
        // panel is popped, the bottom panel returns and the tools panel is hidden.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickersEnabled) {
                    stickersEnabled = false;
                }
                stickerView.setShowBorderAndIcons(false);
                Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_FRAGMENT_CONTAINER);

                if (currentFragment instanceof TextStyleFragment) {
                    getFragmentManager().popBackStack();
                }

                if (currentFragment instanceof StickerMenuFragment) {
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                }
                findView(AppResources.IdRes.ID_BOTTOM_PANEL).setVisibility(View.VISIBLE);
                onEditorExited();
            }
        });

        // Only taps and deletions are handled; the other sticker events are ignored.
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {
                handleStickerSelected(sticker);
            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {
                // For a text sticker, an open style panel is popped; only when none is open is the
                // tools panel hidden instead.
                if (sticker instanceof TextSticker) {
                    Fragment editToolsFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                    Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_FRAGMENT_CONTAINER);

                    if (currentFragment instanceof TextStyleFragment) {
                        getFragmentManager().popBackStack();
                    } else if (editToolsFragment instanceof EditToolsFragment) {
                        onEditorExited();
                    }
                } else {
                    // The guard keeps the count from going below 0, for example when deleting a
                    // sticker added through onAssetSelected, which does not count it.
                    if (imageStickerCount > 0) {
                        imageStickerCount--;
                    }
                    Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_FRAGMENT_CONTAINER);

                    if (currentFragment instanceof TextStyleFragment) {
                        getFragmentManager().popBackStack();
                    }
                    // The bottom panel is shown again because selecting an image sticker had
                    // hidden it.
                    findView(AppResources.IdRes.ID_BOTTOM_PANEL).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {
            }
        });
    }

    /**
     * Decodes the asset into a drawable through the resource stream, closes the stream with
     * try-with-resources, and adds the result as a drawable sticker.
     */
    private void addAssetSticker(String assetPath) {
        Resources res = activity.getResources();
        Drawable drawable = null;
        try (InputStream in = res.getAssets().open(assetPath)) {
            drawable = Drawable.createFromResourceStream(res, new TypedValue(), in, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        stickerView.addSticker(new DrawableSticker(drawable));
        // Shows borders and icons again if they were hidden, so the new sticker appears selected.
        if (!stickersEnabled) {
            stickersEnabled = true;
            stickerView.setShowBorderAndIcons(true);
        }
    }

    /**
     * An empty existingText means a new sticker is created; any other text edits currentSticker,
     * which must then be a TextSticker. existingText must not be null, because its length places
     * the cursor at the end.
     */
    private void showTextInputDialog(final String existingText) {
        View dialogContainer = View.inflate(requireContext(), AppResources.LayoutRes.LAYOUT_TEXT_INPUT, null);
        final EditText inputField = dialogContainer.findViewById(AppResources.IdRes.ID_INPUT_TEXT);
        inputField.setText(existingText);
        inputField.setSelection(existingText.length());
        // The dialog is not cancelable, so only OK or Cancel closes it.
        Dialog dialog = new AlertDialog.Builder(requireActivity()).setTitle(AppResources.StringRes.STRING_INPUT_TITLE).setView(dialogContainer).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Input is trimmed, so text made only of spaces counts as empty. A warning toast
                // is then shown and the dialog still closes with nothing changed.
                String inputText = inputField.getText().toString().trim();
                if (TextUtils.isEmpty(inputText)) {
                    Toast.makeText(requireActivity(), AppResources.StringRes.STRING_EMPTY_TEXT_WARNING, Toast.LENGTH_SHORT).show();
                } else {
                    if (existingText.isEmpty()) {
                        addTextSticker(inputText);
                        // A new sticker opens the tools panel at the default size of 20; if the
                        // panel already exists, it is reset to effect 0 and full opacity.
                        showTextOpacityPanel(defaultTextSize, null);
                    } else {
                        ((TextSticker) currentSticker).setText(inputText);
                        ((TextSticker) currentSticker).resizeText();
                    }
                }
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        if (dialog.getWindow() != null) {
            // Asks for the keyboard to open as soon as the dialog appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Replaces the icon list on each call, so selecting a text or an image sticker changes which
     * corner icons are drawn. It also unlocks the view and keeps stickers constrained.
     */
    private void updateStickerIcons(boolean isText) {
        if (isText) {
            stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon, editIcon));
        } else {
            stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon));
        }
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        // Runs on every call. If either storage permission is missing, a request is made with
        // REQUEST_STORAGE_PERMISSION that lists only the write permission.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Null listeners are allowed; a button without a listener still closes the dialog when
     * pressed.
     */
    private void showConfirmDialog(@Nullable String title, @Nullable String message, @Nullable DialogInterface.OnClickListener positiveListener, @NonNull String positiveText, @Nullable DialogInterface.OnClickListener negativeListener, @NonNull String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        builder.show();
    }

    /**
     * Must run before setupClickListeners and the layout listener, which both use these fields.
     */
    private void bindViews() {
        toolbarLayout = (LinearLayout) findView(AppResources.IdRes.ID_TOOLBAR);
        stickerView = (StickerView) findView(AppResources.IdRes.ID_STICKER_VIEW);
        photoView = (ImageView) findView(AppResources.IdRes.ID_PHOTO);
    }

    /**
     * Each icon is paired with its event: delete, horizontal flip, zoom, and the edit handler,
     * which reports back to this fragment.
     */
    private void initStickerIcons() {
        deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(requireContext(), R.drawable.sticker_icon_delete), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());
        flipIcon = new BitmapStickerIcon(ContextCompat.getDrawable(requireContext(), R.drawable.sticker_icon_flip), 1);
        flipIcon.setIconEvent(new FlipHorizontallyEvent());
        zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(requireContext(), R.drawable.sticker_icon_zoom), 3);
        zoomIcon.setIconEvent(new ZoomIconEvent());
        editIcon = new BitmapStickerIcon(ContextCompat.getDrawable(requireContext(), AppResources.DrawableRes.DRAWABLE_EDIT_ICON), 2);
        editIcon.setIconEvent(new EditIconHandler().setListener(this));
    }

    /**
     * Returns null when no path argument is given. The decode size is the screen width by the
     * height left after the bottom bar, toolbar and fragment container are taken from the root, so
     * the views must already be measured. For example, a root of 2000, a bar of 200, a toolbar of
     * 150 and a container of 300 leave 1350. For a path with no file, ImageLoader.load receives
     * null as its second argument.
     */
    private Bitmap loadInputBitmap() {
        Bundle args = getArguments();
        String imagePath = args.getString("com.soltara.editimage.KEY_INPUT_IMAGE_PATH");
        if (imagePath == null) {
            return null;
        }
        File imageFile = new File(imagePath);
        originalBitmap = ImageLoader.load(imagePath,
                imageFile.exists() ?
                        BitmapUtils.decodeSampled(
                                imagePath,
                                ViewUtils.getScreenSize(activity)[0],
                                findView(AppResources.IdRes.ID_ROOT).getHeight()
                                        - findView(AppResources.IdRes.ID_BOTTOM_BAR).getHeight()
                                        - findView(AppResources.IdRes.ID_TOOLBAR).getHeight()
                                        - findView(AppResources.IdRes.ID_FRAGMENT_CONTAINER).getHeight()) : null
        );
        return originalBitmap;
    }

    /**
     * For text, the tools panel is filled from this sticker before currentSticker changes, because
     * showTextOpacityPanel reads its values from its argument. Any open style panel is then
     * popped.
     */
    private void handleStickerSelected(Sticker sticker) {
        if (sticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) sticker;
            showTextOpacityPanel(textSticker.getTextSize(), textSticker);
            updateStickerIcons(true);
            currentSticker = sticker;
            Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_FRAGMENT_CONTAINER);
            if (currentFragment instanceof TextStyleFragment) {
                getFragmentManager().popBackStack();
            }
            if (!stickersEnabled) {
                stickersEnabled = true;
                stickerView.setShowBorderAndIcons(true);
            }
        } else {
            // For an image sticker, the toolbar and bottom panel are hidden. An open
            // DeleteFragment is popped, or else the tools panel is hidden, and then the sticker
            // style panel opens for it.
            updateStickerIcons(false);
            toolbarLayout.setVisibility(View.INVISIBLE);
            findView(AppResources.IdRes.ID_BOTTOM_PANEL).setVisibility(View.INVISIBLE);
            Fragment editToolsFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            Fragment containerFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_DELETE_CONTAINER);
            if (containerFragment instanceof DeleteFragment) {
                getFragmentManager().popBackStack();
            } else if (editToolsFragment instanceof EditToolsFragment) {
                onEditorExited();
            }
            showStickerFragment(sticker);
            if (!stickersEnabled) {
                stickersEnabled = true;
                stickerView.setShowBorderAndIcons(true);
            }
        }
    }

    /**
     * Shows the decoded image and stores it as the first undo snapshot; when decoding gives null,
     * nothing changes.
     */
    public void loadInputImage() {
        Bitmap inputBitmap = loadInputBitmap();
        if (inputBitmap != null) {
            photoView.setImageBitmap(originalBitmap);
            BitmapCache.put("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", originalBitmap);
        }
    }

    /**
     * ALIGN_NORMAL is left alignment for left-to-right text, and resizeText refits the layout
     * after the change.
     */
    @Override
    public void alignTextLeft() {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setTextAlign(Layout.Alignment.ALIGN_NORMAL);
            ((TextSticker) currentSticker).resizeText();
            stickerView.invalidate();
        }
    }

    /**
     * Stores the current image before swapping it, so undo returns to the state before the filter.
     * Setting rotationAngle to 0 means undo restores only the image and leaves the stickers where
     * they are. Clearing isShowingOriginal turns undo back on after a Reset.
     */
    @Override
    public void onFilterApplied(Bitmap filteredBitmap) {
        BitmapCache.put("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageBitmap());
        photoView.setImageBitmap(filteredBitmap);
        rotationAngle = 0;
        isShowingOriginal = false;
    }

    /**
     * Needs the tools panel under FRAGMENT_TAG and a non-null currentSticker; if either is
     * missing, this throws.
     */
    @Override
    public void onOpacityTabShown() {
        EditToolsFragment editToolsFragment = (EditToolsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        editToolsFragment.setOpacityLevel(currentSticker.getAlpha());
    }

    /**
     * Same snapshot-then-replace steps as onFilterApplied.
     */
    @Override
    public void onEffectApplied(Bitmap effectBitmap) {
        BitmapCache.put("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageBitmap());
        photoView.setImageBitmap(effectBitmap);
        rotationAngle = 0;
        isShowingOriginal = false;
    }

    /**
     * Moves the current sticker, of any kind, 5 px left by post-translating its matrix; invalidate
     * redraws it.
     */
    @Override
    public void moveStickerLeft() {
        if (currentSticker != null) {
            currentSticker.getMatrix().postTranslate(moveLeftStep, 0.0F);
            stickerView.invalidate();
        }
    }

    /**
     * Turns the current text sticker 5° anticlockwise around its mapped centre, so it spins in
     * place wherever it has been moved. The int argument does not change the step.
     */
    @Override
    public void rotateTextLeft(int value) {
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postRotate(rotateStepBack, currentSticker.getMappedCenterPoint().x, currentSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    /**
     * Renders the sticker view at its current size into a new ARGB_8888 bitmap. Before layout its
     * width or height is 0, and createBitmap throws.
     */
    public Bitmap captureEditorBitmap() {
        Bitmap editorBitmap = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(editorBitmap);
        stickerView.draw(canvas);
        return editorBitmap;
    }

    /**
     * Same 5° anticlockwise turn as rotateTextLeft, but for a sticker of any kind.
     */
    @Override
    public void rotateStickerLeft() {
        if (currentSticker != null) {
            currentSticker.getMatrix().postRotate(rotateStepBack, currentSticker.getMappedCenterPoint().x, currentSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    /**
     * Spacing is passed to the sticker unchanged, and no resizeText follows, unlike the alignment
     * and font changes.
     */
    @Override
    public void onLetterSpacingChanged(int spacing) {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setLetterSpacing(spacing);
            stickerView.invalidate();
        }
    }

    @Override
    public void moveTextLeft(int value) {
        // Acts only on text stickers, unlike moveStickerLeft, which accepts any sticker.
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postTranslate(moveLeftStep, 0.0F);
            stickerView.invalidate();
        }
    }

    /**
     * Same as onFilterApplied, but it also redraws the sticker view.
     */
    @Override
    public void onImageReplaced(Bitmap newImage) {
        BitmapCache.put("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageBitmap());
        photoView.setImageBitmap(newImage);
        stickerView.invalidate();
        rotationAngle = 0;
        isShowingOriginal = false;
    }

    /**
     * Order matters. Views are bound before the listeners and icons use them. The image loads from
     * a global layout listener because loadInputBitmap measures view heights. The listener is
     * never removed, so loading repeats on each layout pass until a toolbar click clears
     * isFirstLayout.
     */
    @Override
    protected void onViewReady() {
        outputFolder = getArguments().getString("com.soltara.editimage.OUTPUT_FOLDER");
        bindViews();
        setupClickListeners();
        initStickerIcons();
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isFirstLayout) {
                    loadInputImage();
                }
            }
        });
    }

    /**
     * Moves any sticker 5 px down.
     */
    @Override
    public void moveStickerDown() {
        if (currentSticker != null) {
            currentSticker.getMatrix().postTranslate(0.0F, moveDownStep);
            stickerView.invalidate();
        }
    }

    /**
     * Alpha is on the 0–255 scale and applies to any kind of sticker.
     */
    @Override
    public void setStickerAlpha(int alpha) {
        if (currentSticker != null) {
            currentSticker.setAlpha(alpha);
            stickerView.invalidate();
        }
    }

    /**
     * A new font changes glyph widths, so resizeText refits the text.
     */
    @Override
    public void onTypefaceSelected(Typeface font) {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setTypeface(font);
            ((TextSticker) currentSticker).resizeText();
            stickerView.invalidate();
        }
    }

    /**
     * Moves the text sticker 5 px up, since negative y points up on screen.
     */
    @Override
    public void moveTextUp(int value) {
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postTranslate(0.0F, moveUpStep);
            stickerView.invalidate();
        }
    }

    /**
     * Turns any sticker 5° clockwise around its mapped centre.
     */
    @Override
    public void rotateStickerRight() {
        if (currentSticker != null) {
            currentSticker.getMatrix().postRotate(rotateStep, currentSticker.getMappedCenterPoint().x, currentSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    /**
     * If the tools panel already exists it is reused and filled from the sticker. A new sticker
     * gets an effect level of 0 and an opacity of 255, which is full alpha on the 0–255 scale.
     * Otherwise a fresh panel is created with value as its text size.
     */
    public void showTextOpacityPanel(int value, TextSticker textSticker) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof EditToolsFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AppResources.AnimRes.ANIM_ENTER, AppResources.AnimRes.ANIM_EXIT, AppResources.AnimRes.ANIM_POP_ENTER, AppResources.AnimRes.ANIM_POP_EXIT);
            transaction.show(fragment);
            transaction.commit();
            // The static back press counter is reset to 0 whenever an existing panel is shown
            // again.
            EditImageActivity.backPressCount = 0;
            if (textSticker != null) {
                ((EditToolsFragment) fragment).setEffectLevel((int) textSticker.getEffectLevel());
                ((EditToolsFragment) fragment).setOpacityLevel(textSticker.getAlpha());
                ((EditToolsFragment) fragment).setBrushSize(textSticker.getTextSize());
            } else {
                ((EditToolsFragment) fragment).setEffectLevel(0);
                ((EditToolsFragment) fragment).setOpacityLevel(255);
            }
        } else {
            showAdjustFragment(value);
        }
    }

    /**
     * Moves the text sticker 5 px right.
     */
    @Override
    public void moveTextRight(int value) {
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postTranslate(moveRightStep, 0.0F);
            stickerView.invalidate();
        }
    }

    /**
     * Centres each line, then refits the sticker to the new layout.
     */
    @Override
    public void alignTextCenter() {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setTextAlign(Layout.Alignment.ALIGN_CENTER);
            ((TextSticker) currentSticker).resizeText();
            stickerView.invalidate();
        }
    }

    /**
     * Unlike the dialog edit path, no resizeText follows the new text.
     */
    @Override
    public void setTextContent(String text) {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setText(text);
            stickerView.invalidate();
        }
    }

    /**
     * Hides rather than removes the tools panel, so its state survives and showTextOpacityPanel
     * can show it again. Does nothing when the panel was never created.
     */
    public void onEditorExited() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof EditToolsFragment) {
            EditImageActivity.exitConfirmed = false;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AppResources.AnimRes.ANIM_ENTER, AppResources.AnimRes.ANIM_EXIT, AppResources.AnimRes.ANIM_POP_ENTER, AppResources.AnimRes.ANIM_POP_EXIT);
            transaction.hide(fragment);
            transaction.commit();
        }
    }

    @Override
    public void onEffectTabSelected() {
        // Same preconditions as onOpacityTabShown, and currentSticker must also be a TextSticker.
        EditToolsFragment editToolsFragment = (EditToolsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // The effect level is cast to int before it goes to the panel.
        editToolsFragment.setEffectLevel((int) ((TextSticker) currentSticker).getEffectLevel());
        editToolsFragment.setBrushSize(((TextSticker) currentSticker).getTextSize());
    }

    /**
     * The snapshot is taken before the rotated image is set, and rotationDegrees is kept so undo
     * can turn the stickers back. The rotated image is fitted to the same area as the input image
     * in loadInputBitmap.
     */
    @Override
    public void applyRotation(Bitmap rotatedBitmap, float rotationDegrees) {
        int[] screenSize = ViewUtils.getScreenSize(activity);
        int screenWidth = screenSize[0];
        rotationAngle = rotationDegrees;
        isShowingOriginal = false;
        BitmapCache.put("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageBitmap());
        Bitmap fittedBitmap = BitmapUtils.fitBitmap(
                rotatedBitmap,
                screenWidth,
                findView(AppResources.IdRes.ID_ROOT).getHeight()
                        - findView(AppResources.IdRes.ID_BOTTOM_BAR).getHeight()
                        - findView(AppResources.IdRes.ID_TOOLBAR).getHeight()
                        - findView(AppResources.IdRes.ID_FRAGMENT_CONTAINER).getHeight()
        );
        photoView.setImageBitmap(fittedBitmap);
        // Pivots are read after the new image is set and are kept for undo.
        pivotX = photoView.getPivotX();
        pivotY = photoView.getPivotY();
        // Rotate every sticker along with the image around the view's pivot.
        for (int i = 0; i < stickerView.getStickerCount(); i++) {
            Sticker sticker = stickerView.getSticker(i);
            // Stickers turn only for the listed remainders. For example, 450 gives 90 and the
            // sticker turns by 450°, which is the same as 90°, while 45 or 0 leaves every sticker
            // as it is. A remainder of 270 is applied as -90, and -270 as 90.
            float angle = rotationDegrees % 360;
            if (angle == 90.0F) {
                sticker.getMatrix().postRotate(rotationDegrees, pivotY, pivotY);
            } else if (angle == 180.0F) {
                sticker.getMatrix().postRotate(rotationDegrees, pivotX, pivotY);
            } else if (angle == -90.0F) {
                sticker.getMatrix().postRotate(rotationDegrees, pivotX, pivotX);
            } else if (angle == -180.0F) {
                sticker.getMatrix().postRotate(rotationDegrees, pivotX, pivotY);
            } else if (angle == 270.0F) {
                sticker.getMatrix().postRotate(-90.0F, pivotX, pivotX);
            } else if (angle == -270.0F) {
                sticker.getMatrix().postRotate(90.0F, pivotY, pivotY);
            }
            stickerView.invalidate();
        }
    }

    /**
     * Adds an asset sticker with the image icon set. Unlike addImageFromPath, it does not close a
     * text sticker panel or count the sticker.
     */
    @Override
    public void onAssetSelected(String assetName) {
        addAssetSticker(assetName);
        updateStickerIcons(false);
    }

    /**
     * Same snapshot-then-replace steps as onFilterApplied.
     */
    @Override
    public void onPhotoApplied(Bitmap photoBitmap) {
        BitmapCache.put("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE", captureImageBitmap());
        photoView.setImageBitmap(photoBitmap);
        rotationAngle = 0;
        isShowingOriginal = false;
    }

    /**
     * ALIGN_OPPOSITE is right alignment for left-to-right text.
     */
    @Override
    public void alignTextRight() {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
            ((TextSticker) currentSticker).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void onColorSelected(int color) {
        // After the colour is set, the sticker's own getAlpha() value is reapplied as alpha. This is
        // the same value that setOpacityLevel receives elsewhere.
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setTextColor(color);
            ((TextSticker) currentSticker).setAlpha(currentSticker.getAlpha());
            stickerView.invalidate();
        }
    }

    /**
     * Sets alpha on text stickers only, unlike setStickerAlpha, which accepts any sticker.
     */
    @Override
    public void onOpacityChanged(int alpha) {
        if (currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setAlpha(alpha);
            stickerView.invalidate();
        }
    }

    /**
     * Moves the text sticker 5 px down.
     */
    @Override
    public void moveTextDown(int value) {
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postTranslate(0.0F, moveDownStep);
            stickerView.invalidate();
        }
    }

    /**
     * An open TextStickerFragment in the overlay container is popped before the sticker is added.
     */
    @Override
    public void addImageFromPath(String assetPath) {
        if (getFragmentManager().findFragmentById(AppResources.IdRes.ID_OVERLAY_CONTAINER) instanceof TextStickerFragment) {
            getFragmentManager().popBackStack();
        }
        addAssetSticker(assetPath);
        updateStickerIcons(false);
        imageStickerCount++;
    }

    /**
     * Shows the bottom panel again.
     */
    public void onToolbarShown() {
        findView(AppResources.IdRes.ID_BOTTOM_PANEL).setVisibility(View.VISIBLE);
    }

    /**
     * Renders the photo view as drawn, including its scaling, into a bitmap the size of the view.
     * This serves as the undo snapshot and as the input for each tool panel. It has the same
     * layout precondition as captureEditorBitmap.
     */
    public Bitmap captureImageBitmap() {
        Bitmap imageBitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageBitmap);
        photoView.draw(canvas);
        return imageBitmap;
    }

    /**
     * Moves any sticker 5 px right.
     */
    @Override
    public void moveStickerRight() {
        if (currentSticker != null) {
            currentSticker.getMatrix().postTranslate(moveRightStep, 0.0F);
            stickerView.invalidate();
        }
    }

    @Override
    public void enlargeText(int value) {
        if (currentSticker instanceof TextSticker) {
            // Scaling is around the sticker's centre point. One enlarge followed by one shrink
            // gives 1.1 × 0.9 = 0.99, so the size drifts slightly each cycle.
            currentSticker.getMatrix().postScale(1.1F, 1.1F, currentSticker.getMappedCenterPoint().x, currentSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    /**
     * Handles any result that carries data, whatever the request or result code. With no edit
     * extra, a non-empty EXTRA_TEXT_INPUTED adds a text sticker and opens the tools panel; that
     * extra must then be present, since equals is called on it. With an edit extra, currentSticker
     * must be a TextSticker and takes the new text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (data.getStringExtra("EXTRA_STATUS_TEXT_EDIT") == null) {
                if (!data.getStringExtra("EXTRA_TEXT_INPUTED").equals("")) {
                    addTextSticker(data.getStringExtra("EXTRA_TEXT_INPUTED"));
                    showTextOpacityPanel(defaultTextSize, null);
                }
            } else {
                ((TextSticker) currentSticker).setText(data.getStringExtra("EXTRA_STATUS_TEXT_EDIT"));
                ((TextSticker) currentSticker).resizeText();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any toolbar click stops the input image from reloading on layout.
        isFirstLayout = false;
        int viewId = view.getId();
        if (viewId == AppResources.IdRes.ID_UNDO) {
            // After Reset, undo does nothing until another image change.
            if (isShowingOriginal) {
                return;
            }
            // Undo stores nothing itself, so repeating it restores the same cached image again.
            photoView.setImageBitmap(BitmapCache.get("bsoft.com.thuglifephoto.FILE_IMAGE_CACHE"));
            if (rotationAngle != 0) {
                // Turn the stickers back by the rotation applied with the last image.
                for (int i = 0; i < stickerView.getStickerCount(); i++) {
                    Sticker sticker = stickerView.getSticker(i);
                    float angle = rotationAngle;
                    // Each branch applies the inverse of the matching branch in applyRotation with
                    // the same pivots. For example, 270 was applied as -90 around (pivotX, pivotX)
                    // and is undone by 90 around that same point.
                    if (angle % 360 == 90.0F) {
                        sticker.getMatrix().postRotate(-angle, pivotY, pivotY);
                    } else if (angle % 360 == 180.0F) {
                        sticker.getMatrix().postRotate(-angle, pivotX, pivotY);
                    } else if (angle % 360 == -90.0F) {
                        sticker.getMatrix().postRotate(-angle, pivotX, pivotX);
                    } else if (angle % 360 == -180.0F) {
                        sticker.getMatrix().postRotate(-angle, pivotX, pivotY);
                    } else if (angle % 360 == 270.0F) {
                        sticker.getMatrix().postRotate(90.0F, pivotX, pivotX);
                    } else if (angle % 360 == -270.0F) {
                        sticker.getMatrix().postRotate(-90.0F, pivotY, pivotY);
                    }
                    stickerView.invalidate();
                }
                // Set to 0 so a second undo does not turn the stickers again.
                rotationAngle = 0;
            }
        } else if (viewId == AppResources.IdRes.ID_SAVE) {
            // Borders and icons are turned off, and open panels are closed, before the capture, so
            // none of them are drawn into the saved image.
            if (stickersEnabled) {
                stickersEnabled = false;
                stickerView.setShowBorderAndIcons(false);
            }
            Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_FRAGMENT_CONTAINER);
            if (currentFragment instanceof TextStyleFragment) {
                getFragmentManager().popBackStack();
            }
            if (currentFragment instanceof StickerMenuFragment) {
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            }
            findView(AppResources.IdRes.ID_BOTTOM_PANEL).setVisibility(View.VISIBLE);
            onEditorExited();
            // The bitmap is captured here on the spot, then handed with outputFolder to
            // SaveImageTask.
            new SaveImageTask(requireActivity(), captureEditorBitmap(), outputFolder).execute();
        } else if (viewId == AppResources.IdRes.ID_RESET) {
            // Asks for confirmation first. On yes, all stickers are removed and the decoded input
            // is shown again if it exists.
            showConfirmDialog(getString(AppResources.StringRes.STRING_RESET_TITLE), getString(AppResources.StringRes.STRING_RESET_MESSAGE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Blocks undo, which would otherwise swap back the last snapshot.
                    isShowingOriginal = true;
                    stickerView.removeAllStickers();
                    if (originalBitmap != null) {
                        photoView.setImageBitmap(originalBitmap);
                    }
                    Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.IdRes.ID_FRAGMENT_CONTAINER);
                    if (currentFragment instanceof TextStyleFragment) {
                        getFragmentManager().popBackStack();
                    }
                    findView(AppResources.IdRes.ID_BOTTOM_PANEL).setVisibility(View.VISIBLE);
                    onEditorExited();
                }
            }, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, getString(android.R.string.no));
        } else if (viewId == AppResources.IdRes.ID_BACK) {
            // Hands the back action to the activity.
            requireActivity().onBackPressed();
        } else if (viewId == AppResources.IdRes.ID_OVERLAY) {
            // Texture and noise open the same OverlayFragment, told apart by the overlay argument,
            // and each gets a snapshot of the current image.
            Bundle args = new Bundle();
            args.putString("overlay", "TEXTURE");
            showOverlayFragment(AppResources.IdRes.ID_OVERLAY_CONTAINER, OverlayFragment.newInstance(args, this, captureImageBitmap()), OverlayFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_NOISE) {
            Bundle args = new Bundle();
            args.putString("overlay", "NOISE");
            showOverlayFragment(AppResources.IdRes.ID_OVERLAY_CONTAINER, OverlayFragment.newInstance(args, this, captureImageBitmap()), OverlayFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_TOGGLE_TOOLBAR) {
            // Toggles the toolbar between visible and invisible.
            if (toolbarLayout.getVisibility() != View.VISIBLE) {
                toolbarLayout.setVisibility(View.VISIBLE);
            } else {
                toolbarLayout.setVisibility(View.INVISIBLE);
            }
        } else if (viewId == AppResources.IdRes.ID_BLUR) {
            // Each tool hides the toolbar and opens its panel in the overlay container with a
            // fresh snapshot and this fragment as its listener.
            toolbarLayout.setVisibility(View.INVISIBLE);
            showOverlayFragment(AppResources.IdRes.ID_OVERLAY_CONTAINER, BlurFragment.newInstance(this, captureImageBitmap()), BlurFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_FILTER) {
            toolbarLayout.setVisibility(View.INVISIBLE);
            FilterFragment filterFragment = FilterFragment.newInstance(captureImageBitmap(), this);
            showOverlayFragment(AppResources.IdRes.ID_OVERLAY_CONTAINER, filterFragment, FilterFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_CROP) {
            toolbarLayout.setVisibility(View.INVISIBLE);
            showOverlayFragment(AppResources.IdRes.ID_OVERLAY_CONTAINER, CropFragment.newInstance(this, captureImageBitmap()), CropFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_FRAME) {
            toolbarLayout.setVisibility(View.INVISIBLE);
            showOverlayFragment(AppResources.IdRes.ID_OVERLAY_CONTAINER, FrameFragment.newInstance(null, this, captureImageBitmap()), FrameFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_STICKER) {
            toolbarLayout.setVisibility(View.INVISIBLE);
            ArrayList<String> stickerList = new ArrayList<>();
            // Takes the first entry of lists sticker1 through sticker6, six in all, so each of
            // those keys must be present in StickerRegistry.stickerMap.
            for (int i = 1; i <= 6; i++) {
                stickerList.add(StickerRegistry.stickerMap.get("sticker" + i).get(0));
            }
            // Unlike the other tools, this opens in the main fragment container and passes the
            // overlay container id on to the result panel.
            showOverlayFragment(AppResources.IdRes.ID_FRAGMENT_CONTAINER, ResultFragment.newInstance(null, stickerList, this, AppResources.IdRes.ID_OVERLAY_CONTAINER), ResultFragment.class.getSimpleName());
        } else if (viewId == AppResources.IdRes.ID_ADD_TEXT) {
            toolbarLayout.setVisibility(View.INVISIBLE);
            // An empty string makes the dialog create a new sticker rather than edit one.
            showTextInputDialog("");
            EditImageActivity.backPressCount = 0;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the editor layout without attaching it, since the fragment system attaches the
        // returned view.
        return inflater.inflate(AppResources.LayoutRes.LAYOUT_IMAGE_EDITOR, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Moves any sticker 5 px up.
     */
    @Override
    public void moveStickerUp() {
        if (currentSticker != null) {
            currentSticker.getMatrix().postTranslate(0.0F, moveUpStep);
            stickerView.invalidate();
        }
    }

    /**
     * Shrinks the text sticker by 10% around its mapped centre.
     */
    @Override
    public void shrinkText(int value) {
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postScale(0.9F, 0.9F, currentSticker.getMappedCenterPoint().x, currentSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    /**
     * Caps the extra line spacing so the lines still fit inside the sticker's height.
     */
    @Override
    public void onLineSpacingChanged(int value) {
        if (currentSticker instanceof TextSticker) {
            String textContent = ((TextSticker) currentSticker).getText();
            // The gap is the sticker's height minus the height of all lines, shared out
            // over lineCount + 1 spaces. With 300, two lines and a 20 px text height, that gives
            // (300 − 40) / 3 ≈ 86.7.
            int lineCount = 1;
            if (textContent.contains("\n")) {
                // split drops trailing empty strings, so text ending in a newline does not count
                // an extra empty line.
                lineCount = textContent.split("\n").length;
            }
            TextPaint paint = ((TextSticker) currentSticker).getTextPaint();
            Rect textBounds = new Rect();
            // The height of the first two characters of the sample string stands for one line's
            // height, so it follows the paint's size and font.
            paint.getTextBounds("aaa", 0, 2, textBounds);
            float textHeight = textBounds.height();
            float calculatedLimit = (currentSticker.getHeight() - lineCount * textHeight) / (lineCount + 1);
            // Kept as a running maximum, so a taller sticker edited earlier raises the cap for
            // later ones.
            if (textTopLimit < calculatedLimit) {
                textTopLimit = calculatedLimit;
            }
            // Values at or above the cap are ignored. With a cap of 86.7, 90 is dropped, while 50
            // is applied as 50 × 80 / 100 = 40 px of extra spacing.
            if (value >= textTopLimit) {
                return;
            }
            ((TextSticker) currentSticker).setLineSpacing(value * 80 / 100.0F, 1.0F);
            ((TextSticker) currentSticker).resizeText();
            stickerView.invalidate();
        }
    }

    /**
     * currentSticker must be a TextSticker. Its text goes to the dialog, which edits it in place,
     * unless the text is empty, in which case a new sticker is added.
     */
    @Override
    public void onTextEditRequested() {
        showTextInputDialog(((TextSticker) currentSticker).getText());
    }

    @Override
    public void rotateTextRight(int value) {
        if (currentSticker instanceof TextSticker) {
            currentSticker.getMatrix().postRotate(rotateStep, currentSticker.getMappedCenterPoint().x, currentSticker.getMappedCenterPoint().y);
            stickerView.invalidate();
        }
    }

    /**
     * Applies the edit to the current sticker when it is a text sticker, and redraws it.
     */
    private void editText(Consumer<TextSticker> edit) {
        if (currentSticker instanceof TextSticker) {
            edit.accept((TextSticker) currentSticker);
            stickerView.invalidate();
        }
    }

    /**
     * Sets the upper size limit, and resizeText then fits the text within it.
     */
    @Override
    public void onTextSizeChanged(int size) {
        editText(sticker -> {
            sticker.setMaxTextSize(size);
            sticker.resizeText();
        });
    }

    @Override
    public void onFontSelected(String fontName) {
        // Looks up the typeface by name and reuses onTypefaceSelected, which also refits the text.
        onTypefaceSelected(FontRepository.getTypeface(fontName));
    }

    @Override
    public void onBackgroundOpacityChanged(int opacity) {
        // Background and shadow opacity go straight to the text sticker through editText.
        editText(sticker -> sticker.setBackgroundAlpha(opacity));
    }

    @Override
    public void onShadowOpacityChanged(int opacity) {
        editText(sticker -> sticker.setShadowAlpha(opacity));
    }

    @Override
    public void onBackgroundColorSelected(int color) {
        // Colour changes reach only a current text sticker, through editText.
        editText(sticker -> sticker.setBackgroundColor(color));
    }

    @Override
    public void onShadowColorSelected(int color) {
        editText(sticker -> sticker.setEffectColor(color));
    }

    @Override
    public void onShadowRadiusChanged(int radius) {
        // Radius and offset are passed unchanged, then editText redraws.
        editText(sticker -> sticker.setShadowRadius(radius));
    }

    @Override
    public void onEffectCleared() {
        // Removes the sticker's effects through its own clearEffects.
        editText(TextSticker::clearEffects);
    }

    @Override
    public void onStrokeWidthChanged(int width) {
        // Stroke width is passed unchanged to the text sticker.
        editText(sticker -> sticker.setStrokeWidth(width));
    }

    @Override
    public void onShadowOffsetChanged(int offset) {
        editText(sticker -> sticker.setShadowOffset(offset));
    }

    @Override
    public void onBoldToggled() {
        // Each call flips the paint's fake bold flag, so two presses return to normal text.
        editText(sticker -> sticker.getTextPaint().setFakeBoldText(!sticker.getTextPaint().isFakeBoldText()));
    }

    @Override
    public void onItalicToggled() {
        // Italic is drawn by slanting the glyphs, so it works with every font.
        editText(sticker -> sticker.getTextPaint().setTextSkewX(sticker.getTextPaint().getTextSkewX() == 0 ? -0.25F : 0));
    }
}
