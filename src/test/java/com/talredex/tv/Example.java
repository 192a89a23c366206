package com.talredex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Starts MainActivity under Robolectric, which plays the TV: it installs a speech service, lets
 * the user allow the microphone, hears the words in -Dwords and prints what reaches the page.
 * Not part of `mvn test`; the README's Run command starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
  @Test
  public void run()
  {
    installRecognizer();
    ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = webOf(ctl.get());
    AsrBridge asr = (AsrBridge) shadowOf(web).getJavascriptInterface("AndroidASR");
    System.out.println("loaded " + shadowOf(web).getLastLoadedUrl()
        + ": available " + asr.available() + ", hasPerm " + asr.hasPerm());
    asr.start();
    print(events(web));
    // The user allows the microphone; the activity resumes when the dialog closes.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ctl.pause().resume();
    print(events(web));
    ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    rec.triggerOnReadyForSpeech(new Bundle());
    String[] words = System.getProperty("words", "").trim().split("\\s+");
    for (int i = 1; i <= words.length; i++)
    {
      rec.triggerOnRmsChanged(5.f);
      rec.triggerOnPartialResults(heard(String.join(" ", Arrays.copyOf(words, i))));
    }
    rec.triggerOnEndOfSpeech();
    rec.triggerOnResults(heard(String.join(" ", words)));
    print(events(web));
  }

  private static void print(final List<String> evs)
  {
    for (String ev : evs) System.out.println("__ASR_EV(" + ev + ")");
  }

  /** Makes a recognition service answer, so that SpeechRecognizer.isRecognitionAvailable is true. */
  static void installRecognizer()
  {
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "com.example.speech";
    ri.serviceInfo.name = "com.example.speech.Recognizer";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
  }

  static Bundle heard(final String... texts)
  {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(texts)));
    return b;
  }

  static WebView webOf(final MainActivity a)
  {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Runs the main looper's tasks one by one and returns the JSON of each event sent to the page. */
  static List<String> events(final WebView web)
  {
    List<String> out = new ArrayList<String>();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    String last = shadowOf(web).getLastEvaluatedJavascript();
    while (!main.isIdle())
    {
      main.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // The shadow keeps only the last script; each emit builds a new string, so a new one is a new event.
      if (js != last) out.add(js.substring(js.indexOf('(') + 1, js.length() - 1));
      last = js;
    }
    return out;
  }
}
