/*
 * Starts the audio service and then binds to it, so the service keeps running apart from the
 * binding. Once the connection arrives, the service is published in the static audioService for
 * the game's script, and it is cleared again if the service disconnects. onDestroy unbinds before
 * the superclass tears the activity down.
 */
package org.cocos2dx.javascript;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.cocos2dx.javascript.AudioManager.MmqxkServiceOnBind;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: starts and binds the audio service, which the game's script drives
 * through {@link #audioService}.
 */
public class AppActivity extends Cocos2dxActivity {

  /**
   * Null until onServiceConnected runs, which happens after bindService returns, and null again
   * after a disconnect, so callers must check it first.
   */
  public static MmqxkServiceOnBind audioService;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = ((MmqxkServiceOnBind.AudioBinder) service).getService();
      audioService.hello();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioService = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, MmqxkServiceOnBind.class);
    startService(intent);
    bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    unbindService(connection);
    super.onDestroy();
  }
}
