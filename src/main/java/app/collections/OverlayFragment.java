/*
 * Builds a row of level buttons. Each press makes a new bitmap from the untouched source photo,
 * with grain of strength level * 32, and hands it to the listener. The grain is a small grid of
 * random greys scaled up with filtering to the photo's size. Its red channel, centred on 128,
 * shifts all three colour channels of each pixel by the same amount.
 */
package app.collections;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Random;

/**
 * The texture and noise panel: the "overlay" argument is "TEXTURE" or "NOISE". Each level
 * lightens and darkens the photo by random grain, soft blotches for texture and single pixels for
 * noise.
 */
public class OverlayFragment extends PhotoToolFragment<OverlayFragment.OverlayListener> {
    /** The side in pixels of one texture blotch. */
    private static final int TEXTURE_CELL = 16;

    public static OverlayFragment newInstance(Bundle args, OverlayListener listener, Bitmap source) {
        return init(new OverlayFragment(), args, listener, source);
    }

    @Override
    protected void addViews(LinearLayout panel) {
        // Any other or missing "overlay" value gives one-pixel noise.
        int cell = "TEXTURE".equals(requireArguments().getString("overlay")) ? TEXTURE_CELL : 1;
        // Each press starts again from source, so levels replace one another instead of stacking.
        addLevelButtons(panel, level -> listener.onEffectApplied(addGrain(source, cell, level * 32)));
    }

    /**
     * source with each colour moved by up to amount, by random grey grain of cell-sized blotches
     * blended smoothly; transparent pixels stay transparent.
     */
    private static Bitmap addGrain(Bitmap source, int cell, int amount) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Example: a 1000x800 photo with texture cells gives a 62x50 grid. max(1, ...) keeps a
        // photo smaller than one cell at a single grid cell.
        int grainWidth = Math.max(1, width / cell);
        int grainHeight = Math.max(1, height / cell);
        int[] grain = new int[grainWidth * grainHeight];
        Random random = new Random();
        for (int i = 0; i < grain.length; i++) {
            int grey = random.nextInt(256);
            grain[i] = Color.rgb(grey, grey, grey);
        }
        // Filtered scaling blends neighbouring cells, which softens the texture blotches. With
        // cell 1 the grid is already full size.
        Bitmap scaled = Bitmap.createScaledBitmap(Bitmap.createBitmap(grain, grainWidth, grainHeight, Bitmap.Config.ARGB_8888), width, height, true);
        int[] pixels = new int[width * height];
        int[] noise = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        scaled.getPixels(noise, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Example: amount 64 and grey 192 give (64 * 64) / 128 = +32, and grey 0 gives -64.
            // clamp then holds each channel within 0 to 255.
            int shift = (Color.red(noise[i]) - 128) * amount / 128;
            int p = pixels[i];
            // Alpha is copied unchanged.
            pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + shift), clamp(Color.green(p) + shift), clamp(Color.blue(p) + shift));
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public interface OverlayListener {
        void onEffectApplied(Bitmap effectBitmap);
    }
}
