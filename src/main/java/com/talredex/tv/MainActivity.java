package com.talredex.tv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The TV launcher's activity: shows the bundled page, joined to the recognizer by AsrBridge. */
public final class MainActivity extends Activity
{
  // AsrBridge finds the WebView through this field.
  private WebView web;

  @Override
  protected void onCreate(final Bundle b)
  {
    super.onCreate(b);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    setContentView(web);
    // The page sees "AndroidASR" only if it is registered before the load.
    AsrBridge.attach(this);
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Starts a recognition that waited for the permission grant.
    AsrBridge.attach(this);
  }

  @Override
  protected void onDestroy()
  {
    AsrBridge.detach(this);
    super.onDestroy();
  }
}
