/*
 * Shows animated full-screen noise and can drive a bound audio service alongside it. onCreate
 * loads three byte buffers with their weights and, when asked, starts and binds the audio service.
 * Each onPlay tap either starts a NoiseRenderer thread or asks the running one to stop, using two
 * volatile flags shared between the UI thread and the renderer. For each frame the renderer fills
 * random colour pixels, lays grey layers driven by the buffers over them, and posts the result to
 * the UI thread. onStop pauses audio, and onDestroy stops the renderer and releases the binding.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.util.BuffersBundle;
import ai.ors.qcanter.lite.util.CommonClass;
import ai.ors.whitenoise.lite.R;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class VideoActivity extends AppCompatActivity {

    /**
     * Overwritten in onCreate with the base size and recomputed on every onPlay tap, so these
     * starting values are never used for rendering.
     */
    int renderWidth = 256;
    int renderHeight = 256;

    /**
     * Length in pixels of the shorter render side; the longer side is scaled from the view's
     * aspect ratio.
     */
    int baseWidth = 200;
    int baseHeight = 200;

    /**
     * Each buffer pairs with a level, which is the alpha of its layer and skips the layer when 0,
     * and an offset, the read position kept across frames and across play sessions.
     */
    private byte[] noiseA = null;
    private byte[] noiseB = null;
    private byte[] noiseC = null;
    private int levelA = 0;
    private int levelB = 0;
    private int levelC = 0;
    private int offsetA = 0;
    private int offsetB = 0;
    private int offsetC = 0;

    boolean playAudio;
    boolean playing = false;
    /**
     * Volatile because the UI thread writes them and the renderer thread reads them; rendering
     * stays true from the starting tap until the render loop exits.
     */
    volatile boolean rendering = false;
    volatile boolean stopRequested = false;

    /**
     * Stays false until onServiceConnected runs, so a tap before the binding completes renders
     * without starting audio.
     */
    boolean serviceBound = false;
    private WhiteNoiseAudioService audioService;

    private ServiceConnection serviceConnection = new ServiceConnection()  {

        @Override
        public void onBindingDied(ComponentName name) {
            // Marking the binding lost makes the renderer and onStop skip calls on audioService.
            serviceBound = false;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service: cast the IBinder and get the service instance
            WhiteNoiseAudioService.LocalBinder binder = (WhiteNoiseAudioService.LocalBinder) service;
            audioService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.renderWidth = this.baseWidth;
        this.renderHeight = this.baseHeight;

        setContentView(R.layout.activity_video);

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // The launching intent must carry extras; a missing "playAudio" key reads as false.
        this.playAudio = bundle.getBoolean("playAudio");
        if(this.playAudio) {
            Intent service = new Intent(this, WhiteNoiseAudioService.class);
            service.putExtra("volume", 100);
            service.putExtra("configFile", "default.properties");
            // The service is started as well as bound, so unbinding in onDestroy does not by
            // itself end it.
            this.startService(service);
            this.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int darkColor = Color.parseColor(getString(R.color.dark2));
        window.setStatusBarColor(darkColor);
        window.setNavigationBarColor(darkColor);

        ActionBar actionBar = getSupportActionBar();
        // Requires a theme that supplies an action bar, since the result is used without a null
        // check.
        actionBar.setBackgroundDrawable(new ColorDrawable(darkColor));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Each weight becomes the alpha of its layer; a weight of 0 leaves that buffer unread.
        BuffersBundle loadedParams = BuffersBundle.build(MainActivity.props);

        this.noiseA = loadedParams.fileBuffer0;
        this.levelA = loadedParams.weight0;

        this.noiseB = loadedParams.fileBuffer1;
        this.levelB = loadedParams.weight1;

        this.noiseC = loadedParams.fileBuffer2;
        this.levelC = loadedParams.weight2;

        ImageView onOffView = findViewById(R.id.on_off);
        onOffView.setImageResource(R.drawable.onoff_red);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);

                // CLEAR_TOP reuses an existing MainActivity in the task and finishes the
                // activities above it, including this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    public void onPlay(View v) {

        ImageView imageView = findViewById(R.id.fullscreen_content);

        // Scale the render size so the shorter side matches the base size
        renderWidth = imageView.getWidth();
        renderHeight = imageView.getHeight();
        if(renderWidth < renderHeight)
        {
            renderHeight = renderHeight * baseHeight / renderWidth;
            renderWidth = baseWidth;
        }
        else
        {
            renderWidth = renderWidth * baseWidth / renderHeight;
            renderHeight = baseHeight;
        }
        // Each tap toggles playing. A thread starts only when none is rendering, and a stop is
        // only requested while one is. Both flags are set here, before the thread starts, so a
        // quick second tap already sees it rendering.
        playing = !playing;

        final ImageView onOffView = findViewById(R.id.on_off);


        if(playing && !rendering)
        {
            rendering = true;
            stopRequested = false;
            Thread playThread = new Thread(new NoiseRenderer(imageView));
            playThread.start();
            // A stop is cooperative: the thread leaves its loop only after it finishes the current
            // frame and its sleep.
            onOffView.setImageResource(R.drawable.onoff_green);
        } else if(!playing && rendering) {
            onOffView.setImageResource(R.drawable.onoff_red);
            stopRequested = true;

        }

    }

    class NoiseRenderer implements Runnable {

        ImageView imageView;

        public NoiseRenderer(ImageView imageView) {
            this.imageView = imageView;
        }

        public void run() {
            try {

                long nextTime = 0;

                // Audio starts only if the binding is complete when the thread begins.
                if(playAudio && serviceBound) {
                    audioService.setVolume(100);
                    audioService.play();
                }

                // All four bitmaps take the render size as it is when the thread starts; the frame
                // is an opaque base and the three layers carry per-pixel alpha.
                final Bitmap frame = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                frame.setHasAlpha(false);

                final Bitmap layerA = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                layerA.setHasAlpha(true);

                final Bitmap layerB = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                layerB.setHasAlpha(true);

                final Bitmap layerC = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                layerC.setHasAlpha(true);

                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

                while( !stopRequested) {


                    for(int x=0; x<renderWidth; x++)
                        for(int y=0; y<renderHeight; y++) {

                            // Truncating and masking to the low 8 bits gives 0..255. Example:
                            // 0.7312 gives 731, and 731 & 0xff = 219.
                            int r = ((int) (Math.random() * 1000)) & 0xff;
                            int g = ((int) (Math.random() * 1000)) & 0xff;
                            int b = ((int) (Math.random() * 1000)) & 0xff;

                            // Packs the channels as 0xRRGGBB; the alpha byte stays 0 on a bitmap
                            // declared to have no alpha.
                            int noiseFrameRGB = b | (g << 8) | (r << 16);
                            frame.setPixel(x, y, noiseFrameRGB);

                            int c;
                            int a;
                            if (levelA > 0) {
                                // The mask reads the sample as unsigned 0..255, so
                                // byte -1 becomes 255. offsetA persists across frames, so the
                                // stream continues where the last frame stopped and wraps at the
                                // array end. noiseA must be non-empty whenever levelA > 0.
                                a = noiseA[offsetA++] & 0xff;
                                if (offsetA == noiseA.length) {
                                    offsetA = 0;
                                }
                                // The level becomes the alpha byte and the sample fills all three
                                // colour channels, giving grey. Example: levelA 128 and sample 255
                                // give 0x80FFFFFF, a half-opaque white pixel.
                                c = (levelA & 0xff) << 24;
                                c = c | (a << 16) | (a << 8) | a;
                                layerA.setPixel(x, y, c);
                            }

                            if (levelB > 0) {
                                // Same as layer A, with its own buffer and offset.
                                a = noiseB[offsetB++] & 0xff;
                                if (offsetB == noiseB.length) {
                                    offsetB = 0;
                                }

                                c = (levelB & 0xff) << 24;
                                c = c | (a << 16) | (a << 8) | a;
                                layerB.setPixel(x, y, c);
                            }

                            if (levelC > 0) {
                                a = noiseC[offsetC++] & 0xff;
                                if (offsetC == noiseC.length) {
                                    offsetC = 0;
                                }

                                c = (levelC & 0xff) << 24;
                                c = c | (a << 16) | (a << 8) | a;
                                layerC.setPixel(x, y, c);
                            }

                        }

                    // The layers are drawn C, then B, then A, so A ends up on top, each blended by
                    // its alpha over the random frame.
                    Canvas screenCanvas = new Canvas(frame);

                    if (levelC > 0) {
                        screenCanvas.drawBitmap(layerC, 0, 0, p);
                    }

                    if (levelB > 0) {
                      screenCanvas.drawBitmap(layerB, 0, 0, p);
                    }

                    if (levelA > 0) {
                        screenCanvas.drawBitmap(layerA, 0, 0, p);
                    }

                    // setImageBitmap has to run on the UI thread, so the call is posted to the
                    // view.
                    imageView.post(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(frame);
                        }
                    });

                    // Limit the frame rate to roughly one frame every 66 ms
                    Thread.sleep(Math.max(5, nextTime - System.currentTimeMillis()));
                    // nextTime starts at 0, so the first sleep is the 5 ms minimum. After that, a
                    // frame that takes 40 ms to render sleeps 26 ms; one that takes over 61 ms
                    // still sleeps 5 ms.
                    nextTime = System.currentTimeMillis() + 66;

                }

                // Clearing the flag lets the next play tap start a fresh thread.
                rendering = false;

                if(playAudio && serviceBound) {
                    audioService.pause();
                }

            }
            catch( Exception e )
            {
                // Clearing the flag here too lets a later tap start a new renderer after an error,
                // including an interrupted sleep.
                rendering = false;
                CommonClass.saveErrorLog(VideoActivity.this, e);
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Audio is paused once the activity is no longer visible.
        if(playAudio && serviceBound) {
            audioService.pause();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the renderer, which would otherwise run on and keep this activity, and releases the
        // binding made in onCreate.
        stopRequested = true;
        if(playAudio) {
            // Unbinds only under the same playAudio condition that made the binding in onCreate.
            unbindService(serviceConnection);
        }
    }

}
