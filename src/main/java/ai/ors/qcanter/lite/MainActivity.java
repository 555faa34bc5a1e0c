package ai.ors.qcanter.lite;

import ai.ors.qcanter.lite.util.CommonClass;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Properties;

public class MainActivity extends AppCompatActivity {

    public static Properties props = new Properties(); // Properties to hold our configurations
    private WhiteNoiseAudioService service; // Our audio mixer and playback service
    private int volume = 0; // Volume holder (out of 100%)
    boolean serviceBound = false; // Flag to hold the state of the service Bound state
    private int deleteFileIndex = -1; // The index of the file to be deleted

    // Connect to the service using the connection and get the service object
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName componentName) {
            serviceBound = false;
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // We've bound to WhiteNoiseAudioService, cast the IBinder and get the service instance
            WhiteNoiseAudioService.LocalBinder binder = (WhiteNoiseAudioService.LocalBinder) iBinder;
            service = binder.getService();
            serviceBound = true;
            SeekBar volSlider = findViewById(R.id.volume); // Seekbar for volume
            volSlider.setProgress(service.getVolume());
            findViewById(R.id.volume).setEnabled(service.isPlaying());
            SwitchMaterial enableAudio = findViewById(R.id.enable_audio); // The switch to enable the mixed audio
            enableAudio.setChecked(service.isPlaying());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // Dialog listener to handle deleting local (downloaded) files
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // deleteFileIndex stays -1 if the dialog was opened from an unexpected view.
                    // In that case no branch runs and only a save happens.
                    if (deleteFileIndex == 0) {
                        props.setProperty("file.0.url", "");
                        props.setProperty("file.0.volume", "0");
                        // The local file path is read before the name key is cleared, so the right
                        // file is removed.
                        File fd = new File(props.getProperty("file.0.name"));
                        fd.delete();
                        props.setProperty("file.0.name", "");
                    } else if (deleteFileIndex == 1) {
                        props.setProperty("file.1.url", "");
                        props.setProperty("file.1.volume", "0");
                        File fd = new File(props.getProperty("file.1.name"));
                        fd.delete();
                        props.setProperty("file.1.name", "");
                    } else if (deleteFileIndex == 2) {
                        props.setProperty("file.2.url", "");
                        props.setProperty("file.2.volume", "0");
                        File fd = new File(props.getProperty("file.2.name"));
                        fd.delete();
                        props.setProperty("file.2.name", "");
                    }
                    saveProps(); // Save the properties (automatically calls the updateGUIFromProperties method)
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // main application entry point
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set dimmed action bar color
        {
            // Change the status bar to a dimmed color
            Window window = getWindow();
            // Drawing the system bar backgrounds, with the translucent flag cleared, is what lets
            // the status and navigation bar colors below take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The color resource is read as a string and parsed, so it has to be in a format
            // Color.parseColor accepts.
            final int dark2 = Color.parseColor(getString(R.color.dark2));
            window.setStatusBarColor(dark2);
            window.setNavigationBarColor(dark2);


            // Change the action bar to a dimmed color
            ActionBar actionBar = getSupportActionBar();
            ColorDrawable colorDrawable = new ColorDrawable(dark2);
            actionBar.setBackgroundDrawable(colorDrawable);
        }

        // Load previously saved properties
        try {
            File inFile = new File(getApplicationContext().getFilesDir(), "default.properties"); // Internal file only readable by this application
            FileInputStream fis = new FileInputStream(inFile);
            props.load(fis);
            fis.close();

        } catch (Exception e) {
            CommonClass.saveErrorLog(MainActivity.this, e);
            // Set up defaults
            props = new Properties();
            props.setProperty("file.0.url", "");
            props.setProperty("file.0.name", "");
            props.setProperty("file.0.volume", "0");

            props.setProperty("file.1.url", "");
            props.setProperty("file.1.name", "");
            props.setProperty("file.1.volume", "0");

            props.setProperty("file.2.url", "");
            props.setProperty("file.2.name", "");
            props.setProperty("file.2.volume", "0");

            props.setProperty("sampling", "44100");
            saveProps();
        }
        // This callback is invoked when the back button is pressed: stop the audio and show the configuration again
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {

                if(serviceBound)
                    service.pause();

                SwitchMaterial enableAudio = findViewById(R.id.enable_audio); // The switch to enable the mixed audio
                enableAudio.setChecked(false);
                findViewById(R.id.volume_label).setEnabled(false); // Label for the volume slider

                // Show the configuration section
                findViewById(R.id.config_section).setVisibility(View.VISIBLE);
            }
        };
        getOnBackPressedDispatcher().addCallback(MainActivity.this, callback);

        {
            // Start and bind the audio service, then set up the listener for the volume slider
            Intent intent = new Intent(this, WhiteNoiseAudioService.class);
            intent.putExtra("configFile", "default.properties");
            // Starting the service as well as binding it keeps it running after this activity
            // unbinds.
            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);

            SeekBar volSlider = findViewById(R.id.volume); // Seekbar for volume
            volSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    // The volume is kept even while unbound, so onEnableAudioClicked can apply it
                    // when playback starts.
                    volume = i; // Change the volume
                    if (serviceBound) {
                        service.setVolume(volume);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }

        {
            // Setup transparency sliders
            SeekBar seekBar = findViewById(R.id.transparency_0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    // Each slider movement is saved at once, which also makes a bound service
                    // reload its files.
                    props.setProperty("file.0.volume", "" + i);
                    saveProps();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            seekBar = findViewById(R.id.transparency_1);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    props.setProperty("file.1.volume", "" + i);
                    saveProps();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            seekBar = findViewById(R.id.transparency_2);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    props.setProperty("file.2.volume", "" + i);
                    saveProps();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Updating properties when a spinnner is changed
        {
            final Spinner samplingSpinner = findViewById(R.id.audio_sampling_rate);
            samplingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the spinner's display text as the sampling value.
                    // updateGUIFromProperties recognises only "44100" and "9600".
                    props.setProperty("sampling", samplingSpinner.getSelectedItem().toString());
                    saveProps();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        {
            // Disable some buttons UI
            findViewById(R.id.volume_label).setEnabled(false); // Label for the volume slider
            findViewById(R.id.volume).setEnabled(false); // Seekbar for volume
        }

        // update the UI from the properties file
        updateGUIFromProperties();
    }


    /**
     * Expects every file.N.url, file.N.volume and sampling key to be present. The defaults in
     * onCreate create them all; a missing key makes parseInt or length() throw.
     */
    private void updateGUIFromProperties() {
        {
            // Set values to progress bars
            ((ProgressBar) findViewById(R.id.transparency_0)).setProgress(Integer.parseInt(props.getProperty("file.0.volume")));
            ((ProgressBar) findViewById(R.id.transparency_1)).setProgress(Integer.parseInt(props.getProperty("file.1.volume")));
            ((ProgressBar) findViewById(R.id.transparency_2)).setProgress(Integer.parseInt(props.getProperty("file.2.volume")));
        }

        {
            // Set the text for the three file urls
            ((TextInputEditText) findViewById(R.id.file_name_0)).setText(props.getProperty("file.0.url"));
            ((TextInputEditText) findViewById(R.id.file_name_1)).setText(props.getProperty("file.1.url"));
            ((TextInputEditText) findViewById(R.id.file_name_2)).setText(props.getProperty("file.2.url"));
        }

        {
            // Manage the visibility of UI elements
            boolean file0Loaded = props.getProperty("file.0.url").length() > 0;
            findViewById(R.id.download_button_0).setVisibility(file0Loaded ? View.GONE : View.VISIBLE);
            findViewById(R.id.fileLayout_0).setVisibility(file0Loaded ? View.VISIBLE : View.GONE);
            findViewById(R.id.file_name_0).setEnabled(!file0Loaded);

            boolean file1Loaded = props.getProperty("file.1.url").length() > 0;
            findViewById(R.id.download_button_1).setVisibility(file1Loaded ? View.GONE : View.VISIBLE);
            findViewById(R.id.fileLayout_1).setVisibility(file1Loaded ? View.VISIBLE : View.GONE);
            findViewById(R.id.file_name_1).setEnabled(!file1Loaded);

            boolean file2Loaded = props.getProperty("file.2.url").length() > 0;
            findViewById(R.id.download_button_2).setVisibility(file2Loaded ? View.GONE : View.VISIBLE);
            findViewById(R.id.fileLayout_2).setVisibility(file2Loaded ? View.VISIBLE : View.GONE);
            findViewById(R.id.file_name_2).setEnabled(!file2Loaded);

            // Buttons enabled ?
            findViewById(R.id.enable_audio).setEnabled(file0Loaded || file1Loaded || file2Loaded);
            findViewById(R.id.enable_audio_video).setEnabled(file0Loaded || file1Loaded || file2Loaded);
            findViewById(R.id.enable_video).setEnabled(file0Loaded || file1Loaded || file2Loaded);
        }

        {
            // Only "44100" and "9600" map to spinner positions 0 and 1. Any other stored value
            // leaves the spinner where it was.
            if (props.getProperty("sampling").equals("44100")) {
                ((Spinner) findViewById(R.id.audio_sampling_rate)).setSelection(0);
            } else {
                if (props.getProperty("sampling").equals("9600")) {
                    ((Spinner) findViewById(R.id.audio_sampling_rate)).setSelection(1);
                }
            }

        }
    }

    public void onMoveUp(View v) {
        // Action for handling the move up button click action
        if (v.getId() == R.id.move_up_2) {
            // Swap with upper file
            String tmpFile = props.getProperty("file.1.url");
            String tmpVolume = props.getProperty("file.1.volume");
            String tmpName = props.getProperty("file.1.name");
            props.setProperty("file.1.url", props.getProperty("file.2.url"));
            props.setProperty("file.1.volume", props.getProperty("file.2.volume"));
            props.setProperty("file.1.name", props.getProperty("file.2.name"));

            props.setProperty("file.2.url", tmpFile);
            props.setProperty("file.2.volume", tmpVolume);
            props.setProperty("file.2.name", tmpName);

        } else if (v.getId() == R.id.move_up_1) {
            // Swap with upper file
            String tmpFile = props.getProperty("file.0.url");
            String tmpVolume = props.getProperty("file.0.volume");
            String tmpName = props.getProperty("file.0.name");
            props.setProperty("file.0.url", props.getProperty("file.1.url"));
            props.setProperty("file.0.volume", props.getProperty("file.1.volume"));
            props.setProperty("file.0.name", props.getProperty("file.1.name"));

            props.setProperty("file.1.url", tmpFile);
            props.setProperty("file.1.volume", tmpVolume);
            props.setProperty("file.1.name", tmpName);
        }

        // Save the change
        saveProps();
    }

    public void onMoveDown(View v) {
        // Action for handling the move down button click action
        if (v.getId() == R.id.move_down_0) {
            // Swap with lower file
            String tmpFile = props.getProperty("file.0.url");
            String tmpVolume = props.getProperty("file.0.volume");
            String tmpName = props.getProperty("file.0.name");
            props.setProperty("file.0.url", props.getProperty("file.1.url"));
            props.setProperty("file.0.volume", props.getProperty("file.1.volume"));
            props.setProperty("file.0.name", props.getProperty("file.1.name"));

            props.setProperty("file.1.url", tmpFile);
            props.setProperty("file.1.volume", tmpVolume);
            props.setProperty("file.1.name", tmpName);

        } else if (v.getId() == R.id.move_down_1) {
            // Swap with lower file
            String tmpFile = props.getProperty("file.1.url");
            String tmpVolume = props.getProperty("file.1.volume");
            String tmpName = props.getProperty("file.1.name");
            props.setProperty("file.1.url", props.getProperty("file.2.url"));
            props.setProperty("file.1.volume", props.getProperty("file.2.volume"));
            props.setProperty("file.1.name", props.getProperty("file.2.name"));

            props.setProperty("file.2.url", tmpFile);
            props.setProperty("file.2.volume", tmpVolume);
            props.setProperty("file.2.name", tmpName);
        }

        // Save changes
        saveProps();
    }

    private void saveProps() {
        // Save properties to properties file

        try {
            File outFile = new File(getApplicationContext().getFilesDir(), "default.properties"); // Internal file only readable by this application
            FileOutputStream fos = new FileOutputStream(outFile);
            props.store(fos, null);
            fos.close();
            // Each save redraws the whole UI from props. Setting the sliders and the spinner here
            // can fire their listeners when the value changes, and those listeners write the value
            // they were just given back into props and save again.
            updateGUIFromProperties(); // Update the visibility and contents of UI elements based on properties

            // When the service is bound, it reloads the mix after every saved change, including
            // slider moves, reorders and deletions.
            if (serviceBound)
                service.regenerateNoise(); // Reload files to mix

        } catch (Exception e) {
            CommonClass.saveErrorLog(MainActivity.this, e);
            e.printStackTrace();
        }
    }

    public void onDeleteFileClicked(View v) {
        // Confirm whether to delete local file or not
        if (v.getId() == R.id.delete_file_0) {
            deleteFileIndex = 0;

        } else if (v.getId() == R.id.delete_file_1) {
            deleteFileIndex = 1;

        } else if (v.getId() == R.id.delete_file_2) {
            deleteFileIndex = 2;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
        builder.setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * This and the three helpers below post to the view's queue so they can be called from the
     * download thread.
     */
    public void setProgressValue(final ProgressBar pb, final int progress) {
        // sets the progress of a progress bar
        pb.post(new Runnable() {
            public void run() {
                pb.setProgress(progress);
            }
        });
    }

    public void setToast(final View view, final Activity activity, final String text) {
        // shows a toast message
        view.post(new Runnable() {
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setEnabled(final View view, final boolean enabled) {
        // Disable or enable a view
        view.post(new Runnable() {
            public void run() {
                view.setEnabled(enabled);
            }
        });
    }


    public void setVisible(final View view, final boolean enabled) {
        // Show or hide (visible/gone) a view
        view.post(new Runnable() {
            public void run() {
                view.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void onDownload(View v) {
        // Download a file from a URL and than show the user the progress of the download
        ProgressBar pb = findViewById(R.id.download_in_progress_0);
        ImageButton downloadButton = findViewById(R.id.download_button_0);
        String urlText = ((TextView) findViewById(R.id.file_name_0)).getText().toString();
        int fileNum = 0;
        if (v.getId() == R.id.download_button_1) {
            fileNum = 1;
            pb = findViewById(R.id.download_in_progress_1);
            downloadButton = findViewById(R.id.download_button_1);
            urlText = ((TextView) findViewById(R.id.file_name_1)).getText().toString();

        } else {
            if (v.getId() == R.id.download_button_2) {
                fileNum = 2;
                pb = findViewById(R.id.download_in_progress_2);
                downloadButton = findViewById(R.id.download_button_2);
                urlText = ((TextView) findViewById(R.id.file_name_2)).getText().toString();
            }
        }

        // Check to see if the entered URL is correct or not
        if ((urlText.trim().length() == 0) || (!urlText.trim().toLowerCase().startsWith("https://"))) {
            setToast(v, MainActivity.this, getString(R.string.invalid_url));
            return;
        }

        try {
            // This will throw an exception if the URL is not a valid URL
            URL url = new URL(urlText);
        } catch (Exception e) {
            CommonClass.saveErrorLog(MainActivity.this, e);
            setToast(v, MainActivity.this, getString(R.string.invalid_url));
            return;
        }

        setToast(v, MainActivity.this, getString(R.string.download_starting));
        // The button stays disabled until the worker's finally block re-enables it. This prevents
        // a second download into the same slot while one is running.
        downloadButton.setEnabled(false);
        pb.setProgress(1);
        pb.setVisibility(View.VISIBLE);
        Thread t = new Thread(new FileRetriever(MainActivity.this, v, fileNum, urlText, pb, downloadButton));
        t.start();
    }

    class FileRetriever implements Runnable {
        View ui;
        Activity activity;
        int fileNum;
        ProgressBar pb;
        String urlText;
        View downloadButton;
        View enableAudio;
        View enableVideo;
        View enableAudioVideo;

        /**
         * Looks up the switch views here, on the UI thread, so the worker thread never calls
         * findViewById.
         */
        public FileRetriever(Activity activity, View ui, int fileNum, String urlText, ProgressBar pb, View downloadButton) {
            this.ui = ui;
            this.activity = activity;
            this.fileNum = fileNum;
            this.pb = pb;
            this.urlText = urlText;
            this.downloadButton = downloadButton;
            this.enableAudio = activity.findViewById(R.id.enable_audio);
            this.enableVideo = activity.findViewById(R.id.enable_video);
            this.enableAudioVideo = activity.findViewById(R.id.enable_audio_video);
        }

        public void run() {
            try {
                URL url = new URL(urlText);
                // The first connection is opened only to read the content length. openStream below
                // opens a separate connection for the body.
                URLConnection conn = url.openConnection();
                conn.connect();
                double len = conn.getContentLength();
                double total = 0;
                // The download is written to a temporary name of its own slot, so downloads in
                // other slots never share it, and only renamed to a timestamped name after the
                // stream ends. The props therefore record a file name only for a download that
                // finished without an exception.
                File repository = new File(MainActivity.this.getApplicationContext().getFilesDir(), "out" + fileNum + ".dat");

                OutputStream output = new FileOutputStream(repository);

                InputStream input = url.openStream();
                byte[] buffer = new byte[8192];
                int count = 0;
                setToast(ui, activity, getString(R.string.download_in_progress));
                setProgressValue(pb, 2);
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (count > 0) {
                        output.write(buffer, 0, count);
                    }
                    // len is -1 when the server sends no length; then the bar cycles through total
                    // % 100 instead. With a known length of 1,000,000 bytes and 250,000 read, the
                    // bar shows 25. Math.max keeps it at 2 or more, above the 1 set before the
                    // thread started.
                    setProgressValue(pb, (int) Math.max(2, (len > 0 ? (total * 100.0) / len : total % 100)));
                }
                input.close();
                output.close();
                final String fileName = MainActivity.this.getApplicationContext().getFilesDir() + File.separator + System.currentTimeMillis() + "_" + fileNum + ".dat";
                repository.renameTo(new File(fileName));
                final double totalBytes = total;
                // props is shared with the UI thread, and saveProps touches views, so the slot is
                // recorded on the UI thread rather than on this worker thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Groups the byte count in thousands, e.g. 1234567 becomes "1,234,567".
                        DecimalFormat df = new DecimalFormat("###,###");

                        setProgressValue(pb, 100);
                        setToast(ui, activity, getString(R.string.download_complete) + ": " + df.format(totalBytes) + " bytes downloaded");
                        props.setProperty("file." + fileNum + ".url", urlText);
                        props.setProperty("file." + fileNum + ".name", fileName);
                        // A freshly downloaded file starts at volume 0 in its slot.
                        props.setProperty("file." + fileNum + ".volume", "0");
                        saveProps();
                    }
                });
            } catch (Exception e) {
                // On failure no props are changed. The playback switches are disabled from this
                // thread through posted runnables.
                CommonClass.saveErrorLog(MainActivity.this, e);
                setToast(ui, activity, getString(R.string.error_in_file_downloading));
                setProgressValue(pb, 0);
                setEnabled(enableAudio, false);
                setEnabled(enableVideo, false);
                setEnabled(enableAudioVideo, false);

                e.printStackTrace();
            } finally {
                setEnabled(downloadButton, true);
                setVisible(pb, false);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service was bound in onCreate; it keeps running, as it was started too.
        unbindService(connection);
    }

    public void onEnableVideoClicked(View view) {
        // Called when the user enables the video output
        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
        // false asks VideoActivity for video without the mixed audio.
        intent.putExtra("playAudio", false);

        startActivity(intent);

        // The switch is reset right away, so it works like a button that launches the video
        // screen.
        SwitchMaterial enableVideo = findViewById(R.id.enable_video);     // The switch to enable the mixed video
        enableVideo.setChecked(false);
    }

    public void onEnableAudioVideoClicked(View view) {
        // Called when the user enables both the audio and video output
        if(serviceBound)
            service.pause();
        SwitchMaterial enableAudio = findViewById(R.id.enable_audio);     // The switch to enable the mixed audio
        enableAudio.setChecked(false);
        findViewById(R.id.volume).setEnabled(false);
        findViewById(R.id.volume_label).setEnabled(false); // Label for the volume slider

        // Show the configuration section
        findViewById(R.id.config_section).setVisibility(View.VISIBLE);

        // Sets the service volume to full for the combined audio and video output, whatever the
        // slider shows. An unbound service is left alone; VideoActivity sets full volume itself.
        if (serviceBound)
            service.setVolume(100);

        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
        intent.putExtra("playAudio", true);

        startActivity(intent);

        // Reset so the switch can trigger the next launch.
        SwitchMaterial enableAudioVideo = findViewById(R.id.enable_audio_video); // The switch to enable both the mixed audio and video output
        enableAudioVideo.setChecked(false);
    }

    public void onEnableAudioClicked(View view) {
        // Called when the user enables the audio output
        SwitchMaterial enableAudio = findViewById(R.id.enable_audio); // The switch to enable the mixed audio
        // The switch has already toggled when this runs, so isChecked gives the new state.
        boolean mode = enableAudio.isChecked();
        findViewById(R.id.volume).setEnabled(mode);
        findViewById(R.id.volume_label).setEnabled(mode); // Label for the volume slider

        if (serviceBound) {
            if (mode)
            {
                // Applies the last slider value before playing, since slider moves made while
                // unbound were only stored.
                service.setVolume(volume);
                service.play();
            }
            else
                service.pause();
        }

        // The configuration stays hidden while audio plays. Back, or turning the switch off, shows
        // it again.
        View configSection = findViewById(R.id.config_section); // The configuration part of the UI (doesn't show when audio is playing)
        if(mode)
            configSection.setVisibility(View.GONE);
        else
            configSection.setVisibility(View.VISIBLE);

    }


}
