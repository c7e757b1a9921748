/*
 * Keeps a registry of MediaPlayer objects keyed by a caller-chosen ID, created from files under
 * the app directory and then started, paused, seeked, faded and disposed by ID. Each operation
 * looks the player up through find, which logs an unknown ID and returns null, so the call does
 * nothing. audioVolume only schedules a fade, and timer must be called repeatedly to step each
 * fading player toward its target. pauseAll and resumeAll share the paused list, so only players
 * that were actually playing get restarted.
 */
package com.brivorio.android.lepton;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AudioPlayers {

    /**
     * Wraps one MediaPlayer with its fade state; a failed prepare is only printed, and the Player
     * is still built and registered.
     */
    static class Player {
        String ID;
        MediaPlayer player;
        /**
         * Bounds of the current fade in Lepton.getTime units; an endTime of 0 means no fade is
         * running.
         */
        double startTime;
        double endTime;
        double startVolume;
        double endVolume;
        /**
         * Last volume applied, starting at 1.0, used as the starting level of the next fade.
         */
        double currentVolume;

        public Player(String ID, MediaPlayer player) {
            this.ID = ID;
            this.player = player;
            currentVolume = 1.0;
            try {
                this.player.prepare();
            }
            catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    private static String TAG = "Lepton Audio";
    private static Hashtable<String, Player> players = new Hashtable<String, Player>();
    private static Vector<Player> paused = new Vector<Player>();

    public static void audioCreate(String ID, String filename) {
        Player p = players.get(ID);
        if (p != null) {
            // Replace an existing player with the same ID
            audioDispose(ID);
        }
        String s = ContentManagerQS.APP_DIR + "/" + filename;

        Log.e(TAG, "************** AudioPlayers filename= " + s);
        MediaPlayer player = null;
        try {
            FileInputStream f = new FileInputStream(s);
            player = new MediaPlayer();
            player.setDataSource(f.getFD());
        }
        catch (Exception e1) {
            Log.e(TAG, "************** Exception on opening " + s);
            e1.printStackTrace(System.out);
        }
        // player stays null only if the file can't be opened or the MediaPlayer can't be created;
        // a failed setDataSource still registers a player.
        if (player != null) {
            try {
                players.put(ID, new Player(ID, player));

            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        else {
            TerminalError.show("Can't open audio file " + s + " for player ID: " + ID);
            Log.e(TAG, "Can't open audio file " + s + " for player ID: " + ID);
        }
    }

    private static Player find(String ID) {
        Player player = players.get(ID);
        if (player == null) {
            Log.e(TAG, "***** Error: Invalid audio player ID: " + ID);
        }
        return player;
    }

    public static void audioPlay(String ID, boolean loop) {
        Player player = find(ID);
        Log.d(TAG, "Audio Player " + ID + ".audioPlay()");
        if (player != null) {
            player.player.setLooping(loop);
            player.player.start();
            Log.d(TAG, "Audio Player " + player.ID + " started isPlaying()=" + player.player.isPlaying());
        }
    }

    public static void audioPause(String ID) {
        Player player = find(ID);
        Log.d(TAG, "Audio Player " + ID + ".audioPause()");
        if (player != null && player.player.isPlaying()) {
            player.player.pause();
            Log.d(TAG, "Audio Player " + player.ID + " paused");
        }
    }

    public static void audioSeek(String ID, double time, boolean play) {
        Player player = find(ID);
        if (player != null) {
            // Seconds become truncated milliseconds: 2.5 seeks to 2500.
            player.player.seekTo((int) (1000.0 * time));
            Log.d(TAG, "audioseek " + player.ID + " isPlaying()=" + player.player.isPlaying());
            // After seeking, the playing state is made to match play: a playing player is paused
            // when play is false, and a stopped one is started when play is true.
            if (player.player.isPlaying()) {
                if (!play) {
                    player.player.pause();
                }
            }
            else {
                if (play) {
                    Log.d(TAG, "audioseek " + player.ID + " start");
                    player.player.start();
                }
            }
        }
    }

    /**
     * Schedules a linear fade from currentVolume to level over time; timer applies the steps.
     */
    public static void audioVolume(String ID, double level, double time) {
        Player vc = find(ID);
        if (vc != null) {
            vc.startTime = Lepton.getTime();
            vc.endTime = vc.startTime + time;
            vc.startVolume = vc.currentVolume;
            vc.endVolume = level;
            if (time == 0){
                vc.player.setVolume((float)level, (float)level);
                vc.currentVolume = level;
                vc.startVolume = level;
            }
        }
    }

    public static void audioDispose(String ID) {
        Player player = find(ID);
        if (player != null) {
            player.player.stop();
            player.player.release();
            players.remove(ID);
        }
    }

    /**
     * Only players that are playing are paused and remembered, so calling this twice adds nothing
     * the second time.
     */
    public static void pauseAll() {
        Enumeration<String> e = players.keys();
        while (e.hasMoreElements()) {
            Player p = players.get(e.nextElement());
            if (p.player.isPlaying()) {
                p.player.pause();
                paused.add(p);
                Log.d(TAG, "Audio Player " + p.ID + " paused");
            }
        }
    }

    public static void resumeAll() {
        for (int j = 0; j < paused.size(); j++) {
            Player p = paused.elementAt(j);
            p.player.start();
        }
        // Clearing the list means a second resumeAll restarts nothing.
        paused.clear();
    }

    public static void timer() {
        if (players.size() == 0)
            return;

        double currentTime = Lepton.getTime();

        Enumeration<String> e = players.keys();
        while (e.hasMoreElements()) {
            Player vc = players.get(e.nextElement());
            // Once currentTime is past endTime, the exact target volume is set and the fade is
            // cleared.
            if (vc.endTime > 0.0) {
                if (currentTime > vc.endTime) {
                    vc.currentVolume = vc.endVolume;
                    vc.player.setVolume((float)vc.endVolume, (float)vc.endVolume);
                    vc.endTime = 0.0;
                }
                else {
                    // Linear interpolation: start 1.0, end 0.0, a fade 2 long and 0.5 elapsed give
                    // 1.0 + (0 - 1) * 0.5 / 2 = 0.75.
                    double newVolume = vc.startVolume + (vc.endVolume - vc.startVolume) * (currentTime - vc.startTime) / (vc.endTime - vc.startTime);
                    vc.currentVolume = newVolume;
                    vc.player.setVolume((float)newVolume, (float)newVolume);
                }
            }
        }
    }
}
