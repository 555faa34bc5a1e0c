/*
 * Runs a timed full-screen noise session. A background thread fetches a properties configuration
 * and a binary data file, falls back to bundled raw resources or an earlier saved data file, and
 * then enables the start button. onPlay starts an ImageChanger thread that keeps painting random
 * colour noise blended with grey pixels taken in turn from the data bytes. In full mode, a bound
 * WhiteNoiseAudioService plays sound at the same time. The session runs through timed playback,
 * one clearing frame and a wait, then plays a sound, vibrates and opens the splash screen. The
 * shared runThread flag stops the loop, and remainingMillis lets a later start resume the
 * countdown.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.util.CommonClass;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class SimplifiedVideoActivity extends AppCompatActivity {
    private static final int PHASE_0 = 0; // before the white noise starts playing
    private static final int PHASE_1 = 1; // the white noise is playing
    private static final int PHASE_2 = 2; // the white noise has ended, the screen gets cleared
    private static final int PHASE_3 = 3; // waiting for the time after playing to end
    CommonClass commonClass;
    /**
     * Bitmap size in pixels; onCreate sets both to -1 so that the first onPlay computes them from
     * the view size.
     */
    private int width = 128;
    private int height = 128;
    /**
     * Length of the short side of the noise bitmap; the long side is scaled to keep the view's
     * aspect ratio.
     */
    int widthForVideo = 100;
    int heightForVideo = 100;
    /**
     * Whole data file held in memory; filePos walks through it and wraps to 0 at the end, so the
     * bytes repeat frame after frame.
     */
    private byte[] fileBuffer = null;
    private int filePos = 0;
    private boolean isFullMode;
    private boolean playing = false;
    /**
     * Read and written by both the UI thread and the ImageChanger thread; resetCounter puts it
     * back to PHASE_0 so the next start runs the full playing time.
     */
    private Integer playingPhase = PHASE_0;
    private Properties props = new Properties();
    private long endTime = 0;
    /**
     * Milliseconds left in the current phase when the loop stopped; a later start with a phase
     * other than PHASE_0 rebuilds endTime from it.
     */
    private long remainingMillis = -1;
    private Boolean isWhiteRow;
    /**
     * Loop flag for ImageChanger; setting it false from any thread ends the loop after its current
     * pass.
     */
    private Boolean runThread = false;
    private Boolean isDevelopmentMode = false;
    private Vibrator vibrator;
    private WhiteNoiseAudioService whiteNoiseAudioService;

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the drawing loop and saves the time left, so returning and pressing play resumes
        // the countdown instead of restarting it.
        runThread = false;
        remainingMillis = this.endTime - System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simplified_video);
        CommonClass.customizeStatusBar(SimplifiedVideoActivity.this, getWindow(), getSupportActionBar());
        isFullMode = (getIntent().getExtras()).getBoolean("isFullMode");
        isWhiteRow = (getIntent().getExtras().getBoolean("isWhiteRow"));

        // Negative values tell onPlay the bitmap size has not been computed yet; the view has no
        // size this early in onCreate.
        width = -1;
        height = -1;

        ImageView iv = findViewById(R.id.on_off_simple);
        // The button stays hidden and disabled until the loader thread finishes and resetCounter
        // shows it.
        iv.setVisibility(ImageView.INVISIBLE);
        // A new instance starts in PHASE_0, so this branch shows the red icon.
        if (playingPhase == PHASE_0) {
            iv.setImageResource(R.drawable.onoff_red);
        } else {
            iv.setImageResource(R.drawable.onoff_green);
        }
        iv.setEnabled(false);
        vibrator = (Vibrator) SimplifiedVideoActivity.this.getSystemService(Context.VIBRATOR_SERVICE);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                runThread = false;
                System.out.println("handleOnBackPressed");
                // The service is there only once bound, after the download has finished.
                if(isFullMode && serviceBound) {
                    whiteNoiseAudioService.pause();
                }
                // Leaves for ChooseActivity and finishes this activity; the drawing loop ends on
                // its own because runThread is false.
                Intent intent = new Intent(SimplifiedVideoActivity.this, ChooseActivity.class);
                startActivity(intent);
                finish();
            }

        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        final Activity a = this;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                //open connection
                File tempFile = null;
                OutputStream output = null;
                InputStream input = null;
                // One 8 KB buffer is reused by every copy loop in this loader.
                byte[] data = new byte[8192];
                int count = -1;
                // Path of the data file, chosen by isWhiteRow; it is both the download target and
                // the saved copy read on later runs.
                String fileName = getApplicationContext().getFilesDir()
                        + File.separator
                        + (isWhiteRow ? "embedding_data_white.bin" : "embedding_data.bin");
                Boolean err = false;

                try {
                    // The download goes to a temporary name and is renamed only after the copy
                    // loop ends, so a broken download never becomes the config file.
                    tempFile = new File(getApplicationContext().getFilesDir(), "whitenoise.properties.new");
                    output = new FileOutputStream(tempFile);
                    // The config URL comes from a string resource that depends on the mode.
                    String startupUrlSt = SimplifiedVideoActivity.this.isFullMode ?
                            SimplifiedVideoActivity.this.getString(R.string.simplified_interface_config) :
                            SimplifiedVideoActivity.this.getString(R.string.simplified_interface_onlyvideo_config);
                    URL url = new URL(startupUrlSt);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    // input stream to read file - with 8k buffer
                    input = url.openStream();
                    count = -1;
                    while ((count = input.read(data)) != -1) {
                        // writing data to file
                        if (count > 0) {
                            output.write(data, 0, count);
                        }
                    }
                    Thread.sleep(500);
                    // closing streams
                    input.close();
                    output.close();
                    tempFile.renameTo(new File(getApplicationContext().getFilesDir(), "whitenoise.simplified.properties"));
System.out.println("configuration file downloaded successfully - isFullMode: "+SimplifiedVideoActivity.this.isFullMode);
                } catch (Exception e) {
                    System.out.println("162 Error: " + e);
                    // If the config download fails, the config file is overwritten with the
                    // bundled defaults for the current mode, and err skips the data download. The
                    // data file saved by an earlier run, or the bundled one, is then used.
                    File configFile = new File(getApplicationContext().getFilesDir(), "whitenoise.simplified.properties");
                    InputStream is = null;
                    try {
                        // get configuration file from resources
                        is =
                                isFullMode ?
                                        getApplicationContext().getResources().openRawResource(R.raw.default_properties) :
                                        getApplicationContext().getResources().openRawResource(R.raw.default_onlyvideo_properties);
                        Properties propertyDefault = new Properties();
                        propertyDefault.load(is);
                        OutputStream configOut = new FileOutputStream(configFile);
                        propertyDefault.store(configOut, null);
                        configOut.close();
System.out.println("configuration file successfully got from resources");
                    } catch (Exception e1) {
System.out.println("181 Error: " + e1);
                        e1.printStackTrace();
                    }
                    err = true;
                    e.printStackTrace();
                } finally {
                    // Always runs, so props is loaded from whichever config file now exists: the
                    // downloaded one or the bundled defaults.
                    try (InputStream configIn = new FileInputStream(new File(getApplicationContext().getFilesDir(), "whitenoise.simplified.properties"))) {
                        SimplifiedVideoActivity.this.props.load(configIn);
                        if(!err) {
                            // The data file location comes from the file.url property of the
                            // config just loaded.
                            String propStr = SimplifiedVideoActivity.this.props.getProperty("file.url");
                            URL url = new URL(propStr);
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.connect();
                            // input stream to read file - with 8k buffer
                            output = new FileOutputStream(fileName);
                            input = url.openStream();
                            count = -1;
                            while ((count = input.read(data)) != -1) {
                                // writing data to file
                                if (count > 0) {
                                    output.write(data, 0, count);
                                }
                            }
                            Thread.sleep(500);
                            // closing streams
                            input.close();
                            output.close();
                            System.out.println("data file downloaded successfully");
                        }
                    } catch (final Exception e) {
                        System.out.println("226 Error: " + e);
                        e.printStackTrace();
                    } finally {
                        try {
                            // Reads the data file from storage whether it was just downloaded or
                            // saved earlier; if the file cannot be read, the catch uses the
                            // bundled resource instead.
                            InputStream in = new FileInputStream(fileName);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Read bytes from the input stream and store them in the buffer
                            int bytesRead = -1;
                            while ((bytesRead = in.read(data)) != -1) {
                                if (bytesRead > 0)
                                    bos.write(data, 0, bytesRead);
                            }
                            // Close the streams
                            in.close();
                            bos.close();
                            System.out.println("data file read successfully");
                            fileBuffer = bos.toByteArray();
                            filePos = 0;
                        } catch (final Exception e2) {
                            System.out.println("253 Error: " + e2);
                            e2.printStackTrace();
                            // get data file from resources
                            try {
                                InputStream in = isWhiteRow ?
                                        getApplicationContext().getResources().openRawResource(R.raw.embedding_data_white) :
                                        getApplicationContext().getResources().openRawResource(R.raw.embedding_data);
                                // The bundled data is written to fileName as well as into memory,
                                // so later runs whose download fails can read it from storage.
                                FileOutputStream fos = new FileOutputStream(fileName);
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // Read bytes from the input stream and store them in the buffer
                                int bytesRead = -1;
                                while ((bytesRead = in.read(data)) != -1) {
                                    if (bytesRead > 0) {
                                        bos.write(data, 0, bytesRead);
                                        fos.write(data, 0, bytesRead);
                                    }
                                }
                                // Close the streams
                                in.close();
                                bos.close();
                                fos.close();
                                System.out.println("resource data file read successfully");
                                fileBuffer = bos.toByteArray();
                                filePos = 0;
                            } catch (Exception e11) {
                                System.out.println("278 Error: " + e11);
                                e11.printStackTrace();
                            }
                        }
                        // Posted to the UI thread only after the data is in memory. playAudio
                        // starts the service binding, and resetCounter shows the timer and enables
                        // the button.
                        iv.post(new Runnable() {
                            @Override
                            public void run() {
                                playAudio(a);
                                resetCounter();
                            }
                        });
                    }
                }
            }
        };
        new Thread(run).start();
    }

    /**
     * Stops any running loop, shows the full playing time, and returns to PHASE_0 with an enabled
     * red button. It is used both when loading ends and when onPlay is pressed during playback.
     */
    public void resetCounter() {
        runThread = false;
        if(isDevelopmentMode) {
            // Development mode uses fixed 5-second phases instead of the configured times.
            setTTL(5);
        } else {
            setTTL(Integer.parseInt(props.getProperty("playing.time.secs")));
        }

        playingPhase = PHASE_0;
        ImageView iv = findViewById(R.id.on_off_simple);
        iv.setImageResource(R.drawable.onoff_red);
        iv.setEnabled(true);
        iv.setVisibility(ImageView.VISIBLE);
    }

    /**
     * Shows ttl seconds as zero-padded mm:ss. For example, ttl 125 gives mm 2 and ss 5, so "5"
     * becomes "05", then "2:05", then "02:05". From 600 seconds on, the minutes have two digits
     * and get no padding.
     */
    private void setTTL(int ttl) {
        Runnable runTTL = new Runnable() {
            @Override
            public void run() {
                int mm = ttl / 60;
                int ss = ttl % 60;
                String tot = "" + ss;
                if (ss < 10) {
                    tot = "0" + tot;
                }
                tot = mm + ":" + tot;
                if (mm < 10) {
                    tot = "0" + tot;
                }
                TextView tv = findViewById(R.id.timer_simple);
                tv.setText(tot);
            }
        };
        // Views may only be touched on the UI thread, and the countdown runs on ImageChanger's.
        runOnUiThread(runTTL);
    }

    /**
     * Toggles playback. On the first call it sizes the bitmap; when stopped it starts a new
     * ImageChanger thread; when running it stops the loop through resetCounter.
     */
    public void onPlay(View view) {
        ImageView iv = findViewById(R.id.on_off_simple);
        if (this.width < 0 || this.height < 0) {
            // screen dimensions
            ImageView fullscreenContent = findViewById(R.id.fullscreen_content_simple);
            width = fullscreenContent.getWidth();
            height = fullscreenContent.getHeight();
            // image dimensions
            if (width < height) {
                height = heightForVideo * height / width;
                width = widthForVideo;
            } else {
                width = widthForVideo * width / height;
                height = heightForVideo;
            }
        }
        if (!playing) {
            runThread = true;
            ImageView fullscreenContent = findViewById(R.id.fullscreen_content_simple);
            fullscreenContent.setBackgroundColor(SimplifiedVideoActivity.this.getColor(android.R.color.black));
            iv.setImageResource(R.drawable.onoff_green);
            // A fresh thread is made on each start, and it ends when runThread goes false.
            Thread t = new Thread(new ImageChanger(fullscreenContent));
            t.start();
        } else {
            resetCounter();
        }

        // ImageChanger also sets this to false when its loop ends, so an expired or stopped
        // session starts again on the next press.
        playing = !playing;
    }

    /**
     * Set by the connection callbacks on the main thread and read by the back handler and the
     * ImageChanger thread; service calls are skipped while it is false.
     */
    boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            WhiteNoiseAudioService.LocalBinder binder = (WhiteNoiseAudioService.LocalBinder) iBinder;
            // Keeps the service instance so this activity can call play, pause and setVolume on it
            // directly.
            whiteNoiseAudioService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in playAudio.
        if (serviceBound) unbindService(serviceConnection);
    }

    boolean threadStarted = false;
    boolean stopThread = false;

    /**
     * Only full mode has audio. The service is started and then bound: the start gives it the
     * config file name and flags, and the binding hands back the instance through
     * serviceConnection.
     */
    private void playAudio(Context context) {
        if(isFullMode) {
            try {
                Intent intent = new Intent(context, WhiteNoiseAudioService.class);
                intent.putExtra("volume", 100);
                intent.putExtra("configFile", "whitenoise.simplified.properties");
                intent.putExtra("isSimplifiedMode", true);
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch(Exception e) {
                System.out.println("385 Error: "+e);
            }
        }
    }

    /**
     * Drawing and timing loop run on its own thread; it reads the shared phase, endTime and props
     * fields and posts each finished frame to the view.
     */
    class ImageChanger implements Runnable {
        ImageView iv;
        /**
         * Created when onPlay builds the runner, and used only for the end-of-session alert.
         */
        MediaPlayer mp = MediaPlayer.create(SimplifiedVideoActivity.this, R.raw.sound);

        public ImageChanger(ImageView iv) {
            this.iv = iv;
        }

        public void run() {
            try {
                threadStarted = true;
                stopThread = false;
                // Audio starts only if the binding has already connected by the time playback
                // begins.
                if(isFullMode && serviceBound) {
                    whiteNoiseAudioService.setVolume(100);
                    whiteNoiseAudioService.play();
                }
                // Two bitmaps of the size computed in onPlay: an opaque noise layer and a
                // half-transparent grey layer built from the data bytes.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.setHasAlpha(false);
                Bitmap bmpAlpha = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmpAlpha.setHasAlpha(true);
                int red, green, blue;
                int value;
                int dataValue;
                int pixel;
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // PHASE_0 means a fresh start with the full playing time; any other phase resumes
                // using the time saved when the loop last stopped.
                if (SimplifiedVideoActivity.this.playingPhase == PHASE_0) {
                    SimplifiedVideoActivity.this.remainingMillis = 0;
                    if(isDevelopmentMode) {
                        endTime = System.currentTimeMillis() + 1000 * 5;
                    } else {
                        endTime = System.currentTimeMillis() + 1000 * Long.parseLong(props.getProperty("playing.time.secs"));
                    }
                    SimplifiedVideoActivity.this.playingPhase = PHASE_1;
                } else {
                    SimplifiedVideoActivity.this.endTime = System.currentTimeMillis() + SimplifiedVideoActivity.this.remainingMillis;
                }
                while (SimplifiedVideoActivity.this.runThread) {
                    if (SimplifiedVideoActivity.this.playingPhase == PHASE_1) {
                        // One pass fills every pixel, so each frame uses width*height data bytes.
                        // For example, 100x177 uses 17700 bytes.
                        for (int i = 0; i < width; i++) {
                            for (int j = 0; j < height; j++) {
                                // Values from 0 to 999 are reduced to their low byte, giving
                                // channel values from 0 to 255.
                                red = (int) (1000 * Math.random());
                                green = (int) (1000 * Math.random());
                                blue = (int) (1000 * Math.random());
                                pixel = ((red & 0x000000FF) << 16) + ((green & 0x000000FF) << 8) + (blue & 0x000000FF);
                                bmp.setPixel(i, j, pixel);
                                // An empty or null buffer throws here; the outer catch prints the
                                // error and the thread ends.
                                dataValue = fileBuffer[filePos++] & 0x000000FF;
                                if (filePos == fileBuffer.length) {
                                    filePos = 0;
                                }
                                value = ((0x80000000) | dataValue);
                                // The alpha byte of value is kept, so each grey pixel is half
                                // transparent with equal R, G and B. For example, dataValue 0x40
                                // gives 0x80404040.
                                value = (value & 0xFF000000) | ((dataValue & 0xFF) << 16) | ((dataValue & 0xFF) << 8) | (dataValue & 0xFF);
                                bmpAlpha.setPixel(i, j, value);
                            }
                        }

                        // Draws the grey layer over the noise with bitmap filtering, so each shown
                        // pixel blends the data value about evenly with the random colour.
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawBitmap(bmpAlpha, 0, 0, paint);

                        iv.post(new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageBitmap(bmp);
                            }
                        });
                    } else if (SimplifiedVideoActivity.this.playingPhase
                            == PHASE_2) {
                        // PHASE_2 clears the bitmap to all-zero pixels once, shows it, and moves
                        // straight to PHASE_3 in the same pass.
                        for (int i = 0; i < width; i++) {
                            for (int j = 0; j < height; j++) {
                                bmp.setPixel(i, j, 0);
                            }
                        }

                        iv.post(new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageBitmap(bmp);
                            }
                        });
                        SimplifiedVideoActivity.this.playingPhase = PHASE_3;
                    }
                    long now = System.currentTimeMillis();
                    // Time left in the current phase; the check below handles expiry, and
                    // otherwise the timer display is updated.
                    long delayMillis = SimplifiedVideoActivity.this.endTime - now;
                    if (delayMillis <= 0) {
                        // compute time to next petitions
                        if (SimplifiedVideoActivity.this.playingPhase == PHASE_1) {
                            // blocking button to click
                            ImageButton imageButton = findViewById(R.id.on_off_simple);
                            // View changes are posted because this code runs on the ImageChanger
                            // thread.
                            imageButton.post(() -> {
                                imageButton.setEnabled(false);
                                imageButton.setImageResource(R.drawable.onoff_red);
                            });

                            if(isFullMode && serviceBound) {
                                whiteNoiseAudioService.pause();
                            }
                            if(isDevelopmentMode) {
                                SimplifiedVideoActivity.this.endTime = System.currentTimeMillis() + 1000 * 5;
                                setTTL(5);
                            } else {
                                SimplifiedVideoActivity.this.endTime = System.currentTimeMillis()
                                        + 1000 * Long.parseLong(SimplifiedVideoActivity.this.props.getProperty("after.playing.time.secs"));
                                setTTL(Integer.parseInt(SimplifiedVideoActivity.this.props.getProperty("after.playing.time.secs")));
                            }
                            SimplifiedVideoActivity.this.playingPhase = PHASE_2;
                        } else if (playingPhase == PHASE_3) {
                            SimplifiedVideoActivity.this.runThread = false;
                            TextView tv = findViewById(R.id.timer_simple);
                            tv.post(() -> tv.setText("00:00"));
                            navigateToMainView();
                        }
                    } else {
                        // Rounds the seconds up for display. For example, 4200 ms left gives
                        // 4200/1000 + 1 = 5, shown as 00:05.
                        SimplifiedVideoActivity.this.setTTL((int) (delayMillis / 1000 + 1));
                    }

                    // Pauses about 25 ms between passes on top of the time spent drawing.
                    Thread.sleep(25);
                }
                // Saves the time left for a later resume; resetCounter has already set PHASE_0
                // when the user stopped the session, so nothing is saved then.
                if (SimplifiedVideoActivity.this.playingPhase != PHASE_0) {
                    SimplifiedVideoActivity.this.remainingMillis = SimplifiedVideoActivity.this.endTime - System.currentTimeMillis();
                }
                SimplifiedVideoActivity.this.runThread = false;
                // Audio pauses whenever the loop ends, whether from stop, back, onStop or expiry.
                if(isFullMode && serviceBound) {
                    whiteNoiseAudioService.pause();
                }
                // Lets the next onPlay start a new thread.
                playing = false;
            } catch(Exception e) {
                System.out.println("489 Error: "+e);
                e.printStackTrace();
            }
        }

        /**
         * Plays the bundled sound and vibrates for 3 seconds. A timer then stops the sound after
         * the same 3 seconds, opens SplashScreenActivity and finishes this activity.
         */
        private void navigateToMainView() {
            mp.setVolume(1, 1);
            mp.start();
            vibrator.vibrate(VibrationEffect.createOneShot(3000, VibrationEffect.DEFAULT_AMPLITUDE));
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the timer's thread after this single run.
                    timer.cancel();
                    mp.stop();
                    Intent intent = new Intent(SimplifiedVideoActivity.this, SplashScreenActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 3000);

        }
    }
}
