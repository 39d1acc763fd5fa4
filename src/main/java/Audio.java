/**
 * Plays the sounds of the scenes through SoundPlayer at the volume setting: a jingle once, then
 * the music that is set, looped; effects at once, beside them.
 */
class Audio implements Runnable {
    static int volume;
    static SoundPlayer jingle;
    static SoundPlayer menuMusic;
    static SoundPlayer gameMusic;
    static SoundPlayer playing;
    static SoundPlayer effect;
    static Thread thread;

    static synchronized void setJingle(SoundPlayer sound) {
        jingle = sound;
    }

    static synchronized void setMenuMusic(SoundPlayer sound) {
        menuMusic = sound;
    }

    static synchronized void setGameMusic(SoundPlayer sound) {
        gameMusic = sound;
    }

    static synchronized void playEffect(SoundPlayer sound) {
        try {
            effect = sound;
            sound.play(volume, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops what plays; the jingle and music that are set stay set.
     */
    static synchronized void stopAll() {
        try {
            if (playing != null) {
                playing.stop();
            }
            if (effect != null) {
                effect.stop();
            }
        } catch (Exception ex) {
        }
        playing = null;
        effect = null;
    }

    static synchronized void start() {
        if (thread == null) {
            thread = new Thread(new Audio());
            thread.start();
        }
    }

    public void run() {
        while (SoundPlayer.canvas.running) {
            try {
                update();
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
        thread = null;
    }

    /**
     * Plays a jingle that is set, else restarts the music when nothing plays. While the canvas's
     * play is paused, or the MIDlet is (pauseApp until startApp), nothing new starts. The MIDlet's
     * flag tells it, not hideNotify: the emulator sends one after each setCurrent of the canvas shown.
     */
    static synchronized void update() throws Exception {
        if (SoundPlayer.canvas.paused || Topolon2.paused) {
            return;
        }
        if (jingle != null) {
            if (playing != null) {
                playing.stop();
            }
            playing = jingle;
            jingle = null;
            playing.play(volume, false);
        } else if (playing == null || !playing.isPlaying()) {
            playing = menuMusic != null ? menuMusic : gameMusic;
            if (playing != null) {
                playing.play(volume, true);
            }
        }
    }
}
