/*
 * Runs the camera scanning screen. When the activity is resumed and the preview surface exists, it
 * opens the camera on a worker thread; on success it creates a CaptureActivityHandler, which
 * reports each decode through handleDecode. handleDecode beeps and vibrates and stores the text as
 * the activity result. It then either finishes (scanMode 1) or passes the text through
 * QRCodeResultHandler to the handleUrl, handleText or handleLogin callbacks implemented here.
 * onPause stops capture and closes the camera, and the flags isPaused and hasSurface keep the
 * asynchronous camera open in step with the lifecycle and surface callbacks.
 */
package com.zalrevio.zxing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.util.IntentUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.view.OneBtnPromptDialog;
import com.zalrevio.ydgcxt.view.SoftHeadView;
import com.zalrevio.zxing.camera.CameraManager;
import com.zalrevio.zxing.decoding.CaptureActivityHandler;
import com.zalrevio.zxing.decoding.InactivityTimer;
import com.zalrevio.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**   
 * 扫描二维码 
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback,
        QRCodeResultHandler.QRHandlerCallback {
    /**
     * Once the camera-failure dialog has been shown, this stays true. After that, onResume skips
     * camera and sound setup and drawViewfinder does nothing, until the dialog's dismissal
     * finishes the activity.
     */
    private boolean isErrorDialogShow = false;
    // 扫描模式，0是扫描二维码，1是识别二维码
    private int scanMode = 0;
    /**
     * Non-null only from a successful camera open while resumed until the next onPause, so
     * getHandler returns null while the camera is closed or still opening.
     */
    private CaptureActivityHandler captureActivityhandler;
    /** True from onPause to onResume; a camera that opens in between is closed again. */
    private boolean isPaused;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to choose between
     * opening the camera at once and waiting for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * decodeFormats and characterSet are reset in every onResume and handed to each new
     * CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed on each resume from the ringer mode.
     */
    private boolean playBeep;
    /**
     * Applied to both channels through MediaPlayer.setVolume, whose scale runs from 0 to 1.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    /**
     * Vibration length in milliseconds for each successful decode.
     */
    private static final long VIBRATE_DURATION = 200L;
    /** headView */
    private SoftHeadView headview;

    static String GROWINGIONAME = "com/zalrevio/zxing/ScanActivity";

    /**
     * 启动本页面的意图
     */
    private Intent intent;
    /**
     * 二维码结果处理
     */
    private QRCodeResultHandler mQRCodeResultHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout(this, "layout_qrcapture"));
        // 获取扫描模式
        intent = getIntent();
        if (intent != null) {
            // A missing extra keeps mode 0. A mode other than 0 or 1 makes handleDecode only set
            // the result, without finishing or dispatching.
            scanMode = intent.getIntExtra("scanMode", 0);
        }
        initHeadView();
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(ResourceUtils.id(this, "viewfinder_view"));
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        // The activity is both the Context and the callback, so classified results come back to
        // handleUrl, handleText and handleLogin below.
        mQRCodeResultHandler = new QRCodeResultHandler(this, this);
    }

    /**
     * 初始化头部
     */
    private void initHeadView() {
        headview = (SoftHeadView) findViewById(ResourceUtils.id(this, "headview"));
        headview.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                finish();
            }
        });
        headview.setLeftLayoutVisibility(View.VISIBLE);
        headview.setLeftLabelVisibility(View.VISIBLE);
        headview.setLeftLableText(ResourceUtils.string(this, "mine_s_scan"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before any camera open starts in this cycle, so a CAMERA_OPEN_OK delivered from
        // now on keeps the camera.
        isPaused = false;
        if (!isErrorDialogShow) {
            SurfaceView surfaceView = (SurfaceView) findViewById(ResourceUtils.id(this, "preview_view"));
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            if (hasSurface) {
                // Activity在paused时但不会stopped,因此surface仍旧存在；
                // surfaceCreated()不会调用，因此在这里初始化camera
                initCamera(surfaceHolder);
            } else {
                // 重置callback，等待surfaceCreated()来初始化camera
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            decodeFormats = null;// 支持的格式，null支持所有识别的格式；
            characterSet = null;// 支持的字符集；

            // playBeep starts true and is cleared in silent or vibrate ringer mode, so the beep
            // player is only built when the phone rings normally.
            playBeep = true;
            AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }
            // A player built on an earlier resume is kept even if the ringer mode has changed;
            // playBeep still decides whether it plays.
            initBeepSound();
            // Set without checking the ringer mode, so every decode vibrates.
            vibrate = true;
        }
    }

    private void showErrorDialog() {
        // The guard ensures repeated camera failures show only one dialog. The dialog's button
        // closes it, and dismissal sets RESULT_CANCELED and finishes the activity.
        if (!isErrorDialogShow) {
            final OneBtnPromptDialog mBtnPromptDialog = new OneBtnPromptDialog(
                    this);
            mBtnPromptDialog.setPromptBtnClick(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View arg0) {
                    VdsAgent.onClick(this, arg0);
                    mBtnPromptDialog.closePromptDialog();
                }
            });
            mBtnPromptDialog.showPromptDialog(ResourceUtils.string(this, "scan_camera_failed"));
            mBtnPromptDialog
                    .setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            isErrorDialogShow = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before the camera is closed, so an open still running on the worker thread whose
        // success arrives later is closed in cameraOpenHandler rather than used.
        isPaused = true;
        if (captureActivityhandler != null) {
            // The capture handler is stopped and cleared before the driver closes; clearing it
            // lets the next successful open create a fresh one.
            captureActivityhandler.quitSynchronously();
            captureActivityhandler = null;
        }

        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // mediaPlayer can be null here if beeping was off or preparation failed.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * 交给相应的Handler处理结果
     *
     * @param result 解析结果
     * @param barcode 返回的截图
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // The beep and vibration come first, whichever way the result is then handled.
        playBeepSoundAndVibrate();
        String resultString = result.getText();
        // The text is stored as the activity result under "result" in every mode, so a caller that
        // finishes here receives it.
        this.setResult(RESULT_OK, new Intent().putExtra("result", resultString));
        if (scanMode == 1) {
            finish();
        } else if (scanMode == 0) {
            mQRCodeResultHandler
                    .handleResult(resultString);
        }

    }

    /**
     * 初始化Camera
     *
     * @param surfaceHolder
     */
    private void initCamera(final SurfaceHolder surfaceHolder) {
        // The camera is opened off the UI thread. Its outcome is posted to cameraOpenHandler, which
        // handles it on the thread that created the activity.
        Thread cameraOpenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread. Both IOException and RuntimeException are logged
                    // and reported as CAMERA_OPEN_FAILED, so any failure leads to the error
                    // dialog.
                    CameraManager.get().openDriver(surfaceHolder);
                    cameraOpenHandler.sendEmptyMessage(CAMERA_OPEN_OK);
                } catch (IOException ioe) {
                    LogUtil.i(getClass(), ioe);
                    cameraOpenHandler.sendEmptyMessage(CAMERA_OPEN_FAILED);
                } catch (RuntimeException e) {
                    LogUtil.i(getClass(), e);
                    cameraOpenHandler.sendEmptyMessage(CAMERA_OPEN_FAILED);
                }
            }

        });

        // Called from onResume when the surface already exists, or from surfaceCreated otherwise;
        // each call starts a new thread.
        cameraOpenThread.start();
    }

    /**
     * These codes only need to differ from each other within cameraOpenHandler.
     */
    private final int CAMERA_OPEN_OK = 4097;
    private final int CAMERA_OPEN_FAILED = 4098;

    private Handler cameraOpenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success creates the capture handler unless the activity has paused since; failure
            // shows the error dialog.
            if (CAMERA_OPEN_OK == msg.what) {
                // Camera已打开，创建负责预览和解码的handler
                if (isPaused) {
                    // Opened after onPause closed the driver; onResume opens it again.
                    CameraManager.get().closeDriver();
                } else if (captureActivityhandler == null) {
                    // Only created when none exists, so a second success in the same resume cycle
                    // does not start another capture handler.
                    captureActivityhandler = new CaptureActivityHandler(
                            ScanActivity.this, decodeFormats, characterSet);
                }
            } else if (CAMERA_OPEN_FAILED == msg.what) {
                // No capture handler is created on failure, so getHandler keeps returning null.
                showErrorDialog();
            }

        }

    };

    /**
     * Size and format changes are ignored; the camera is only opened on creation.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is closed in onPause.
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * May return null while the camera is closed, still opening, or failed.
     */
    public Handler getHandler() {
        return captureActivityhandler;
    }

    public void drawViewfinder() {
        // Viewfinder redraws are skipped once the failure dialog has appeared.
        if (!isErrorDialogShow) {
            viewfinderView.drawViewfinder();
        }

    }

    /**
     * 初始化声音
     */
    private void initBeepSound() {
        // Built at most once per activity, because an existing player is reused on later resumes.
        if (playBeep && mediaPlayer == null) {
            // 在音乐流上播放提示音
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    ResourceUtils.raw(this, "beep"));
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor is closed once the data source is set, before the volume is set
                // and the player is prepared.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // If loading the sound fails, the player is dropped, and playBeepSoundAndVibrate
                // then skips the beep but still vibrates.
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        // Both checks are needed, since a ringing phone can still have no player if preparation
        // failed.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * when the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Without rewinding, the next start() would begin at the end of the finished sound.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void handleUrl(Context context, String result) {
        // A URL result opens in a browser and the scanner closes.
        IntentUtil.openBrowser(this, result);
        finish();
    }

    @Override
    public void handleLogin(Context context, String query) {
        // 登录二维码暂不处理
    }

    @Override
    public void handleText(Context context, String text) {

        // Records activity on the inactivity timer before the screen moves on.
        inactivityTimer.onActivity();
        // 跳转到扫描结果页
        Intent intent = new Intent();
        // QRSacnnerResultActivity reads the text from the "result" extra set below.
        intent.setClass(getApplicationContext(), QRSacnnerResultActivity.class);
        intent.putExtra("result", text);
        intent.putExtra("isURL", false);
        VdsAgent.startActivity(ScanActivity.this, intent);
        // Finishing means that going back from the result screen skips the scanner.
        finish();

    }
}
