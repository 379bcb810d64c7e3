package com.norvinex.snapshot;

/**
 * A received puzzle of type mix: a 3x3 sliding puzzle whose blank is the last piece, moved as in
 * OwnMixThreeActivity. It is DisplayOneActivity on a 3x3 grid, with the image in Mix/<sender>/<key>
 * and the places kept in the three table.
 */
public class DisplayMixActivity extends DisplayOneActivity {

    public DisplayMixActivity() {
        // The eight tiles before the blank have 14 inversions, an even number, so the starting
        // layout can be solved.
        super("Mix", "mix", "three", R.layout.activity_displaymix, 3,
                new int[]{4, 3, 8, 1, 6, 7, 2, 5, 9});
    }
}
