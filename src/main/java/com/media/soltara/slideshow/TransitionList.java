/*
 * Holds one static, shared list of slideshow transitions, built once when the class loads. The
 * static block loads 71 shader sources through GlHelper.loadSources and adds 69 Transition entries
 * whose ids run 0 to 68 in insertion order, so a list index equals the id. Each entry pairs a
 * display name with one shader source and a drawable resource; some entries pass a second
 * drawable. A trailing boolean is false for ids 0 to 24 and true from 25 on. The static methods
 * read, lock, unlock, sample or empty this one list.
 */
package com.media.soltara.slideshow;

import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.mivitro.core.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.collections.GlHelper;

public class TransitionList {

    /**
     * A single list for the whole process; every method below reads or changes this same instance.
     */
    private static final List<Transition> transitions;

    static {
        transitions = new ArrayList<>();
            // The highest index used below is 70, so the loaded array must hold at least 71
            // entries; a shorter one throws inside the static block, and class initialisation then
            // fails with ExceptionInInitializerError.
            String[] sources = GlHelper.loadSources(71);
        transitions.add(
                new Transition(0, "DEF_TRANS_01", sources[70], R.drawable.s78,false)
        );
        transitions.add(
            new Transition(1, "Fade", sources[23], R.drawable.s25,false)
        );
        transitions.add(new Transition(2, "Angular", sources[1], R.drawable.s3,false)
        );
        transitions.add(new Transition(3, "Butterfly Wave", sources[5], R.drawable.s7,false)
        );
        transitions.add(new Transition(4, "Circle", sources[8], R.drawable.s10,false)
        );
        transitions.add(new Transition(5, "Crazy Parametric Fun", sources[12], R.drawable.s14,false)
        );
        transitions.add(new Transition(6, "Directional Down", sources[17], R.drawable.s19,false)
        );
        transitions.add(new Transition(7, "Directional Left", sources[61], R.drawable.s63,false)
        );
        transitions.add(new Transition(8, "Directional Up", sources[62], R.drawable.s64,false)
        );
        transitions.add(new Transition(9, "Directional Right", sources[63], R.drawable.s65,false)
        );
        transitions.add(new Transition(10, "Dreamy Zoom", sources[22], R.drawable.s24,false)
        );
        transitions.add(new Transition(11, "Fade Color", sources[24], R.drawable.s26,false)
        );
        transitions.add(new Transition(12, "Glitch Displace", sources[27], R.drawable.s29,false)
        );
        transitions.add(new Transition(13, "Kaleidoscope", sources[32], R.drawable.s34,false)
        );
        transitions.add(new Transition(14, "Pinwheel", sources[39], R.drawable.s41,false)
        );
        // Source 0 serves both this entry and id 34; the two differ only in the extra drawable
        // passed as the fourth argument.
        transitions.add(new Transition(15, "Radial", sources[0], R.drawable.radial_tri, R.drawable.s1,false)
        );
        transitions.add(new Transition(16, "Squeeze", sources[48], R.drawable.s50,false)
        );
        transitions.add(new Transition(17, "Random Squares", sources[43], R.drawable.s45,false)
        );
        transitions.add(new Transition(18, "Simple Zoom", sources[46], R.drawable.s48,false)
        );
        transitions.add(new Transition(19, "Swirl", sources[51], R.drawable.s53,false)
        );
        transitions.add(new Transition(20, "Wipe Down", sources[57], R.drawable.s59,false)
        );
        transitions.add(new Transition(21, "Wipe Left", sources[58], R.drawable.s60,false)
        );
        transitions.add(new Transition(22, "Wipe Right", sources[59], R.drawable.s61,false)
        );
        transitions.add(new Transition(23, "Wipe Up", sources[60], R.drawable.s62,false)
        );
        transitions.add(new Transition(24, "Transition 2", sources[66], R.drawable.s74,false)
        );

        // From here on the trailing argument is true, so ids 25 to 68 form the second group.
        transitions.add(new Transition(25, "Bounce", sources[2], R.drawable.s4,true)
        );

        transitions.add(new Transition(26, "Cube", sources[16], R.drawable.s18,true)
        );
        transitions.add(new Transition(27, "Doorway", sources[21], R.drawable.s23,true)
        );
        transitions.add(new Transition(28, "Grid Flip", sources[29], R.drawable.s31,true)
        );
        transitions.add(new Transition(29, "Stereo Viewer", sources[49], R.drawable.s51,true)
        );
        transitions.add(new Transition(30, "Swap", sources[50], R.drawable.s52,true)
        );

        transitions.add(new Transition(31, "Cannabis Leaf", sources[7], R.drawable.s9,true)
        );
        transitions.add(new Transition(32, "Hear", sources[30], R.drawable.s32,true)
        );
        transitions.add(new Transition(33, "Polar Function", sources[40], R.drawable.s42,true)
        );
        transitions.add(new Transition(34, "Spiral", sources[0], R.drawable.spiral, R.drawable.s2,true)
        );

        transitions.add(new Transition(35, "Bow Tie Horizontal", sources[3], R.drawable.s5,true)
        );
        transitions.add(new Transition(36, "Bow Tie Vertical", sources[4], R.drawable.s6,true)
        );
        transitions.add(new Transition(37, "Cross Warp", sources[15], R.drawable.s17,true)
        );
        transitions.add(new Transition(38, "Circle Open", sources[9], R.drawable.s11,true)
        );
        transitions.add(new Transition(39, "Color Phase", sources[10], R.drawable.s12,true)
        );
        transitions.add(new Transition(40, "Colour Distance", sources[11], R.drawable.s13,true)
        );
        transitions.add(new Transition(41, "Crosshatch", sources[14], R.drawable.s16,true)
        );
        transitions.add(new Transition(42, "Directional Warp", sources[18], R.drawable.s20,true)
        );
        transitions.add(new Transition(43, "Directional Wipe", sources[19], R.drawable.s21,true)
        );
        transitions.add(new Transition(44, "Doom screen", sources[20], R.drawable.s22,true)
        );
        transitions.add(new Transition(45, "Fade Gray Scale", sources[25], R.drawable.s27,true)
        );
        transitions.add(new Transition(46, "Fly Eye", sources[26], R.drawable.s28,true)
        );
        transitions.add(new Transition(47, "Glitch Memories", sources[28], R.drawable.s30,true)
        );
        transitions.add(new Transition(48, "Hexagon Alize", sources[31], R.drawable.s33,true)
        );
        transitions.add(new Transition(49, "Luminance Melt", sources[34], R.drawable.s36,true)
        );
        transitions.add(new Transition(50, "Morph", sources[35], R.drawable.s37,true)
        );
        transitions.add(new Transition(51, "Multiply Blend", sources[37], R.drawable.s39,true)
        );
        transitions.add(new Transition(52, "Polka Dots Curtain", sources[41], R.drawable.s43,true)
        );
        // Display names are not unique: this second "Radial" is id 53, apart from id 15, so
        // entries must be found by index, not by name.
        transitions.add(new Transition(53, "Radial", sources[42], R.drawable.s44,true)
        );
        transitions.add(new Transition(54, "Ripple", sources[44], R.drawable.s46,true)
        );
        transitions.add(new Transition(55, "Squares Wire", sources[47], R.drawable.s49,true)
        );
        transitions.add(new Transition(56, "Undulating Burn Out", sources[52], R.drawable.s54,true)
        );
        transitions.add(new Transition(57, "Water Drop", sources[53], R.drawable.s55,true)
        );
        transitions.add(new Transition(58, "Wind", sources[54], R.drawable.s56,true)
        );
        transitions.add(new Transition(59, "Window Blinds", sources[55], R.drawable.s57,true)
        );
        transitions.add(new Transition(60, "Window Slice", sources[56], R.drawable.s58,true)
        );

        // Ids 61 to 67 all use source 64 and differ only in the extra drawable, so one shader
        // yields seven transitions.
        transitions.add(new Transition(61, "Displacement 1",  sources[64], R.drawable.bilinear_lateral, R.drawable.s66,true)
        );
        transitions.add(new Transition(62, "Displacement 2",  sources[64], R.drawable.conical, R.drawable.s67,true)
        );
        transitions.add(new Transition(63, "Displacement 3",  sources[64], R.drawable.conical_asym, R.drawable.s68,true)
        );
        transitions.add(new Transition(64, "Displacement 4",  sources[64], R.drawable.linear_sawtooth_lateral, R.drawable.s69,true)
        );
        transitions.add(new Transition(65, "Displacement 5",  sources[64], R.drawable.radial_tri, R.drawable.s70,true)
        );
        transitions.add(new Transition(66, "Displacement 6",  sources[64], R.drawable.spiral, R.drawable.s71,true)
        );
        transitions.add(new Transition(67, "Displacement 7",  sources[64], R.drawable.square, R.drawable.s72,true)
        );
        transitions.add(new Transition(68, "Transition 3", sources[67], R.drawable.s75,true)
        );

    }

    /**
     * Index equals the id while the list is intact; an index outside 0 to 68, or any index after
     * clear, throws IndexOutOfBoundsException.
     */
    public static Transition getTransition(int index) {
        return transitions.get(index);
    }

    /**
     * Changes the shared Transition objects in place, so code holding them or the list from
     * getTransitions sees the new flag.
     */
    public static void setAllLocked(boolean locked) {
        for (Transition t : transitions) {
            t.locked = locked;
        }
    }

    /**
     * Draws uniformly with a fresh Random on each call. With includeLocked false it keeps
     * redrawing, and the loop ends only once it draws an entry whose locked is false. An empty
     * list makes nextInt(0) throw IllegalArgumentException.
     */
    public static Transition randomTransition(boolean includeLocked) {
        Random r = new Random();
        if (includeLocked) {
            return transitions.get(r.nextInt(transitions.size()));
        } else {
            Transition t = null;
            while (t == null || t.locked) {
                // get one not locked
                t = transitions.get(r.nextInt(transitions.size()));
            }
            return t;
        }
    }

    /**
     * Empties the shared list for good: the static block runs only once per class load, so nothing
     * refills it and later getTransition or randomTransition calls throw.
     */
    public static void clear() {
        transitions.clear();
    }

    /**
     * Returns the live list itself, so a caller's changes to it reach every other user of this
     * class.
     */
    public static List<Transition> getTransitions() {
        return transitions;
    }

}
