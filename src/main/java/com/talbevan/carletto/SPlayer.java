/*
 * Plays MIDI tracks bundled as resources and triggers device vibration, each gated by a flag in
 * MenuScreen.options. Only one Player exists at a time, held in a static field that every instance
 * shares. playTrack calls loadTrack, which releases the old player, then creates and realizes the
 * new one, and playTrack then starts it. The playing flag keeps startMusic from restarting the
 * main theme until stopMusic clears it.
 */
package com.talbevan.carletto;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SPlayer implements PlayerListener {

    private static Player currentPlayer;
    private static final String[] trackPaths = {"/s/main.mid", "/s/fall.mid", "/s/gameover.mid", "/s/leveldone.mid", "/s/gamedone.mid"};
        
    public int currentTrack = -1;
    private boolean playing = false;
    
    public final void playerUpdate(Player p, String e, Object data){
    }
    
    public final void startMusic() {
        if (!playing) {
            if (MenuScreen.options[0]) {
                playing = true;
                playTrack(0);
            }
        }
    }

    public final void stopMusic() {
        playing = false;
        if (currentPlayer != null) {
            try {
                // Pauses playback only; the player stays allocated until releasePlayer frees it.
                currentPlayer.stop();
            } catch (Exception e) {
            };
        }
    }

    public final void releasePlayer() {
        try {
            if (currentPlayer != null) {
                // Stops, deallocates, then closes, each step only if the player's state allows it;
                // an exception skips the remaining steps, including clearing currentPlayer.
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
                if (currentPlayer.getState() == Player.REALIZED || currentPlayer.getState() == Player.PREFETCHED) {
                    currentPlayer.deallocate();
                }
                if (currentPlayer.getState() != Player.CLOSED) {
                    currentPlayer.close();
                }
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    public final void loadTrack(int track) throws Exception {
        if (track != currentTrack) {
            try {
                releasePlayer();

                // A track index outside the five paths, or a failed create or realize, is caught
                // and printed, leaving currentPlayer null after the release above.
                if (trackPaths[track] != null) {
                    currentPlayer = Manager.createPlayer(getClass().getResourceAsStream(trackPaths[track]), "audio/midi");
                    currentPlayer.realize();
                    // only the main theme loops
                    if (track == 0) currentPlayer.setLoopCount(-1);
                }

            } catch (Exception e) {
                System.out.println(e);
            };
        } else {
            // For the same track, the existing player is rewound instead of being recreated.
            if (currentPlayer != null) {
                currentPlayer.setMediaTime(0L);
            }
        }
    }

    public final void playTrack(int track) {
        if (MenuScreen.options[0]) {
            try {
                loadTrack(track);
                if (currentPlayer != null) {
                    currentPlayer.start();
                }
            } catch (Exception e) {
                System.out.println("SPlayer play " + e);
            };
        }
    }
    
    public final static void vibrate(int duration) {
        if(MenuScreen.options[1]) GameMidlet.display.vibrate(duration);
    }

}
