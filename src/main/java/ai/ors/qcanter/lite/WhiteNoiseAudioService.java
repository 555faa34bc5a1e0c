/*
 * A started and bound service that builds a looping noise track from a properties file and plays
 * it through MediaPlayer. onStartCommand reads the file name from the "configFile" extra, and
 * regenerateNoise then releases any current player and builds a new one on a worker thread. That
 * thread mixes random noise with up to three 8-bit tracks from SoundTracks. Clients bind through
 * LocalBinder to set volume, play and pause; these calls do nothing while mediaPlayer is null,
 * including the time between regenerateNoise and the end of the build.
 */
package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.support.SoundTracks;
import ai.ors.qcanter.lite.util.WAVWriter;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;

public class WhiteNoiseAudioService extends Service {
    /**
     * Volatile because the build thread assigns it while client calls read it from other threads.
     */
    private volatile MediaPlayer mediaPlayer;

    private String configFileName;

    /**
     * Stored as a 0..1 gain. It starts at 0, so play() is silent until setVolume is called.
     */
    private float volume   = 0.0f;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WhiteNoiseAudioService getService() {
            return WhiteNoiseAudioService.this;
        }
    }

    public void setVolume(int i) {
        // Converts a percentage to a gain, e.g. 50 gives 0.5. The value is not clamped.
        volume = (float) (i / 100.0);
        if(mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public int getVolume() {
        // The inverse of setVolume: 0.5 gives 50.
        return Math.round(volume * 100);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void play() {
        if(mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
        }
    }

    public void pause() {
        // Zeroes the stored gain, so a later play() stays silent until setVolume is called again.
        setVolume(0);
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // If the MediaPlayer exists and is currently playing, pause it
                mediaPlayer.pause();
            }
        }
    }

    /**
     * The old player is released and dropped at once; the new one is assigned only when the
     * background build finishes.
     */
    public void regenerateNoise() {
        if(mediaPlayer != null) {
            // The field is cleared before stop and release, so other threads see null instead of a
            // released player.
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.stop();
            old.release();
        }
        Runnable r = this::buildNoiseTrack;
        Thread thread = new Thread(r);
        thread.start();
    }

    private void buildNoiseTrack() {
        try {
            // read the configuration file
            File inFile = new File(getApplicationContext().getFilesDir(), configFileName);
            // If the file is missing or its properties are empty, no player is built and
            // mediaPlayer stays null.
            if(inFile.exists()) {
                // Create the file input stream
                InputStream inputStream = new FileInputStream(inFile);

                // Create a Properties object to hold the configuration settings
                Properties props = new Properties();

                // Load the properties from the input stream
                props.load(inputStream);
                inputStream.close();

                // Check if the properties were successfully read
                if (!props.isEmpty()) {
                    SoundTracks soundTracks = SoundTracks.load(props);

                    // The "sampling" property is required; if it is missing or not a number,
                    // parseInt throws and the outer catch ends the build.
                    int sampling = Integer.parseInt(props.getProperty("sampling"));
                    // Length starts at 441000 samples and grows to the longest track with volume
                    // above 0; shorter tracks repeat through the modulo index.
                    int length = 441000;
                    if(soundTracks.volume0 > 0)
                        length = Math.max(length, soundTracks.data0.length);
                    if(soundTracks.volume1 > 0)
                        length = Math.max(length, soundTracks.data1.length);
                    if(soundTracks.volume2 > 0)
                        length = Math.max(length, soundTracks.data2.length);
                    if(length < 0)
                        length = sampling * 10;

                    short[] sound = new short[length];
                    Random r = new Random();
                    r.setSeed(System.currentTimeMillis());
                    final int volumeMax = 255;
                    for (int i = 0; i < length; i++) {
                        // Keeps the low 16 bits of a random long and shifts them into the signed
                        // range -32768..32767.
                        short gen = (short) ((r.nextLong() & 0xFFFF) - 32768);
                        int count = 0;
                        if (soundTracks.volume0 > 0) {
                            // Centers the unsigned byte to -128..127 and scales it by volume/255.
                            // For example, byte 200 with volume 128 gives 72*128/255 = 36.
                            short value = (short) ((soundTracks.data0[i % soundTracks.data0.length] & 0xFF) - 128);
                            gen = (short) (gen + (short) ((value * soundTracks.volume0) / volumeMax));
                            count++;
                        }
                        if (soundTracks.volume1 > 0) {
                            short value = (short) ((soundTracks.data1[i % soundTracks.data1.length] & 0xFF) - 128);
                            gen = (short) (gen + (short) ((value * soundTracks.volume1) / volumeMax));
                            count++;
                        }
                        if (soundTracks.volume2 > 0) {
                            short value = (short) ((soundTracks.data2[i % soundTracks.data2.length] & 0xFF) - 128);
                            gen = (short) (gen + (short) ((value * soundTracks.volume2) / volumeMax));
                            count++;
                        }
                        // Averages over the noise plus each active track; noise with two tracks is
                        // divided by 3.
                        sound[i] = (short) (gen / (count + 1));
                    }

                    MediaPlayer player = new MediaPlayer();
                    player.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .build()
                    );
                    // The samples and the sampling rate go to WAVWriter, and its result becomes
                    // the player's data source.
                    player.setDataSource(WAVWriter.write(sound, sampling));
                    player.setLooping(true);
                    // Prepared synchronously on this worker thread. The field is assigned only
                    // afterwards, so clients never see an unprepared player, and playback waits
                    // for a call to play().
                    player.prepare();
                    mediaPlayer = player;
                    System.out.println("service ready");
                }
            }

            }catch (Exception e) {
                System.err.println("139 Error: " + e);
                e.printStackTrace();
            }
        }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();

        // The intent must carry extras with a "configFile" string.
        configFileName  = Objects.requireNonNull(extras).getString("configFile");

        // An empty name skips the build entirely.
        if(configFileName.length() > 0) {
            regenerateNoise();
        }
        // If the system kills the service, it restarts it and redelivers this intent, so the
        // config name is read again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
