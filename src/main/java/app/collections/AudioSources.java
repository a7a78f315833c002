/*
 * Holds AudioSourceInfo, an immutable file, start and end triple. BaseRecorder takes these as a
 * list and hands them to EncodedAudio.encode.
 */
package app.collections;

/** The audio input of an export. */
public class AudioSources {
    /** One audio file and the part of it to play, in ms inside the file. */
    public static class AudioSourceInfo {
        public final String source;
        public final long startMs;
        public final long endMs;

        public AudioSourceInfo(String source, long startMs, long endMs) {
            this.source = source;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }
}
