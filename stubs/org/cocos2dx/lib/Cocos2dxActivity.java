package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine itself is not rebuilt here): it only
 * hands out the context, the activity once created.
 */
public class Cocos2dxActivity extends Activity {

  private static Context sContext = null;

  public static Context getContext() {
    return sContext;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sContext = this;
  }
}
