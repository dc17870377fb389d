/*
 * Plays a list of audio URLs through one MediaPlayer as a bound foreground Android service and
 * reports progress to the Cocos JavaScript layer. A client takes the instance from AudioBinder,
 * loads a list with setAudioServiceData, then picks tracks with listStartPlay, setPlayMusicByWord
 * or setAudioServiceNextOrLast. Each of these routes ends in setPlayMusic, which prepares the
 * player asynchronously and starts it once it is prepared. Track completion, a 3-second load
 * timeout and an IOException during loading all advance the list through setNowPlayData. A
 * Handler-posted runnable tells JavaScript when 180000 ms of playback of the current track has
 * passed.
 */
package org.cocos2dx.javascript.AudioManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MmqxkServiceOnBind extends Service implements MediaPlayer.OnCompletionListener {

  /**
   * Returned from onBind, so bound clients reach this same service instance and call its public
   * methods directly.
   */
  private final IBinder binder = new AudioBinder();

  private MediaPlayer mediaPlayer;

  /**
   * Current position in _urlArr; stepping past either end brings it back to 0 or to the last
   * index.
   */
  private int _urlPlayIndex = 0;
  private String[] _urlArr;

  /**
   * setPlayMusic loads nothing unless this is true; it is cleared when a non-looping list runs out
   * and is otherwise set by callers.
   */
  public boolean isPlaying = false;

  /**
   * A value of 1 makes the list wrap to its first entry at the end; any other value ends playback
   * there.
   */
  public int _type = 0;

  public boolean isPause = false;
  /**
   * Playback position in ms captured at pause; a resume reloads the URL and seeks here.
   */
  public int pauseLength = 0;

  private Handler handler = new Handler();
  private Runnable stopPlaybackRunnable;
  /**
   * Wall-clock time of the latest start, which setupStopPlaybackRunnable subtracts from its delay.
   */
  private long startTimeMillis;

  /**
   * True while a resume reload is seeking; it stops both the normal auto-start in onPrepared and
   * the load timeout from acting.
   */
  private boolean isSeekTo = false;

  // 当前加载的标记，新的加载或新的列表会清除它，旧的超时不再生效
  private boolean[] loading = { false };

  /**
   * Each call starts another thread that logs the formatted time every 3 seconds in an endless
   * loop; an interrupt is caught and the loop keeps going.
   */
  public static void refreshTime() {
        //开启一个子线程，每 3 秒输出一次当前时间
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Date currentDate = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒 E");
                        Log.e("开启服务",dateFormat.format(currentDate));
                        // 延时3秒
                        Thread.sleep(1000 * 3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

  /**
   * Cancels any earlier audition timer, then posts one for delay minus the time since
   * startTimeMillis; called right after a start with 180000 it posts 180000 ms, and nothing is
   * posted when the remainder is 0 or less.
   */
  private void setupStopPlaybackRunnable(long delay) {
    handler.removeCallbacks(stopPlaybackRunnable);

    stopPlaybackRunnable = new Runnable() {
      @Override
      public void run() {
        // The audition-finished callback reaches JavaScript only if the track is still playing
        // when the timer fires.
        if (mediaPlayer.isPlaying()) {
          Log.e("音乐播放器", "3分钟试听结束");
          // Script evaluation is posted to the GL thread, where the JavaScript engine runs.
          Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
              Cocos2dxJavascriptJavaBridge.evalString("g.device.onAudioServiceAuditionPlayFinish && g.device.onAudioServiceAuditionPlayFinish()");
            }
          });
        }
      }
    };

    // 剩余播放时间
    long remaining = delay - (System.currentTimeMillis() - startTimeMillis);
    if (remaining > 0) {
      handler.postDelayed(stopPlaybackRunnable, remaining);
    }
  }

  public void hello() {
    Log.d(getClass().getName(), "Hello 我是后台服务");
  }

  public void setAudioSeviceType(int type) {
    _type = type;
  }

  /**
   * Replays the entry at the current index; the non-resume path of setPlayMusic resets the stopped
   * player before loading.
   */
  public void listStartPlay(){
    mediaPlayer.stop();
    String url = _urlArr[_urlPlayIndex];
    setPlayMusic(url);
    stopSelf();
  }

  //    播放暂停（切换链接时也需要使用）
  public void pause() {
    Log.e("音乐播放器", "暂停播放");
    // Pausing also removes the audition timer, so time spent paused does not count toward the
    // 180000 ms.
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      isPause = true;
      pauseLength = mediaPlayer.getCurrentPosition();
      handler.removeCallbacks(stopPlaybackRunnable);
    }
  }

  public void play() {
    Log.e("音乐播放器", "播放音频");
    // Resumes in place without reloading and without re-arming the audition timer.
    if (!mediaPlayer.isPlaying()) {
      //播放
      mediaPlayer.start();
    }
  }

  /**
   * Steps to the next entry. With 3 URLs at index 2 the index becomes 3; if _type is 1 it wraps to
   * 0 and plays the first URL, otherwise it returns to 2, clears isPlaying and fires the
   * all-finished callback. Every branch then reports onAudioServicePlayFinish with the new URL, or
   * with "" when the list has ended.
   */
  public void setNowPlayData() {
    Log.d("音乐播放器", "列表播放进度: " + _urlPlayIndex);
    Log.d("音乐播放器", "列表播放进度: " + _urlArr.length);
    _urlPlayIndex++;
    String url = "";
    if (_urlPlayIndex >= _urlArr.length) {
      if (_type == 1) {
        _urlPlayIndex = 0;
        mediaPlayer.reset();
        url = _urlArr[_urlPlayIndex];
        setPlayMusic(url);
        stopSelf();
      } else {
        isPlaying = false;
        mediaPlayer.reset();
        _urlPlayIndex = _urlPlayIndex - 1;
        stopSelf();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            Cocos2dxJavascriptJavaBridge.evalString("g.device.onAudioServiceAllPlayFinish && g.device.onAudioServiceAllPlayFinish()");
          }
        });
        Log.d("音乐播放器", "setNowPlayData: 列表播放完毕1");
      }
    } else {
      url = _urlArr[_urlPlayIndex];
      setPlayMusic(url);
      stopSelf();
    }

    // 转义后放入 JS 单引号字符串
    final String finalUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge
            .evalString("g.device.onAudioServicePlayFinish && g.device.onAudioServicePlayFinish(1,'" + finalUrl + "')");
      }
    });
  }

  /**
   * Type 0 steps back and, already at index 0, stays there without playing; any other type steps
   * forward with the same end-of-list rules as setNowPlayData but sends no per-track callback.
   */
  public void setAudioServiceNextOrLast(int type) {
    String url = "";
    if (type == 0) {
      _urlPlayIndex--;
      if (_urlPlayIndex >= 0) {
        mediaPlayer.reset();
        url = _urlArr[_urlPlayIndex];
        isPause = false;
        setPlayMusic(url);
        stopSelf();
      } else {
        _urlPlayIndex = 0;
      }
    } else {
      _urlPlayIndex++;
      if (_urlPlayIndex >= _urlArr.length) {
        if (_type == 1) {
          mediaPlayer.reset();
          _urlPlayIndex = 0;
          url = _urlArr[0];
          isPause = false;
          setPlayMusic(url); // 播放
          stopSelf();
        } else {
          isPlaying = false;
          mediaPlayer.reset();
          _urlPlayIndex = _urlPlayIndex - 1;
          stopSelf();
          Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
              Cocos2dxJavascriptJavaBridge
                  .evalString("g.device.onAudioServiceAllPlayFinish && g.device.onAudioServiceAllPlayFinish()");
            }
          });
        }
      } else {
        mediaPlayer.reset();
        url = _urlArr[_urlPlayIndex];
        isPause = false;
        Log.d("音乐播放器", "next: " + url);
        setPlayMusic(url); // 播放
        stopSelf();
      }
    }

  }

  public void setPlayMusic(String url) {
    // 加载中标记，用于超时判断；先清除上一次加载的标记
    this.loading[0] = false;
    // The old array is cleared and a fresh one is captured by this load's timeout, so only the
    // newest load can trigger a timeout skip.
    final boolean[] loading = this.loading = new boolean[] { true };
    try {
      // 判断当前是否再播放音效
      if(isPlaying) {
        // 暂停后恢复播放：重新加载并跳转到暂停位置
        if(isPause) {
          isPause = false;
          isSeekTo = true;
          Log.e("音乐播放器", "设置跳转时间" +  pauseLength);
          // Resume path: the reload's onPrepared seeks to pauseLength, and seek completion starts
          // playback and arms the timer with the rest of 180000; paused at 60000 it arms about
          // 120000 ms.
          mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
              Log.e("音乐播放器", "恢复播放" + pauseLength);
              mediaPlayer.start();
              // 记录下次开始播放的时间
              startTimeMillis = System.currentTimeMillis();
              setupStopPlaybackRunnable(180000 - mediaPlayer.getCurrentPosition());
            }
          });
          mediaPlayer.reset();
          mediaPlayer.setDataSource(Cocos2dxActivity.getContext(),Uri.parse(url));
          mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer player) {
              // 判断如果是点击的时候就 直接调整时间
              if(isSeekTo) {
                player.seekTo(pauseLength);
              }
            }
          });
          mediaPlayer.prepareAsync();
        } else {
          isSeekTo = false;
          mediaPlayer.reset();
          Log.e("音乐播放器", "设置远程音效" + url);
          mediaPlayer.setDataSource(Cocos2dxActivity.getContext(),Uri.parse(url));
          mediaPlayer.prepareAsync();
          // 使用 ValueAnimator 作为加载超时计时
          ValueAnimator animator = ValueAnimator.ofFloat(0f, 0.3f, 0.8f, 1.0f);
          animator.setDuration(3000); // 3 秒, 这里配置超过多久错误
          animator.setRepeatCount(0);
          animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              // The timeout fires 3000 ms after loading starts. If neither onPrepared nor a later
              // load or list has cleared loading and no pause or seek-resume is in progress, the
              // track counts as failed and the list moves to the next entry.
              if (!isPause && loading[0] && !isSeekTo) {
                // 在动画结束之前没有完成准备，则认为加载超时，处理逻辑
                mediaPlayer.reset();
                setNowPlayData();
              }
            }
          });
          animator.start();
          mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
              // 加载完成时，将 loading 设置为 false
              loading[0] = false;
              // Auto-start happens only for a plain load, not while paused or during a
              // seek-resume.
              if (!isPause && !isSeekTo) {
                //播放
                mediaPlayer.start();
                // 记录下次开始播放的时间
                startTimeMillis = System.currentTimeMillis();
                setupStopPlaybackRunnable(180000);
              }
            }
          });
        }
      }
    } catch (IOException e) {
      Log.e("音乐播放器", "设置远程音效报错" + e.getMessage());
      // The flag is cleared before skipping so this failed load is not skipped a second time by a
      // timeout.
      loading[0] = false;
      setNowPlayData();
      e.printStackTrace();
    }
  }

  /**
   * index must lie within _urlArr, or the array access throws before anything is loaded.
   */
  public void setPlayMusicByWord(int index) {
    mediaPlayer.reset();
    _urlPlayIndex = index;
    isPause = false;
    String url = _urlArr[_urlPlayIndex];
    setPlayMusic(url);
    stopSelf();
  }

  /**
   * Replaces the list without starting playback; clearing loading stops a pending timeout from the
   * previous load skipping a track of the new list.
   */
  public void setAudioServiceData(String[] urlArr) {
    Log.e("音乐播放器", "设置音频数据" + urlArr);
    mediaPlayer.reset();
    _urlArr = urlArr;
    _urlPlayIndex = 0;
    isPause = false;
    loading[0] = false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    Log.e("音乐播放器", "播放完成");
    if (isPlaying) {
      handler.removeCallbacks(stopPlaybackRunnable);
      mediaPlayer.reset();
      setNowPlayData();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(getClass().getName(), "执行onCreate()");
    Log.e("服务创建", "服务创建");

    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(this);
    }
    mediaPlayer.start();
  }

  @Override
  public void onDestroy() {
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
    }
    mediaPlayer.release();
    stopForeground(true);
    handler.removeCallbacksAndMessages(null);
    Log.d(getClass().getName(), "执行onDestroy()");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.e("开启服务", "开启服务1");
    Log.d(getClass().getName(), "执行onStartCommand()");
    // Get intent
    Intent intent_ = new Intent(this, AppActivity.class);
    // Get PendingIntent
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent_, 0);
    Notification.Builder builder = new Notification.Builder(getApplicationContext()).setContentIntent(pendingIntent)
        // Set small img.
        .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("demoUser")
        .setContentText("Android测试").setWhen(System.currentTimeMillis());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Android 8.0 及以上必须创建 Channel
      Log.e("开启服务", "开启服务2");
      String channelId = "com.demoUser";
      String channelName = "Channel One";
      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
      channel.enableLights(false);
      channel.setShowBadge(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
      builder.setChannelId(channelId);
    }
    // An important step for the foreground service.
    startForeground(1, builder.build());
    refreshTime();
    return super.onStartCommand(intent, flags, startId);
  }

  // 绑定时返回服务实例
  public class AudioBinder extends Binder {
    public MmqxkServiceOnBind getService() {
      return MmqxkServiceOnBind.this;
    }
  }
}
