/*
 * Handles the stop action from the export notification by forwarding ACTION_STOP_ENCODE to
 * ExportSlideshowService and telling SaveActivity through message 11.
 */
package com.media.soltara.slideshow.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.media.soltara.slideshow.ui.SaveActivity;

public class StopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ExportSlideshowService.ACTION_STOP_ENCODE.equals(intent.getAction())) {
            //stop running encode
            Intent stopIntent = new Intent(context, ExportSlideshowService.class);
            stopIntent.setAction(ExportSlideshowService.ACTION_STOP_ENCODE);
            // startService delivers the stop to onStartCommand, which posts the shutdown and stops
            // the service. Message 11 is sent right away, whether or not SaveActivity's handler
            // later receives anything else.
            context.startService(stopIntent);
            Handler progressHandler = SaveActivity.progressHandler;
            if (progressHandler != null) {
                progressHandler.sendEmptyMessage(11);
            }
        }
    }
}
