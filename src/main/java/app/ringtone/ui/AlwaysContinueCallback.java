/*
 * Answers true to every progress report, whatever the fraction; the save thread passes it to
 * SoundFile.create when reading back the file it wrote.
 */
package app.ringtone.ui;

import app.ringtone.ui.audio.soundfile.SoundFile;

public class AlwaysContinueCallback implements SoundFile.ProgressListener {

    public AlwaysContinueCallback(SaveAudioThread task) {}

    @Override
    public boolean reportProgress(double fractionComplete) {
        return true;
    }
}
