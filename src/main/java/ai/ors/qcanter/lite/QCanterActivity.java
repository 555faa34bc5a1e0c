/*
 * Runs a timed full-screen session of random-noise frames, each overlaid with gray pixels taken
 * from a per-drink data file, while a countdown runs and, in full mode, a bound audio service
 * plays the same file. Three background threads share state: ImageProducer fills frameQueue,
 * ImageChanger shows frames and moves the session through state 0 (idle), 1 (playing), 2 and 3
 * (after-play pause), and Clock prints the newest clockQueue value as mm:ss. This code shows the
 * play button only in showStoppedState, which resetCounter posts at the end of onCreate, or in
 * trial mode once the server returns a positive trial count. When the pause ends, a sound and a
 * vibration play, and three seconds later the activity returns to the chooser it came from, or
 * shows the buy dialog when trials are used up.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.ErrorLogger;
import ai.ors.qcanter.lite.support.LicenseUtil;
import ai.ors.qcanter.lite.support.TrialModeManager;
import ai.ors.whitenoise.lite.R;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QCanterActivity extends AppCompatActivity {

    private WhiteNoiseAudioService audioService;
    /**
     * Size in pixels of the generated frames; onCreate sets both to -1 so that the first onPlay
     * derives them from the view.
     */
    private int imageWidth = 128;
    private int imageHeight = 128;
    /**
     * Target length of the shorter frame side; the longer side is scaled from the view's aspect
     * ratio.
     */
    int baseWidth = 100;
    int baseHeight = 100;
    private boolean isWhiteRow;
    /**
     * 0 = no period started, 1 = playing, 2 = playing time over and black frame not yet shown, 3 =
     * waiting out the after-playing time.
     */
    private Integer state = 0;
    private boolean isFullMode, isLiquor,isSparkling;
    private Vibrator vibrator;
    private final Properties config = new Properties();
    /**
     * Wall-clock time in milliseconds at which the current period (playing or after-playing) ends.
     */
    private long playUntil = 0; // timestamp
    /**
     * Time left in a period that was stopped mid-way, used by ImageChanger to resume instead of
     * restarting.
     */
    private long remainingMillis = -1;
    private Boolean running = false;
    private String activityFrom;
    /**
     * Number of plays started in this activity, compared with trialsAvailable in trial mode.
     */
    private int numberOfExecution = 0;
    private final Boolean demoMode = false;
    private int backgroundImageId;
    private static boolean trialMode;
    /**
     * Bytes of the selected data file, used one byte per overlay pixel; stays null if the file
     * could not be read.
     */
    private byte[] embeddingData = null;
    /**
     * Stays 0 until requestTrialCount stores the server's value, so before that reply every
     * trial-mode press takes the buy-dialog branch in onPlay.
     */
    private int trialsAvailable;
    MediaPlayer soundPlayer;

    /**
     * Click handler of the play button; each call flips isPlaying, so presses alternate between
     * starting and stopping a session.
     */
    public void onPlay(View v) {
        ImageView iv = findViewById(R.id.on_off_simple);
        ImageView ivContent = findViewById(R.id.fullscreen_content_simple);
        // The -1 set in onCreate means the size is still unknown; the view is measured here
        // because its real size only exists after layout.
        if (imageWidth < 0 || imageHeight < 0) {
            imageWidth = ivContent.getWidth();
            imageHeight = ivContent.getHeight();
            // Keeps the aspect ratio with the shorter side at 100: a 1080x1920 portrait view gives
            // 100 by 192000/1080 = 177 (integer division), a 1920x1080 landscape view gives 177 by
            // 100.
            if (imageWidth < imageHeight) {
                imageHeight = (baseHeight * imageHeight) / imageWidth;
                imageWidth = baseWidth;
            } else {
                imageWidth = (baseWidth * imageWidth) / imageHeight;
                imageHeight = baseHeight;
            }
        }
        // The producer thread is started once and then runs until producing is cleared; later
        // presses reuse the frames it keeps queuing.
        if (imageProducer == null) {
            imageProducer = new ImageProducer(imageWidth, imageHeight);
            new Thread(imageProducer).start();
        }

        isPlaying = !isPlaying;
        TextView tv = findViewById(R.id.firstSection);

        // Used-up trials: undo the toggle, restore the idle background and offer the purchase
        // dialog instead of playing.
        if (trialMode && numberOfExecution >= trialsAvailable) {
            running = false;
            isPlaying = false;
            ivContent.setBackgroundColor(getColor(android.R.color.black));
            ivContent.setBackgroundResource(backgroundImageId);
            iv.setImageResource(R.drawable.green_play_circle);
            tv.setVisibility(View.GONE);
            try {
                LicenseUtil.triggerBuyAlertDialog(QCanterActivity.this, null);
            } catch (Exception ex) {
                ErrorLogger.logError(QCanterChooseActivity.currentActivity, "(125 trialMode && numberOfExecution > 1): " + ex.getMessage());
            }
        } else if (isPlaying) {
            numberOfExecution++;
            // The black color and background image are removed so the frames set by ImageChanger
            // are the only thing visible.
            ivContent.setBackgroundColor(getColor(android.R.color.transparent));
            ivContent.setBackground(null);
            if (!trialMode) {
                LicenseUtil.checkOnlineTokenValidity(QCanterActivity.this, findViewById(R.id.on_off_simple));
            }
            running = true;
            iv.setImageResource(R.drawable.red_play_circle);
            tv.setVisibility(View.VISIBLE);
            // A new ImageChanger is started on every start press; it takes the remaining time from
            // state and remainingMillis.
            new Thread(new ImageChanger(ivContent)).start();
            if (trialMode) {
                try {
                    TrialModeManager.startTrialMode(QCanterActivity.this);
                } catch (Exception ex) {
                    ErrorLogger.logError(QCanterChooseActivity.currentActivity, "(148 trialMode): " + ex.getMessage());
                }
            }
        } else {
            // Stopping goes through resetCounter, whose running = false ends ImageChanger's loop
            // and whose state = 0 makes the next press start a full period.
            resetCounter();
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends ImageChanger's loop without touching state, so the time saved here lets the next
        // press continue the same period.
        running = false;
        remainingMillis = playUntil - System.currentTimeMillis();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPlayer = MediaPlayer.create(QCanterActivity.this, R.raw.sound);
        // Supplies the play and after-play durations and the audio sampling value; if loading
        // fails, config stays empty and the later parse in resetCounter fails and is logged.
        try (InputStream configStream = new FileInputStream(new File(getApplicationContext().getFilesDir(), "qcanter.properties"))) {
            config.load(configStream);
        } catch (Exception ex) {
            ErrorLogger.logError(this, "(173 onCreate): " + ex.getMessage());
        }
        trialMode = QCanterSplashScreenActivity.canSkipActivation;
        setContentView(R.layout.activity_simplified_video);
        Window window = getWindow();
        LicenseUtil.styleStatusBar(QCanterActivity.this, window, Objects.requireNonNull(getSupportActionBar()));
        ImageView iv = findViewById(R.id.on_off_simple);
        // The button stays hidden and disabled here; showStoppedState shows and enables it once
        // the counter is reset.
        iv.setVisibility(View.INVISIBLE);
        iv.setImageResource(state == 0 ? R.drawable.green_play_circle : R.drawable.red_play_circle);
        iv.setEnabled(false);
        if (!trialMode) {
            LicenseUtil.checkOnlineTokenValidity(QCanterActivity.this, findViewById(R.id.on_off_simple));
        } else {
            // In trial mode the counter is only reset after the server answers with a positive
            // trial count.
            this.fetchTrialCount();
        }
        Bundle b = getIntent().getExtras();
        // The extras are read without a null check, so the starting activity is expected to always
        // pass them.
        activityFrom = b.getString("activityFrom");
        isFullMode = b.getBoolean("isFullMode");
        isWhiteRow = b.getBoolean("isWhiteRow");
        isLiquor = b.getBoolean("isLiquor");
        isSparkling = b.getBoolean("isSparkling");
        backgroundImageId = b.getInt("backgroundImageId");
        ImageView ivContent = findViewById(R.id.fullscreen_content_simple);
        ivContent.setBackgroundColor(getColor(android.R.color.black));
        ivContent.setBackgroundResource(backgroundImageId);
        imageWidth = -1;
        imageHeight = -1;
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Back press stops every worker thread before leaving, so no frames or clock updates keep
        // running for a finished activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true/*enabled by default*/) {
            @Override
            public void handleOnBackPressed() {
                try {
                    running = false;
                    if (isFullMode && serviceBound) {
                        audioService.pause();
                    }
                    // Clearing producing and notifying wakes a producer blocked on the full queue
                    // and the Clock thread waiting for a value, so both exit.
                    synchronized (frameQueue) {
                        producing = false;
                        imageProducer = null;
                        frameQueue.notifyAll();
                    }
                    synchronized (clockQueue) {
                        clockQueue.notifyAll();
                    }
                    // Only the glass and bottle chooser gets the drink flags back so it can
                    // restore its selection; any other source goes to QCanterChooseActivity.
                    Intent intent = new Intent(QCanterActivity.this, activityFrom.equals("QCanterChooseGlassBottleActivity") ? QCanterChooseGlassBottleActivity.class : QCanterChooseActivity.class);
                    ErrorLogger.logInfo("activityFrom: " + activityFrom);
                    if (activityFrom.equals("QCanterChooseGlassBottleActivity")) {
                        intent.putExtra("isWhiteRow", isWhiteRow);
                        intent.putExtra("isLiquor", isLiquor);
                        intent.putExtra("isSparkling", isSparkling);
                    }
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    ErrorLogger.logError(QCanterActivity.this, "(241 handleOnBackPressed): " + ex.getMessage());
                }
            }
        });

        String embeddingFileRed = getApplicationContext().getFilesDir() + File.separator + "embedding_data.bin";
        String embeddingFileWhite = getApplicationContext().getFilesDir() + File.separator + "embedding_data_white.bin";
        String embeddingFileLiquor = getApplicationContext().getFilesDir() + File.separator + "embedding_data_liquor.bin";
        String embeddingFileSparkling = getApplicationContext().getFilesDir() + File.separator + "embedding_data_sparkling.bin";
        // Sparkling takes priority over the other flags; otherwise white, then liquor, and red is
        // the fallback.
        String embeddingFile = embeddingFileSparkling;
        if (!isSparkling) embeddingFile = isWhiteRow ? embeddingFileWhite : (isLiquor?embeddingFileLiquor:embeddingFileRed);
        try {
            InputStream inputStream = new FileInputStream(embeddingFile);
            ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int bytesRead = 0;
            // Reads the whole file in 8 KB chunks into memory, because the producer cycles through
            // it byte by byte on every frame.
            while ((bytesRead = inputStream.read(buff)) != -1) {
                if (bytesRead > 0) byteBuff.write(buff, 0, bytesRead);
            }
            inputStream.close();
            byteBuff.close();
            System.out.println("data file read successfully");
            embeddingData = byteBuff.toByteArray();

        } catch (Exception e) {
            ErrorLogger.logError(QCanterActivity.this, "(274 onCreate): " + e.getMessage());
        }
        // The same data file path is handed to the audio service, so sound and image come from one
        // source.
        startAudioService(this, embeddingFile);
        new Thread(new Clock()).start();
        if (!trialMode) {
            // In trial mode this call waits for the trial count request, which makes it from its
            // own thread.
            this.resetCounter();
        }
    }


    /**
     * Runs the request on a new thread because OkHttp's execute blocks and Android forbids network
     * calls on the main thread.
     */
    public void fetchTrialCount() {
        FragmentActivity activity = QCanterSplashScreenActivity.instance;
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        Runnable r = () -> {
            requestTrialCount(activity, client);
        };
        Thread th = new Thread(r);
        th.start();
    }


    /**
     * Posts the device id as JSON to the URL held in a string resource and reads
     * numberOfTrialAvailable from the reply.
     */
    private void requestTrialCount(FragmentActivity activity, OkHttpClient client) {
        RequestBody body =
                RequestBody.create(
                        "{\"deviceID\": \"" + LicenseUtil.getDeviceId(QCanterSplashScreenActivity.instance) + "\"}",
                        MediaType.parse("application/json"));
        Request request =
                new Request.Builder()
                        .url(activity.getString(R.string.obtainTrialMaxExecution))
                        .method("POST", body)
                        .addHeader("lang", LicenseUtil.getDeviceLanguage())
                        .addHeader("Content-Type", "application/json")
                        .build();
        try {
            Response response = client.newCall(request).execute();
            String responseBody = Objects.requireNonNull(response.body()).string();
            JSONObject conf = new JSONObject(responseBody);
            if (conf.has("numberOfTrialAvailable")) {
                trialsAvailable = conf.getInt("numberOfTrialAvailable");
                // Zero or fewer trials opens the purchase dialog and the play button stays hidden;
                // a reply without the key changes nothing.
                if (trialsAvailable <= 0) {
                    LicenseUtil.triggerBuyAlertDialog(QCanterActivity.this, null);
                } else {
                    // Called from the request thread; resetCounter moves its UI work to the main
                    // thread itself.
                    this.resetCounter();
                }
            }
        } catch (Exception ex) {
            LicenseUtil.handleRequestError(ex, "(308 getMaxExecution)", activity);
        }
    }


    /**
     * Ends any running ImageChanger loop, shows the full playing time and returns to the idle
     * state with the button enabled.
     */
    public void resetCounter() {
        try {
            running = false;
            if (demoMode) playSeconds = 5;
            else
                playSeconds = Integer.parseInt(config.getProperty(isFullMode ? "playing.time.secs" : "glass.playing.time.secs"));
            enqueueClockValue(playSeconds);
            state = 0;
            // Posted with runOnUiThread because this method is also called from the network
            // thread.
            runOnUiThread(() -> showStoppedState());

        } catch (Exception ex) {
            ErrorLogger.logError(this, "(340 resetCounter): " + ex.getMessage());
        }

    }

    private void showStoppedState() {
        ImageView iv = findViewById(R.id.on_off_simple);
        iv.setImageResource(R.drawable.green_play_circle);
        iv.setEnabled(true);
        iv.setVisibility(View.VISIBLE);
        ImageView ivContent = findViewById(R.id.fullscreen_content_simple);
        ivContent.setBackgroundColor(getColor(android.R.color.black));
        ivContent.setBackgroundResource(backgroundImageId);
    }


    /**
     * Countdown values in seconds waiting for the Clock thread; also used as its lock and wait
     * object.
     */
    private final List<Integer> clockQueue = new ArrayList<>();

    /**
     * Appends a value and wakes the Clock thread that waits on this list.
     */
    private void enqueueClockValue(int ttl) {
        synchronized (clockQueue) {
            clockQueue.add(ttl);
            clockQueue.notifyAll();
        }
    }


    /**
     * Finished frames from ImageProducer waiting for ImageChanger; capped near 100 and used as the
     * lock between them.
     */
    final List<Bitmap> frameQueue = new ArrayList<>();


    private boolean isPlaying;

    /**
     * Creates noise frames in the background so that ImageChanger only has to take ready bitmaps.
     */
    class ImageProducer implements Runnable {
        int width, height;

        public ImageProducer(int w, int h) {
            height = h;
            width = w;
        }

        @Override
        public void run() {
            // semi-transparent layer holding the embedding data, drawn over every noise frame
            Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlay.setHasAlpha(true);
            int dataPos = 0;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            while (producing) {
                try {
                    // Back-pressure: at 100 queued frames the producer sleeps until ImageChanger,
                    // at under 50, or the stop code notifies the list.
                    if (frameQueue.size() >= 100) {
                        synchronized (frameQueue) {
                            frameQueue.wait();
                        }
                        continue;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.setHasAlpha(false);
                    // Loops over imageWidth and imageHeight, which hold the same values as width
                    // and height passed to the constructor.
                    for (int widthPos = 0; widthPos < imageWidth; widthPos++) {
                        for (int heightPos = 0; heightPos < imageHeight; heightPos++) {
                            // Each channel is the low byte of a random number below 1000, so all
                            // three stay within 0 to 255.
                            int p = (int) (Math.random() * 1000);
                            int q = (int) (Math.random() * 1000);
                            int r = (int) (Math.random() * 1000);
                            int c = (p & 0xff) << 16 | (q & 0xff) << 8 | r & 0xff;
                            bitmap.setPixel(widthPos, heightPos, c);
                            // Embedding bytes are used one per pixel, wrap to the start at the end
                            // of the data and carry on across frames. A 100x177 frame uses 17700
                            // bytes.
                            // Without a data file the frames show the noise alone.
                            if (embeddingData == null) continue;
                            c = embeddingData[dataPos++] & 0xff;
                            if (dataPos == embeddingData.length) dataPos = 0;
                            // Alpha 0x80 makes the overlay about half-transparent, with the data
                            // byte as gray level: byte 200 (0xC8) gives 0x80C8C8C8.
                            c = 0x80000000 | (c & 0xff) << 16 | (c & 0xff) << 8 | (c & 0xff);
                            overlay.setPixel(widthPos, heightPos, c);
                        }
                    }
                    Canvas canvas = new Canvas(bitmap);
                    // The overlay is drawn onto the noise, so the shown frame mixes both; the
                    // overlay bitmap is reused for every frame.
                    canvas.drawBitmap(overlay, 0, 0, paint);
                    synchronized (frameQueue) {
                        frameQueue.add(bitmap);
                        // Kept so ImageChanger can show the newest frame again when the queue is
                        // empty.
                        lastBitmap = bitmap;
                    }
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ErrorLogger.logError(QCanterActivity.this, "(470 ImageProducer Runnable): " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Guards every audioService call, because the service may not be connected yet or may have
     * gone away.
     */
    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a service in this process that returns its LocalBinder.
            WhiteNoiseAudioService.LocalBinder binder = (WhiteNoiseAudioService.LocalBinder) service;
            audioService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    boolean changerRunning = false, changerDone = false;
    Bitmap lastBitmap;

    /**
     * Drives one session from the play press to its end or to a stop, showing frames and moving
     * the state through 1, 2 and 3.
     */
    class ImageChanger implements Runnable {
        ImageView view;
        public ImageChanger(ImageView v) {
            view = v;
        }
        @Override
        public void run() {
            try {
                changerRunning = true;
                changerDone = false;
                if (isFullMode && serviceBound) {
                    audioService.setVolume(100);
                    audioService.play();
                }
                // State 0 starts a new playing period from the config; any other state continues
                // from the time saved at the last stop.
                if (state == 0) {
                    remainingMillis = 0;
                    if (demoMode) {
                        playUntil = System.currentTimeMillis() + 5000;
                    } else {
                        playUntil = System.currentTimeMillis() +
                                1000 * (isFullMode ? Long.parseLong(config.getProperty("playing.time.secs")) : Long.parseLong(config.getProperty("glass.playing.time.secs")));
                    }
                    state = 1;
                } else {
                    playUntil = System.currentTimeMillis() + remainingMillis;
                }
                while (running) {
                    // Each frame pass sleeps frameDelayMs (50 ms) and then the 25 ms at the loop
                    // end, so frames change about every 75 ms, near 13 per second.
                    if (state == 1) {
                        view.setImageAlpha(0xff);
                        synchronized (frameQueue) {
                            Bitmap bm;
                            if (frameQueue.size() == 0) {
                                bm = lastBitmap;
                            } else {
                                bm = frameQueue.remove(0);
                                // Wakes the producer only when the queue has dropped below 50,
                                // half the cap, so it refills in bursts.
                                if (frameQueue.size() < 50) frameQueue.notifyAll();
                            }
                            view.post(() -> showBitmap(bm));
                        }
                        try {
                            Thread.sleep(frameDelayMs);
                        } catch (Exception ex) {
                            ErrorLogger.logError(QCanterActivity.this, "(525 ImageChanger Runnable): " + ex.getMessage());
                        }
                    } else if (state == 2) {
                        // Pixel value 0 is fully transparent black, and this frame is shown once
                        // before state 3.
                        Bitmap bm = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        for (int widthPos = 0; widthPos < imageWidth; widthPos++) {
                            for (int heightPos = 0; heightPos < imageHeight; heightPos++) {
                                bm.setPixel(widthPos, heightPos, 0);
                            }
                        }
                        view.post(() -> showBlackFrame(bm));
                        state = 3;
                    }
                    long now = System.currentTimeMillis();
                    long delayMillis = playUntil - now;
                    // At the end of playing, the button is locked and the after-playing countdown
                    // starts; at the end of that pause the session closes.
                    if (delayMillis <= 0) {
                        if (state == 1) {
                            ImageButton imgB = findViewById(R.id.on_off_simple);
                            imgB.post(() -> {
                                imgB.setEnabled(false);
                                imgB.setImageResource(R.drawable.red_play_circle);
                            });
                            if (isFullMode && serviceBound) audioService.pause();
                            if (demoMode) {
                                playUntil = System.currentTimeMillis() + 5000;
                                enqueueClockValue(5);
                            } else {
                                playUntil = System.currentTimeMillis() + 1000 * Long.parseLong(config.getProperty("after.playing.time.secs"));
                                enqueueClockValue(Integer.parseInt(config.getProperty("after.playing.time.secs")));
                            }
                            state = 2;
                        } else if (state == 3) {
                            running = false;
                            enqueueClockValue(0);
                            navigateToPreviousView();
                            return;
                        }
                    } else {
                        // Rounds the remaining time up to whole seconds: 4300 ms left gives 1 +
                        // 4300/1000 = 5, shown as 00:05.
                        if (isPlaying) enqueueClockValue(1 + (int) (delayMillis / 1000));
                    }
                    Thread.sleep(25);
                }
                // Only a started period stores its remaining time, so a stop from resetCounter,
                // which has set state 0, saves nothing.
                if (state != 0) remainingMillis = playUntil - System.currentTimeMillis();
                running = false;
                view.setImageAlpha(0);
                if (isFullMode && serviceBound) audioService.pause();
                isPlaying = false;
            } catch (Exception ex) {
                ErrorLogger.logError(QCanterActivity.this, "(586 ImageChanger Runnable): " + ex.getMessage());
            }
        }

        private void showBitmap(Bitmap bm) {
            view.setImageBitmap(bm);
        }

        private void showBlackFrame(Bitmap bm) {
            view.setImageBitmap(bm);
        }

        /**
         * Plays the end sound and a 3 s vibration, then after 3000 ms stops the worker threads and
         * leaves the screen.
         */
        private void  navigateToPreviousView (){
            soundPlayer.setVolume(1f, 1f);
            soundPlayer.start();
            vibrator.vibrate(VibrationEffect.createOneShot(3000, VibrationEffect.DEFAULT_AMPLITUDE));
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                // Cancelling ends the Timer's thread, since this task runs only once.
                timer.cancel();
                soundPlayer.stop();
                synchronized (frameQueue) {
                    producing = false;
                    imageProducer = null;
                    frameQueue.notifyAll();
                }
                synchronized (clockQueue) {
                    clockQueue.notifyAll();
                }
                try {
                    // Trial users who have used every allowed play get the purchase dialog instead
                    // of going back.
                    if (trialMode && numberOfExecution >= trialsAvailable) {
                        LicenseUtil.triggerBuyAlertDialog(QCanterActivity.this, null);
                    } else {
                        Intent intent = new Intent(QCanterActivity.this, activityFrom.equals("QCanterChooseGlassBottleActivity") ? QCanterChooseGlassBottleActivity.class : QCanterChooseActivity.class);
                        if (activityFrom.equals("QCanterChooseGlassBottleActivity")) {
                            intent.putExtra("isWhiteRow", isWhiteRow);
                            intent.putExtra("isLiquor", isLiquor);
                            intent.putExtra("isSparkling", isSparkling);
                        }
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError(QCanterChooseActivity.currentActivity, "(625 navigateToPreviousView) : " + ex.getMessage());
                }
                }
            }, 3000);
        }

    }

    /**
     * Shows the countdown on the firstSection text while producing is set, waking only when a
     * value is queued or the stop code notifies.
     */
    private class Clock implements Runnable {
        @Override
        public void run() {
            while (producing) {
                try {
                    synchronized (clockQueue) {
                        while (clockQueue.size() > 1) clockQueue.remove(0);
                        if (clockQueue.size() > 0) {
                            int ttl = clockQueue.remove(0);
                            TextView tv = findViewById(R.id.firstSection);
                            // When not playing, the full playing time is shown whatever value was
                            // queued.
                            ttl = isPlaying ? ttl : playSeconds;
                            // Formats as zero-padded mm:ss: 125 s gives mm = 2 and ss = 5, shown
                            // as 02:05.
                            int mm = ttl / 60;
                            int ss = ttl % 60;
                            tv.post(() -> {
                                String tot = "" + ss;
                                if (ss < 10) tot = "0" + tot;
                                tot = mm + ":" + tot;
                                if (mm < 10) tot = "0" + tot;
                                tv.setText(tot);
                            });
                        }
                        // Sleeps until enqueueClockValue or the end of producing wakes it. A
                        // producing cleared before this point is seen here, so no wake-up is missed.
                        if (producing) clockQueue.wait();
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError(QCanterActivity.this, "(378 Clock Runnable): " + ex.getMessage());
                }
            }

        }
    }

    /**
     * Pause in milliseconds after each frame in ImageChanger.
     */
    int frameDelayMs = 50;
    /**
     * Full playing time in seconds, set by resetCounter and shown by Clock while not playing.
     */
    int playSeconds = 0;

    /**
     * Cleared by the back press or the end of a session; ImageProducer and Clock both loop while
     * it stays set.
     */
    boolean producing = true;
    /**
     * Null until the first onPlay; set back to null when producing stops.
     */
    ImageProducer imageProducer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPlayer != null) soundPlayer.release();
        // Releases the binding made in startAudioService.
        if (isFullMode && serviceBound) unbindService(serviceConnection);
    }

    /**
     * Only full mode uses audio: it writes a config that puts the data file in slot 0 at volume
     * 100 with two empty slots, then starts the service and binds it.
     */
    private void startAudioService(Context ctx, String embeddingFile) {
        if (isFullMode) {
            try {
                String configFileName = getApplicationContext().getFilesDir() + File.separator + "audio.config.properties";
                Properties audioConfig = new Properties();
                // Properties does not accept null values, so a missing sampling key makes put
                // throw and no service is started; the error is logged.
                audioConfig.put("sampling", config.getProperty("sampling"));
                audioConfig.put("file.0.name", embeddingFile);
                audioConfig.put("file.0.volume", "100");
                audioConfig.put("file.1.name", "");
                audioConfig.put("file.1.volume", "0");
                audioConfig.put("file.2.name", "");
                audioConfig.put("file.2.volume", "0");
                PrintWriter pw = new PrintWriter(new FileOutputStream(configFileName));
                audioConfig.store(pw, null);
                pw.close();
                Intent i = new Intent(ctx, WhiteNoiseAudioService.class);
                i.putExtra("volume", 100);
                // The service is given the file name without a folder, matching the file written
                // to the files directory above.
                i.putExtra("configFile", "audio.config.properties");
                i.putExtra("isSimplifiedMode", true);
                // The service is started as well as bound, so ending the binding in onDestroy does
                // not stop a started service by itself.
                startService(i);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {
                ErrorLogger.logError(QCanterActivity.this, "(411 playAudio): " + ex.getMessage());
            }
        }
    }

}
