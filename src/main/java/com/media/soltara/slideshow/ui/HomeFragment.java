/*
 * Home screen that shows up to three recent slideshow drafts, a native ad slot and buttons that
 * open the editor screens. Clicks arrive in onClick. The four storage-gated actions (create video,
 * edit photo, draft list, studio) first check read and write external storage; when access is
 * missing, each records pendingAction and asks through EasyPermissions. Access granted in the
 * system dialog re-runs the annotated method, while a return from the app settings screen lands in
 * onActivityResult, which resumes pendingAction. LoadDraftsTask reads drafts off the main thread
 * into the shared drafts list, on view creation, before actions, after a successful preview and on
 * a key_reload_draft broadcast.
 */
package com.media.soltara.slideshow.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.bsoft.core.AppRater;
import com.bsoft.core.NativeAd;
import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.PlaylistManager;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.mivitro.core.RenderRepository;

import java.util.ArrayList;
import java.util.List;

import app.collections.DraftAdapter;
import app.collections.Analytics;
import app.collections.SlideshowDatabase;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HomeFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private FrameLayout adContainer;
    private RecyclerView draftList;
    private TextView titleLabel;
    private ImageView defaultImage;
    private ImageView draftImage1;
    private ImageView draftImage2;
    private ImageView draftImage3;
    private TextView durationDraft1;
    private TextView durationDraft2;
    private TextView durationDraft3;
    private DraftAdapter draftAdapter;
    private View hasDraftView;
    private View emptyDraftView;
    private ImageView giftImage;
    private TextView moreDraftText;
    /**
     * Only LoadDraftsTask.onPostExecute writes this list, on the main thread, by clearing and
     * refilling it. Its first three entries back the three thumbnail slots, and openDraftPreview
     * indexes into it.
     */
    private List<MediaRecord> drafts = new ArrayList<>();
    /**
     * DRAFT_INDEX_* are positions in drafts shown by the first, second and third thumbnail.
     */
    private static final int DRAFT_INDEX_1 = 0;
    /**
     * ACTION_* codes (0 to 3) name the action pendingAction resumes. They also serve as the
     * request code of the app settings dialog, and none equals RC_PREVIEW, so that result takes
     * the resume path in onActivityResult.
     */
    private static final int ACTION_OPEN_STUDIO = 1;
    private static final int ACTION_EDIT_PHOTO = 2;
    private static final int ACTION_CREATE_VIDEO = 0;
    private static final int DRAFT_INDEX_2 = 1;
    private static final int DRAFT_INDEX_3 = 2;
    private static final int ACTION_OPEN_DRAFT = 3;
    private static final int LAST_DRAFT_INDEX = 2;
    private static final int RC_EDIT_PHOTO = 325;
    private static final int RC_CREATE_VIDEO = 232;
    private static final int RC_OPEN_STUDIO = 233;
    private static final int RC_OPEN_DRAFT = 344;
    /**
     * Request code of the preview activity; onActivityResult handles it separately from the
     * results of permission-gated actions.
     */
    private static final int RC_PREVIEW = 32;
    // Action to resume when returning from the app settings screen
    private int pendingAction = ACTION_OPEN_STUDIO;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onDestroy() {

        try {
            // The receiver is registered in onViewCreated; if that never ran, unregisterReceiver
            // throws IllegalArgumentException, which is caught so super.onDestroy still runs.
            requireActivity().unregisterReceiver(draftReloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward the result to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A key_reload_draft broadcast calls loadDrafts. The task touches views only in
        // onPostExecute, which runs after this method returns, so the view lookups below finish
        // first.
        requireActivity().registerReceiver(draftReloadReceiver, new IntentFilter("key_reload_draft"));

        defaultImage = view.findViewById(R.id.iv_default);
        hasDraftView = view.findViewById(R.id.view_has_draft);
        emptyDraftView = view.findViewById(R.id.view_empty_draft);
        durationDraft1 = view.findViewById(R.id.tv_duration_draft_1);
        durationDraft2 = view.findViewById(R.id.tv_duration_draft_2);
        durationDraft3 = view.findViewById(R.id.tv_duration_draft_3);

        draftImage1 = view.findViewById(R.id.iv_draft_1);
        draftImage2 = view.findViewById(R.id.iv_draft_2);
        draftImage3 = view.findViewById(R.id.iv_draft_3);
        draftImage1.setOnClickListener(this);
        draftImage2.setOnClickListener(this);
        draftImage3.setOnClickListener(this);
        moreDraftText = view.findViewById(R.id.tv_more_draft);
        moreDraftText.setText(getString(R.string.more) + " >>");

        adContainer = view.findViewById(R.id.layout_ad_native);
        // Needs defaultImage and adContainer already found, since both the remove-ads branch and
        // the ad listener use them.
        loadNativeAd();

        view.findViewById(R.id.iv_slide_show).setOnClickListener(this);
        view.findViewById(R.id.iv_studio).setOnClickListener(this);
        view.findViewById(R.id.iv_setting).setOnClickListener(this);
        view.findViewById(R.id.iv_share).setOnClickListener(this);
        view.findViewById(R.id.iv_edit_photo).setOnClickListener(this);
        view.findViewById(R.id.iv_feedback).setOnClickListener(this);
        view.findViewById(R.id.tv_more_draft).setOnClickListener(this);
        view.findViewById(R.id.iv_gift).setOnClickListener(this);

        // First draft load; it does nothing until both storage permissions are held.
        loadDrafts();
    }

    /**
     * True only when both storage permissions are held; onActivityResult uses it to decide whether
     * a pending action may resume.
     */
    private boolean hasStoragePermission() {
        return  MediaUtils.hasPermissions(requireContext(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @AfterPermissionGranted(RC_CREATE_VIDEO)
    private void createVideo() {
        if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadDrafts();
            RenderRepository.getInstance().clear();
            PlaylistManager.getInstance().clear();
            Analytics.logEvent("key_click_video_maker");
            addFragment(SelectImagesFragment.newInstance(SelectImagesFragment.TYPE_SELECT, -1));
            ((MainActivity) requireActivity()).showAd();
        } else {
            pendingAction = ACTION_CREATE_VIDEO;
            EasyPermissions.requestPermissions(this, getString(R.string.msg_need_permission), RC_CREATE_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @AfterPermissionGranted(RC_EDIT_PHOTO)
    private void editPhoto() {
        if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(drafts.size()== 0){
                loadDrafts();
            }
            Analytics.logEvent("key_click_edit_photo");
            replaceFragment(SelectImagesFragment.newInstance(SelectImagesFragment.TYPE_EDIT, 0));
            ((MainActivity) requireActivity()).showAd();
        } else {
            pendingAction = ACTION_EDIT_PHOTO;
            EasyPermissions.requestPermissions(this, getString(R.string.msg_need_permission), RC_EDIT_PHOTO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @AfterPermissionGranted(RC_OPEN_DRAFT)
    private void openDraft() {
        if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(drafts.size()== 0){
                loadDrafts();
            }
            Analytics.logEvent("key_click_more_draft");
            addFragment(new DraftListFragment());
            ((MainActivity) requireActivity()).showAd();
        } else {
            pendingAction = ACTION_OPEN_DRAFT;
            EasyPermissions.requestPermissions(this, getString(R.string.msg_need_permission), RC_OPEN_DRAFT, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @AfterPermissionGranted(RC_OPEN_STUDIO)
    private void openStudio() {
        if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(drafts.size()== 0){
                loadDrafts();
            }
            Analytics.logEvent("key_click_studio");
            replaceFragmentSafely(StudioFragment.newInstance());
            ((MainActivity) requireActivity()).showAd();
        } else {
            pendingAction = ACTION_OPEN_STUDIO;
            EasyPermissions.requestPermissions(this, getString(R.string.msg_need_permission), RC_OPEN_STUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial opens the settings dialog; after an ordinary denial the user
        // stays here and can tap again. The dialog's request code is pendingAction (0 to 3), so
        // its result reaches the resume path of onActivityResult.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(pendingAction)
                    .build()
                    .show();
        }
    }

    public void openDraftPreview(int index) {
        // Skips slots with no draft. Example: with 2 drafts, index 2 > 1, so the method returns
        // early.
        if(index > drafts.size() - 1)
            return;
        Analytics.logEvent("key_go_to_preview_video_maker");
        MediaRecord draft = drafts.get(index);
        // Passes the draft's id and its ratio, frame, background and blur settings as extras for
        // the preview screen.
        Intent intent = new Intent(requireContext(), PreviewActivity.class);
        intent.putExtra("draft_id", draft.id);
        intent.putExtra("video_ratio", draft.videoRatio);
        intent.putExtra("frame_res_id", draft.framePosition);
        intent.putExtra("background_image_path", draft.backgroundPath);
        intent.putExtra("radius_blur", draft.blurRadius);
        startActivityForResult(intent, RC_PREVIEW);
        // Called right after startActivityForResult so the fade applies to that transition.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void onStoragePermissionGranted(int index) {
    }

    /**
     * All three helpers target main_layout, use the same fade in both directions and add a back
     * stack entry, so Back returns here. This one uses commit(), which throws
     * IllegalStateException once the activity has saved its state.
     */
    public void replaceFragment(Fragment fragment) {
        requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    /**
     * Adds rather than replaces, so this fragment and its views stay alive under the new one; the
     * commit allows state loss.
     */
    public void addFragment(Fragment fragment) {
        requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.main_layout, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Same as replaceFragment, but with commitAllowingStateLoss.
     */
    public void replaceFragmentSafely(Fragment fragment) {
        requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.main_layout, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A preview's result never resumes the pending action; a successful one reloads the
        // drafts.
        if(requestCode == RC_PREVIEW){
            if(resultCode == Activity.RESULT_OK) loadDrafts();
            return;
        }

        // Every other result resumes pendingAction when storage access is now held. These
        // branches repeat the entry methods but log no analytics events.
        // pendingAction keeps its value afterwards.
        if(pendingAction == ACTION_CREATE_VIDEO){
            if (hasStoragePermission()) {
                loadDrafts();
                RenderRepository.getInstance().clear();
                PlaylistManager.getInstance().clear();
                addFragment(SelectImagesFragment.newInstance(SelectImagesFragment.TYPE_SELECT, -1));
                ((MainActivity) requireActivity()).showAd();
            }
        }else if(pendingAction == ACTION_OPEN_STUDIO){
            if (hasStoragePermission()) {
                loadDrafts();
                replaceFragmentSafely(StudioFragment.newInstance());
                ((MainActivity) requireActivity()).showAd();
            }
        }else if(pendingAction == ACTION_EDIT_PHOTO){
            if (hasStoragePermission()) {
                loadDrafts();
                replaceFragment(SelectImagesFragment.newInstance(SelectImagesFragment.TYPE_EDIT, 0));
                ((MainActivity) requireActivity()).showAd();
            }
        }else if(pendingAction == ACTION_OPEN_DRAFT){
            if (hasStoragePermission()) {
                loadDrafts();
                addFragment(new DraftListFragment());
                ((MainActivity) requireActivity()).showAd();
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Only the slideshow, edit photo, more-drafts and studio buttons go
        // through the permission gate; settings opens without one.
        switch (v.getId()){
            case R.id.iv_gift:
                Analytics.logEvent("key_click_ad_home");
                AdManager.showInterstitial();
                break;
            case R.id.iv_draft_1:
                openDraftPreview(DRAFT_INDEX_1);
                break;
            case R.id.iv_draft_2:
                openDraftPreview(DRAFT_INDEX_2);
                break;
            case R.id.iv_draft_3:
                openDraftPreview(DRAFT_INDEX_3);
                break;
            case R.id.tv_more_draft:
                openDraft();
                break;
            case R.id.iv_slide_show:
                createVideo();
                break;
            case R.id.iv_edit_photo:
                editPhoto();
                break;
            case R.id.iv_feedback:
                Analytics.logEvent("key_click_feedback");
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject
                // joins the app name and the feedback label.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.feedback));
                startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
                break;
            case R.id.iv_studio:
                openStudio();
                break;
            case R.id.iv_setting:
                Analytics.logEvent("key_click_setting");
                replaceFragmentSafely(VideoSettingsFragment.newInstance());
                ((MainActivity) requireActivity()).showAd();
                break;
            case R.id.iv_share:
                Analytics.logEvent("key_click_share");
                AppRater.shareApp(requireContext(), getString(R.string.app_name));
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDraftsTask extends AsyncTask<Void, Void, List<MediaRecord>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MediaRecord> doInBackground(Void... voids) {
            // requireContext throws once the fragment is detached, so the database read is skipped
            // then and drafts stays unchanged. drafts itself is refilled on the main thread.
            if (isAdded()) {
                return SlideshowDatabase.getInstance(requireContext()).getAllDrafts();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MediaRecord> loaded) {
            super.onPostExecute(loaded);
            // The fragment may have detached while loading, so views are touched only if it is
            // still added and the drafts were read.
            if (isAdded() && loaded != null) {
                // Each run replaces the list as a whole. When runs overlap, the last one to finish
                // decides what is shown.
                drafts.clear();
                drafts.addAll(loaded);
                // Example with 2 drafts: the empty view is GONE and the draft view VISIBLE. Slots
                // 1 and 2 are VISIBLE, and slot 3 is INVISIBLE so the layout keeps its space.
                emptyDraftView.setVisibility(drafts.size() == 0 ? View.VISIBLE : View.GONE);
                hasDraftView.setVisibility(drafts.size() == 0 ? View.GONE : View.VISIBLE);
                durationDraft1.setVisibility(drafts.size() >=1 ? View.VISIBLE : View.INVISIBLE);
                durationDraft2.setVisibility(drafts.size() >= 2 ? View.VISIBLE : View.INVISIBLE);
                durationDraft3.setVisibility(drafts.size() >= 3 ? View.VISIBLE : View.INVISIBLE);
                draftImage1.setVisibility(drafts.size() >=1 ? View.VISIBLE : View.INVISIBLE);
                draftImage2.setVisibility(drafts.size() >= 2 ? View.VISIBLE : View.INVISIBLE);
                draftImage3.setVisibility(drafts.size() >= 3 ? View.VISIBLE : View.INVISIBLE);
                // Only the first three drafts get a thumbnail and duration; later ones are
                // reachable through the more-drafts list.
                for (int i = 0; i < drafts.size(); i++) {
                    if(i == DRAFT_INDEX_1){
                        durationDraft1.setText(MediaUtils.formatDuration(drafts.get(i).duration));
                        Glide.with(getContext()).load(drafts.get(i).path).into(draftImage1);
                    }else if(i == DRAFT_INDEX_2){
                        durationDraft2.setText(MediaUtils.formatDuration(drafts.get(i).duration));
                        Glide.with(getContext()).load(drafts.get(i).path).into(draftImage2);
                    }else if(i == DRAFT_INDEX_3){
                        durationDraft3.setText(MediaUtils.formatDuration(drafts.get(i).duration));
                        Glide.with(getContext()).load(drafts.get(i).path).into(draftImage3);
                    }
                }
            }
        }
    }

    /**
     * With the remove-ads preference set, no ad is requested and the default image shows.
     * Otherwise the listener shows the default image when the ad fails and hides it once the ad
     * loads.
     */
    public void loadNativeAd() {
        if(PrefUtils.getBoolean(requireContext(), "pref_remove_ads", false)){
            defaultImage.setVisibility(View.VISIBLE);
        }else{
            NativeAd nativeAd = new NativeAd.Builder(requireContext())
                    .setContainer(adContainer)
                    .setLayout(R.layout.layout_ad_native_1)
                    .setAdUnitId(getString(R.string.ad_native_id)).build();
            nativeAd.load();
            nativeAd.setListener(new NativeAd.AdListener() {
                @Override
                public void onAdFailed(int error) {
                    defaultImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded() {
                    defaultImage.setVisibility(View.GONE);
                }
            });
        }

    }

    private void loadDrafts() {
        // isAdded is checked first because requireContext throws on a detached fragment, which
        // matters for broadcasts and activity results that arrive late. The thread-pool executor
        // runs this in parallel with other AsyncTasks instead of queueing it on the serial
        // default.
        if (isAdded() && MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) new LoadDraftsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Kept as a field so the same instance goes to registerReceiver and unregisterReceiver.
     */
    private BroadcastReceiver draftReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action are ignored, and only key_reload_draft triggers a reload.
            if(intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()){
                case "key_reload_draft":
                    loadDrafts();
                    break;
            }
        }
    };
}
