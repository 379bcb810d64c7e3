/*
 * Runs a 4x4 sliding-tile puzzle built from the image whose Uri arrives as the intent data.
 * onCreate looks up sixteen slot layouts and sixteen image views, then uses Picasso with fifteen
 * crop transformations to fill the first fifteen tiles with square pieces of that image; iSixteen
 * acts as the blank. Each fling goes through mDetector to TileSwipeListener, which swaps the blank
 * with one orthogonal neighbour slot and then calls Ending. Once every slot holds its matching
 * view, Ending swaps in a detector that ignores flings and loads the final piece into iSixteen.
 * mList, mPlace and the sixteen slot fields must all keep the same slot order for the index
 * arithmetic to work.
 */
package com.norvinex.snapshot;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Slots are numbered 0..15 row by row, so slot index = row * 4 + column; the move and win logic
 * rely on that numbering.
 */
public class OwnMixFourActivity extends AppCompatActivity {

    private LinearLayout mOne;
    private LinearLayout mTwo;
    private LinearLayout mThree;
    private LinearLayout mFour;
    private LinearLayout mFive;
    private LinearLayout mSix;
    private LinearLayout mSeven;
    private LinearLayout mEight;
    private LinearLayout mNine;
    private LinearLayout mTen;
    private LinearLayout mEleven;
    private LinearLayout mTwelve;
    private LinearLayout mThirteen;
    private LinearLayout mFourteen;
    private LinearLayout mFifteen;
    private LinearLayout mSixteen;
    /**
     * Holds the same sixteen slots in the same order as mList; used only for the row and column
     * edge tests in onFling.
     */
    private LinearLayout[] mPlace;

    private ImageView iOne;
    private ImageView iTwo;
    private ImageView iThree;
    private ImageView iFour;
    private ImageView iFive;
    private ImageView iSix;
    private ImageView iSeven;
    private ImageView iEight;
    private ImageView iNine;
    private ImageView iTen;
    private ImageView iEleven;
    private ImageView iTwelve;
    private ImageView iThirteen;
    private ImageView iFourteen;
    private ImageView iFifthteen;
    private ImageView iSixteen;

    /**
     * Raw list of the sixteen slots, used to turn a slot into its index with indexOf and back with
     * get, so each lookup needs a cast to LinearLayout.
     */
    private List mList = new ArrayList();

    /**
     * Source image for every tile crop, including the final piece that Ending loads when the
     * puzzle is solved.
     */
    private Uri mUri;

    /**
     * Read again by onTouchEvent on every event, so reassigning it in Ending takes effect from the
     * next touch.
     */
    private GestureDetectorCompat mDetector;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ownmixfour);



        mOne=(LinearLayout)findViewById(R.id.ownmixfourone);
        mTwo=(LinearLayout)findViewById(R.id.ownmixfourtwo);
        mThree=(LinearLayout)findViewById(R.id.ownmixfourthree);
        mFour=(LinearLayout)findViewById(R.id.ownmixfourfour);
        mFive=(LinearLayout)findViewById(R.id.ownmixfourfive);
        mSix=(LinearLayout)findViewById(R.id.ownmixfoursix);
        mSeven=(LinearLayout)findViewById(R.id.ownmixfourseven);
        mEight=(LinearLayout)findViewById(R.id.ownmixfoureight);
        mNine=(LinearLayout)findViewById(R.id.ownmixfournine);
        mTen=(LinearLayout)findViewById(R.id.ownmixfourten);
        mEleven=(LinearLayout)findViewById(R.id.ownmixfoureleven);
        mTwelve=(LinearLayout)findViewById(R.id.ownmixfourtwelve);
        mThirteen=(LinearLayout)findViewById(R.id.ownmixfourthirteen);
        mFourteen=(LinearLayout)findViewById(R.id.ownmixfourfourteen);
        mFifteen=(LinearLayout)findViewById(R.id.ownmixfourfifthteen);
        mSixteen=(LinearLayout)findViewById(R.id.ownmixfoursixteen);


        iOne=(ImageView)findViewById(R.id.ownmixfouroneimg);
        iTwo=(ImageView)findViewById(R.id.ownmixfourtwoimg);
        iThree=(ImageView)findViewById(R.id.ownmixfourthreeimg);
        iFour=(ImageView)findViewById(R.id.ownmixfourfourimg);
        iFive=(ImageView)findViewById(R.id.ownmixfourfiveimg);
        iSix=(ImageView)findViewById(R.id.ownmixfoursiximg);
        iSeven=(ImageView)findViewById(R.id.ownmixfoursevenimg);
        iEight=(ImageView)findViewById(R.id.ownmixfoureightimg);
        iNine=(ImageView)findViewById(R.id.ownmixfournineimg);
        iTen=(ImageView)findViewById(R.id.ownmixfourtenimg);
        iEleven=(ImageView)findViewById(R.id.ownmixfourelevenimg);
        iTwelve=(ImageView)findViewById(R.id.ownmixfourtwelveimg);
        iThirteen=(ImageView)findViewById(R.id.ownmixfourthirteenimg);
        iFourteen=(ImageView)findViewById(R.id.ownmixfourfourteenimg);
        iFifthteen=(ImageView)findViewById(R.id.ownmixfourfifthteenimg);
        iSixteen=(ImageView)findViewById(R.id.ownmixfoursixteenimg);

        // Flings go through TileSwipeListener until Ending replaces this detector.
        mDetector = new GestureDetectorCompat(OwnMixFourActivity.this, new TileSwipeListener());

        // The order here must match mList, because onFling tests edges with mPlace and moves with
        // mList indices.
        mPlace= new LinearLayout[]{mOne,mTwo,mThree,mFour,mFive,mSix,mSeven,mEight,mNine,mTen,mEleven,mTwelve,mThirteen,mFourteen,mFifteen,mSixteen};

        // Explicit indices 0..15 give the same order as mPlace: index 5 is mSix, or row 1, column
        // 1.
        mList.add(0, mOne);
        mList.add(1, mTwo);
        mList.add(2, mThree);
        mList.add(3, mFour);
        mList.add(4, mFive);
        mList.add(5, mSix);
        mList.add(6, mSeven);
        mList.add(7, mEight);
        mList.add(8, mNine);
        mList.add(9, mTen);
        mList.add(10, mEleven);
        mList.add(11, mTwelve);
        mList.add(12, mThirteen);
        mList.add(13, mFourteen);
        mList.add(14, mFifteen);
        mList.add(15, mSixteen);


        // Every Picasso request below uses this Uri, each with its own crop.
        mUri=getIntent().getData();

        // The last tile (iSixteen) stays empty until the puzzle is solved
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow0Col0()).fit().into(iOne);
        // Each request decodes the same Uri and then applies a different crop, so the tiles differ
        // only by their offsets.
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow0Col1()).fit().into(iTwo);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow0Col2()).fit().into(iThree);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow0Col3()).fit().into(iFour);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow1Col0()).fit().into(iFive);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow1Col1()).fit().into(iSix);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow1Col2()).fit().into(iSeven);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow1Col3()).fit().into(iEight);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow2Col0()).fit().into(iNine);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow2Col1()).fit().into(iTen);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow2Col2()).fit().into(iEleven);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow2Col3()).fit().into(iTwelve);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow3Col0()).fit().into(iThirteen);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow3Col1()).fit().into(iFourteen);
        Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow3Col2()).fit().into(iFifthteen);


    }


 @Override
  public boolean onTouchEvent(MotionEvent event) {
     // The detector runs first and may perform a tile move; its return value is discarded, and the
     // activity reports whatever the superclass returns.
     mDetector.onTouchEvent(event);
     return super.onTouchEvent(event);
    }


    /**
     * Maps a fling to one move of the blank tile. The direction is chosen from the start and end
     * points only, and velocity plays no part.
     */
    private class TileSwipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returns true for every down event, so the detector treats each touch as the start of a
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        /**
         * The four tests run in order: right, left, up, down. A diagonal fling with dx = 150 and
         * dy = 300 is therefore handled as a right swipe. The threshold is half of iSixteen's
         * width, using integer division: with a 200 px tile the finger must travel more than 100
         * px.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {



            // Right swipe: the tile to the left of the blank slides right into it.
            if(((e2.getX()-e1.getX())>iSixteen.getWidth()/2)){//오른쪽으로밀기


                // The blank's current slot is found from its parent, so no separate position field
                // has to be kept in step.
                LinearLayout blankSlot = (LinearLayout)iSixteen.getParent();

                // Index of the blank slot, 0..15; the neighbour is reached by adding to or
                // subtracting from this value.
                int cnt = mList.indexOf(blankSlot);

                // Slots 0, 4, 8 and 12 form the left column, which has no tile to its left, so the
                // fling is ignored.
                if(blankSlot == mPlace[0]||blankSlot == mPlace[4]||blankSlot == mPlace[8]||blankSlot == mPlace[12]){

                }

                else{
                    // For example, a blank at index 6 (row 1, column 2) picks index 5 as the
                    // neighbour.
                    cnt--;
                    LinearLayout neighbourSlot = (LinearLayout)mList.get(cnt);
                    // Each slot holds exactly one child, so child 0 is the tile to move.
                    View temp = neighbourSlot.getChildAt(0);
                    neighbourSlot.removeView(temp);
                    // The tile must be removed from its old parent before addView, otherwise
                    // Android throws because a view can have only one parent.
                    blankSlot.addView(temp);
                    // With the blank removed, the moved tile becomes child 0 of this slot, which
                    // is the index Ending checks.
                    blankSlot.removeView(iSixteen);
                    neighbourSlot.addView(iSixteen);
                    // The win test runs after every completed move, and only then.
                    Ending();

                }



            }

           else if(((e1.getX()-e2.getX())>iSixteen.getWidth()/2)){//왼쪽으로밀기

               // Left swipe: the tile to the right of the blank slides left into it.
               LinearLayout blankSlot = (LinearLayout)iSixteen.getParent();

                int cnt = mList.indexOf(blankSlot);

                // Slots 3, 7, 11 and 15 form the right column, which has no tile to its right.
                if(blankSlot == mPlace[3]||blankSlot == mPlace[7]||blankSlot == mPlace[11]||blankSlot == mPlace[15]){

                }

                else{
                    // For example, a blank at index 6 takes the tile from index 7.
                    cnt++;
                    LinearLayout neighbourSlot = (LinearLayout)mList.get(cnt);
                    View temp = neighbourSlot.getChildAt(0);
                    neighbourSlot.removeView(temp);
                    blankSlot.addView(temp);
                    blankSlot.removeView(iSixteen);
                    neighbourSlot.addView(iSixteen);
                    Ending();

                }


            }



            else if((e1.getY()-e2.getY()>iSixteen.getWidth()/2)){//위로밀기

                // Up swipe: the tile below the blank slides up into it.
                LinearLayout blankSlot = (LinearLayout)iSixteen.getParent();

                int cnt = mList.indexOf(blankSlot);

                // Slots 12..15 form the bottom row, which has nothing below it.
                if(blankSlot == mPlace[12]||blankSlot == mPlace[13]||blankSlot == mPlace[14]||blankSlot == mPlace[15]){

                }

                else{
                    // One row down is four indices on: a blank at 6 pulls the tile from slot 10.
                    cnt = cnt + 4;
                    LinearLayout neighbourSlot = (LinearLayout)mList.get(cnt);
                    View temp = neighbourSlot.getChildAt(0);
                    neighbourSlot.removeView(temp);
                    blankSlot.addView(temp);
                    blankSlot.removeView(iSixteen);
                    neighbourSlot.addView(iSixteen);
                    Ending();

                }

            }



            else if((e2.getY()-e1.getY()>iSixteen.getWidth()/2)){//아래로밀기

                // Down swipe: the tile above the blank slides down into it.
                LinearLayout blankSlot = (LinearLayout)iSixteen.getParent();

                int cnt = mList.indexOf(blankSlot);

                // Slots 0..3 form the top row, which has nothing above it.
                if(blankSlot == mPlace[0]||blankSlot == mPlace[1]||blankSlot == mPlace[2]||blankSlot == mPlace[3]){

                }

                else{
                    // One row up is four indices back: a blank at 6 pulls the tile from slot 2.
                    cnt = cnt - 4;
                    LinearLayout neighbourSlot = (LinearLayout)mList.get(cnt);
                    View temp = neighbourSlot.getChildAt(0);
                    neighbourSlot.removeView(temp);
                    blankSlot.addView(temp);
                    blankSlot.removeView(iSixteen);
                    neighbourSlot.addView(iSixteen);
                    Ending();

                }

            }



            // Returns true whether or not a tile moved, including flings below the threshold.
            return true;

        }



    }


    /**
     * Checks whether every slot's first child is the image view that was filled from the matching
     * crop.
     */
    private void Ending(){



        // The last test needs the blank iSixteen back in mSixteen, so the puzzle counts as solved
        // only with the blank in the bottom-right corner.
        if((mOne.getChildAt(0)==iOne)&&(mTwo.getChildAt(0)==iTwo)&&(mThree.getChildAt(0)==iThree)&&(mFour.getChildAt(0)==iFour)&&
                (mFive.getChildAt(0)==iFive)&&(mSix.getChildAt(0)==iSix)&&(mSeven.getChildAt(0)==iSeven)&&(mEight.getChildAt(0)==iEight)&&
                (mNine.getChildAt(0)==iNine)&&(mTen.getChildAt(0)==iTen)&&(mEleven.getChildAt(0)==iEleven)&&(mTwelve.getChildAt(0)==iTwelve)&&
                (mThirteen.getChildAt(0)==iThirteen)&&(mFourteen.getChildAt(0)==iFourteen)&&(mFifteen.getChildAt(0)==iFifthteen)&&(mSixteen.getChildAt(0)==iSixteen)){



             // Solved: stop reacting to swipes and fill in the last tile
             mDetector = new GestureDetectorCompat(OwnMixFourActivity.this,new DownConsumeListener());
             // The bottom-right crop is loaded into the blank, which completes the picture.
             Picasso.with(OwnMixFourActivity.this).load(mUri).transform(new CropTileRow3Col3()).fit().into(iSixteen);
        }




    }






    /**
     * Overrides only onDown, so onFling keeps SimpleOnGestureListener's default and no tile moves
     * once the puzzle is solved.
     */
    private class DownConsumeListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            return true;

        }



    }




    /**
     * Each CropTileRowRColC transformation cuts one square from the bitmap Picasso hands it, with
     * side height / 4 and offsets of C and R quarter-heights. With a 400 px high bitmap, Row1Col2
     * takes a 100 px square at x = 200, y = 100.
     */
    private class CropTileRow0Col0 implements Transformation {

        @Override
        public Bitmap transform(Bitmap bitmap) {
            // The side and the x offsets are both taken from the height, so the crop grid covers a
            // square of height by height anchored at the top-left corner.
            int size = bitmap.getHeight() / 4;
            int xOffset = 0;
            int yOffset = 0;
            // Bitmap.createBitmap with a region returns a new bitmap holding just that square.
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            // Picasso's Transformation contract requires recycling the input when a different
            // bitmap is returned. The check keeps the result from being recycled if createBitmap
            // returned the source itself.
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        /**
         * Picasso includes this key in its cache key, so each of the sixteen crops needs a
         * distinct string; otherwise two tiles from the same Uri could share a cached crop.
         */
        @Override
        public String key() {
            return "square()";
        }
    }
    /**
     * Top row, second column: x offset equals one tile side.
     */
    private class CropTileRow0Col1 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = size;
            int yOffset = 0;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square2()";
        }
    }
    /**
     * Top row, third column: x offset is half the height, or two tile sides.
     */
    private class CropTileRow0Col2 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = bitmap.getHeight() /2;
            int yOffset = 0;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square3()";
        }
    }
    /**
     * Top row, last column: x offset is three quarters of the height.
     */
    private class CropTileRow0Col3 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = (bitmap.getHeight()*3) /4;
            int yOffset = 0;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square4()";
        }
    }
    /**
     * Second row, first column: y offset equals one tile side.
     */
    private class CropTileRow1Col0 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = 0;
            int yOffset = size;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square5()";
        }
    }
    private class CropTileRow1Col1 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = size;
            int yOffset = size;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square6()";
        }
    }

    /**
     * Second row, third column: for a 400 px bitmap this cuts x = 200, y = 100.
     */
    private class CropTileRow1Col2 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = bitmap.getHeight() /2;
            int yOffset = size;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square7()";
        }
    }

    private class CropTileRow1Col3 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = (bitmap.getHeight() * 3) /4;
            int yOffset = size;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square8()";
        }
    }

    /**
     * Third row, first column: y offset is half the height.
     */
    private class CropTileRow2Col0 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = 0;
            int yOffset = bitmap.getHeight() / 2;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square9()";
        }
    }

    private class CropTileRow2Col1 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = size;
            int yOffset = bitmap.getHeight() /2;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square10()";
        }
    }

    /**
     * Third row, third column: both offsets are half the height.
     */
    private class CropTileRow2Col2 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = bitmap.getHeight() /2;
            int yOffset = bitmap.getHeight() /2;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square11()";
        }
    }

    private class CropTileRow2Col3 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = (bitmap.getHeight() * 3) /4;
            int yOffset = bitmap.getHeight() /2;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square12()";
        }
    }

    /**
     * Bottom row, first column: y offset is three quarters of the height.
     */
    private class CropTileRow3Col0 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = 0;
            int yOffset = (bitmap.getHeight() * 3) /4;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square13()";
        }
    }

    private class CropTileRow3Col1 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = size;
            int yOffset = (bitmap.getHeight() * 3) / 4;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square14()";
        }
    }

    private class CropTileRow3Col2 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = bitmap.getHeight() /2;
            int yOffset = (bitmap.getHeight() * 3) / 4;
            Bitmap result = Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square15()";
        }
    }

    /**
     * Bottom-right piece, loaded only by Ending once the puzzle is solved. For a 400 px bitmap
     * this is the 100 px square at x = 300, y = 300.
     */
    private class CropTileRow3Col3 implements Transformation {


        @Override
        public Bitmap transform(Bitmap bitmap) {
            int size = bitmap.getHeight() / 4;
            int xOffset = (bitmap.getHeight() * 3) /4;
            int yOffset = (bitmap.getHeight() * 3) /4;
            Bitmap result = Bitmap.createBitmap(bitmap,xOffset,yOffset,size,size);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "square16()";
        }
    }

}
