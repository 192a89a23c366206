package com.talredex.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Bridges the native android.speech.SpeechRecognizer to the page loaded in
 * the activity's WebView.
 *
 * Page protocol:
 *   native -> page : window.__ASR_EV(ev)   // one arg, a JSON object
 *     ev.s: "ready" | "speech" | "rms" | "eos" | "part" | "final" | "err"
 *     ev.e: "perm" | "askperm" | "noasr"
 *   page -> native : AndroidASR.{start(),stop(),cancel()}, {available(),hasPerm()}
 *
 * Permission flow: if RECORD_AUDIO is not granted we ask for it, then start
 * automatically on the next attach once it has been granted.
 */
public final class AsrBridge
{
  private static final int  REQ_PERM = 23056;
  private static final Map<Activity, AsrBridge> POOL = new WeakHashMap<Activity, AsrBridge>();

  private final Activity       act;
  private final WebView        web;
  private final Handler        ui = new Handler(Looper.getMainLooper());
  private SpeechRecognizer     rec;
  private boolean              busy = false;
  private boolean              pendingStart = false;

  private AsrBridge(Activity a, WebView w)
  {
    act = a;
    web = w;
  }

  /** Registers the bridge on the activity's WebView once; later calls reuse it. */
  static void attach(final Activity a)
  {
    AsrBridge b = POOL.get(a);
    if (b == null)
    {
      WebView w = findWebView(a);
      if (w == null) return;
      b = new AsrBridge(a, w);
      POOL.put(a, b);
      // The page sees "AndroidASR" only after its next load. If registration throws, the bridge
      // stays in POOL and onResume is not reached.
      try { w.addJavascriptInterface(b, "AndroidASR"); } catch (Throwable ignore) { return; }
    }
    // Starts a recognition that was waiting for the permission grant.
    b.onResume();
  }

  /** Unregisters the bridge and frees the recognizer. */
  static void detach(final Activity a)
  {
    AsrBridge b = POOL.remove(a);
    if (b != null) b.shutdown();
  }

  /**
   * Find the WebView the page renders into by scanning the declared fields
   * of the activity class and its superclasses for a non-null WebView.
   */
  private static WebView findWebView(final Activity a)
  {
    Class<?> cls = a.getClass();
    // The search walks from the concrete class upward and stops before Activity. A subclass field
    // wins over an inherited one, and the first non-null WebView found is returned.
    for (; cls != null && cls != Activity.class && cls != Object.class; cls = cls.getSuperclass())
    {
      final Field[] fs = cls.getDeclaredFields();
      for (int i = 0; i < fs.length; i++)
      {
        if (!WebView.class.isAssignableFrom(fs[i].getType())) continue;
        try
        {
          // Fields are usually private; a field that cannot be read is skipped.
          fs[i].setAccessible(true);
          Object v = fs[i].get(a);
          if (v != null) return (WebView) v;
        }
        catch (Throwable ignore) { }
      }
    }
    return null;
  }

  // -------- exposed to JS --------

  @JavascriptInterface
  public boolean available()
  {
    try { return SpeechRecognizer.isRecognitionAvailable(act); }
    catch (Throwable t) { return false; }
  }

  @JavascriptInterface
  public boolean hasPerm()
  {
    return granted();
  }

  @JavascriptInterface
  public void start()
  {
    // JS interface calls arrive on a WebView background thread, so the work is posted to the main
    // looper, where SpeechRecognizer must be used.
    ui.post(new Runnable() { public void run() { doStart(); } });
  }

  @JavascriptInterface
  public void stop()
  {
    ui.post(new Runnable() { public void run() {
      try { if (rec != null) rec.stopListening(); } catch (Throwable ignore) {}
    } });
  }

  @JavascriptInterface
  public void cancel()
  {
    ui.post(new Runnable() { public void run() {
      busy = false; pendingStart = false;
      try { if (rec != null) rec.cancel(); } catch (Throwable ignore) {}
    } });
  }

  // -------- internals --------

  private boolean granted()
  {
    // Any failure counts as not granted, including platforms without checkSelfPermission.
    try { return act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
    catch (Throwable t) { return false; }
  }

  /** Called from attach. If RECORD_AUDIO has been granted while a start
   *  was waiting for it, start now. */
  private void onResume()
  {
    if (pendingStart && granted())
    {
      pendingStart = false;
      ui.post(new Runnable() { public void run() { doStart(); } });
    }
  }

  private void doStart()
  {
    // busy is set only after startListening succeeds and is cleared by onError, onResults, cancel
    // or shutdown. stop() leaves it set until the final callback arrives. A detached bridge starts
    // nothing, since no later shutdown would free its recognizer.
    if (busy || POOL.get(act) != this) return;
    if (!granted())
    {
      // This is remembered so that onResume can start once the grant is seen. The "perm" event
      // goes out even if the request itself fails.
      pendingStart = true;
      emit("{\"e\":\"perm\"}");
      requestPerm();
      return;
    }
    if (!available())
    {
      emit("{\"e\":\"noasr\"}");
      return;
    }
    try
    {
      // The recognizer is created once and reused across starts; shutdown is the only place that
      // drops it.
      if (rec == null)
      {
        rec = SpeechRecognizer.createSpeechRecognizer(act);
        rec.setRecognitionListener(new Listener());
      }
    }
    catch (Throwable t)
    {
      emit("{\"e\":\"noasr\"}");
      return;
    }
    Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE,          "zh-CN");
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN");
    it.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false);
    it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,    true);
    // Up to three candidates are asked for, but best() forwards only the first one.
    it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,        3);
    it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
    try
    {
      rec.startListening(it);
      busy = true;
    }
    catch (Throwable t)
    {
      busy = false;
      emit("{\"e\":\"noasr\"}");
    }
  }

  private void requestPerm()
  {
    ui.post(new Runnable() { public void run() {
      try
      {
        act.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_PERM);
        // requestPermissions returns before the user answers, so "askperm" means the dialog was
        // requested, not that it was granted.
        emit("{\"e\":\"askperm\"}");
      }
      catch (Throwable ignore) {}
    } });
  }

  private void shutdown()
  {
    busy = false; pendingStart = false;
    // cancel comes before destroy so an active session ends first. rec is nulled even if either
    // call throws.
    try { if (rec != null) { rec.cancel(); rec.destroy(); } } catch (Throwable ignore) {}
    rec = null;
  }

  private void emit(final String json)
  {
    ui.post(new Runnable() { public void run() {
      // The guard skips the call when the page has not defined the handler. evaluateJavascript
      // must run on the UI thread, which is why this is posted.
      try { web.evaluateJavascript("window.__ASR_EV&&window.__ASR_EV(" + json + ")", null); }
      catch (Throwable ignore) {}
    } });
  }

  /** JSON-string-escape a Java String for embedding inside a JS string literal. */
  private static String js(final String s)
  {
    String t = (s != null) ? s : "";
    StringBuilder o = new StringBuilder(t.length() + 8);
    for (int i = 0; i < t.length(); i++)
    {
      char c = t.charAt(i);
      switch (c)
      {
        case '"':  o.append("\\\""); break;
        case '\\': o.append("\\\\"); break;
        case '\n': o.append("\\n");  break;
        case '\r': o.append("\\r");  break;
        case '\t': o.append("\\t");  break;
        default:
          if (c < 0x20 || c > 0x7e)
          {
            o.append("\\u");
            String h = Integer.toHexString(c & 0xFFFF);
            for (int k = h.length(); k < 4; k++) o.append('0');
            o.append(h);
          }
          else o.append(c);
      }
    }
    return o.toString();
  }

  private static String best(final ArrayList<String> r)
  {
    // A null or empty result list yields "", so callers never get null.
    if (r == null || r.isEmpty()) return "";
    return r.get(0);
  }

  // -------- RecognitionListener --------

  private class Listener implements RecognitionListener
  {
    public void onReadyForSpeech(final Bundle p)    { emit("{\"s\":\"ready\"}"); }
    public void onBeginningOfSpeech()               { emit("{\"s\":\"speech\"}"); }
    public void onRmsChanged(final float rms)
    {
      float r = rms;
      if (r <  0.f) r = 0.f;
      if (r > 10.f) r = 10.f;                // clamp to 0-10, one decimal place
      // Math.round gives an int, and dividing by 10.0 gives one decimal. For example 7.46 becomes
      // 7.5 and -2 becomes 0.0. NaN fails both clamps and rounds to 0, giving 0.0.
      emit("{\"s\":\"rms\",\"v\":" + (Math.round(r * 10.f) / 10.0) + "}");
    }
    public void onBufferReceived(final byte[] b) { }
    public void onEndOfSpeech()                  { emit("{\"s\":\"eos\"}"); }
    public void onError(final int c)
    {
      busy = false;
      String n;
      switch (c)
      {
        case SpeechRecognizer.ERROR_AUDIO:            n = "\u5f55\u97f3\u51fa\u9519"; break;
        case SpeechRecognizer.ERROR_CLIENT:           n = "\u5ba2\u6237\u7aef\u51fa\u9519"; break;
        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: n = "\u6ca1\u6709\u5f55\u97f3\u6743\u9650"; break;
        case SpeechRecognizer.ERROR_NETWORK:          n = "\u7f51\u7edc\u4e0d\u901a"; break;
        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:  n = "\u7f51\u7edc\u8d85\u65f6"; break;
        case SpeechRecognizer.ERROR_NO_MATCH:         n = "\u6ca1\u542c\u6e05"; break;
        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:  n = "\u8bc6\u522b\u5668\u5fd9"; break;
        case SpeechRecognizer.ERROR_SERVER:           n = "\u670d\u52a1\u7aef\u51fa\u9519"; break;
        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:   n = "\u6ca1\u542c\u5230\u58f0\u97f3"; break;
        default:                                      n = "\u8bc6\u522b\u5931\u8d25"; break;
      }
      // No automatic start after a permission error.
      if (c == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) pendingStart = false;
      // The event carries the numeric code in "c" and the display text in "t", escaped by js().
      emit("{\"s\":\"err\",\"c\":" + c + ",\"t\":\"" + js(n) + "\"}");
    }
    public void onResults(final Bundle r)
    {
      busy = false;
      String t = (r != null) ? best(r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)) : "";
      emit("{\"s\":\"final\",\"t\":\"" + js(t) + "\"}");
    }
    public void onPartialResults(final Bundle r)
    {
      if (r == null) return;
      String t = best(r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
      // Empty partials are dropped so the page only sees non-empty interim text.
      if (t.length() > 0) emit("{\"s\":\"part\",\"t\":\"" + js(t) + "\"}");
    }
    public void onEvent(final int t, final Bundle p) { }
  }
}
