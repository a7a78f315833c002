/*
 * Feeds a RecyclerView a list of media files, each row showing a thumbnail, a title and either
 * duration and resolution or file size, and gives every fifth row an ad layout filled from native
 * ads. A master copy of the list lets filter() rebuild the shown list by title. Multi-select mode
 * is entered by long press and tracked both in each MediaFile's checked flag and in
 * selectedVideos. Clicks, selection changes and "more" taps are passed to the VideoActionListener
 * by adapter position.
 */
package app.collections;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.util.MediaUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int TYPE_VIDEO = 0;
    private final static int TYPE_AD = 1;

    public interface VideoActionListener {
        void onItemClick(int pos, View view);

        void onSelectionChanged(int pos);

        void onMoreClick(View v, int pos);
    }

    /**
     * Compared with SlideshowDatabase.TYPE_VIDEO in onBindViewHolder to choose which row details
     * are shown.
     */
    private int mode;

    private List<MediaFile> videos;
    /**
     * Holds the same MediaFile instances as videos; a non-empty list means selection mode is on.
     * getSelectedVideos returns this list itself, so callers see later changes.
     */
    private List<MediaFile> selectedVideos;
    private List<MediaFile> allVideos;
    private List<UnifiedNativeAd> adList;
    private Context context;
    private RequestOptions options;
    private VideoActionListener listener;

    public VideoAdapter(Context context, List<MediaFile> videos, VideoActionListener listener, int mode) {
        this.mode = mode;
        this.context = context;
        this.videos = videos;
        // allVideos starts as a copy of the given list and is the source that filter()
        // rebuilds from, while videos is the caller's list and is changed in place.
        this.allVideos = new ArrayList<>();
        allVideos.addAll(videos);
        this.listener = listener;
        this.selectedVideos = new ArrayList<>();
        // Glide decodes each thumbnail at a 300x300 target size rather than at full size.
        this.options = new RequestOptions().override(300, 300);
        // Read once at construction; onBindViewHolder picks entries from it by position.
        adList = AdManager.getInstance().getNativeAds();
    }

    /**
     * Asset views are registered on the ad view before setNativeAd is called. A missing icon
     * clears the image. A star rating takes precedence over the advertiser: with a rating, the
     * advertiser view is left as it is; without one, the advertiser is shown when present and made
     * INVISIBLE otherwise.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageBitmap(null);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }


    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView duration;
        TextView resolution;
        View moreButton;
        ImageView playIcon;
        CheckBox checkBox;

        VideoViewHolder(@NonNull View view) {
            super(view);
            this.playIcon = view.findViewById(R.id.video_play);
            this.thumbnail = view.findViewById(R.id.video_thumbnail);
            this.title = view.findViewById(R.id.video_title);
            this.duration = view.findViewById(R.id.video_duration);
            this.resolution = view.findViewById(R.id.video_resolution);
            this.moreButton = view.findViewById(R.id.btn_more);
            this.checkBox = view.findViewById(R.id.checkbox);
        }
    }

    /**
     * Extends VideoViewHolder so onCreateViewHolder can return either type, and onBindViewHolder
     * binds the video fields on ad rows too; the super constructor also looks up the video item
     * views in the ad layout.
     */
    class AdViewHolder extends VideoViewHolder {
        UnifiedNativeAdView adView;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);

            this.adView = itemView.findViewById(R.id.ad_view);
        }
    }

    /**
     * The position is read at click time through getAdapterPosition, not captured at bind time, so
     * it stays correct after items move. In selection mode a tap toggles the row; otherwise it
     * opens the item and passes the thumbnail view.
     */
    private void onItemClick(VideoViewHolder viewHolder, View v) {
        int pos = viewHolder.getAdapterPosition();
        if (getSelectedCount() > 0) {
            toggleSelection(viewHolder, pos);
            listener.onSelectionChanged(pos);

        } else {
            listener.onItemClick(pos, viewHolder.thumbnail);
        }
    }

    private void onMoreClick(VideoViewHolder viewHolder, View v) {
        listener.onMoreClick(viewHolder.moreButton, viewHolder.getAdapterPosition());
    }

    /**
     * Flips both the checked flag and membership in selectedVideos. A full refresh is needed on
     * entering or leaving selection mode, since every row must switch between checkbox and "more"
     * button. For example, the first long press finds the checkbox hidden, and the last
     * deselection leaves the count at 0; both refresh.
     */
    private void toggleSelection(VideoViewHolder viewHolder, int pos) {
        MediaFile mediaItem = videos.get(pos);
        if (mediaItem.checked) {
            selectedVideos.remove(mediaItem);
            mediaItem.checked = false;
        } else {
            mediaItem.checked = true;
            selectedVideos.add(mediaItem);
        }
        viewHolder.checkBox.setChecked(mediaItem.checked);
        if (viewHolder.checkBox.getVisibility() != View.VISIBLE) {
            notifyDataSetChanged();
        }
        if (getSelectedCount() == 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Always toggles, even outside selection mode, which is how selection mode starts; returning
     * true consumes the press so the click listener does not also fire.
     */
    private boolean onItemLongClick(VideoViewHolder viewHolder, View v) {
        toggleSelection(viewHolder, viewHolder.getAdapterPosition());
        listener.onSelectionChanged(viewHolder.getAdapterPosition());
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }


    public void removeItem(MediaFile mediaItem) {
        videos.remove(mediaItem);
        allVideos.remove(mediaItem);
    }

    /**
     * A query of exactly one space leaves the list unchanged. An empty query matches every title,
     * because contains("") is true, and so restores the full list. Matching ignores case: "Trip"
     * matches "my trip.mp4".
     */
    public void filter(String query) {
        if (query.equals(" "))
            return;
        // Clears the caller's list in place, because videos is the same object that was passed to
        // the constructor.
        videos.clear();
        String q = query.toLowerCase();
        for (MediaFile item : allVideos) {
            String title = item.title;
            if (title.toLowerCase().contains(q)) {
                videos.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the shown item at position from both lists; while a search filters the list, its
     * index in allVideos differs.
     */
    public void removeAt(int position) {
        allVideos.remove(videos.remove(position));
    }

    public int getSelectedCount() {
        return selectedVideos.size();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_AD:
                View adLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_ads, parent, false);
                return new AdViewHolder(adLayout);
            default:
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
                return new VideoViewHolder(layout);
        }

    }

    /**
     * Resets the flags only for the items currently in videos.
     */
    public void clearSelection() {
        selectedVideos.clear();
        for (MediaFile mediaItem : videos) {
            mediaItem.checked = false;
        }
    }

    public List<MediaFile> getSelectedVideos() {
        return selectedVideos;
    }

    /**
     * Replaces any earlier selection with a copy of the shown list.
     */
    public void selectAll() {
        selectedVideos.clear();
        selectedVideos.addAll(videos);
    }

    /**
     * Replaces only the source that filter() rebuilds from; the shown list stays as it is until
     * the next filter call.
     */
    public void updateAllVideos(List<MediaFile> items) {
        allVideos.clear();
        allVideos.addAll(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1, 6, 11 and so on get the ad layout. The item count is still videos.size(),
        // so ad rows occupy the indices of videos.
        int pos = position % 5;
        switch (pos) {
            case 1:
                return TYPE_AD;
            default:
                return TYPE_VIDEO;
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Both lists are kept sorted by MediaFile's natural order after each insert.
     */
    public void addItem(MediaFile mediaItem) {
        videos.add(mediaItem);
        allVideos.add(mediaItem);

        // Collections.sort uses the elements' compareTo, so MediaFile must implement Comparable.
        Collections.sort(videos);
        Collections.sort(allVideos);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {

        // Ads cycle by position: with 2 ads, position 1 takes ad 1, position 6 takes ad 0 and
        // position 11 takes ad 1. With no ads, the ad layout is left unfilled. Either way, binding
        // continues with the video data below.
        if (getItemViewType(position) == TYPE_AD) {
            if (!adList.isEmpty()) {
                UnifiedNativeAd nativeAd = adList.get(position % adList.size());
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                populateAdView(nativeAd, adViewHolder.adView);
            }
        }

        // Bound for every row type, because AdViewHolder carries the same video fields.
        MediaFile mediaItem = videos.get(position);
        Glide.with(context).load(mediaItem.path).apply(options).into(holder.thumbnail);
        holder.title.setText(mediaItem.title);
        holder.duration.setText(MediaUtils.formatDuration(mediaItem.duration));

        // Mode 0 shows the play icon, the duration and the resolution. Any other mode shows the file's
        // size on disk instead.
        holder.playIcon.setVisibility(mode == SlideshowDatabase.TYPE_VIDEO ? View.VISIBLE : View.GONE);
        holder.duration.setVisibility(mode == SlideshowDatabase.TYPE_VIDEO ? View.VISIBLE : View.GONE);
        // File.length() returns 0 for a path that does not exist, so a missing file shows a zero
        // size.
        holder.resolution.setText(mode == SlideshowDatabase.TYPE_VIDEO ? mediaItem.resolution : MediaUtils.formatFileSize(new File(mediaItem.path).length(), true));

        // In selection mode every row shows a checkbox reflecting its flag in place of the "more"
        // button.
        if (getSelectedCount() > 0) {
            holder.moreButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(mediaItem.checked);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }

        // Listeners are set again on each bind and capture the holder; positions are resolved when
        // the event fires.
        holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
        holder.moreButton.setOnClickListener(v -> onMoreClick(holder, v));

    }
}
