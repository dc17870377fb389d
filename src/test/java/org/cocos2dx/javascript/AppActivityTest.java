/*
 * Runs the activity and the audio service under Robolectric with a paused main looper. Setup
 * registers fake media by URL, each with a duration and preparation delay, and keeps the shadow of
 * each new MediaPlayer. Tests call the service as the script would, move the clock in fixed steps,
 * and check the player's state and the scripts logged under the bridge's tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.cocos2dx.javascript.AudioManager.MmqxkServiceOnBind;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as a phone does, then drives the bound service as the game's script does. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

  private static final String LONG = "http://game.test/long.mp3";
  private static final String SHORT = "http://game.test/short.mp3";
  /**
   * Holds a quote and a backslash, so the completion test can check that both are escaped in the
   * emitted script.
   */
  private static final String QUOTED = "http://game.test/it's\\.mp3";
  private static final String NEVER = "http://game.test/never.mp3";
  private static final String BROKEN = "http://game.test/broken.mp3";
  private static final String AUDITION =
      "g.device.onAudioServiceAuditionPlayFinish && g.device.onAudioServiceAuditionPlayFinish()";
  private static final String ALL_FINISH =
      "g.device.onAudioServiceAllPlayFinish && g.device.onAudioServiceAllPlayFinish()";

  private Application app;
  private ServiceController<MmqxkServiceOnBind> serviceController;
  private ActivityController<AppActivity> activityController;
  private MmqxkServiceOnBind service;
  /**
   * Shadow of the most recently created MediaPlayer, replaced on each creation, so assertions
   * always see the newest player.
   */
  private ShadowMediaPlayer player;

  @Before
  public void startApp() {
    ShadowChoreographer.setPaused(true);
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
      // Makes calls made in a wrong state act as on a real player instead of being silently
      // allowed.
      shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
      player = shadow;
    });
    // LONG, at 400 s, outlasts the 3-minute audition, while SHORT ends within a test; the 100 ms
    // preparation delay is why tests advance 200 ms before checking that a player started.
    addMedia(LONG, 400_000, 100);
    addMedia(SHORT, 5_000, 100);
    addMedia(QUOTED, 5_000, 100);
    // A delay of -1 means preparation never finishes, which drives the 3 s load timeout.
    addMedia(NEVER, 5_000, -1);
    // Setting BROKEN as the data source throws, so the service must skip the entry at once.
    ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException());

    app = RuntimeEnvironment.getApplication();
    serviceController = Robolectric.buildService(MmqxkServiceOnBind.class).create();
    // Robolectric does not bind by itself; this hands AppActivity's bindService the binder of the
    // controller's own instance, so audioService is that instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, MmqxkServiceOnBind.class), serviceController.get().onBind(null));
    activityController = Robolectric.buildActivity(AppActivity.class).setup();
    // Delivers the intent the activity passed to startService to the same instance, as
    // onStartCommand with flags 0 and startId 1.
    serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    // Runs the posted onServiceConnected, which sets audioService and calls hello.
    ShadowLooper.idleMainLooper();
    service = AppActivity.audioService;
  }

  @Test
  public void start_bindsServiceAndSaysHello() {
    assertSame(serviceController.get(), service);
    assertTrue(ShadowLog.getLogsForTag(MmqxkServiceOnBind.class.getName()).stream()
        .anyMatch(log -> log.msg.equals("Hello 我是后台服务")));
  }

  @Test
  public void startCommand_postsForegroundNotificationAndLogsTime() throws InterruptedException {
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("demoUser", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Android测试", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("com.demoUser", notification.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_MIN, app.getSystemService(NotificationManager.class)
        .getNotificationChannel("com.demoUser").getImportance());
    assertEquals(AppActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertNotNull(notification.getSmallIcon());
    // The time line appears without the main looper moving, so real time is waited: up to 40 polls
    // of 50 ms, 2 s in all.
    for (int i = 0; i < 40 && !timeLogged(); i++) {
      Thread.sleep(50);
    }
    assertTrue(timeLogged());
  }

  @Test
  public void newList_replacesOldOneFromFirstEntryWithoutPlaying() {
    play(SHORT, NEVER);
    service.setPlayMusicByWord(1);
    advance(200);
    // A new list leaves the player IDLE and loads nothing, even after the old NEVER load's 3 s
    // timeout would have passed; next then moves from the first entry to index 1, SHORT.
    service.setAudioServiceData(new String[] {LONG, SHORT});
    advance(3_000);
    assertEquals(State.IDLE, player.getState());
    service.setAudioServiceNextOrLast(1);
    advance(200);
    assertPlaying(SHORT);
  }

  @Test
  public void entry_playsAndAuditionEndsAfterThreeMinutes() {
    play(SHORT, LONG);
    service.setPlayMusicByWord(1);
    advance(200);
    assertPlaying(LONG);
    // Playing starts about 100 ms after the 200 ms advance; at 179,200 ms there is no callback,
    // but at 180,200 ms the 180,000 ms audition has ended.
    advance(179_000);
    assertFalse(scripts().contains(AUDITION));
    advance(1_000);
    assertTrue(scripts().contains(AUDITION));
  }

  @Test
  public void entry_loadsNothingWhileIsPlayingIsFalse() {
    service.setAudioServiceData(new String[] {LONG});
    // With isPlaying false, choosing an entry loads nothing and calls no script.
    service.setPlayMusicByWord(0);
    advance(4_000);
    assertEquals(State.IDLE, player.getState());
    assertTrue(scripts().isEmpty());
  }

  @Test
  public void pause_keepsPositionAndCancelsAudition_playStartsAgain() {
    service.pause();
    // Pausing with nothing playing leaves isPause false.
    assertFalse(service.isPause);
    play(LONG, SHORT);
    service.setPlayMusicByWord(0);
    advance(60_000);
    service.pause();
    assertEquals(State.PAUSED, player.getState());
    // 60,000 ms advanced minus the 100 ms preparation gives 59,900 ms played.
    assertEquals(59_900, service.pauseLength);
    // Pausing removes the pending audition timer.
    assertNothingScheduled();
    service.play();
    assertEquals(State.STARTED, player.getState());
    service.pause();
    service.setPlayMusicByWord(1);
    advance(200);
    assertPlaying(SHORT);
    // Choosing an entry after a pause starts it from the beginning, not from the paused position.
    assertTrue(player.getCurrentPositionRaw() < 1_000);
  }

  @Test
  public void resume_reloadsEntryAtPausedPositionAndAuditionEndsAtThreeMinutesOfPlay() {
    play(LONG);
    service.setPlayMusicByWord(0);
    advance(60_000);
    service.pause();
    service.listStartPlay();
    advance(200);
    assertPlaying(LONG);
    // Playing resumes at 59,900 ms after a 100 ms preparation, so 180,000 ms of play is reached
    // 120,200 ms after listStartPlay: not yet at 120,000 ms, but passed at 120,300 ms.
    assertTrue(player.getCurrentPositionRaw() >= 59_900);
    advance(119_800);
    assertFalse(scripts().contains(AUDITION));
    advance(300);
    assertTrue(scripts().contains(AUDITION));
  }

  @Test
  public void nextAndPrevious_stayInListAndStopAfterLast() {
    play(SHORT, LONG);
    service.setPlayMusicByWord(0);
    advance(200);
    // Previous from the first entry moves nowhere, so SHORT keeps playing.
    service.setAudioServiceNextOrLast(0);
    assertPlaying(SHORT);
    service.setAudioServiceNextOrLast(1);
    advance(200);
    assertPlaying(LONG);
    service.setAudioServiceNextOrLast(1);
    // Next after the last entry ends the list: the all-finish script runs and isPlaying turns
    // false.
    assertTrue(scripts().contains(ALL_FINISH));
    assertFalse(service.isPlaying);
    // isPlaying must be set again before previous will load anything.
    service.isPlaying = true;
    service.setAudioServiceNextOrLast(0);
    advance(200);
    assertPlaying(SHORT);
  }

  @Test
  public void loopType_wrapsNextAndAutoAdvanceToFirstEntry() {
    // Type 1 wraps both next from the last entry and completion of the last entry around to the
    // first.
    service.setAudioSeviceType(1);
    play(SHORT, LONG);
    service.setPlayMusicByWord(1);
    advance(200);
    service.setAudioServiceNextOrLast(1);
    advance(200);
    assertPlaying(SHORT);
    play(LONG, SHORT);
    service.setPlayMusicByWord(1);
    // 5,300 ms covers 100 ms preparation, 5,000 ms of SHORT and the next entry's 100 ms
    // preparation, with a 100 ms margin.
    advance(5_300);
    assertPlaying(LONG);
    assertFalse(scripts().contains(ALL_FINISH));
  }

  @Test
  public void completion_playsNextEntryAndTellsGame_thenStopsAfterLast() {
    play(SHORT, QUOTED);
    service.setPlayMusicByWord(0);
    advance(5_300);
    assertPlaying(QUOTED);
    // The callback names index 1 and the QUOTED URL, with its quote escaped to \' and its
    // backslash to \\.
    assertTrue(scripts().contains("g.device.onAudioServicePlayFinish"
        + " && g.device.onAudioServicePlayFinish(1,'http://game.test/it\\'s\\\\.mp3')"));
    advance(5_000);
    assertTrue(scripts().contains(ALL_FINISH));
    assertFalse(service.isPlaying);
  }

  @Test
  public void entryThatTimesOutOrThrows_isSkipped() {
    play(NEVER, SHORT);
    service.setPlayMusicByWord(0);
    // At 2,900 ms NEVER is still preparing; by 3,200 ms the 3 s timeout has skipped to SHORT.
    advance(2_900);
    assertEquals(State.PREPARING, player.getState());
    advance(300);
    assertPlaying(SHORT);
    play(BROKEN, LONG);
    // BROKEN throws on load, so LONG plays within the next 200 ms.
    service.setPlayMusicByWord(0);
    advance(200);
    assertPlaying(LONG);
    play(NEVER, LONG);
    service.setPlayMusicByWord(0);
    advance(200);
    // Choosing LONG 200 ms into the NEVER load must leave LONG playing after NEVER's 3 s timeout
    // would have fired.
    service.setPlayMusicByWord(1);
    advance(3_000);
    assertPlaying(LONG);
  }

  @Test
  public void destroy_unbindsAndReleasesPlayerAndDropsCallbacks() {
    play(LONG);
    service.setPlayMusicByWord(0);
    advance(200);
    activityController.destroy();
    // Exactly one connection, the one made in onCreate, was unbound.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    serviceController.destroy();
    // END means the player was released.
    assertEquals(State.END, player.getState());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNothingScheduled();
  }

  private static void addMedia(String url, int durationMs, int preparationDelayMs) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
        new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
  }

  private void play(String... urls) {
    service.setAudioServiceData(urls);
    service.isPlaying = true;
  }

  private void assertPlaying(String url) {
    assertEquals(DataSource.toDataSource(url), player.getDataSource());
    assertEquals(State.STARTED, player.getState());
  }

  private static void assertNothingScheduled() {
    // Duration.ZERO means the paused looper holds no pending task.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  /** Moves the clock in steps of 100 ms, so that the 3 s load timeout ends on time. */
  private static void advance(long ms) {
    // The amount is rounded up to whole steps: 250 runs three steps, 300 ms in all.
    for (long done = 0; done < ms; done += 100) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
  }

  private static List<String> scripts() {
    // The scripts come back in the order they were logged.
    return ShadowLog.getLogsForTag("执行脚本").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  private static boolean timeLogged() {
    return ShadowLog.getLogsForTag("开启服务").stream()
        .anyMatch(log -> log.msg.matches("\\d{4}年-\\d{2}月\\d{2}日-\\d{2}时\\d{2}分\\d{2}秒 .+"));
  }
}
