/*
 * Foreground service that renders the slideshow to a video file on a dedicated looper thread and
 * reports progress both in a notification and to SaveActivity's handler. ACTION_START_ENCODE first
 * puts the service in the foreground, then configures a RenderThread and its recorder from the
 * intent extras and preferences, and starts it. The recorder calls onProgress. A call with 100 and
 * completed moves the temp output to video.path, stores the video, and removes the draft. Both
 * that path and failure then post a shutdown to the render thread, which stops capture, quits its
 * looper, and stops the service. ACTION_STOP_ENCODE, sent by the notification's stop action
 * through StopReceiver, posts the same shutdown.
 */
package com.media.soltara.slideshow.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.media.soltara.slideshow.PlaylistManager;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.ui.PreviewActivity;
import com.media.soltara.slideshow.ui.SaveActivity;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaTranscoder;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.mivitro.core.RenderRepository;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import app.collections.AudioSources;
import app.collections.BaseRecorder;
import app.collections.SecondaryVideoRecorder;
import app.collections.SlideshowDatabase;
import app.collections.VideoRecorder;

/**
 * Service thực hiện mã hóa video/audio ở background.
 */
public class ExportSlideshowService extends Service implements VideoRecorder.ProgressListener {
    private static final String TAG = ExportSlideshowService.class.getSimpleName();

    public static final String ACTION_START_ENCODE = "com.mivitro.ACTION_START_ENCODE";
    public static final String ACTION_STOP_ENCODE = "com.mivitro.ACTION_STOP_ENCODE";
    private static final String CHANNEL_ID = "SlideshowExport";

    /**
     * The same id is used for startForeground, for every progress update and for the cancel in
     * onDestroy, so they all act on one notification.
     */
    private int notificationId = 121;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private MediaFile video;
    /**
     * Set in onCreate. Every export writes to this one fixed temp file and is renamed to
     * video.path on success.
     */
    private String tempVideoPath;
    private RenderThread renderThread = null;
    /**
     * Set once a completed 100 percent report arrives. ACTION_STOP_ENCODE then skips posting a
     * second shutdown to the render thread.
     */
    private boolean finished = false;
    /**
     * Taken from the intent in startEncoding. The draft with this id is deleted only after a
     * successful export.
     */
    private int draftId = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onProgress(int percentage, boolean completed) {
        Logger.logError(TAG, "movie exporting: " + percentage);
        // Any value of 100 or more ends the export. The completed flag separates success from
        // failure, and smaller values are plain progress.
        if (percentage >= 100) {
            if (completed) {
                finished = true;
                final File trueFile = new File(video.path);
                File tempFile = new File(tempVideoPath);
                // The encoder writes to the temp path, so the video only shows up at its final
                // path after this rename. A failed rename ends the export as a failure.
                if (!tempFile.renameTo(trueFile)) {
                    // Rerunning with completed false takes the failure branch, which deletes the
                    // output file, sends message 11 and posts the shutdown. The return then keeps
                    // this call from posting a second shutdown.
                    onProgress(percentage, false);
                    return;
                }
                Message completeMessage = new Message();
                // Success reuses message 10 with arg1 at 100, the same shape as progress updates,
                // so the handler can tell completion from the percentage.
                completeMessage.what = 10;
                completeMessage.arg1 = percentage;
                /** We're done processing, so clear the "progress" notification. */
                stopForeground(true);
                //Add video to database
                video.duration = MediaUtils.getVideoDuration(video.path);
                video.type = SlideshowDatabase.TYPE_VIDEO;
                SlideshowDatabase.getInstance(this).insertVideo(this, video);
                if (SaveActivity.progressHandler != null) {
                    SaveActivity.progressHandler.sendMessage(completeMessage);
                }
                // After the video is stored, the saved export path preference is cleared, the
                // draft is deleted and a reload broadcast is sent. Exported files are removed and
                // PreviewActivity's static selection state is reset.
                PrefUtils.setPreference(this, "pref_video_export_path", null);
                SlideshowDatabase.getInstance(this).deleteDraft(draftId);
                sendBroadcast(new Intent("key_reload_draft"));
                MediaUtils.deleteExportedFiles();
                PreviewActivity.hasPendingPreview = false;
                PreviewActivity.selectedIds.clear();
            } else {
                // Something has gone horribly wrong!
                if (renderThread != null && renderThread.outputFile != null) {
                    renderThread.outputFile.delete();
                }
                if (SaveActivity.progressHandler != null) {
                    SaveActivity.progressHandler.sendEmptyMessage(11);
                }
            }
            // Both success and failure post a shutdown, which runs on the render thread and ends
            // with stopSelf.
            if (renderThread != null) {
                //stop gl-thread
                renderThread.getHandler().requestShutdown();
            }
        } else {
            // Progress below 100 updates the notification and also sends message 10 with the
            // percentage as arg1 to SaveActivity, when its handler exists.
            updateProgress(percentage);
            Message progressMessage = new Message();
            progressMessage.what = 10;
            progressMessage.arg1 = percentage;
            if(SaveActivity.progressHandler != null) {
                SaveActivity.progressHandler.sendMessage(progressMessage);
            }
        }
    }

    private void updateProgress(int progress) {
        // The bar's maximum is 100, so the percentage is used directly as the progress value.
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void startEncoding(Intent intent) {
        // The flag is reset for each new export, so a stop request can reach the new render
        // thread.
        finished = false;
        //get some config encode
        int encoderType = PrefUtils.getVideoEncoder(this);
        int previewWidth = intent.getIntExtra("preview_video_width", 1080);
        int videoHeight = intent.getIntExtra("video_height", 720);
        int frameResId = intent.getIntExtra("frame_res_id", -1);

        // With nothing in RenderRepository, no thread is created and nothing is encoded.
        if (RenderRepository.getInstance().size() <= 0)
            return;
        boolean isWatermark = intent.getBooleanExtra("has_watermark", false);

        // The default of 0 is used when the intent carries no draft id.
        draftId = intent.getIntExtra("draft_id", 0);

        // Encoder type 0 selects VideoRecorder, and any other value selects
        // SecondaryVideoRecorder.
        renderThread = new RenderThread(this, encoderType);

        video = new MediaFile();
        video.title = intent.getStringExtra("video_title");
        video.path = intent.getStringExtra("video_path");
        video.createdAt = System.currentTimeMillis();

        //set encode size
        renderThread.width = intent.getIntExtra("video_width", 1280);
        renderThread.height = videoHeight;
        video.resolution = renderThread.width + "x" + renderThread.height;
        renderThread.outputPath = tempVideoPath;
        // The preference is scaled by 1000000, so a setting of 8 becomes 8000000.
        renderThread.bitrate = PrefUtils.getVideoBitrate(this) * 1000000;
        renderThread.frameRate = PrefUtils.getVideoFrameRate(this);

        renderThread.encoder.setPreviewWidth(previewWidth);
        renderThread.encoder.setWatermarkEnabled(isWatermark);
        renderThread.encoder.setVideoSize(renderThread.width, renderThread.height);
        renderThread.encoder.setFrameResId(frameResId);

        //set encode audio
        int audioQuality = PrefUtils.getAudioBitrate(this);
        // Settings below 96 are replaced with 256 before scaling by 1000. For example, 128 becomes
        // 128000, while 64 becomes 256000.
        if (audioQuality < 96)
            audioQuality = 256;
        int audioBitrate = audioQuality * 1000;
        List<AudioSources.AudioSourceInfo> audioSources = PlaylistManager.getInstance().getAudioSources();
        // The mix uses the highest sample rate among the default and all audio sources, so one
        // higher-rate source lifts the whole output to its rate.
        int sampleRate = MediaTranscoder.DEFAULT_SAMPLE_RATE;
        for (AudioSources.AudioSourceInfo item : audioSources) {
            int itemRate = MediaTranscoder.getAudioSampleRate(item.source);
            if (itemRate > sampleRate) {
                sampleRate = itemRate;
            }
        }
        // The recorder is configured before start() because run() begins recording straight away.
        renderThread.encoder.configure(renderThread.bitrate, renderThread.frameRate, audioBitrate, sampleRate);
        renderThread.encoder.setAudioSources(audioSources);

        String backgroundPath = intent.getStringExtra("background_image_path");
        int blurRadius = intent.getIntExtra("radius_blur", 25);
        renderThread.encoder.setBackgroundImage(backgroundPath, blurRadius);

        //start encode
        renderThread.start();//start thread
        // Blocks until run() has created the handler. Without this wait, an early stop request
        // could call getHandler() and get null.
        renderThread.awaitReady();//wait thread started
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Before that, the channel id passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.video_maker);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        //create pending intent to cancel action
        Intent cancelIntent = new Intent(this, StopReceiver.class);
        cancelIntent.setAction(ACTION_STOP_ENCODE);
        // The stop action broadcasts ACTION_STOP_ENCODE to StopReceiver. FLAG_UPDATE_CURRENT
        // reuses the pending intent with request code 1 across exports.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // The dedicated notification icon is used from Lollipop on, and the launcher icon before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_export);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        notificationBuilder.setContentTitle(getString(R.string.video_maker))
                .setContentText(getString(R.string.exporting_video))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, getString(R.string.stop), stopPendingIntent)
                .setProgress(100, 0, false);
        Intent notificationIntent = new Intent(this, SaveActivity.class);
        // Tapping the notification opens SaveActivity, where progress messages are shown.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        return notificationBuilder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //create notification channel for android version >= 26
        createNotificationChannel();
        //create temp folder
        File folder = new File(MediaUtils.getImageDir());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Every export writes to this one fixed path inside the image directory, which was created
        // just above if it was missing.
        tempVideoPath = MediaUtils.getImageDir() + File.separator + "draft_video.mp4";
    }

    @Override
    public void onDestroy() {
        Logger.logWarning("xxx onDestroy service");
        // Cancelling by id removes the progress notification even when stopForeground was not
        // reached.
        notificationManager.cancel(notificationId);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, and unknown actions, are ignored. START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        if (intent != null && intent.getAction() != null){
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_ENCODE:
                    //start service as foreground first: progress updates need the notification
                    startForeground(notificationId, buildNotification());
                    // start encode
                    startEncoding(intent);
                    break;
                case ACTION_STOP_ENCODE:
                    try {
                        // A shutdown is posted only when a render thread exists and has not
                        // already reported a completed export. The service is stopped in either
                        // case.
                        if (renderThread != null && !finished) {
                            Logger.logWarning("xxx stop renderThread");
                            renderThread.getHandler().requestShutdown();
                        }
                        Logger.logWarning("xxx stopForeground service");
                        stopForeground(true);
                        stopSelf();
                    } catch (Exception e) {
                        Logger.logWarning("xxx exception cancel encode: ");
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Looper thread that owns the recorder. The recorder runs and is shut down through a
     * RenderHandler bound to this thread's looper.
     */
    private static class RenderThread extends Thread {
        private final Object lock = new Object();
        /**
         * Volatile because the handler is written on this thread in run() and read from the main
         * thread through getHandler().
         */
        private volatile RenderHandler handler;
        /**
         * Guarded by lock. awaitReady waits for it, and run() sets it once the handler exists.
         */
        private boolean ready = false;
        private BaseRecorder encoder = null;
        private Context context = null;
        int width = 1280;
        int height = 720;
        public String outputPath;
        public int bitrate;
        public int frameRate;
        File outputFile = null;

        public RenderThread(Context context, int encoderType) {
            this.context = context;
            // Encoder type 0 selects VideoRecorder, and any other value selects
            // SecondaryVideoRecorder.
            if (encoderType == 0) {
                this.encoder = new VideoRecorder(context);
            } else {
                this.encoder = new SecondaryVideoRecorder(context);
            }
        }

        /**
         * Must run on this thread, because Looper.myLooper() refers to the calling thread. It is
         * reached through handleMessage, which runs on this looper.
         */
        private void shutdown() {
            Logger.logDebug(TAG, "shutdown");
            encoder.stopCapture();
            // Quitting the looper lets run() return, which ends the thread. The service is then
            // stopped when the thread was built with a Service context.
            Looper.myLooper().quit();
            if (context instanceof Service) {
                ((Service) context).stopSelf();
            }
        }

        /**
         * Waiting in a loop on ready guards against spurious wakeups. An interrupt is swallowed,
         * and the wait carries on until ready.
         */
        public void awaitReady() {
            synchronized (lock) {
                while (!ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        public RenderHandler getHandler() {
            return handler;
        }

        @Override
        public void run() {
            // The looper must be prepared before the handler is created, so that the handler binds
            // to this thread.
            Looper.prepare();
            handler = new RenderHandler(this);
            synchronized (lock) {
                // Ready is signalled before recording starts, so startEncoding returns while
                // encoding runs on this thread.
                ready = true;
                lock.notify();
            }
            //create folder if not exits
            File file = new File(MediaUtils.getPhotoEditorDir());
            if (!file.exists()) {
                file.mkdirs();
            }
            outputFile = new File(outputPath);
            // Recording goes to outputPath, which is the service's temp file, and the looper then
            // processes messages until shutdown quits it.
            encoder.startRecording(outputFile.getAbsolutePath());
            Looper.loop();
        }

        public void onFinished(long finishedTime) {
            shutdown();
        }
    }

    /**
     * Carries control messages to the render thread's looper.
     */
    private static class RenderHandler extends Handler {
        private static final int MSG_START = 0;
        private static final int MSG_PROGRESS = 1;
        private static final int MSG_FINISH = 2;
        private static final int MSG_SHUTDOWN = 5;
        /**
         * The thread is held weakly, and a message arriving after the thread is collected is
         * dropped.
         */
        private WeakReference<RenderThread> threadRef;

        public RenderHandler(RenderThread thread) {
            threadRef = new WeakReference<RenderThread>(thread);
        }

        public void requestStart() {
            sendMessage(obtainMessage(MSG_START));
        }

        public void sendProgress(int frameNumber, int totalFrames) {
            sendMessage(obtainMessage(MSG_PROGRESS, frameNumber, totalFrames));
        }

        public void sendFinish(long finishedTime) {
            // A long does not fit in one int argument, so it is split into high and low 32-bit
            // halves. For example, 0x100000005 is sent as arg1 1 and arg2 5.
            sendMessage(obtainMessage(MSG_FINISH, (int) (finishedTime >> 32), (int) finishedTime));
        }

        public void requestShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread thread = threadRef.get();
            if (thread == null) {
                Logger.logDebug(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_FINISH:
                    // The low half is masked with 0xffffffffL so that a negative arg2 does not
                    // sign-extend over the high bits. For example, arg1 0 and arg2 -1 rebuild
                    // 0xFFFFFFFF, not -1.
                    thread.onFinished(((long) msg.arg1) << 32 | (msg.arg2 & 0xffffffffL));
                    break;
                case MSG_SHUTDOWN:
                    thread.shutdown();
                    break;
                // Only finish and shutdown are handled, so MSG_START, MSG_PROGRESS and any other
                // code throw here.
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

}
