/*
 * Checks the transition catalogue: random picks that leave out locked transitions, and the
 * expected shape of every shader.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivitro.core.Transition;

import org.junit.Test;

public class TransitionListTest {

    @Test
    public void randomPickSkipsLockedOnesWhenTold() {
        // 500 draws make it unlikely that an accidental locked pick goes unseen.
        for (int i = 0; i < 500; i++) {
            assertFalse(TransitionList.randomTransition(false).locked);
        }
    }

    @Test
    public void everyTransitionHasABodyAndLumaOnesReadTheLuma() {
        for (Transition t : TransitionList.getTransitions()) {
            assertTrue(t.name, t.glsl.contains("vec4 transition(vec2 uv){"));
            assertTrue(t.name, t.glsl.endsWith("}"));
            assertTrue(t.name, t.lumaDrawable == 0 || t.glsl.contains("texture2D(luma,"));
        }
    }
}
