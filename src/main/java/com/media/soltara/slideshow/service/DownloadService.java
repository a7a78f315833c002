/*
 * Bound service that queues music and background image downloads with the system DownloadManager
 * and tracks each one by its enqueue id in pendingDownloads. A receiver, registered in onCreate
 * and unregistered in onDestroy, handles each completion broadcast. For an id it knows, it moves
 * the "Slide_"-prefixed file to its final name, updates the item's path and flags, and
 * rebroadcasts ACTION_DOWNLOAD_COMPLETE with the item. Clients reach startDownload and loadModels
 * through the DownloadController that the binder returns. loadModels reports only items whose
 * completion has not yet been handled.
 */
package com.media.soltara.slideshow.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.media.soltara.slideshow.model.BackgroundImage;
import com.media.soltara.slideshow.model.MediaItem;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.util.MediaUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service implements DownloadController {

    private static final String TAG = DownloadService.class.getName();
    private static final String FILE_PREFIX = "Slide_";

    public static final String EXTRA_MODEL_DOWNLOAD = "extra_model_download";
    public static final String ACTION_DOWNLOAD_COMPLETE = "action_download_complete";

    /**
     * A single binder instance is returned to every client, and each one gets this same service as
     * its DownloadController.
     */
    private final IBinder binder = new DownloadBinder();

    public class DownloadBinder extends Binder {
        public DownloadController getService() {
            return DownloadService.this;
        }
    }

    /**
     * Maps DownloadManager ids to the item being fetched. Entries are added after enqueue and
     * removed once the completed file is handled, so the map holds exactly the downloads still in
     * progress.
     */
    private LongSparseArray<MediaItem> pendingDownloads = new LongSparseArray<MediaItem>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered for the service's whole lifetime, so completions that arrive
        // while no client is bound are still handled.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so a failure here is logged
        // rather than allowed to stop onDestroy.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id yields -1, which is never a key in pendingDownloads, so it
            // is ignored like any other unknown id.
            long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String filePath = null;
            String tmpFilePath = null;
            Music musicDownload = null;
            MediaItem downloadItem = null;
            BackgroundImage bgDownload = null;
            if (pendingDownloads.get(refId) != null) {
                downloadItem = pendingDownloads.get(refId);
                if (downloadItem instanceof Music) {
                    musicDownload = (Music) downloadItem;
                    // The file is downloaded under the "Slide_" prefix and the URL's last segment,
                    // as startDownload names it, and renamed to the title once complete.
                    tmpFilePath = MediaUtils.getMusicDir(getApplicationContext()) + File.separator + FILE_PREFIX
                            + musicDownload.remoteUrl.substring(musicDownload.remoteUrl.lastIndexOf(File.separator) + 1);
                    filePath = MediaUtils.getMusicDir(getApplicationContext()) + File.separator + musicDownload.title;
                    musicDownload.path = filePath;
                } else if (downloadItem instanceof BackgroundImage) {
                    bgDownload = (BackgroundImage) downloadItem;
                    // The background temp name mirrors startDownload: the "Slide_" prefix plus
                    // imageName, in the background directory.
                    tmpFilePath = MediaUtils.getBackgroundDir(getApplicationContext()) + File.separator + FILE_PREFIX + bgDownload.imageName;
                    bgDownload.path = MediaUtils.getBackgroundDir(getApplicationContext()) + File.separator + bgDownload.imageName;
                    filePath = MediaUtils.getBackgroundDir(getApplicationContext()) + File.separator + bgDownload.imageName;
                }
                if (downloadItem != null && tmpFilePath != null) {
                    File tmpFile = new File(tmpFilePath);
                    File file = new File(filePath);
                    // A file already at the final path is deleted first so the rename has a free
                    // target. If the temp file is missing, nothing is moved, but the item is still
                    // marked done and broadcast.
                    if (file.exists())
                        file.delete();
                    if (tmpFile.exists())
                        tmpFile.renameTo(file);
                    // For music, the duration is read from the renamed file at dir/title. For
                    // example, remoteUrl "a/b/song.mp3" downloads to "<musicDir>/Slide_song.mp3",
                    // which is then moved to "<musicDir>/<title>".
                    if (musicDownload != null) {
                        musicDownload.duration = MediaUtils.getVideoDuration(musicDownload.path);
                        musicDownload.remote = false;
                        musicDownload.downloading = false;
                        Toast.makeText(getApplicationContext(), R.string.download_completed, Toast.LENGTH_SHORT).show();
                        sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_MODEL_DOWNLOAD, musicDownload));
                    } else if (bgDownload != null) {
                        bgDownload.downloading = false;
                        Toast.makeText(getApplicationContext(), R.string.download_completed, Toast.LENGTH_SHORT).show();
                        sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_MODEL_DOWNLOAD, bgDownload));
                    }
                    // Removing the id only after handling keeps the item visible to loadModels
                    // until its file is in place.
                    pendingDownloads.remove(refId);
                }
            }
        }
    };

    @Override
    public void startDownload(MediaItem model) {
        String name = null;
        String url = null;
        boolean isMusic = model instanceof Music;
        if (isMusic) {
            Music music = (Music) model;
            // The name is taken as the last path segment of the URL, which matches the segment the
            // receiver later takes with lastIndexOf. For example, "a/b/song.mp3" gives "song.mp3".
            String parts[] = music.remoteUrl.split(File.separator);
            if (parts.length > 0) {
                name = parts[parts.length - 1];
                url = music.remoteUrl;
            }
        } else if (model instanceof BackgroundImage) {
            BackgroundImage bg = (BackgroundImage) model;
            name = bg.imageName;
            url = bg.url;
        }

        if (name != null && url != null) {
            File file = null;
            if (isMusic) {
                file = new File(MediaUtils.getMusicDir(getApplicationContext()), FILE_PREFIX + name);
            } else {
                file = new File(MediaUtils.getBackgroundDir(getApplicationContext()), FILE_PREFIX + name);
            }
            // A leftover temp file from an earlier attempt at the same name is removed before
            // enqueuing.
            if (file.exists()) {
                file.delete();
            }

            // The download is allowed over Wi-Fi or mobile but not while roaming. It shows a
            // notification and appears in the Downloads UI, with the file name as the description.
            // It is written straight to the prefixed temp file.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle(getString(R.string.downloading)).setDescription(name).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).setDestinationUri(Uri.fromFile(file)).setAllowedOverRoaming(false).setVisibleInDownloadsUi(true);
            DownloadManager manager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            long refId = manager.enqueue(request);
            // The id is stored only after enqueue returns it. An item that is neither Music nor
            // BackgroundImage gets no name or URL, so nothing is enqueued or stored.
            pendingDownloads.put(refId, model);
        }

    }

    @Override
    public void requestShutdown() {

    }

    @Override
    public void loadModels(DownloadListener listener, ModelType type) {
        // Each case walks pendingDownloads by index and keeps the items of the requested kind,
        // then calls the listener on the caller's thread. VIDEO_FRAME, or a null listener, results
        // in no callback.
        switch (type) {
            case MUSIC:
                List<Music> list = new ArrayList<Music>();
                for (int i = 0; i < pendingDownloads.size(); i++) {
                    MediaItem item = pendingDownloads.get(pendingDownloads.keyAt(i));
                    if (item instanceof Music) {
                        list.add((Music) item);
                    }
                }
                if (listener != null)
                    listener.onMusicLoaded(list);
                break;
            case BACKGROUND_IMAGE:
                List<BackgroundImage> listBg = new ArrayList<BackgroundImage>();
                for (int i = 0; i < pendingDownloads.size(); i++) {
                    MediaItem item = pendingDownloads.get(pendingDownloads.keyAt(i));
                    if (item instanceof BackgroundImage) {
                        listBg.add((BackgroundImage) item);
                    }
                }
                if (listener != null)
                    listener.onBackgroundImagesLoaded(listBg);
                break;
            default:

                break;
        }
    }
}
