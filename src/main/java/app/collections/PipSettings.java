package app.collections;

/**
 * Settings of a picture-in-picture view; PIPView holds one and clears it on reset.
 */
public class PipSettings {
}
