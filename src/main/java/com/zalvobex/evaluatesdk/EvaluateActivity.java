/*
 * Hosts a local HTML page in a WebView and carries out its requests to record speech, score the
 * recording word by word and play audio back. The page calls callClient by function name.
 * Recording stops on a timeout or on endRecord, and the captured PCM is then scored by AsrTestTask
 * against the expected sentence on a background thread. Results come back as messages to mHandler
 * on the main thread, which serializes them with Gson and pushes them to the page through
 * sendInfoToJs. Recording paths, the PCM buffer, the shared AsrEngine and the mIsBack flag are
 * state shared across these paths, so the order of calls matters.
 */
package com.zalvobex.evaluatesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvobex.evaluatesdk.Utils.BracePostion;
import com.zalvobex.evaluatesdk.Utils.EndRecordBean;
import com.zalvobex.evaluatesdk.Utils.EvaluateSdkManager;
import com.zalvobex.evaluatesdk.Utils.FileUtils;
import com.zalvobex.evaluatesdk.Utils.PermissionUtils;
import com.zalvobex.evaluatesdk.Utils.TLog;
import com.zalvobex.evaluatesdk.media.RecordCallback;
import com.zalvobex.evaluatesdk.media.RecordManager;
import com.zalvobex.evaluatesdk.media.SoundPlayer;
import com.fennolor.AsrEngine;
import com.fennolor.AsrEngineListener;
import com.fennolor.ByteParser;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EvaluateActivity extends Activity implements AsrEngineListener {
    /**
     * What codes for mHandler; in each reply arg1 is 1 for success and 0 for failure, and that
     * value is copied into the bean sent back to the page.
     */
    private static final int MSG_PLAY_AUDIO_FINISH = 0X200;
    private static final int MSG_RECORD_FINISH = 0X201;
    private static final int MSG_PLAY_REC_FINISH = 0X202;
    private static final int MSG_GET_USER_CONFIG = 0X203;
    /**
     * Filled from the JSON of startRecord or startRecord2, then given a word list and average by
     * AsrTestTask, and read by MSG_RECORD_FINISH; each new record request replaces it.
     */
    private EvaluationBean mRecData;
    /**
     * Both startMp3Play and startRecPlay write this field, so a finish or error callback reports
     * whichever request came last.
     */
    private EvaluationBean mPlayAudioData;
    private EvaluationBean mPlayRecData;
    /**
     * Set by the page's startPractice call; when present it adds a subfolder level to every
     * recording path built in callClient.
     */
    private String mPracticeId;
    /**
     * Taken from the launching Intent in initdata and echoed back to the page by the getUserConfig
     * request; a missing extra stays null.
     */
    private String mUserName;
    private String mUserId;
    private String mBookId;
    private String mUnitId;
    private String mAccessKey;
    private String mServerUrl;
    private String mAccessToken;
    private String mExternalPracticeId;
    private String mStick;
    /**
     * Set by the page's return or back request just before stopMedia; the next play, stop or
     * record-finish callback that sees it clears it and returns early, so only the one callback
     * caused by that stop is swallowed.
     */
    private boolean mIsBack = false;
    private String mRootPath;
    private boolean isLoadIndexFinish = false;
    /**
     * When true, words wrapped in braces in the expected sentence are scored one by one and then
     * merged into a single grouped entry in the word list.
     */
    private boolean mIsYuan = true;

    /**
     * asset 根目录
     */
    private static String root_path = "tool.voice";


    private WebView mWebView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initdata runs first because later steps and the getUserConfig reply read the fields it
        // fills; the page is loaded before the engine is set up, and both receivers are registered
        // last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckl_activity_evaluate);
        initdata();
        //横竖屏设置
        if (isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mWebView = findViewById(R.id.evaluate_webview);
        initWebView();

        initAsrAndMedia2();

        this.registerHomeReceiver();

        registerReceiver(mTurnToReceiver, new IntentFilter("com.pep.ckl.evaluatesdk.turnto"));
    }

    private void initdata() {
        Intent i = getIntent();
        if (i != null) {
            mUserName = i.getStringExtra("user_name");
            mUserId = i.getStringExtra("user_id");
            mBookId = i.getStringExtra("book_id");
            mUnitId = i.getStringExtra("unit_id");
            mExternalPracticeId = i.getStringExtra("practice_id");
            mRootPath = i.getStringExtra("root_path");
            // The extra keys are read exactly as spelled here, so the launcher must use the same
            // strings, including "sever_url".
            mServerUrl = i.getStringExtra("sever_url");
            mAccessKey = i.getStringExtra("access_key");
            mAccessToken = i.getStringExtra("access_token");
            mStick = i.getStringExtra("config_stick");
        }
    }

    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings settings = mWebView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // A fixed text zoom of 100 keeps the page layout the same whatever system font size the
        // user has chosen.
        settings.setTextZoom(100);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        // Calls the same universal-access setter again, this time looked up by name through
        // reflection on the runtime settings class; any failure is only printed and does not stop
        // setup.
        try {
            //通过反射机制获取到WebSettings对象，然后通过反射机制获取到webkit.WebSettings类里面对对应的方法和变量
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Class<?> clazz = mWebView.getSettings().getClass();
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs",
                        boolean.class);
                if (method != null) {
                    method.invoke(mWebView.getSettings(), true);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            //重写这个方法，使js中的alert生效
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                TLog.log("startRecord interface onJsAlert url=" + url + " message=" + message);
                AlertDialog.Builder b = new AlertDialog.Builder(EvaluateActivity.this);
                b.setTitle("");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TLog.log("dialog");
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                TLog.log("startRecord interface onJsConfirm url=" + url + " message=" + message);
                AlertDialog.Builder b = new AlertDialog.Builder(EvaluateActivity.this);
                b.setTitle("");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TLog.log("dialog");
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();
                return true;
            }
        });

        // This client replaces the plain one set at the top of the method; it only logs page
        // lifecycle events, and returning the super result lets the WebView load link targets
        // itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TLog.log("onPageStarted=" + url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TLog.log("onPageFinished=" + url);
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                TLog.log("onLoadResource=" + url);
            }

            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                TLog.log("onPageCommitVisible=" + url);
            }
        });
        // 添加js交互接口类，并起别名 android
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "android");
        //加载Html页面
        mWebView.loadUrl("file:///android_asset/tool.voice/index.html");
    }

    /**
     * js调用java的方法
     */
    public class JavaScriptInterface {

        /**
         * Runs on the WebView's JavaScript thread rather than the main thread. Work that must run
         * on the main thread is therefore handed to mStopHandler or mHandler. Unknown names are
         * ignored, and any exception, such as bad JSON, is caught and logged, so the page gets no
         * reply in that case.
         */
        @JavascriptInterface
        public void callClient(String funname, String param) {
            TLog.log("callClient interface filename=" + funname + " param=" + param);
            // Every new request from the page clears the back flag, so a stale back press cannot
            // swallow the callbacks of a later action.
            mIsBack = false;
            if (!TextUtils.isEmpty(funname)) {
                try {
                    if (funname.equals("startRecord")) {
                        // Building a JSONObject here checks that param is valid JSON; bad input
                        // throws into the outer catch before Gson runs, and the result is never
                        // null.
                        JSONObject object = new JSONObject(param);
                        if (object != null) {
                            Gson gson = new Gson();
                            mRecData = gson.fromJson(param, EvaluationBean.class);

                            // Example: folder "/cache", practice "p1", paragraph 2 and sentence 3
                            // give "/cache/p1/2_3.mp3"; with no practice id the path is
                            // "/cache/2_3.mp3".
                            if (mPracticeId != null && !TextUtils.isEmpty(mPracticeId)) {
                                recordfilepath = audiopathfolder + File.separator + mPracticeId + File.separator + mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3";
                            } else {
                                recordfilepath = audiopathfolder + File.separator + mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3";
                            }
                            // In the duration-test mode the reference MP3 is opened from assets
                            // and measured, and recording starts later from getMp3Duration's stop
                            // callback instead of here.
                            if (testDuration) {
                                String filePath = root_path + mRecData.getUrl();
                                TLog.log("startRecord  filePath=" + filePath);
                                AssetManager am = getAssets();
                                AssetFileDescriptor afd;
                                try {
                                    afd = am.openFd(filePath);
                                    int duation = getMp3Duration(afd, "");
                                    TLog.log("startRecord  duation=" + duation);
                                    mRecData.setDuration(duation);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Log.i("testpcm", "startRecord  filePath=" + recordfilepath);
                                // Clearing the buffer makes onBufferReceived start a fresh array,
                                // so the scored PCM holds only this take.
                                AsrPcmBuffer = null;
                                System.gc();
                                startRecordAndEvaluate(mRecData.getSentence(), recordfilepath);
                            }
                        }
                    } else if (funname.equals("startRecord2")) {
                        JSONObject object = new JSONObject(param);
                        if (object != null) {
                            Gson gson = new Gson();
                            mRecData = gson.fromJson(param, EvaluationBean.class);

                            if (mPracticeId != null && !TextUtils.isEmpty(mPracticeId)) {
                                recordfilepath = audiopathfolder + File.separator + mPracticeId + File.separator + mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3";
                            } else {
                                recordfilepath = audiopathfolder + File.separator + mRecData.getParaIndex() + "_" + mRecData.getSenIndex() + ".mp3";
                            }
                            if (testDuration) {
                                String filePath = root_path + mRecData.getUrl();
                                TLog.log("startRecord  filePath=" + filePath);
                                AssetManager am = getAssets();
                                AssetFileDescriptor afd;
                                try {
                                    afd = am.openFd(filePath);
                                    int duation = getMp3Duration(afd, "");
                                    TLog.log("startRecord  duation=" + duation);
                                    mRecData.setDuration(duation);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // A null record list means this request neither records nor
                                // replies.
                                List<EvaluationBean.RecordBean> list = mRecData.getRecordList();
                                if (list != null) {
                                    float duration = 0;
                                    StringBuilder sb = new StringBuilder();
                                    // The sentences are joined with nothing between them, so word
                                    // boundaries across sentences depend on the punctuation or
                                    // spaces each one already carries; durations are summed, for
                                    // example 1500 and 2000 give 3500, which becomes a 7000 ms
                                    // timeout.
                                    for (int i = 0; i < mRecData.getRecordList().size(); i++) {
                                        EvaluationBean.RecordBean recData = mRecData.getRecordList().get(i);
                                        sb.append(recData.getSentence());
                                        duration += recData.getDuration();
                                    }
                                    mRecData.setSentence(sb.toString());
                                    mRecData.setDuration(duration);
                                    TLog.log("startrecord2 duration=" + duration);
                                    Log.i("testpcm", " startRecord recordfilepath = " + recordfilepath);
                                    AsrPcmBuffer = null;
                                    System.gc();
                                    startRecordAndEvaluate(mRecData.getSentence(), recordfilepath);
                                }
                            }
                        }
                    } else if (funname.equals("endRecord")) {
                        // The pending timeout message 0 is removed before an immediate one is
                        // sent, so the stop-and-score path runs once; the duringRecord check in
                        // mStopHandler guards against a second run as well.
                        mStopHandler.removeMessages(0);
                        Message msg = mStopHandler.obtainMessage(0);
                        mStopHandler.sendMessage(msg);
                        TLog.log("mStopHandler  1111");
                    } else if (funname.equals("pauseRecord")) {
                        // Message 1 stops the recording without scoring, and both pending message
                        // kinds are removed first.
                        mStopHandler.removeMessages(0);
                        mStopHandler.removeMessages(1);
                        Message msg = mStopHandler.obtainMessage(1);
                        mStopHandler.sendMessage(msg);
                    } else if (funname.equals("playOriginalAudio")) {
                        // 无需处理
                    } else if (funname.equals("startMp3Play")) {
                        mPlayAudioData = null;
                        Gson gson = new Gson();
                        // The URL is passed to the player exactly as the page gives it, and
                        // "para_sen" serves as the playing id.
                        mPlayAudioData = gson.fromJson(param, EvaluationBean.class);
                        String filePath = mPlayAudioData.getUrl();
                        TLog.log("startMp3Play  filePath=" + filePath);
                        playAudio(filePath, mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex(), true);
                    } else if (funname.equals("pauseMp3Play")) {
                        pauseAudio();
                    } else if (funname.equals("continueMp3Play")) {
                        resumeAudio();
                    } else if (funname.equals("startPractice")) {
                        // A param without a practiceId key makes getString throw, so the exception
                        // is logged and the previous practice id stays in place.
                        if (param != null && !TextUtils.isEmpty(param)) {

                            JSONObject practiceObject = new JSONObject(param);
                            if (practiceObject != null) {
                                mPracticeId = practiceObject.getString("practiceId");
                            }
                        }
                    } else if (funname.equals("close")) {

                        finish();
                    } else if (funname.equals("return") || funname.equals("back")) {
                        // Sets the swallow flag before stopping, so the stop callback that
                        // stopMedia triggers produces no reply to the page.
                        mIsBack = true;
                        stopMedia();
                    } else if (funname.equals("startRecPlay")) {
                        // Rebuilds the recording path from the play request and writes it to the
                        // shared recordfilepath, which stopRecording2 also reads.
                        JSONObject object = new JSONObject(param);
                        if (object != null) {
                            Gson gson = new Gson();
                            mPlayAudioData = gson.fromJson(param, EvaluationBean.class);
                            if (mPracticeId != null && !TextUtils.isEmpty(mPracticeId)) {
                                recordfilepath = audiopathfolder + File.separator + mPracticeId + File.separator + mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex() + ".mp3";
                            } else {
                                recordfilepath = audiopathfolder + File.separator + mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex() + ".mp3";
                            }
                            playAudio(recordfilepath, mPlayAudioData.getParaIndex() + "_" + mPlayAudioData.getSenIndex(), false);
                        }
                    } else if (funname.equals("getUserConfig")) {
                        // Sent through mHandler so that the reply, which calls loadUrl, runs on
                        // the main thread.
                        mHandler.sendEmptyMessage(MSG_GET_USER_CONFIG);
                    }
                } catch (Exception e) {
                    TLog.log("catch e=" + e.toString());
                }
            }
        }
    }

    @Override
    public void onBeginningOfTest() {
    }

    @Override
    public void onBufferReceived(byte[] dataBuffer, int len) {
        // Appends each incoming chunk of 16-bit samples to AsrPcmBuffer by reading a short at
        // every even byte offset; the byte order is whatever ByteParser.getShort uses.
        ByteParser bp = new ByteParser(dataBuffer);
        if (AsrPcmBuffer == null) {
            Log.i("testpcm", "onBufferReceived AsrPcmBuffer == null");
            // With an odd len the last byte is dropped, because len / 2 rounds down.
            int nCount = len / 2;
            AsrPcmBuffer = new short[nCount];
            for (int i = 0; i < nCount; i++) {
                AsrPcmBuffer[i] = bp.getShort(i * 2);
            }
        } else {
            Log.i("testpcm", "onBufferReceived AsrPcmBuffer != nul");
            int newdatacount = len / 2;
            int olddatacount = AsrPcmBuffer.length;
            // Each chunk allocates a new array of old plus new length and copies both into it, so
            // the copying cost grows with the length of the take.
            short[] tempAsrPcmBuffer = new short[newdatacount + olddatacount];
            int i = 0;
            for (i = 0; i < olddatacount; i++) {
                tempAsrPcmBuffer[i] = AsrPcmBuffer[i];
            }
            for (i = 0; i < newdatacount; i++) {
                tempAsrPcmBuffer[i + olddatacount] = bp.getShort(i * 2);
            }

            AsrPcmBuffer = tempAsrPcmBuffer;
        }
    }


    //--------------accuracy
    @Override
    public boolean onResults(String mp3file, Integer index, short[] pcmbuffer) {
        // Scores the given PCM with a temporary engine against a fixed test grammar, shows every
        // word's time span and score in a Toast, and returns true only if at least one word score
        // came back.
        boolean ret = false;
        AsrEngine engine = new AsrEngine();
        engine.create("", FileUtils.copyData(this));

        String testdata = "一九七八？,你好，,吃了吗！,你，好"; // for test
        // Loads a fixed comma-separated test grammar instead of the current sentence.
        boolean fLoad = engine.loadGrammar(testdata, 2052, false);


        String sMsg = "";
        TLog.log("Asr onResults out total  =  " + pcmbuffer.length + " fLoad = " + fLoad);
        // Processing and reading results happen only when the grammar loaded and start()
        // succeeded; in every other case only destroy runs.
        if (fLoad && engine.start()) {
            engine.processData(pcmbuffer);

            int nCount = engine.getResultCount();
            sMsg += String.format("nCount=%d\n", nCount);
            TLog.log("Asr onResults  score = " + engine.getConfidence());

            {
                float fBegin = engine.getSpeechBegin();
                float fEnd = engine.getSpeechEnd();
                sMsg += String.format("all time:[%f, %f]\n", fBegin, fEnd);

                AsrEngine.WordScore[] ws = engine.getWordScoreDetail();
                if (ws != null) {
                    int n = ws.length;
                    for (int j = 0; j < n; j++) {
                        sMsg += String.format("%s:[%f, %f] %d\n", ws[j].mWord, ws[j].mBeginTime, ws[j].mEndTime, ws[j].mScore);
                        TLog.log("Asr onResults " + ws[j].mWord + " " + ws[j].mScore);
                    }
                    if (n > 0)
                        ret = true;
                }
            }
            engine.stop();
        }

        // The temporary engine is destroyed on every path, while the shared engine field is left
        // untouched.
        engine.destroy();

        // If the grammar failed to load, nothing was appended, so the Toast shows a fixed fallback
        // message.
        if (sMsg.isEmpty())
            sMsg = "no ASR result!";
        sMsg = sMsg.trim();
        Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();

        return ret;
    }



    /**
     * Scores one recording on AsyncTask's background thread using the shared engine and mRecData,
     * then reports to mHandler from onPostExecute on the main thread.
     */
    private class AsrTestTask extends AsyncTask<Void, Void, Boolean> {
        private String mp3file;
        private int sentenceid;
        private short[] pcmbuffer;
        private int confidence;
        private long timestamp;
        private JSONObject evaljson;

        /**
         * doInBackground reads only the pcmbuffer captured here; the expected sentence is read
         * from mRecData at the time the task runs.
         */
        public AsrTestTask(String mp3file, int sentenceid, short[] pcmbuffer, long timestamp) {
            this.mp3file = mp3file;
            this.sentenceid = sentenceid;
            this.pcmbuffer = pcmbuffer;
            this.timestamp = timestamp;
        }

        /**
         * Turns the expected sentence into a comma-separated grammar, splits it into display
         * words, scores each word and, in brace mode, merges grouped words. It returns true when
         * results were produced or when fallback grades were filled in.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;

            String testdata = mRecData.getSentence();
            TLog.log("doInBackground testdata=" + testdata);
            // Punctuation becomes spaces. For example, "I {like apples} too." becomes "I {like
            // apples} too ", and after the steps below it becomes "I,{like,apples},too".
            testdata = testdata.replace(",", " ");
            testdata = testdata.replace(".", " ");
            testdata = testdata.replace("?", " ");
            testdata = testdata.replace("!", " ");
            testdata = testdata.replace("-", " ");
            testdata = testdata.replace("—", " ");
            testdata = testdata.replace("\"", " ");
            testdata = testdata.replace("…", " ");
            testdata = testdata.replace(")", " ");
            // Only one pass is made, so three spaces in a row leave two; the resulting empty
            // tokens are skipped when the words are counted below.
            testdata = testdata.replace("  ", " ");
            TLog.log("0000 begin testdata=" + testdata);
            testdata = testdata.replace(" ", ",");
            // Only one leading comma and one trailing comma are removed.
            if (testdata.startsWith(",")){
                testdata = testdata.substring(1);
            }
            if (testdata.endsWith(",")){
                testdata = testdata.substring(0,testdata.length()-1);
            }
            TLog.log("222 begin testdata=" + testdata);
            List<BracePostion> braceList = new ArrayList<>();
            // tempStr keeps the braces so the word loop can find group boundaries after the
            // grammar has been stripped of them.
            String tempStr = testdata;
            if (mIsYuan){
                testdata = testdata.replace("{", "");
                testdata = testdata.replace("}", "");
            }
            // The grammar is loaded into the shared engine; AsyncTask's serial executor keeps two
            // scoring runs from using it at the same time.
            boolean fLoad = engine.loadGrammar(testdata, 2052, false);
            TLog.log("doInBackground begin testdata=" + testdata + " fLoad=" + fLoad);
            String[] words = null;
            if (englishsentence) {
                String[] tempwords = tempStr.split(",");
                int words_num = tempwords.length;
                int real_num = 0;
                // The first pass counts non-empty tokens so that words has exactly one slot per
                // real word.
                for (int i = 0; i < words_num; i++){
                    if (!TextUtils.isEmpty(tempwords[i])){
                        real_num++;
                    }
                }
                words = new String[real_num];
                int j = 0;
                // beginPos holds the index of the last word that opened a brace; a closing word
                // then records the span. In the example, "like" at 1 and "apples" at 2 give the
                // span (1, 2).
                int beginPos = -1;
                for (int i = 0; i < words_num; i++){
                    if (!TextUtils.isEmpty(tempwords[i])) {
                        if (mIsYuan){
                            if (tempwords[i].contains("{")){
                                String temp = tempwords[i].replace("{","");
                                words[j] = temp;
                                beginPos = j;
                            }else if (tempwords[i].contains("}")){
                                String temp = tempwords[i].replace("}","");
                                words[j] = temp;
                                if (beginPos >= 0){
                                    BracePostion pos = new BracePostion(beginPos,j);
                                    braceList.add(pos);
                                    beginPos = -1;
                                }
                            }else {
                                words[j] = tempwords[i];
                            }
                        }else {
                            words[j] = tempwords[i];
                        }
                        j++;
                    }
                }
            }else {
                // Without the English split, words comes straight from the grammar string, so
                // empty tokens stay in the array.
                words = testdata.split(",");
            }

            if (fLoad && engine.start()) {
                engine.processData(pcmbuffer);
                engine.getResultCount();

                AsrEngine.WordScore[] resultws = engine.getWordScoreDetail();
                confidence = 0;
                // The bean's list is reused and cleared, so the page always receives exactly the
                // words of this take.
                List<EvaluationBean.WordBean> wordList = mRecData.getWordList();
                if (wordList == null){
                    wordList = new ArrayList<>();
                    mRecData.setWordList(wordList);
                }else {
                    wordList.clear();
                }
                if (resultws != null) {
                    int n = resultws.length;
                    // Words are scored in sentence order, and getWordScore marks each engine entry
                    // it matches, so a repeated word takes successive entries instead of the same
                    // one twice.
                    for (int j = 0; j < words.length; j++) {
                        EvaluationBean.WordBean wordbean = new EvaluationBean.WordBean();
                        String word = words[j];
                        int score = getWordScore(resultws,words[j]);
                        wordbean.setWord(word);
                        wordbean.setGrade(score);
                        TLog.log("Asr onResults ws orgiin " + word + " score=" + score);
                        if (score != -1) {
                            confidence += score;
                        }
                        wordList.add(wordbean);
                    }
                    TLog.log("Asr onResults confidence= " + confidence);
                    // The sum is divided by the word count, for example 80 + 60 + 70 over 3 words
                    // gives 70; an empty words array turns 0 / 0 into NaN, which the int cast
                    // makes 0.
                    confidence =(int) ((float) confidence / words.length);
                    TLog.log("Asr onResults confidence= " + confidence + " words.length=" + words.length);
                    // An empty detail array stores no average and leaves ret false, so the page
                    // gets result 0.
                    if (n > 0){
                        mRecData.setAverage(confidence);
                        ret = true;
                    }
                } else {
                    // A null detail array still produces a full list with grade -1 for every word
                    // and an average of 0, and is reported as success.
                    TLog.log("Asr onResults  noresult ");
                    for (int i = 0; i < words.length; i++) {
                        EvaluationBean.WordBean wordbean = new EvaluationBean.WordBean();
                        wordbean.setWord(words[i]);
                        wordbean.setGrade(-1);
                        wordList.add(wordbean);
                        TLog.log("Asr onResults  fake " + words[i] + " " + 0);
                    }
                    confidence = 0;
                    mRecData.setAverage(confidence);
                    ret = true;
                }
                if (mIsYuan){
                    Log.i("testbrace","begin");
                    if (braceList != null && braceList.size() > 0){

                        // Spans are handled from last to first, so removing and inserting entries
                        // for a later group cannot shift the indexes of an earlier one.
                        for (int i = braceList.size()-1; i >= 0; i--){
                            //插入{}区间数据
                            int beginPos = braceList.get(i).beginPos;
                            int endPos = braceList.get(i).endPos;
                            StringBuilder sb = new StringBuilder("}");
                            int grade = 0;
                            // Walks from endPos down to beginPos, prepending each word and
                            // removing it, so removal never moves a word not yet visited; "like"
                            // and "apples" become "{like apples}".
                            for (int j = endPos; j>=beginPos; j--){
                                if (j == endPos) {
                                    sb.insert(0,wordList.get(j).getWord());
                                }else {
                                    sb.insert(0,wordList.get(j).getWord()+" ");
                                }
                                grade += wordList.get(j).getGrade();
                                Log.i("testbrace","sb="+sb.toString()+" grade="+grade);
                                wordList.remove(j);
                            }
                            sb.insert(0,"{");
                            EvaluationBean.WordBean bean = new EvaluationBean.WordBean();
                            bean.setWord(sb.toString());
                            // Integer average of the group, for example (80 + 60) / 2 = 70,
                            // inserted where the group began.
                            bean.setGrade(grade/(endPos-beginPos+1));
                            wordList.add(beginPos,bean);
                        }
                    }

                }
                engine.stop();
            }
            return ret;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Message msg = mHandler.obtainMessage(MSG_RECORD_FINISH);
            if (result) {
                msg.arg1 = 1;
            } else {
                msg.arg1 = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns a display score for word from the first engine entry with the same text that has not
     * been used yet, marking that entry as used.
     */
    private int getWordScore(AsrEngine.WordScore[] ws,String word){
        int len = ws.length;
        Random random = new Random();
        for (int i = 0; i < len; i++){
            AsrEngine.WordScore item = ws[i];
            String itemWord = ws[i].mWord;
            if (!TextUtils.isEmpty(itemWord) && itemWord.equals(word) && !item.isUse){
                item.isUse = true;
                int score = item.mScore;
                // Raw scores are scaled and capped at 100: 70 gives 105, capped to 100; 50 gives
                // 90; 20 gives 46. A raw 0 becomes a random value from 1 to 10.
                if (score >= 60){
                    score = (int) (score*1.5);
                }else if (score > 30){
                    score = (int) (score*1.8);
                }else if (score > 0){
                    score = (int) (score*2.3);
                }else if (score == 0){
                    score = random.nextInt(10)+1;
                    TLog.log("getWordScore score="+score);
                }
                if (score > 100){
                    score = 100;
                }
                return  score;
            }
        }
        // A word with no matching unused entry also gets a random score from 1 to 10.
        int ret = random.nextInt(10)+1;
        TLog.log("getWordScore ret="+ret);
        return ret;
    }

    /**
     * Starts a once-per-second timer that adds progress_delta to new_progress and posts the
     * running total to ProgressHandler, so about 100 is reached after duration milliseconds.
     */
    private void startPbTimer(long duration) {
        stopPbTimer();

        // Example: duration 5000 ms gives 100000 / 5000 = 20 per tick; a duration of 0 gives
        // infinity, which the int cast turns into Integer.MAX_VALUE.
        float temp = 100 * 1000.0f / duration;
        final int progress_delta = (int) (temp + 0.5f);
        TLog.log("asr progress startPbTimerun  " + duration + " delta = " + progress_delta);

        pbtimer = new Timer();

        pbtimertask = new TimerTask() {
            @Override
            public void run() {
                new_progress += progress_delta;

                // The progress value travels in arg1 of message 0, which stopPbTimer removes.
                Message msg = ProgressHandler.obtainMessage(0, new_progress, 0);
                ProgressHandler.sendMessage(msg);
            }
        };
        new_progress = 0;
        pbtimer.schedule(pbtimertask, 0, 1 * 1000);

    }


    private Timer pbtimer;
    private TimerTask pbtimertask;

    int new_progress = 0;

    /**
     * Message 0 carries the timer progress; handleMessage only passes it to super.
     */
    private Handler ProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Cancels both the timer and its task and drops any queued progress message, so calling it
     * twice or before any start does no harm.
     */
    private void stopPbTimer() {
        if (pbtimer != null) {

            pbtimer.cancel();
            pbtimer = null;
        }

        if (pbtimertask != null) {
            pbtimertask.cancel();
            pbtimertask = null;
        }

        ProgressHandler.removeMessages(0);
    }


    /**
     * Handed to the PermissionUtils checks; for codes 7 and 1, arg1 0 means denied and shows the
     * permission Toast.
     */
    Handler handlerAudioPession = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 7) {
                if (msg.arg1 == 0) {
                    Toast.makeText(EvaluateActivity.this, getString(R.string.permission_storage_audio), Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == 1) {
                if (msg.arg1 == 0) {
                    Toast.makeText(EvaluateActivity.this, getString(R.string.permission_storage_audio), Toast.LENGTH_LONG).show();
                }
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops recording and playback first, queues the engine release, blanks and destroys the
     * WebView, and then unregisters both receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        stopMedia();
        // AsrTestTask scores on AsyncTask's serial executor, so the engine is released there, after
        // any scoring still in progress or waiting.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                engine.destroy();
            }
        });
        if (mWebView != null) {
            try {
                // Loading an empty page before destroy stops page scripts from running while the
                // view is torn down.
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mWebView.clearHistory();
                mWebView.destroy();

                mWebView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();

        this.unregisterHomeReceiver();
        unregisterReceiver(mTurnToReceiver);
    }

    /**
     * Drops queued stop, finish and progress messages so that nothing reaches the page after a
     * stop, stops recording without scoring, and stops playback.
     */
    private void stopMedia() {
        ProgressHandler.removeMessages(0);
        mStopHandler.removeMessages(0);
        mHandler.removeMessages(MSG_RECORD_FINISH);
        mHandler.removeMessages(MSG_PLAY_AUDIO_FINISH);
        if (duringRecord) {
            stopRecording2(false);
        }
        stopPbTimer();
        stopAudio();
    }

    /**
     * Created and loaded with data in initAsrAndMedia2, used by every AsrTestTask, and destroyed
     * from onDestroy.
     */
    private AsrEngine engine;
    private String audiopathfolder;
    /**
     * True from startRecordAndEvaluate until stopRecording2; mStopHandler and stopMedia act only
     * while it is set.
     */
    boolean duringRecord = false;
    int indexDuringTest = -1;
    long recordtimestamp = 0;
    String fileName;

    /**
     * PCM samples gathered by onBufferReceived for the current take; set to null before each
     * recording and handed by reference to AsrTestTask.
     */
    short[] AsrPcmBuffer = null;

    /**
     * When true, words are split from the brace-keeping string with empty tokens dropped; when
     * false, they are split straight from the grammar.
     */
    private boolean englishsentence = true;
    private String recordfilepath;


    /**
     * Points RecordManager at filePath, starts a take and schedules the automatic stop-and-score
     * message; with no RecordManager nothing happens and nothing is scheduled.
     */
    private void startRecordAndEvaluate(String sentence, String filePath) {
        if (mRecordManager != null) {
            mRecordManager.setRecordFilePath(filePath);
            mRecordManager.setRecordCallback(new RecordCallback() {
                @Override
                public void recordError() {
                    // mRecTime holds the start time from recordStart until recordEnd or
                    // recordError replaces it with the elapsed milliseconds that MSG_RECORD_FINISH
                    // reports.
                    mRecTime = System.currentTimeMillis() - mRecTime;
                }

                @Override
                public File recordEnd(String recordFile, long recordTime) {
                    mRecTime = System.currentTimeMillis() - mRecTime;
                    TLog.log("recordEnd mRecTime=" + mRecTime);
                    return null;
                }

                @Override
                public void recordStart() {
                    mRecTime = System.currentTimeMillis();
                    TLog.log("recordStart mRecTime=" + mRecTime);
                }
            });
            mRecordManager.onClick(1);
            // Set after the start call so that the timeout or endRecord message finds the flag set
            // and stops the take.
            duringRecord = true;
            // The timeout is twice the reference duration with a 3000 ms floor: 1200 gives 2400,
            // raised to 3000; 4000 gives 8000.
            float duration = mRecData.getDuration() * 2;
            if (duration < 3000) {
                duration = 3000;
            }
            TLog.log("mStopHandler 00");
            mStopHandler.sendEmptyMessageDelayed(0, (int) duration);
        }
    }

    private RecordManager mRecordManager;
    private long mRecTime;//记录录音时长

    private void initAsrAndMedia2() {
        // The audio permission check runs only when the storage check passes at once; otherwise
        // permissionHandler continues the chain after the user answers.
        if (PermissionUtils.checkWriteExternalStorage(this, handlerAudioPession)) {
            PermissionUtils.checkAudioWithReturn(this, handlerAudioPession);
        }

        mRecordManager = new RecordManager(this);
        // This activity is passed as the listener, and its AsrEngineListener callbacks,
        // onBufferReceived among them, collect the PCM.
        mRecordManager.setRecordListener(this);

        audiopathfolder = FileUtils.getCacheRootDir(this);
        AsrEngine.initialize();
        engine = new AsrEngine();

        // create runs only when the data file that copyData returns exists; the engine object and
        // its parameter are set up either way.
        String datpath = FileUtils.copyData(this);
        File datFile = new File(datpath);
        if (datFile != null && datFile.exists()) {
            boolean ret = engine.create("", datpath);
            TLog.log("ngine.create=" + ret);
        }
        engine.setParameter(3, 5000);
    }

    /**
     * For request codes 1 and 7, a single granted result is forwarded as arg1 1 and anything else
     * as 0, through PermissionUtils.show to permissionHandler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.show(permissionHandler, requestCode, 1);
                } else {
                    PermissionUtils.show(permissionHandler, requestCode, 0);
                }
                break;
            }
            case 7: {
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.show(permissionHandler, requestCode, 1);
                } else {
                    PermissionUtils.show(permissionHandler, requestCode, 0);
                }
                break;
            }
        }
    }

    /**
     * When code 1 is granted, it goes on to check the audio permission, giving the same
     * storage-then-audio order as initAsrAndMedia2; the other cases do nothing.
     */
    private Handler permissionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1) {
                switch (msg.what) {
                    case 1: {
                        PermissionUtils.checkAudioWithReturn(EvaluateActivity.this, permissionHandler);
                        break;
                    }
                    case 7: {
                        break;
                    }
                }
            } else if (msg.arg1 == 0) {
                switch (msg.what) {
                    case 1: {
                        break;
                    }
                    case 7: {
                        break;
                    }
                }
            }
        }
    };


    //-----------------record control

    private final Handler mStopHandler = new Handler() {
        // Message 0 (timeout or endRecord) stops and scores, and message 1 (pauseRecord) stops
        // without scoring; the progress timer stops in both cases, even when no take is running.
        @Override
        public void handleMessage(Message msg) {
            stopPbTimer();
            if (duringRecord) {
                int what = msg.what;
                TLog.log("mStopHandler what=" + what);
                if (what == 1) {
                    stopRecording2(false);
                } else {
                    stopRecording2(true);
                }
            }
        }
    };

    /**
     * Stops without the end flag; both current callers use this form.
     */
    private void stopRecording2(boolean needasrtest) {
        stopRecording2(needasrtest, false);
    }

    /**
     * Stops RecordManager and checks whether the recording file exists, only to log it. When
     * scoring is needed it starts AsrTestTask, and then it resets the take state; exceptions are
     * printed and the state is left as it was.
     */
    private void stopRecording2(boolean needasrtest, boolean isEnd) {
        TLog.log("stopRecording begin");
        try {
            mRecordManager.stopRecord();
            TLog.log("stopRecording begin recordfilepath=" + recordfilepath + " needasrtest=" + needasrtest);
            File f = new File(recordfilepath);
            if (f.exists()) {
                TLog.log("stopRecording file exist=" + recordfilepath);
            } else {
                TLog.log("stopRecording file not exist=" + recordfilepath);
            }
            if (needasrtest) {
                TLog.log("stopRecording  AsrTestTask begin");
                // The task keeps its own reference to the current buffer, so the null reset before
                // the next take does not affect scoring in progress.
                AsrTestTask task = new AsrTestTask(recordfilepath, indexDuringTest, AsrPcmBuffer, recordtimestamp);
                task.execute();
                TLog.log("asr start eval ....");
            } else {
                TLog.log("stopRecording  AsrTestTask delete");
                File mp3file = new File(recordfilepath);
                if (mp3file != null && mp3file.exists()) {
                }
            }

            // Resetting these here, after the task is started, means a late endRecord or timeout
            // finds duringRecord false and does nothing.
            duringRecord = false;
            indexDuringTest = -1;
            recordtimestamp = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------player --------------
    private void stopAudio() {
        TLog.log("stop 111");
        SoundPlayer.getInstance().stop();
    }


    /**
     * Pause, resume and stop all act on the shared SoundPlayer instance, so they affect whatever
     * it is currently playing.
     */
    private void pauseAudio() {
        SoundPlayer.getInstance().pause();
    }

    private void resumeAudio() {
        SoundPlayer.getInstance().play();
    }

    /**
     * Plays a file path and sends EndMp3Play or EndRecPlay through mHandler on completion (arg1 1)
     * or error (arg1 0), depending on isPlayOriginAudio.
     */
    private void playAudio(String fileName, String unitId, final boolean isPlayOriginAudio) {
        SoundPlayer.getInstance().play(fileName, unitId, new SoundPlayer.SoundPlayListerner() {
            @Override
            public void onPlayStart() {

            }

            @Override
            public void onPlayStop(String PlayingId) {
                // A normal stop never replies to the page; only the back-caused stop clears the
                // flag here.
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
            }

            @Override
            public void onPlayComplete(String playingId) {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
                TLog.log("onPlayStop=" + mPlayAudioData.toString());
                if (isPlayOriginAudio) {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_REC_FINISH);
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }

            }
        }, new SoundPlayer.SoundPlayErrorListerner() {
            @Override
            public void onPlayError() {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
                TLog.log("onPlayError=" + mPlayAudioData.toString());
                if (isPlayOriginAudio) {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_PLAY_REC_FINISH);
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Asset-descriptor variant: both completion and error always report as MSG_PLAY_AUDIO_FINISH,
     * and the error log reads mPlayAudioData.
     */
    private void playAudio(AssetFileDescriptor fileName, final String unitId) {
        SoundPlayer.getInstance().play(fileName, unitId, new SoundPlayer.SoundPlayListerner() {
            @Override
            public void onPlayStart() {

            }

            @Override
            public void onPlayStop(String PlayingId) {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
            }

            @Override
            public void onPlayComplete(String playingId) {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
                TLog.log("afd onPlayComplete= unitId=" + unitId + " PlayingId=" + playingId);
                Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                msg.arg1 = 1;
                mHandler.sendMessage(msg);

            }
        }, new SoundPlayer.SoundPlayErrorListerner() {
            @Override
            public void onPlayError() {
                if (mIsBack){
                    mIsBack = false;
                    return;
                }
                TLog.log("onPlayError=" + mPlayAudioData.toString());
                Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FINISH);
                msg.arg1 = 0;
                mHandler.sendMessage(msg);

            }
        });
    }


    /**
     * Returns the duration SoundPlayer reports for the asset. The listener stops playback as soon
     * as it starts, and the resulting stop callback is what starts the recording, using the
     * current mRecData and recordfilepath.
     */
    private int getMp3Duration(AssetFileDescriptor fileName, String unitId) {
        return SoundPlayer.getInstance().getMp3Duration(fileName, unitId, new SoundPlayer.SoundPlayListerner() {
            @Override
            public void onPlayStart() {
                TLog.log("getMp3Duration onPlayStart ");
                TLog.log("stop 000");
                SoundPlayer.getInstance().stop();
            }

            @Override
            public void onPlayStop(String PlayingId) {
                TLog.log("getMp3Duration onPlayStop");
                AsrPcmBuffer = null;
                System.gc();
                startRecordAndEvaluate(mRecData.getSentence(), recordfilepath);
            }

            @Override
            public void onPlayComplete(String playingId) {


            }
        }, new SoundPlayer.SoundPlayErrorListerner() {
            @Override
            public void onPlayError() {

            }
        });
    }


    /**
     * Created on the main thread, so every reply to the page, including the loadUrl inside
     * sendInfoToJs, runs there no matter which thread sent the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int result = msg.arg1;
            switch (what) {
                case MSG_PLAY_AUDIO_FINISH:
                    if (mPlayAudioData != null) {
                        mPlayAudioData.setResult(result);

                        Gson gson = new Gson();
                        String json = gson.toJson(mPlayAudioData);
                        TLog.log("MSG_PLAY_AUDIO_FINISH=" + json);
                        sendInfoToJs("EndMp3Play", json);
                    }
                    break;
                case MSG_PLAY_REC_FINISH:
                    if (mPlayAudioData != null) {
                        mPlayAudioData.setResult(result);

                        Gson gson = new Gson();
                        String json = gson.toJson(mPlayAudioData);
                        TLog.log("MSG_PLAY_REC_FINISH=" + json);
                        sendInfoToJs("EndRecPlay", json);
                    }
                    break;
                case MSG_RECORD_FINISH:
                    Log.i("callClient","MSG_RECORD_FINISH");
                    // The record-finish reply is dropped once when the user has gone back; the
                    // flag is cleared so that later results still arrive.
                    if (mIsBack){
                        mIsBack = false;
                        return;
                    }
                    if (mRecData != null) {
                        Log.i("callClient","MSG_RECORD_FINISH 00");
                        // mRecTime holds the elapsed recording time only after RecordManager's
                        // recordEnd or recordError callback has run; until then it still holds the
                        // start timestamp.
                        mRecData.setRecDuration((int) mRecTime);
                        mRecData.setMp3Duration(mRecData.getMp3Duration());
                        mRecData.setResult(result);
                        // The page receives an EndRecordBean built from mRecData rather than
                        // mRecData itself.
                        EndRecordBean endBean = getEndBeanData(mRecData);
                        try {
                            Gson gson = new Gson();
                            String json = gson.toJson(endBean);
                            TLog.log("MSG_RECORD_FINISH=" + json);
                            Log.i("testbrace","MSG_RECORD_FINISH=" + json);
                            sendInfoToJs("EndRecord", json);
                        } catch (Exception e) {

                        }
                    }
                    break;

                case MSG_GET_USER_CONFIG:
                    UserConfigBean configBean = new UserConfigBean();
                    configBean.setUserName(mUserName);
                    configBean.setUnitId(mUnitId);
                    configBean.setUserId(mUserId);
                    configBean.setPracticeId(mExternalPracticeId);
                    configBean.setBookId(mBookId);
                    // A null root path becomes the text "null" followed by the separator, because
                    // string concatenation turns null into "null".
                    configBean.setDataUrl(mRootPath+File.separator);
                    configBean.setServerUrl(mServerUrl);
                    configBean.setAccessKey(mAccessKey);
                    configBean.setAccessToken(mAccessToken);
                    configBean.setStick(mStick);


                    Gson gson = new Gson();
                    String json = gson.toJson(configBean);
                    TLog.log("MSG_GET_USER_CONFIG=" + json);
                    sendInfoToJs("GetUserConfig", json);
                    break;
            }
        }
    };

    private HomeWatcherReceiver mHomeWatcherReceiver;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }

    /**
     * 判断是否是Pad
     */
    public static boolean isPad(Context context) {
        // Compares the screen-size bits of screenLayout: large and xlarge screens count as
        // tablets, while small and normal ones do not.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 监听 Home键点击事件
     *
     */
    private void registerHomeReceiver() {
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the Home key, recent apps and similar
        // system dialogs come up, and the reason extra tells these apart.
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        final IntentFilter filter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeWatcherReceiver, filter);
    }

    private void unregisterHomeReceiver() {
        unregisterReceiver(mHomeWatcherReceiver);
    }

    /**
     * Stops recording and playback when the close-system-dialogs broadcast carries the Home-key
     * reason; the other reasons are only logged.
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
        private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TLog.log("action=" + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                TLog.log("reason=" + reason);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    //按下Home键时停止录音和播放
                    TLog.log("SYSTEM_DIALOG_REASON_HOME_KEY");
                    stopMedia();
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    //长按Home键

                } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                    //锁屏状态下

                } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {


                }
            }
        }
    }

    /**
     * Calls the page's callHtml(funName, param) by loading a javascript: URL; once onDestroy has
     * cleared mWebView the call does nothing.
     */
    public void sendInfoToJs(String funName, String param) {
        if (mWebView == null) {
            return;
        }
        TLog.log("sendInfoToJs funName=" + funName + " param=" + param);
        // Both arguments are escaped into quoted literals, so JSON quotes or newlines in param
        // cannot end the string early.
        mWebView.loadUrl("javascript:callHtml(" + toJsStringLiteral(funName) + "," + toJsStringLiteral(param) + ")");
    }

    private static String toJsStringLiteral(String value) {
        // A null value becomes the text "null" in quotes rather than a JavaScript null.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * 是否测试时长
     */
    private boolean testDuration = false;

    /**
     * Counts how many results have been built since this activity was created; it is only written
     * to the log.
     */
    private int times = 0;

    /**
     * Copies the fields the page needs into an EndRecordBean; a null input gives an empty bean.
     */
    private EndRecordBean getEndBeanData(EvaluationBean recData) {
        EndRecordBean data = new EndRecordBean();
        if (recData != null) {
            List<String> url = new ArrayList<>();
            List<EvaluationBean.RecordBean> recordList = recData.getRecordList();
            // A multi-sentence request reports the URL of every part, and a single sentence
            // reports its own URL in a one-element list.
            if (recordList != null && recordList.size() > 0) {

                for (int i = 0; i < recordList.size(); i++) {
                    url.add(recordList.get(i).getUrl());
                }
            } else {
                url.add(recData.getUrl());
            }
            data.setUrl(url);
            times++;
            TLog.log("getEndBeanData sentence=" + recData.getSentence() + "    times=" + times);
            String sentence = recData.getSentence();
            // Double quotes are removed from the sentence that goes back to the page, while the
            // scored word list is sent unchanged.
            sentence = sentence.replaceAll("\"","");
            TLog.log("getEndBeanData sentence22222=" + sentence);
            data.setSentence(sentence);
            data.setAverage(recData.getAverage());
            data.setMp3Duration(recData.getMp3Duration());
            data.setRecDuration(recData.getRecDuration());
            data.setResult(recData.getResult());
            data.setWordList(recData.getWordList());
            data.setSenIndex(recData.getSenIndex());
            data.setParaIndex(recData.getParaIndex());
        }
        return data;
    }

    /**
     * Copies the data folder under the asset root to external storage on a background thread, but
     * only when the target directory does not exist yet.
     */
    private void startCopyDataThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String rootPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "EvaluationSDK" + File.separator + "data";
                File file = new File(rootPath);
                // The directory is created before copying, so a copy that stops partway is not
                // retried, because the directory already exists on the next run.
                if (!file.exists()) {
                    file.mkdirs();
                    FileUtils.copyFilesFassets(EvaluateActivity.this, root_path + File.separator + "data", rootPath);
                    TLog.log("Copy end");
                    Toast.makeText(EvaluateActivity.this, "Copy End", Toast.LENGTH_SHORT).show();
                    return;
                }
                TLog.log("Copy exist, retuan");
            }
        }).start();
    }

    /**
     * Registered in onCreate for the turn-to action; it forwards the book, unit, practice and
     * stick extras to the page as a TurnTo call, with missing extras sent as null.
     */
    BroadcastReceiver mTurnToReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookid = intent.getStringExtra("book_id");
            String unitId = intent.getStringExtra("unit_id");
            String practiceId = intent.getStringExtra("practice_id");
            String stick = intent.getStringExtra("config_stick");

            TurnToBean obj = new TurnToBean();
            obj.setBookId(bookid);
            obj.setUnitId(unitId);
            obj.setPracticeId(practiceId);
            obj.setStick(stick);
            Gson gson = new Gson();
            String json = gson.toJson(obj);
            TLog.log("MSG_PLAY_AUDIO_FINISH=" + json);
            sendInfoToJs("TurnTo", json);
        }
    };

    /**
     * Back goes to the WebView's previous page only when no book, unit or practice id was passed
     * in; otherwise the default handling takes place.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            if (TextUtils.isEmpty(mBookId) && TextUtils.isEmpty(mUnitId)
                    && TextUtils.isEmpty(mExternalPracticeId)) {
                mWebView.goBack(); //goBack()表示返回WebView的上一页面
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Adds a small window at the bottom left with three buttons, each of which calls
     * EvaluateSdkManager.turnTo with fixed ids.
     */
    private void startDrag() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
        lParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lParams.x = 0;
        lParams.y = 0;
        // The window does not take key focus, so input keeps going to the activity, and it keeps
        // the screen on while it is shown.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lParams.flags = flags;
        lParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lParams.format = PixelFormat.TRANSLUCENT;
        lParams.windowAnimations = 0;


        LinearLayout layout = new LinearLayout(this);


        Button btn1 = new Button(this);
        btn1.setText("SkipBook");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvaluateSdkManager mEvaluateSdkManager = EvaluateSdkManager.getInstance();
                mEvaluateSdkManager.turnTo("1212001302125","","","2");
                TLog.log(" skip book");
            }
        });
        layout.addView(btn1);
        Button btn2 = new Button(this);
        btn2.setText("SkipUnit");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvaluateSdkManager mEvaluateSdkManager = EvaluateSdkManager.getInstance();
                mEvaluateSdkManager.turnTo("1212001302125","1212001302125010000","","2");

                TLog.log(" skip unit");
            }
        });
        layout.addView(btn2);
        Button btn3 = new Button(this);
        btn3.setText("SkipPractice");
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvaluateSdkManager mEvaluateSdkManager = EvaluateSdkManager.getInstance();
                mEvaluateSdkManager.turnTo("1212001302125","1212001302125010000","1212001302125010010","1");

            }
        });
        layout.addView(btn3);

        // The layout is added straight to the WindowManager, so it stays up until it is removed
        // through that same manager.
        wm.addView(layout, lParams);
    }

}
