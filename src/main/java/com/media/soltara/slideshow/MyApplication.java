/*
 * Keeps a process-wide handle to the Application and sets up services shared across the app at
 * startup. onCreate stores the instance, initializes the Mobile Ads SDK, builds an AppOpenManager
 * with the ad unit id from resources and binds DownloadService. getInstance and getAppOpenManager
 * return null until onCreate has run.
 */
package com.media.soltara.slideshow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.media.soltara.slideshow.service.DownloadController;
import com.media.soltara.slideshow.service.DownloadService;
import com.media.soltara.slideshow.util.AppOpenManager;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

public class MyApplication extends Application {

  public static boolean appEnabled = true;

  private static MyApplication instance;

  public static MyApplication getInstance() {
    return instance;
  }

  private static AppOpenManager appOpenManager;

  public static AppOpenManager getAppOpenManager() {
    return appOpenManager;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex.install runs in attachBaseContext, before onCreate, so classes from secondary dex
    // files can be loaded when startup code needs them.
    MultiDex.install(base);
  }

  private ServiceConnection serviceConnection;

  private DownloadController downloadService;

  /**
   * Binding is asynchronous: downloadService stays null until onServiceConnected delivers the
   * binder and becomes null again on disconnect, so callers of getDownloadService must handle
   * null.
   */
  private void bindDownloadService() {
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder binder) {
        DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) binder;
        downloadService = downloadBinder.getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        downloadService = null;
      }
    };

    Intent bindIntent = new Intent(this, DownloadService.class);
    bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
  }

  public DownloadController getDownloadService() {
    return downloadService;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;

    // ads
    MobileAds.initialize(this, initializationStatus -> {
    });

    appOpenManager = new AppOpenManager(this,
        getString(R.string.admod_app_open_id));

    bindDownloadService();

  }

  @Override
  public void onTerminate() {
    // never called on real devices, only on emulators
    super.onTerminate();
    unbindService(serviceConnection);
  }

}
