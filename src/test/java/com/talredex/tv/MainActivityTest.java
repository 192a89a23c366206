/*
 * Starts MainActivity under Robolectric before each test, then takes its WebView and the object
 * registered as "AndroidASR", so each test can act as the page's script. Tests call the bridge's
 * methods, fire recognizer callbacks through the shadow of the latest SpeechRecognizer, and read
 * what reached the page with Example.events. That helper drains the main looper and returns each
 * event's JSON in order. The listen helper sets up the common case: the microphone is granted, a
 * recognition service is installed and start has run.
 */
package com.talredex.tv;

import static com.talredex.tv.Example.events;
import static com.talredex.tv.Example.heard;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Each job of the app, from MainActivity as the TV starts it; the page's script is played by calls on "AndroidASR". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /**
   * These fields are rebuilt for every test by launch; ctl is kept so that tests can pause, resume
   * or destroy the activity.
   */
  private ActivityController<MainActivity> ctl;
  private WebView web;
  private AsrBridge asr;

  @Before
  public void launch()
  {
    // setup() runs create, start and resume, so the attach in onCreate has registered the
    // interface before it is looked up below.
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    web = Example.webOf(ctl.get());
    // The shadow hands back the very object registered under that name;
    // launch_showsThePageWithTheBridge asserts that it is not null.
    asr = (AsrBridge) shadowOf(web).getJavascriptInterface("AndroidASR");
  }

  private void grant()
  {
    shadowOf(ctl.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /** Grants the microphone, installs a recognizer and starts it. */
  private ShadowSpeechRecognizer listen()
  {
    grant();
    Example.installRecognizer();
    asr.start();
    // Draining here runs the work that start posted and throws away its events, so each test
    // checks only what its own triggers send.
    events(web);
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test
  public void launch_showsThePageWithTheBridge()
  {
    // This is the intent a TV launcher resolves; it proves that the manifest routes the leanback
    // launcher category to MainActivity.
    Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("com.talredex.tv");
    assertEquals(MainActivity.class.getName(), ctl.get().getPackageManager().resolveActivity(tv, 0).activityInfo.name);
    ApplicationInfo app = ctl.get().getApplicationInfo();
    assertEquals(R.string.app_name, app.labelRes);
    assertEquals(R.mipmap.ic_launcher, app.icon);
    assertEquals(R.style.TvTheme, app.theme);
    assertNotEquals(0, app.banner);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertNotNull(asr);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void ask_answersFromTheDevice()
  {
    // A fresh Robolectric environment has no recognition service and no grant, so both answers
    // start false and turn true only after the two setup calls.
    assertFalse(asr.available());
    assertFalse(asr.hasPerm());
    Example.installRecognizer();
    grant();
    assertTrue(asr.available());
    assertTrue(asr.hasPerm());
  }

  @Test
  public void listen_sendsCallbacksToThePage()
  {
    ShadowSpeechRecognizer rec = listen();
    Intent it = rec.getLastRecognizerIntent();
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, it.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    assertEquals("zh-CN", it.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertTrue(it.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
    assertEquals(3, it.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
    assertEquals("com.talredex.tv", it.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
    rec.triggerOnReadyForSpeech(new Bundle());
    rec.triggerOnRmsChanged(7.46f);
    rec.triggerOnPartialResults(heard("ni"));
    rec.triggerOnEndOfSpeech();
    rec.triggerOnResults(heard("ni hao", "ni"));
    // The level 7.46 reaches the page rounded to 7.5, and only the first result of the final list,
    // "ni hao", is sent.
    assertEquals(asList("{\"s\":\"ready\"}", "{\"s\":\"rms\",\"v\":7.5}", "{\"s\":\"part\",\"t\":\"ni\"}",
        "{\"s\":\"eos\"}", "{\"s\":\"final\",\"t\":\"ni hao\"}"), events(web));
  }

  @Test
  public void callbacks_clampLevelsDropEmptyPartialsAndEscapeText()
  {
    ShadowSpeechRecognizer rec = listen();
    // Expected: -2 clamps to 0.0, 15 clamps to 10.0 and NaN becomes 0.0. Both empty partials send
    // nothing. Quotes, the newline, the backslash and the non-ASCII character are escaped. A
    // result bundle with no list still sends a final with empty text.
    rec.triggerOnRmsChanged(-2.f);
    rec.triggerOnRmsChanged(15.f);
    rec.triggerOnRmsChanged(Float.NaN);
    rec.triggerOnPartialResults(heard(""));
    rec.triggerOnPartialResults(new Bundle());
    rec.triggerOnResults(heard("say \"\u4f60\"\n\\"));
    rec.triggerOnResults(new Bundle());
    assertEquals(asList("{\"s\":\"rms\",\"v\":0.0}", "{\"s\":\"rms\",\"v\":10.0}", "{\"s\":\"rms\",\"v\":0.0}",
        "{\"s\":\"final\",\"t\":\"say \\\"\\u4f60\\\"\\n\\\\\"}", "{\"s\":\"final\",\"t\":\"\"}"), events(web));
  }

  @Test
  public void stopAndCancel_endTheSession()
  {
    ShadowSpeechRecognizer rec = listen();
    Intent first = rec.getLastRecognizerIntent();
    asr.stop();
    asr.start();
    events(web);
    // Busy until the final result: that start did nothing.
    assertSame(first, rec.getLastRecognizerIntent());
    // The final result ends the busy state, so the next start sends a new intent. After that,
    // cancel frees the session at once, with no result needed.
    rec.triggerOnResults(heard("ok"));
    asr.start();
    events(web);
    Intent second = rec.getLastRecognizerIntent();
    assertNotSame(first, second);
    asr.cancel();
    asr.start();
    events(web);
    assertNotSame(second, rec.getLastRecognizerIntent());
  }

  @Test
  public void permission_isAskedForAndTheStartWaitsForTheGrant()
  {
    Example.installRecognizer();
    asr.start();
    // Without the grant, start reports "perm", then "askperm", and requests the permission with
    // the code pinned below.
    assertEquals(asList("{\"e\":\"perm\"}", "{\"e\":\"askperm\"}"), events(web));
    assertEquals(23056, shadowOf(ctl.get()).getLastRequestedPermission().requestCode);
    grant();
    // Pausing and resuming stands in for the dialog closing; the attach in onResume then starts
    // the recognition that was waiting.
    ctl.pause().resume();
    events(web);
    assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
  }

  @Test
  public void permissionError_dropsTheWaitingStart()
  {
    ShadowSpeechRecognizer rec = listen();
    Intent first = rec.getLastRecognizerIntent();
    // With the grant removed, this start waits for a grant. The permission error then drops it, so
    // resuming after the grant sends no new intent.
    shadowOf(ctl.get().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    asr.cancel();
    asr.start();
    events(web);
    rec.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
    grant();
    ctl.pause().resume();
    events(web);
    assertSame(first, rec.getLastRecognizerIntent());
  }

  @Test
  public void errors_reachThePageWithTheirText()
  {
    ShadowSpeechRecognizer rec = listen();
    rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    // A code with no known text still reaches the page with its number and a fallback text.
    rec.triggerOnError(99);
    assertEquals(asList("{\"s\":\"err\",\"c\":2,\"t\":\"\\u7f51\\u7edc\\u4e0d\\u901a\"}",
        "{\"s\":\"err\",\"c\":99,\"t\":\"\\u8bc6\\u522b\\u5931\\u8d25\"}"), events(web));
  }

  @Test
  public void noRecognitionService_sendsNoasr()
  {
    grant();
    asr.start();
    // The grant is present but no service is installed, so start sends only "noasr".
    assertEquals(asList("{\"e\":\"noasr\"}"), events(web));
  }

  @Test
  public void close_destroysTheRecognizer()
  {
    ShadowSpeechRecognizer rec = listen();
    // The full teardown runs onDestroy, and with it the detach.
    ctl.pause().stop().destroy();
    assertTrue(rec.isDestroyed());
    // The page can still call start after detach: no new recognizer may be made.
    asr.start();
    events(web);
    // The latest recognizer is still the destroyed one, which shows that the start after detach
    // made none.
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
  }

  @Test
  public void page_usesTheBridge() throws Exception
  {
    // Reads the packaged page and checks that it calls each bridge method and assigns
    // window.__ASR_EV.
    String page = new String(ctl.get().getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
    for (String use : new String[] { "AndroidASR.start()", "AndroidASR.stop()", "AndroidASR.cancel()",
        "AndroidASR.available()", "AndroidASR.hasPerm()", "window.__ASR_EV =" })
    {
      assertTrue(use, page.contains(use));
    }
  }
}
