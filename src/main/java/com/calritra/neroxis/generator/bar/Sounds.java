package com.calritra.neroxis.generator.bar;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

/**
 * Short synthesized notification sounds. Two tones: a two-note one for a message and a
 * brighter three-note one for attention.
 */
final class Sounds {

    private static volatile long lastPlayed;

    private Sounds() {
    }

    static void message(int volume) {
        play(new double[]{659.25, 880.00}, 0.13, volume); // E5, A5
    }

    static void attention(int volume) {
        play(new double[]{783.99, 987.77, 1174.66}, 0.11, volume); // G5, B5, D6
    }

    private static void play(double[] notes, double noteSeconds, int volume) {
        long now = System.currentTimeMillis();
        // The rate limit is shared by both tones. The check and update of lastPlayed are not
        // atomic, so two sounds at once can both play.
        if (volume <= 0 || now - lastPlayed < 700) {
            return; // 0 means off; sounds within 700 ms of the last one are dropped
        }
        lastPlayed = now;
        Thread player = new Thread(() -> {
            float rate = 44100;
            int perNote = (int) (rate * noteSeconds);
            int gap = (int) (rate * 0.35);
            // The buffer holds every note back to back plus a 0.35 s tail. The message tone is 2 ×
            // 5733 + 15435 = 26901 samples, which is 53802 bytes.
            byte[] pcm = new byte[(perNote * notes.length + gap) * 2]; // 16-bit little-endian
            // A volume of 100 gives peak gain 0.30. With the 0.35 harmonic, the sum stays below
            // full scale unless notes overlap.
            double gain = 0.30 * volume / 100.0;
            for (int note = 0; note < notes.length; note++) {
                // Each note keeps ringing into the following notes and the tail. Samples are added
                // to what is already there, clamped to 16-bit, and the array ends stop the loop.
                for (int i = 0; i < perNote + gap; i++) {
                    int at = note * perNote + i;
                    if (at * 2 + 1 >= pcm.length) {
                        break;
                    }
                    double t = i / rate;
                    // Quick attack, fast decay, a soft second harmonic: a struck chime, not a beep.
                    double envelope = Math.min(1, i / (rate * 0.004)) * Math.exp(-t * 9);
                    double tone = (Math.sin(2 * Math.PI * notes[note] * t)
                            + Math.sin(4 * Math.PI * notes[note] * t) * 0.35) * envelope * gain;
                    int sample = (short) (pcm[at * 2 + 1] << 8 | pcm[at * 2] & 0xFF)
                            + (int) (tone * Short.MAX_VALUE);
                    sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                    pcm[at * 2] = (byte) sample;
                    pcm[at * 2 + 1] = (byte) (sample >> 8);
                }
            }
            try {
                Clip clip = AudioSystem.getClip();
                clip.open(new AudioFormat(rate, 16, 1, true, false), pcm, 0, pcm.length);
                // The clip is closed when playback stops, which releases the audio line. The
                // daemon thread itself ends once start() returns.
                clip.addLineListener(event -> {
                    if (event.getType() == LineEvent.Type.STOP) {
                        clip.close();
                    }
                });
                clip.start();
            } catch (LineUnavailableException | RuntimeException noSoundDevice) {
                // No usable audio line: stay silent.
            }
        }, "sound");
        player.setDaemon(true);
        player.start();
    }
}
