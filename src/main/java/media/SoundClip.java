package media;

// A sound slot of the level loader. SoundManager plays all of the game's audio,
// so no clip holds a player of its own.
public final class SoundClip {

    /**
     * Calls to a clip slot have no effect.
     */
    public void stop(int channel) {
    }

    public static void prepare(int channel, int volume) {
    }

    public static void clear(int channel, boolean release) {
    }
}
