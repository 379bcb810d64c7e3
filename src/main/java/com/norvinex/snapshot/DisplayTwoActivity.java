package com.norvinex.snapshot;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A received puzzle of type two: a 2x2 of the drag kind, as DisplayThreeActivity is a 3x3 one. The
 * four pieces are dragged between the holder and the four places, and the puzzle is solved when
 * each place holds its own piece. Everything but the moves is DisplayOneActivity's, with the image
 * in Two/<sender>/<key> and the places in the first four columns of the four table.
 */
public class DisplayTwoActivity extends DisplayOneActivity {

    /**
     * Pieces left out of the places go into the holder in this fixed order, so every replay starts
     * from the same arrangement.
     */
    private static final int[] HOLDER_ORDER = {3, 1, 4, 2};

    private ImageView movingIMG;
    private final PieceTouchListener mTouchListener = new PieceTouchListener();

    public DisplayTwoActivity() {
        super("Two", "two", "four", R.layout.activity_displaytwo, 2, new int[]{0, 0, 0, 0});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PieceDragListener dragListener = new PieceDragListener();
        for (LinearLayout place : mPlace) {
            place.setOnDragListener(dragListener);
        }
        holder().setOnDragListener(new HolderDragListener());
    }

    /**
     * No piece is left out: all four are shown from the start.
     */
    @Override
    ImageView blank() {
        return null;
    }

    @Override
    void startMoves() {
        for (int i = 0; i < mPlace.length; i++) {
            mImages[i].setOnTouchListener(mTouchListener);
            // Clears the white highlight left by the last drop into each place.
            mPlace[i].setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    void stopMoves() {
        for (ImageView piece : mImages) {
            piece.setOnTouchListener(null);
        }
    }

    @Override
    void arrange(int[] places) {
        super.arrange(places);
        for (int number : HOLDER_ORDER) {
            if (mImages[number - 1].getParent() == null) {
                holder().addView(mImages[number - 1]);
            }
        }
    }

    private LinearLayout holder() {
        return (LinearLayout) findViewById(R.id.puzzlepieceholder);
    }

    /**
     * Any touch event on a piece starts a drag. The clip is empty, so the dragged piece is carried
     * in movingIMG instead.
     */
    private class PieceTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent e) {
            movingIMG = (ImageView) v;
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            // startDragAndDrop exists from API 24. Older versions use startDrag with the same
            // arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.startDragAndDrop(data, shadowBuilder, null, 0);
            } else {
                v.startDrag(data, shadowBuilder, null, 0);
            }
            v.performClick();
            return true;
        }
    }

    /**
     * Shared by the four places. A place turns white while a piece hovers over it, black when the
     * piece leaves, and takes the piece on drop.
     */
    private class PieceDragListener implements View.OnDragListener {
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(Color.WHITE);
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(Color.BLACK);
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                // DRAG_ENDED reaches every place, and Ending does the same however many times it
                // runs.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (e.getResult()) {
                        Ending();
                    }
                    return true;
                case DragEvent.ACTION_DROP:
                    actionDrop((LinearLayout) v);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Moves the dragged piece into the place. A place holds at most one piece: if it already has
     * one, that piece goes back to the holder first.
     */
    private void actionDrop(LinearLayout container) {
        ((ViewGroup) movingIMG.getParent()).removeView(movingIMG);
        View toReplace = container.getChildAt(0);
        if (toReplace != null) {
            container.removeView(toReplace);
            holder().addView(toReplace);
        }
        container.addView(movingIMG);
    }

    /**
     * A drop on the holder sends the piece back there from wherever it sat.
     */
    private class HolderDragListener implements View.OnDragListener {
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DROP:
                    ((ViewGroup) movingIMG.getParent()).removeView(movingIMG);
                    holder().addView(movingIMG);
                    return true;
                default:
                    return false;
            }
        }
    }
}
