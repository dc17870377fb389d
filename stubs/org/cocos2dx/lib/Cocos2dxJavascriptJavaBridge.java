package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's JavaScript bridge: there is no JavaScript engine here, so the
 * script is logged under the tag 执行脚本, where the game's callbacks show.
 */
public class Cocos2dxJavascriptJavaBridge {

  public static void evalString(String value) {
    Log.d("执行脚本", value);
  }
}
