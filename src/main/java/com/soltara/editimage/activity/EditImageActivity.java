/*
 * Hosts an image editor screen that another activity opens with an input image path, an output
 * folder and an ads flag. On creation it may place an adaptive banner ad, configures the global
 * image loader and registers a table of sticker asset paths, then adds an ImageEditorFragment to
 * the editor container as the first back-stack entry. Most of the logic is in onBackPressed. It
 * reads which fragments fill the panel and editor containers, the tools panel's selected tab, the
 * back-stack depth and the static backPressCount. From these it decides whether back switches a
 * tab, hides the tools, pops entries or asks before finishing.
 */
package com.soltara.editimage.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.collections.AppResources;
import app.collections.EditToolsFragment;
import app.collections.ImageEditorFragment;
import app.collections.ResultFragment;
import app.collections.StickerRegistry;
import app.collections.TextStyleFragment;

public class EditImageActivity extends AppCompatActivity {
    /**
     * Intent keys for the three inputs that start writes and onCreate reads back; both sides must
     * use the same strings.
     */
    private static final String EXTRA_IMAGE_PATH = "image_path";
    private static final String EXTRA_OUTPUT_FOLDER = "output_folder";
    private static final String EXTRA_SHOW_ADS = "show_ads";
    public static final String EXTRA_EDIT_TYPE = "type_edit_image";
    public static final String EXTRA_IMAGE_OUTPUT_PATH = "image_output_path";
    public static final String EXTRA_OUTPUT_TITLE = "image_output_title";
    public static final int EDIT_TYPE_NONE = 0;
    public static final int EDIT_TYPE_BASIC = 1;
    /**
     * Request code that callers may pass to start so they can recognise this activity's result in
     * their onActivityResult.
     */
    public static final int REQUEST_EDIT_IMAGE = 412;
    /**
     * Number of sticker categories registered by initStickers; only folder indexes 1 to 6 produce
     * paths in getStickerPaths, so categories 7 to 12 are registered with empty lists.
     */
    private static final int STICKER_CATEGORY_COUNT = 12;

    /**
     * Static, so the count is shared by every instance and survives activity recreation within the
     * same process; onBackPressed increments it each time back hides the tools panel and compares
     * it with 1.
     */
    public static int backPressCount = 0;
    public static boolean exitConfirmed = false;

    /**
     * Launches the editor for a result, so the caller gets the outcome in onActivityResult with
     * the given requestCode. The fade transition applies to this launch only.
     */
    public static void start(Activity activity, String inputPath, String outputFolder, boolean showAds,int requestCode) {
        Intent starter = new Intent(activity, EditImageActivity.class);
        starter.putExtra(EXTRA_IMAGE_PATH, inputPath);
        starter.putExtra(EXTRA_OUTPUT_FOLDER, outputFolder);
        starter.putExtra(EXTRA_SHOW_ADS, showAds);
        activity.startActivityForResult(starter, requestCode);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Thin wrapper over AlertDialog.Builder; a null listener still gives a working button, because
     * AlertDialog dismisses the dialog after any button click.
     */
    private void showConfirmDialog(@Nullable String title,
                                   @Nullable String message,
                                   @Nullable DialogInterface.OnClickListener yesListener,
                                   @NonNull String yesTitle,
                                   @Nullable DialogInterface.OnClickListener noListener,
                                   @NonNull String noTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesTitle, yesListener);
        builder.setNegativeButton(noTitle, noListener);
        builder.show();
    }

    /**
     * Builds one path list per category under keys "sticker1" to "sticker12" and hands the whole
     * map to StickerRegistry in a single call.
     */
    private void initStickers(){
        HashMap<String, ArrayList<String>> stickerList = new HashMap<>();
        for (int i = 1; i <= STICKER_CATEGORY_COUNT; ++i){
            stickerList.put("sticker" + i, getStickerPaths(i));
        }

        StickerRegistry.setStickers(stickerList);
    }

    /**
     * Builds asset-relative paths by zero-padding the index inside a fixed folder. Folder 1 pads
     * to three digits (for example, i = 5 gives "sticker/1/005.webp" and i = 42 gives
     * "sticker/1/042.webp"). Folders 2 to 6 pad to two digits (i = 7 in folder 2 gives
     * "sticker/2/07.png"). Any other index returns an empty list.
     */
    private ArrayList<String> getStickerPaths(int folderIndex){
        ArrayList<String> paths = new ArrayList<>();
        switch (folderIndex){
            case 1:
                paths.clear();
                // Folder 1 holds 88 .webp files, so indexes 10 to 88 get one leading zero to reach
                // three digits.
                for (int i = 1; i <= 88; ++i){
                    if (i < 10){
                        paths.add("sticker/1/00"+ i +".webp");
                    }else {
                        paths.add("sticker/1/0"+ i +".webp");
                    }
                }
                break;

            case 2:
                paths.clear();
                // From here on, the loop bound is the file count in that folder and the suffix is
                // its image format.
                for (int i = 1; i <= 53; ++i){
                    if (i < 10){
                        paths.add("sticker/2/0"+ i +".png");
                    }else {
                        paths.add("sticker/2/"+ i +".png");
                    }
                }
                break;

            case 3:
                paths.clear();
                for (int i = 1; i <= 53; ++i){
                    if (i < 10){
                        paths.add("sticker/3/0"+ i +".png");
                    }else {
                        paths.add("sticker/3/"+ i +".png");
                    }
                }
                break;

            case 4:
                paths.clear();
                for (int i = 1; i <= 42; ++i){
                    if (i < 10){
                        paths.add("sticker/4/0"+ i +".png");
                    }else {
                        paths.add("sticker/4/"+ i +".png");
                    }
                }
                break;

            case 5:
                paths.clear();
                for (int i = 1; i <= 33; ++i){
                    if (i < 10){
                        paths.add("sticker/5/0"+ i +".png");
                    }else {
                        paths.add("sticker/5/"+ i +".png");
                    }
                }
                break;

            case 6:
                paths.clear();
                for (int i = 1; i <= 35; ++i){
                    if (i < 10){
                        paths.add("sticker/6/0"+ i +".webp");
                    }else {
                        paths.add("sticker/6/"+ i +".webp");
                    }
                }
                break;

            default:
                break;
        }

        return paths;
    }

    /**
     * The adaptive banner API takes a width in density-independent pixels, so the pixel width is
     * divided by the density. For example, 1080 px at density 3.0 gives 360 dp. The int cast
     * truncates any fraction.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Configures the process-wide ImageLoader singleton that other code obtains through
     * ImageLoader.getInstance().
     */
    public void initImageLoader(){
        // Images fade in over 200 ms and are cached neither in memory nor on disk, so every
        // display decodes from the source again.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(200)).cacheInMemory(false)
                .cacheOnDisk(false).build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);

        // LIFO processing runs the most recently requested load first, so images for what the user
        // just scrolled to appear before older queued requests.
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.defaultDisplayImageOptions(defaultOptions);
        ImageLoaderConfiguration configuration = builder.build();

        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Back is handled in three cases. A text-style panel goes to the default back handling. A
     * visible tools fragment is collapsed or leads to an exit prompt. Otherwise the back-stack
     * depth decides between a prompt and the default handling.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // The panel container may hold a TextStyleFragment or a ResultFragment, and the branches
        // below test it for each type.
        Fragment textFragment = fm.findFragmentById(AppResources.IdRes.panelContainer);
        // Looked up by tag rather than container; the branches below act on it only when it is an
        // EditToolsFragment.
        Fragment editToolsFragment = getSupportFragmentManager().findFragmentByTag(ImageEditorFragment.FRAGMENT_TAG);
        Fragment imageFragment = getSupportFragmentManager().findFragmentById(AppResources.IdRes.editorContainer);

        // With the text-style panel open, back goes to the default handling and the editor then
        // shows its toolbar again. If the editor container holds no ImageEditorFragment, nothing
        // happens at all.
        if (textFragment instanceof TextStyleFragment) {
            if(imageFragment instanceof ImageEditorFragment){
                super.onBackPressed();
                ((ImageEditorFragment) imageFragment).onToolbarShown();
            }
        } else {
            if (editToolsFragment instanceof EditToolsFragment) {
                boolean isOpacityTab = ((EditToolsFragment) editToolsFragment).isOpacityTabSelected();

                // The opacity page takes priority: back only switches the tools panel to its colour
                // tab and leaves every counter and the back stack alone.
                if (isOpacityTab) {
                    ((EditToolsFragment) editToolsFragment).showColorTab();
                } else {
                    // This flag is reset on every other back press, before any of the checks
                    // below read it.
                    exitConfirmed = false;
                    // Hiding rather than removing keeps the tools fragment and its state, so it
                    // can be shown again without being recreated; the pop animations take effect
                    // when a back-stack pop reverses a transaction.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(AppResources.AnimRes.enterAnim, AppResources.AnimRes.exitAnim, AppResources.AnimRes.popEnterAnim, AppResources.AnimRes.popExitAnim);
                    transaction.hide(editToolsFragment);
                    transaction.commit();

                    // After the first hide the count is 1 and only the branch for a count of 1 or
                    // less runs; from the second hide on, the branch for a count above 1 runs.
                    ++backPressCount;
                    if (imageFragment instanceof ImageEditorFragment) {
                        ((ImageEditorFragment) imageFragment).onToolbarShown();
                        if (backPressCount > 1) {
                            // At a depth of 3, a ResultFragment in the panel is closed with one
                            // pop. Otherwise the confirm dialog's Yes pops twice to go back two
                            // entries.
                            if (getSupportFragmentManager().getBackStackEntryCount() == 3) {
                                if (fm.findFragmentById(AppResources.IdRes.panelContainer) instanceof ResultFragment){
                                    getSupportFragmentManager().popBackStack();
                                }else {
                                    Log.e("xxx 111: ", "onBack 111111");
                                    showConfirmDialog(
                                            getString(AppResources.StringRes.exitTitle),
                                            getString(AppResources.StringRes.exitMessage),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getSupportFragmentManager().popBackStack();
                                                    getSupportFragmentManager().popBackStack();
                                                }
                                            },
                                            getString(android.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            },
                                            getString(android.R.string.no));
                                }
                            } else {
                                // When the depth is not 3, Yes in this dialog finishes the
                                // activity outright and No only closes the dialog.
                                if (exitConfirmed){
                                    super.onBackPressed();
                                } else {
                                    showConfirmDialog(
                                            getString(AppResources.StringRes.exitTitle),
                                            getString(AppResources.StringRes.exitMessage),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Log.e("xxx 111: ", "fasdfasvjsxovjsadfljfa");
                                                    finish();
                                                }
                                            },
                                            getString(android.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            },
                                            getString(android.R.string.no));
                                }
                                Log.e("xxx 111: ", "onBack 111111 12");


                            }
                        } else {
                            // On the first hide, back also goes to the default handling when a
                            // result panel is showing; otherwise the press only hides the tools
                            // and restores the toolbar.
                            if (fm.findFragmentById(AppResources.IdRes.panelContainer) instanceof ResultFragment){
                                Log.e("xxx 111: ", "1111111111111111 222222");
                                super.onBackPressed();
                            } else {
                                Log.e("xxx 111: ", "do nothing");
                            }
                        }
                    } else {
                        // Without an ImageEditorFragment in the editor container, back goes to the
                        // default handling after the tools are hidden.
                        Log.e("xxx 111: ", "onBack 111111 13");
                        super.onBackPressed();
                    }
                }
            } else {
                if(imageFragment instanceof ImageEditorFragment){
                    // A depth of 1 means only the editor entry added in onCreate is left, so
                    // default back handling would pop it and leave an empty screen. The user is
                    // asked instead, and Yes finishes the activity with a fade.
                    int edit_backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                    if (edit_backStackEntryCount == 1) {
                        Log.e("xxx 111: ", "onBack 22222222");
                        showConfirmDialog(
                                getString(AppResources.StringRes.exitTitle),
                                getString(AppResources.StringRes.exitMessage),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                },
                                getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                getString(android.R.string.no));

                    } else {
                        Log.e("xxx 111: ", "onBack 111111 14");
                        // Deeper stacks pop their top entry through the default handling.
                        super.onBackPressed();
                    }
                } else {
                    Log.e("xxx 111: ", "onBack 111111 15");
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_image_edit);

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the
        // theme's status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(AppResources.ColorRes.myPrimaryColor));
        }

        // Ads are on unless the caller explicitly passes false for this extra.
        boolean showAds = getIntent().getBooleanExtra(EXTRA_SHOW_ADS, true);
        if (showAds) {
            FrameLayout adContainer = findViewById(AppResources.IdRes.adMobView);
            // The banner is created in code and placed in the layout's container, so no ad markup
            // is needed in the layout.
            AdView adMobView = new AdView(EditImageActivity.this);
            adMobView.setAdUnitId(getString(AppResources.StringRes.banner_id));
            adContainer.addView(adMobView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            // The size must be set on the AdView before loadAd, otherwise the load fails; it is
            // computed from the current screen width.
            AdSize adSize = getAdSize();
            adMobView.setAdSize(adSize);
            adMobView.loadAd(adRequest);
        }

        // Both run on every creation, including recreation after a configuration change, so the
        // loader configuration and sticker registry are ready before any fragment needs them.
        initImageLoader();
        initStickers();

        getIntent().getIntExtra(EXTRA_EDIT_TYPE, EDIT_TYPE_NONE);
        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // This extra must be present: a null path makes the File constructor throw a
        // NullPointerException.
        String outputFolder = getIntent().getStringExtra(EXTRA_OUTPUT_FOLDER);

        File outputDir = new File(outputFolder);
        // The folder, including any missing parent folders, is created up front so the editor has
        // somewhere to write its output.
        if(!outputDir.exists()){
            outputDir.mkdirs();
        }

        // A recreated activity gets its editor fragment and back-stack entry back from the
        // fragment manager, so they are added only on a fresh start.
        if (savedInstanceState != null) return;
        // The input path and output folder reach the editor fragment only through these argument
        // keys, which the fragment must read with the same strings.
        Fragment imageEditorFragment = new ImageEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.soltara.editimage.KEY_INPUT_IMAGE_PATH", imagePath);
        bundle.putString("com.soltara.editimage.OUTPUT_FOLDER", outputFolder);
        imageEditorFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(AppResources.IdRes.editorContainer, imageEditorFragment, ImageEditorFragment.class.getSimpleName());
        // This entry is what onBackPressed sees as a depth of 1, the point at which back asks
        // before finishing instead of popping.
        fragmentTransaction.addToBackStack(ImageEditorFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }
}
