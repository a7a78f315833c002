/*
 * The fragment copies its image's transition and duration out of the RenderRepository item into
 * two fields. The two lists overwrite those fields on each click, and nothing reaches the item
 * until an apply button runs. Each button passes one action code to apply, which decides which
 * fields it writes back and which host callback follows. A locked pick stops apply early and
 * stores the code in pendingApply. The host then flips an unlock flag through markPendingApply or
 * unlockDuration, and applyPendingChanges replays the stored code.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.TransitionList;
import com.media.soltara.slideshow.model.SelectableItem;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.mivitro.core.Transition;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

import app.collections.PremiumAdapter;

/**
 * Edits one image's transition and duration, shown over PreviewActivity. The choice is applied to
 * this image only, its transition to all images, its duration to all images, or both to all; the
 * host (a TransitionPreviewListener) then restarts the preview. A locked transition or duration
 * is applied only after the host's rewarded ad has paid out (markPendingApply, unlockDuration,
 * then applyPendingChanges when the ad closes).
 */
public class TransitionPreviewFragment extends BaseFragment {

    public interface TransitionPreviewListener {
        void applyToCurrentClip();

        void applyAllTransitions();

        void applyAllDurations();

        void applyAllDurationsAndTransitions();

        void onCancel();

        void onRatioCleared();

        void onSegmentCleared();
    }

    /**
     * Action codes passed to apply and stored in pendingApply; -1 lies outside them and means
     * nothing waits.
     */
    private static final int APPLY_CURRENT = 0;
    private static final int APPLY_TRANSITIONS = 1;
    private static final int APPLY_DURATIONS = 2;
    private static final int APPLY_BOTH = 3;
    /** Durations from this many seconds up are premium, as in the settings screen. */
    private static final int LOCKED_DURATION = 7;
    /**
     * Width-to-height factors indexed by the "video_ratio" argument: index 0 gives 16:9, 1 gives
     * 4:3 and 2 a square.
     */
    private static final float[] RATIOS = {16f / 9f, 4f / 3f, 1f};

    private int imageIndex;
    /**
     * The picks waiting for apply; they start as the item's own values.
     */
    private Transition transition;
    private long duration;
    /**
     * Set once a rewarded ad pays out and never cleared, so later applies in this fragment skip
     * that lock.
     */
    private boolean transitionUnlocked;
    private boolean durationUnlocked;
    /** The apply action waiting for a rewarded ad, or -1. */
    private int pendingApply = -1;

    /**
     * The two indices travel in the arguments bundle, and initViews reads them back under the same
     * keys.
     */
    public static TransitionPreviewFragment newInstance(int ratioIndex, int imageIndex) {
        Bundle args = new Bundle();
        args.putInt("video_ratio", ratioIndex);
        args.putInt("image_position", imageIndex);
        TransitionPreviewFragment fragment = new TransitionPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transition_preview, container, false);
    }

    @Override
    protected void initViews(View view) {
        imageIndex = getArguments().getInt("image_position");
        // The item is looked up by index in the shared repository; apply fetches it again by the
        // same index and writes into it.
        RenderItem item = RenderRepository.getInstance().getItem(imageIndex);
        transition = item.transition;
        duration = item.duration;
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> navigateBack());

        // The picture is shown in the slideshow's ratio, at the layout's height.
        ImageView image = view.findViewById(R.id.image_preview);
        // The width is changed on the view's existing layout params; a layout height of 300 px at
        // ratio index 1 gives (int) (300 * 4/3) = 400 px.
        image.getLayoutParams().width = (int) (image.getLayoutParams().height * RATIOS[getArguments().getInt("video_ratio")]);
        Glide.with(this).load(item.path).into(image);

        List<SelectableItem> transitions = new ArrayList<>();
        for (Transition t : TransitionList.getTransitions()) {
            // Each row carries the transition's id as its index, and a row starts selected only
            // when its Transition is the same object as the item's.
            transitions.add(new SelectableItem(t.name, t.id, isTransitionLocked(t), t == transition));
        }
        // A click maps the row back to a Transition through TransitionList by that id.
        bindList(view.findViewById(R.id.rv_transitions), transitions,
                position -> transition = TransitionList.getTransition(transitions.get(position).index));

        List<SelectableItem> durations = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.transition_durations);
        int[] values = getResources().getIntArray(R.array.transition_duration_values);
        // Names and values are paired by position; a value with no name at the same position
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            durations.add(new SelectableItem(names[i], values[i], isDurationLocked(values[i]), values[i] == duration));
        }
        // The row's index is the duration value itself, the same number that was compared with the
        // item's duration above.
        bindList(view.findViewById(R.id.rv_durations), durations, position -> duration = durations.get(position).index);

        view.findViewById(R.id.btn_apply).setOnClickListener(v -> apply(APPLY_CURRENT));
        view.findViewById(R.id.btn_apply_transitions).setOnClickListener(v -> apply(APPLY_TRANSITIONS));
        view.findViewById(R.id.btn_apply_durations).setOnClickListener(v -> apply(APPLY_DURATIONS));
        view.findViewById(R.id.btn_apply_all).setOnClickListener(v -> apply(APPLY_BOTH));
    }

    private void bindList(RecyclerView list, List<SelectableItem> items, PremiumAdapter.OnItemClickListener listener) {
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new PremiumAdapter(items, listener));
    }

    private boolean isTransitionLocked(Transition t) {
        // Locked only when the transition itself is marked locked and MediaUtils does not report
        // transitions unlocked.
        return t.locked && !MediaUtils.isTransitionUnlocked(requireContext());
    }

    private boolean isDurationLocked(long seconds) {
        // With "pref_premium" unset, 6 is free while 7 and 10 are locked; with it true, no
        // duration is locked.
        return seconds >= LOCKED_DURATION && !PrefUtils.getBoolean(requireContext(), "pref_premium", false);
    }

    /**
     * Writes the chosen transition and/or duration into the image and tells the host which ones
     * spread to all images. A locked choice first asks the host for a rewarded ad.
     */
    private void apply(int action) {
        // APPLY_CURRENT and APPLY_BOTH set both values, APPLY_TRANSITIONS only the transition,
        // APPLY_DURATIONS only the duration.
        boolean setsTransition = action != APPLY_DURATIONS;
        boolean setsDuration = action != APPLY_TRANSITIONS;
        // The transition lock is checked first; when both picks are locked, the replay after the
        // first ad reaches the duration check and asks for a second ad.
        if (setsTransition && isTransitionLocked(transition) && !transitionUnlocked) {
            pendingApply = action;
            ((PreviewActivity) requireActivity()).showRewardedAd(PreviewActivity.TAG_FRAME);
            return;
        }
        if (setsDuration && isDurationLocked(duration) && !durationUnlocked) {
            pendingApply = action;
            ((PreviewActivity) requireActivity()).showRewardedAd(PreviewActivity.TAB_BACKGROUND);
            return;
        }
        // Both checks passed, so the picks are written straight into the repository's object for
        // this index.
        RenderItem item = RenderRepository.getInstance().getItem(imageIndex);
        if (setsTransition) {
            item.transition = transition;
        }
        if (setsDuration) {
            item.duration = duration;
        }
        // The activity is cast to the listener interface, so a host that does not implement it
        // throws ClassCastException here.
        TransitionPreviewListener listener = (TransitionPreviewListener) requireActivity();
        // super.navigateBack skips this class's override, so a completed apply never sends
        // onCancel.
        super.navigateBack();
        if (action == APPLY_CURRENT) {
            listener.applyToCurrentClip();
        } else if (action == APPLY_TRANSITIONS) {
            listener.applyAllTransitions();
        } else if (action == APPLY_DURATIONS) {
            listener.applyAllDurations();
        } else {
            // Any other code, APPLY_BOTH included, ends in the combined callback.
            listener.applyAllDurationsAndTransitions();
        }
    }

    /** The rewarded ad for the locked transition paid out. */
    public void markPendingApply() {
        transitionUnlocked = true;
    }

    /** The rewarded ad for the locked duration paid out. */
    public void unlockDuration() {
        durationUnlocked = true;
    }

    /** The rewarded ad closed: the waiting apply runs if its locks are now open. */
    public void applyPendingChanges() {
        // The stored action runs only if at least one lock was paid for. pendingApply is cleared
        // before the call so that apply can store the action again if a second ad is needed.
        if (pendingApply != -1 && (transitionUnlocked || durationUnlocked)) {
            int action = pendingApply;
            pendingApply = -1;
            apply(action);
        }
    }

    /** Leaves without changes. */
    @Override
    protected void navigateBack() {
        ((TransitionPreviewListener) requireActivity()).onCancel();
        // The toolbar's back arrow comes here and sends onCancel before leaving, while apply uses
        // the base method directly.
        super.navigateBack();
    }
}
