/*
 * A sound element that records from the microphone into one 3GP file per element id and plays that
 * file back through a MediaPlayer built only when first needed. startRecording releases any
 * running recorder and player before it records, so the file is not read and written at once.
 * getPlayer reopens the file only on the first playback after a reset. onPause stops recording and
 * pauses playback, and onDestroy releases both.
 */
package com.ralvavan.dp.reader.layoutelements.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;

import java.io.File;
import java.io.IOException;

/**
 * A sound element: records the reader's voice into a file and plays it back.
 */
public class LESound extends LayoutElement<LayoutElementDescription> implements LayoutElementMedia {

    private final File _recordFile;
    private MediaRecorder _recorder;
    private MediaPlayer _player;

    public LESound(Context context, LayoutElementDescription description) {
        super(context);
        setLayoutElementDescription(description);
        // One file per description id, in the app's files directory: an id of snd1 gives
        // record_snd1.3gp, and each new recording overwrites it.
        _recordFile = new File(context.getFilesDir(), "record_" + description.getID() + ".3gp");
    }

    public void startRecording() {
        // Stopping any running recording and releasing the player first lets a second call restart
        // cleanly, and makes the next playback reopen the new file.
        stopRecording();
        resetMedia();
        _recorder = new MediaRecorder();
        try {
            _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            _recorder.setOutputFile(_recordFile.getAbsolutePath());
            _recorder.prepare();
            _recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure the recorder is released and set to null, so a later stopRecording has
            // nothing to stop.
            _recorder.release();
            _recorder = null;
        }
    }

    public void stopRecording() {
        if (_recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when nothing was recorded, for
                // example right after start; the release below still runs after it.
                _recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            _recorder.release();
            _recorder = null;
        }
    }

    public void deleteRecord() {
        resetMedia();
        _recordFile.delete();
    }

    private MediaPlayer getPlayer() throws IOException {
        // A player is built only when none exists and the file is present, so with no recording
        // this returns null. A failed prepare releases the new player and leaves _player null.
        if (_player == null && _recordFile.exists()) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(_recordFile.getAbsolutePath());
                player.prepare();
            } catch (IOException | RuntimeException e) {
                player.release();
                throw e;
            }
            _player = player;
        }
        return _player;
    }

    @Override
    public void startMedia() {
        try {
            if (getPlayer() != null) {
                _player.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseMedia() {
        if (_player != null && _player.isPlaying()) {
            _player.pause();
        }
    }

    @Override
    public void resetMedia() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    @Override
    public void toggleMedia() {
        if (_player != null && _player.isPlaying()) {
            pauseMedia();
        } else {
            startMedia();
        }
    }

    @Override
    public void goToMedia(AveActionMediaGoTo action) {
        // Seeking is ignored until a player exists, that is, before the first startMedia after a
        // reset.
        if (_player != null) {
            _player.seekTo(action.getTimeMillis());
        }
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        stopRecording();
        pauseMedia();
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
        stopRecording();
        resetMedia();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
