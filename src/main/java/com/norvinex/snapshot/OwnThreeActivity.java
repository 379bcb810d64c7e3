/*
 * Turns the image whose URI arrives in the launching Intent into a three-by-three sliding puzzle
 * of nine tiles. Picasso loads the same URI nine times, and each CropSquareNTransform cuts one
 * grid cell into tile N. Touching any tile starts a drag and records it in movingIMG, which the
 * drop handlers then move: into a slot, where it swaps with any tile already there, or back into
 * the piece holder. After a drag that ended in a drop, Ending checks whether slot N holds tile N
 * for every N and, if so, locks all tiles.
 */
package com.norvinex.snapshot;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;

public class OwnThreeActivity extends AppCompatActivity {

    /**
     * Strip that takes tiles out of the grid; it receives tiles displaced from a slot and tiles
     * dropped directly on it.
     */
    private LinearLayout mHolder;
    private TileTouchListener mTouchListener;
    /**
     * Tile currently being dragged, written on every touch and read by both drop handlers; a drop
     * uses whichever tile was touched last.
     */
    private ImageView movingIMG;
    /**
     * Scratch references overwritten on each drop and not read between drops.
     */
    private ViewGroup parentLayout;
    private LinearLayout container;

    /**
     * Nine grid slots in row-major order, each expected to hold at most one tile as child 0.
     */
    private LinearLayout mOne;
    private LinearLayout mTwo;
    private LinearLayout mThree;
    private LinearLayout mFour;
    private LinearLayout mFive;
    private LinearLayout mSix;
    private LinearLayout mSeven;
    private LinearLayout mEight;
    private LinearLayout mNine;

    /**
     * Nine tiles; tile N receives crop N and belongs in slot N for the puzzle to count as solved.
     */
    private ImageView iOne;
    private ImageView iTwo;
    private ImageView iThree;
    private ImageView iFour;
    private ImageView iFive;
    private ImageView iSix;
    private ImageView iSeven;
    private ImageView iEight;
    private ImageView iNine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ownthree);

        mOne = (LinearLayout) this.findViewById(R.id.ownthreeone);
        mTwo = (LinearLayout) this.findViewById(R.id.ownthreetwo);
        mThree = (LinearLayout) this.findViewById(R.id.ownthreethree);
        mFour = (LinearLayout) this.findViewById(R.id.ownthreefour);
        mFive = (LinearLayout) this.findViewById(R.id.ownthreefive);
        mSix = (LinearLayout) this.findViewById(R.id.ownthreesix);
        mSeven = (LinearLayout) this.findViewById(R.id.ownthreeseven);
        mEight = (LinearLayout) this.findViewById(R.id.ownthreeeight);
        mNine = (LinearLayout) this.findViewById(R.id.ownthreenine);
        mHolder = (LinearLayout) this.findViewById(R.id.ownthreepieceholder);

        iOne = (ImageView) this.findViewById(R.id.ownthreeimageone);
        iTwo = (ImageView) this.findViewById(R.id.ownthreeimagetwo);
        iThree = (ImageView) this.findViewById(R.id.ownthreeimagethree);
        iFour = (ImageView) this.findViewById(R.id.ownthreeimagefour);
        iFive = (ImageView) this.findViewById(R.id.ownthreeimagefive);
        iSix = (ImageView) this.findViewById(R.id.ownthreeimagesix);
        iSeven = (ImageView) this.findViewById(R.id.ownthreeimageseven);
        iEight = (ImageView) this.findViewById(R.id.ownthreeimageeight);
        iNine = (ImageView) this.findViewById(R.id.ownthreeimagenine);

        // Makes the holder at least as wide as the screen in pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        mHolder.setMinimumWidth(deviceWidth);

        // The image URI comes from the Intent data; every tile loads this same URI.
        Intent intent = getIntent();
        Uri imguri = intent.getData();

        // Each load uses a different transform whose key() differs, so Picasso caches the nine
        // crops of one URI separately; fit() defers each load until its ImageView has been
        // measured.
        Picasso.with(this).load(imguri).transform(new CropSquare1Transform()).fit().into(iOne);
        Picasso.with(this).load(imguri).transform(new CropSquare2Transform()).fit().into(iTwo);
        Picasso.with(this).load(imguri).transform(new CropSquare3Transform()).fit().into(iThree);
        Picasso.with(this).load(imguri).transform(new CropSquare4Transform()).fit().into(iFour);
        Picasso.with(this).load(imguri).transform(new CropSquare5Transform()).fit().into(iFive);
        Picasso.with(this).load(imguri).transform(new CropSquare6Transform()).fit().into(iSix);
        Picasso.with(this).load(imguri).transform(new CropSquare7Transform()).fit().into(iSeven);
        Picasso.with(this).load(imguri).transform(new CropSquare8Transform()).fit().into(iEight);
        Picasso.with(this).load(imguri).transform(new CropSquare9Transform()).fit().into(iNine);

        // One listener instance serves all nine tiles because it reads the touched view from its
        // argument.
        mTouchListener = new TileTouchListener();
        iOne.setOnTouchListener(mTouchListener);
        iTwo.setOnTouchListener(mTouchListener);
        iThree.setOnTouchListener(mTouchListener);
        iFour.setOnTouchListener(mTouchListener);
        iFive.setOnTouchListener(mTouchListener);
        iSix.setOnTouchListener(mTouchListener);
        iSeven.setOnTouchListener(mTouchListener);
        iEight.setOnTouchListener(mTouchListener);
        iNine.setOnTouchListener(mTouchListener);

        // One drag listener serves all nine slots; the slot is taken from the View passed with
        // each event.
        SlotDragListener drag = new SlotDragListener();
        mOne.setOnDragListener(drag);
        mTwo.setOnDragListener(drag);
        mThree.setOnDragListener(drag);
        mFour.setOnDragListener(drag);
        mFive.setOnDragListener(drag);
        mSix.setOnDragListener(drag);
        mSeven.setOnDragListener(drag);
        mEight.setOnDragListener(drag);
        mNine.setOnDragListener(drag);

        mHolder.setOnDragListener(new PieceHolderDragListener());
    }

    /**
     * Starts a drag on any motion event, including ACTION_MOVE and ACTION_UP, not only on the
     * first touch.
     */
    private class TileTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            movingIMG = (ImageView) v;
            // An empty plain-text clip is enough, because the listeners only check its MIME type
            // and take the tile from movingIMG.
            ClipData clipData = ClipData.newPlainText("", "");
            DragShadowBuilder shadowBuilder = new DragShadowBuilder(v);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.startDragAndDrop(clipData, shadowBuilder, null, 0);
            } else {
                // 24 미만 버전
                v.startDrag(clipData, shadowBuilder, null, 0);
            }
            // Consuming the event keeps later touch events on this tile.
            return true;
        }
    }

    /**
     * Lets a tile be returned to the holder; it returns true only for a plain-text DRAG_STARTED, a
     * drop or the drag end.
     */
    private class PieceHolderDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning true here is what registers the holder for the drop event.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        result = true;
                    break;
                case DragEvent.ACTION_DROP:
                    // The tile must leave its current parent first, since a view with a parent
                    // cannot be added to another ViewGroup.
                    parentLayout = ((ViewGroup) movingIMG.getParent());
                    parentLayout.removeView(movingIMG);
                    mHolder.addView(movingIMG);
                    result = true;
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    result = true;
                    break;
            }
            return result;
        }
    }

    /**
     * Slot behaviour: highlight while hovered, place or swap on drop, and test for a solved grid
     * when the drag ends.
     */
    private class SlotDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Starts as true so every listed action is accepted unless the case below sets
            // otherwise.
            boolean result = true;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if(!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        result = false;
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // White marks the slot under the drag and black restores it when the drag
                    // leaves.
                    v.setBackgroundColor(Color.WHITE);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(Color.BLACK);
                    break;
                case DragEvent.ACTION_DROP:
                    actionDrop(v);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // getResult() is true only when some listener accepted the drop, so a drag
                    // released outside any target skips the check; ACTION_DRAG_ENDED reaches each
                    // registered slot, so the check can run up to nine times per drag.
                    if(event.getResult())
                        Ending();
                    break;
                default:
                    // Unlisted actions report false.
                    result = false;
                    break;
            }
            return result;
        }
    }

    /**
     * Places the dragged tile in slot v. If v already holds a tile, that tile moves to the holder,
     * so a slot never has more than one child.
     */
    private void actionDrop(View v) {
        // Detaching first also covers dropping a tile on its own slot: the slot is then empty and
        // the tile is simply re-added.
        parentLayout = ((ViewGroup) movingIMG.getParent());
        parentLayout.removeView(movingIMG);
        container = (LinearLayout)v;
        if(container.getChildAt(0) == null) {
            container.addView(movingIMG);
        }else {
            // Example: tile 4 is dragged onto slot 2, which holds tile 7. Tile 7 goes to the
            // holder and tile 4 becomes slot 2's only child.
            View changingView = container.getChildAt(0);
            container.removeView(changingView);
            mHolder.addView(changingView);
            container.addView(movingIMG);
        }
    }

    /**
     * Solved-state check run after successful drops.
     */
    private void Ending(){
        // getChildAt(0) returns null for an empty slot, so any empty slot fails the comparison.
        if(mOne.getChildAt(0) == iOne &&  mTwo.getChildAt(0) == iTwo && mThree.getChildAt(0) == iThree && mFour.getChildAt(0) == iFour && mFive.getChildAt(0) == iFive && mSix.getChildAt(0) == iSix && mSeven.getChildAt(0) == iSeven && mEight.getChildAt(0) == iEight && mNine.getChildAt(0) == iNine){
            // Removing the touch listeners freezes a solved puzzle so no further drags can start.
            iOne.setOnTouchListener(null);
            iTwo.setOnTouchListener(null);
            iThree.setOnTouchListener(null);
            iFour.setOnTouchListener(null);
            iFive.setOnTouchListener(null);
            iSix.setOnTouchListener(null);
            iSeven.setOnTouchListener(null);
            iEight.setOnTouchListener(null);
            iNine.setOnTouchListener(null);
        }
    }

    /**
     * Reapplies immersive full-screen flags whenever the window regains focus, and only on API 21
     * and above.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Picasso transform for the top-left cell.
     */
    private class CropSquare1Transform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // The cell edge is one third of the height and is also used along the width, so the
            // source must be at least as wide as it is tall. Example: a 900 px tall image gives
            // 300, and this crop is the 300 by 300 square at (0, 0).
            int size = source.getHeight()/3;
            Bitmap result = Bitmap.createBitmap(source, 0, 0, size, size);
            // Picasso's Transformation contract requires recycling the input when a different
            // bitmap is returned; createBitmap can return the source itself, which must not be
            // recycled.
            if(result != source) {
                source.recycle();
            }
            return result;
        }

        /**
         * Cache key for this crop; each transform returns a different string so the nine crops do
         * not collide in Picasso's cache.
         */
        @Override
        public String key() {
            return "square()";
        }
    }

    private class CropSquare2Transform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = source.getHeight()/3;
            Bitmap result = Bitmap.createBitmap(source, size, 0, size, size);
            if(result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square2()";
        }
    }

    /**
     * Top-right cell. For a height of 900, x is 600 and the edge x/2 is 300, giving the square at
     * (600, 0).
     */
    private class CropSquare3Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight();
            int x = 2 * size/3;
            Bitmap result = Bitmap.createBitmap(source, x, 0, x/2, x/2);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square3()";
        }
    }

    private class CropSquare4Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight()/3;
            Bitmap result = Bitmap.createBitmap(source, 0, size, size, size);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square4()";
        }
    }

    private class CropSquare5Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight()/3;
            Bitmap result = Bitmap.createBitmap(source, size, size, size, size);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square5()";
        }
    }

    /**
     * Middle-right cell. For a height of 900, y is 300 and x is 600, giving the 300 by 300 square
     * at (600, 300).
     */
    private class CropSquare6Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight();
            int y = size/3;
            int x = 2 * size/3;
            Bitmap result = Bitmap.createBitmap(source, x, y, y, y);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square6()";
        }
    }

    /**
     * Bottom-left cell. For a height of 900, y is 600, giving the 300 by 300 square at (0, 600).
     */
    private class CropSquare7Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight();
            int y = 2 * size/3;
            Bitmap result = Bitmap.createBitmap(source, 0, y, size/3, size/3);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square7()";
        }
    }

    /**
     * Bottom-middle cell. For a height of 900, this is the 300 by 300 square at (300, 600).
     */
    private class CropSquare8Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight();
            int y = 2 * size/3;
            Bitmap result = Bitmap.createBitmap(source, size/3, y, size/3, size/3);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square8()";
        }
    }

    /**
     * Bottom-right cell. The same 2·height/3 offset is used on both axes, so a height of 900 gives
     * the square at (600, 600).
     */
    private class CropSquare9Transform implements Transformation{
        @Override
        public Bitmap transform(Bitmap source){
            int size = source.getHeight();
            int y = 2 * size/3;
            Bitmap result = Bitmap.createBitmap(source, y, y, size/3, size/3);
            if(result != source) {
                source.recycle();
            }
            return result;
        }
        @Override
        public String key(){
            return "square9()";
        }
    }
}
