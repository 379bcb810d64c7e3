/*
 * Runs a 3x3 sliding-tile puzzle built from the image whose Uri arrives as the launching Intent's
 * data. onCreate loads that image eight times through Picasso, each time with a different crop
 * transform, into the first eight ImageViews, and leaves iNine as the blank tile. Touch events
 * that reach the Activity feed a GestureDetectorCompat. Its fling handler moves iNine into a
 * neighbouring cell by swapping it with that cell's child view, using mList for index arithmetic
 * and mPlace for edge checks. After each swap, Ending compares every cell's first child to its
 * home ImageView; once all match, it installs a listener that ignores flings and loads the last
 * tile into iNine.
 */
package com.norvinex.snapshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/*
* 원본 Uri를 받아서 9장의 image크롭해서 imageview 9장을 LinearLayout 9개에 배치
* 그거를 퍼즐 해보기 만들어보기
*
* */
public class OwnMixThreeActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * The nine grid cells, in row-major order from the top-left. The swap and solved checks both
     * read each cell's tile as child 0.
     */
    private LinearLayout mOne,mTwo,mThree,mFour,mFive,mSix,mSeven,mEight,mNine;
    /**
     * The tiles. Each iX is the correct occupant of cell mX, and iNine serves as the movable
     * blank.
     */
    private ImageView iOne,iTwo,iThree,iFour,iFive,iSix,iSeven,iEight,iNine;
    /**
     * Cells by grid position, used only for identity comparisons that block moves off an edge.
     */
    private LinearLayout[] mPlace;
    private Uri mUri;
    /**
     * Holds the same cells in the same order as mPlace. indexOf turns the blank's parent into a
     * position 0..8, and get maps a position back to a cell. It is a raw List, so reads need a
     * cast to LinearLayout.
     */
    private List mList = new ArrayList();
    /**
     * Replaced in Ending once the puzzle is solved.
     */
    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ownmixthree);

        mOne = (LinearLayout) findViewById(R.id.ownmixthreeone);
        mTwo = (LinearLayout) findViewById(R.id.ownmixthreetwo);
        mThree = (LinearLayout) findViewById(R.id.ownmixthreethree);
        mFour = (LinearLayout) findViewById(R.id.ownmixthreefour);
        mFive = (LinearLayout) findViewById(R.id.ownmixthreefive);
        mSix = (LinearLayout) findViewById(R.id.ownmixthreesix);
        mSeven= (LinearLayout) findViewById(R.id.ownmixthreeseven);
        mEight = (LinearLayout) findViewById(R.id.ownmixthreeeight);
        mNine = (LinearLayout) findViewById(R.id.ownmixthreenine);

        iOne = (ImageView) findViewById(R.id.ownmixthreeoneimg);
        iTwo = (ImageView) findViewById(R.id.ownmixthreetwoimg);
        iThree = (ImageView) findViewById(R.id.ownmixthreethreeimg);
        iFour = (ImageView) findViewById(R.id.ownmixthreefourimg);
        iFive = (ImageView) findViewById(R.id.ownmixthreefiveimg);
        iSix = (ImageView) findViewById(R.id.ownmixthreesiximg);
        iSeven = (ImageView) findViewById(R.id.ownmixthreesevenimg);
        iEight = (ImageView) findViewById(R.id.ownmixthreeeightimg);
        iNine = (ImageView) findViewById(R.id.ownmixthreenineimg);

        mDetector = new GestureDetectorCompat(this,new TileSlideGestureListener());

        // mPlace and mList must list the cells in the same order, because fling handling takes an
        // index from mList and tests edges against mPlace.
        mPlace = new LinearLayout[]{mOne,mTwo,mThree,mFour,mFive,mSix,mSeven,mEight,mNine};
        mList.add(0,mOne);
        mList.add(1,mTwo);
        mList.add(2,mThree);
        mList.add(3,mFour);
        mList.add(4,mFive);
        mList.add(5,mSix);
        mList.add(6,mSeven);
        mList.add(7,mEight);
        mList.add(8,mNine);

        Intent getIntent = getIntent();
        mUri = getIntent.getData();
        // 마지막 칸(iNine)은 비워 두고 나머지 8칸에 조각을 넣는다
        Picasso.with(this).load(mUri).transform(new CropTopLeftTransform()).fit().into(iOne);
        // Each request reloads the full image and crops one tile. The distinct transform keys keep
        // the eight results apart in Picasso's cache.
        Picasso.with(this).load(mUri).transform(new CropTopCenterTransform()).fit().into(iTwo);
        Picasso.with(this).load(mUri).transform(new CropTopRightTransform()).fit().into(iThree);
        Picasso.with(this).load(mUri).transform(new CropLeftCenterTransform()).fit().into(iFour);
        Picasso.with(this).load(mUri).transform(new CropCenterTransform()).fit().into(iFive);
        Picasso.with(this).load(mUri).transform(new CropRightCenterTransform()).fit().into(iSix);
        Picasso.with(this).load(mUri).transform(new CropBottomLeftTransform()).fit().into(iSeven);
        Picasso.with(this).load(mUri).transform(new CropBottomCenterTransform()).fit().into(iEight);

    }

    /**
     * Only touches that no child view consumes reach the Activity. Each one is passed to the
     * detector first, and the default handling's result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e){
        mDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    /**
     * Installed once the puzzle is solved. It claims down events but inherits the no-op onFling,
     * so flings no longer move tiles.
     */
    private class DownOnlyGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) { return true; }

    }

    /*
         * 사방으로 이동시키는 Gesture 받아서 위치 바꾸는 걸 defalt로 하고
         * onDown이든 아니든 onFling이 리턴 true 값 주게 만든다.
         * */
    private class TileSlideGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) { return true; }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LinearLayout mParentLayout;
            int index;
            // Swipe right: the tile left of the blank slides right, so the blank moves to index-1.
            // The move is refused when the blank is in the left column (cells 0, 3 and 6).
            if (e2.getX()-e1.getX()>iNine.getWidth()/2){//오른쪽으로 몇픽셀 넘으면
                mParentLayout = (LinearLayout) iNine.getParent();
                index=mList.indexOf(mParentLayout);
                if(mParentLayout!=mPlace[0]&&mParentLayout!=mPlace[3]&&mParentLayout!=mPlace[6])
                {
                    index=index-1;
                    // The neighbour's tile is detached before being added elsewhere, because a
                    // View may have only one parent and addView throws for a child that is still
                    // attached.
                    LinearLayout temp = (LinearLayout)mList.get(index);
                    View left = temp.getChildAt(0);
                    temp.removeView(left);
                    mParentLayout.addView(left);
                    // Removing the blank after adding the tile leaves that tile as child 0 of this
                    // cell, which is the child Ending reads.
                    mParentLayout.removeView(iNine);
                    temp.addView(iNine);
                    Ending();
                }
            }else if (e1.getX()-e2.getX()>iNine.getWidth()/2){//왼쪽으로
                mParentLayout = (LinearLayout) iNine.getParent();
                index=mList.indexOf(mParentLayout);
                if(mParentLayout!=mPlace[2]&&mParentLayout!=mPlace[5]&&mParentLayout!=mPlace[8])
                {
                    index=index+1;
                    LinearLayout temp = (LinearLayout)mList.get(index);
                    View right = temp.getChildAt(0);
                    temp.removeView(right);
                    mParentLayout.addView(right);
                    mParentLayout.removeView(iNine);
                    temp.addView(iNine);
                    Ending();
                }
            }else if (e1.getY()-e2.getY()>iNine.getWidth()/2){//위로
                mParentLayout = (LinearLayout) iNine.getParent();
                index=mList.indexOf(mParentLayout);
                if(mParentLayout!=mPlace[6]&&mParentLayout!=mPlace[7]&&mParentLayout!=mPlace[8])
                {
                    index=index+3;
                    LinearLayout temp = (LinearLayout)mList.get(index);
                    View down = temp.getChildAt(0);
                    temp.removeView(down);
                    mParentLayout.addView(down);
                    mParentLayout.removeView(iNine);
                    temp.addView(iNine);
                    Ending();
                }
            }else if (e2.getY()-e1.getY()>iNine.getWidth()/2){//아래로
                mParentLayout = (LinearLayout) iNine.getParent();
                index=mList.indexOf(mParentLayout);
                if(mParentLayout!=mPlace[0]&&mParentLayout!=mPlace[1]&&mParentLayout!=mPlace[2])
                {
                    index=index-3;
                    LinearLayout temp = (LinearLayout)mList.get(index);
                    View up = temp.getChildAt(0);
                    temp.removeView(up);
                    mParentLayout.addView(up);
                    mParentLayout.removeView(iNine);
                    temp.addView(iNine);
                    Ending();
                }
            }

            // Returns true whether or not a tile moved, including short flings and moves blocked
            // at an edge.
            return true;
        }
    }
    /*
    * 3*3에서 맨 오른쪽 아래 조각만 잘라내는 클래스
     * */
    private class CropBottomRightTransform implements Transformation {
        /**
         * The source height is used as the side of the square that is split into thirds. The crop
         * therefore needs a width of at least size*2/3 + size/3. Bitmap.createBitmap throws
         * IllegalArgumentException when the region exceeds the source, and also when the height is
         * under 3, because tileSize is then 0.
         */
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            int tileSize = size/3;
            // Tiles are cut from a square whose side is the height. With a height of 900, tileSize
            // is 300 and the offset size*2/3 is 600. With a height of 101, tileSize is 33 but
            // size*2/3 is 67, so the last row and column start one pixel past 2*tileSize.
            final Bitmap bitmap = Bitmap.createBitmap(source, size*2/3,size*2/3, tileSize, tileSize);
            // Picasso's Transformation contract requires recycling the input when a different
            // bitmap is returned. createBitmap can return the source itself, and that bitmap must
            // not be recycled.
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        /**
         * Picasso uses this key to cache the transformed result. Each crop class returns a
         * different key, so cached tiles are not mixed up.
         */
        @Override public String key() { return "square9()"; }
    }
    /*
    * 3*3에서 가운데 아래 조각만 잘라내는 클래스
     * */
    private class CropBottomCenterTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            int tileSize = size/3;
            // The column offset is tileSize and the row offset is size*2/3. For a height of 900,
            // this crops x 300..599 and y 600..899.
            final Bitmap bitmap = Bitmap.createBitmap(source, tileSize,size*2/3, tileSize, tileSize);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square8()"; }
    }
    /*
    * 3*3에서 맨 왼쪽 아래 조각만 잘라내는 클래스
     * */
    private class CropBottomLeftTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            int tileSize = size/3;
            final Bitmap bitmap = Bitmap.createBitmap(source, 0,size*2/3, tileSize, tileSize);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square7()"; }
    }
    /*
    * 3*3에서 오른쪽 중앙 조각만 잘라내는 클래스
     * */
    private class CropRightCenterTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            int tileSize = size/3;
            // The row offset is tileSize, while the column offset is size*2/3, matching where the
            // right column starts in the other right-hand crops.
            final Bitmap bitmap = Bitmap.createBitmap(source, size*2/3,tileSize, tileSize, tileSize);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square6()"; }
    }
    /*
    * 3*3에서 중앙 조각만 잘라내는 클래스
     * */
    private class CropCenterTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            // Uses size/3 directly for both offset and side, which equals tileSize in the other
            // crops. For a height of 900, this crops x and y 300..599.
            final Bitmap bitmap = Bitmap.createBitmap(source, size/3,size/3, size/3, size/3);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square5()"; }
    }
    /*
    * 3*3에서 왼쪽 중앙 조각만 잘라내는 클래스
     * */
    private class CropLeftCenterTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            final Bitmap bitmap = Bitmap.createBitmap(source, 0,size/3, size/3, size/3);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square4()"; }
    }
    /*
   * 3*3에서 맨 오른쪽 위 조각만 잘라내는 클래스
    * */
    private class CropTopRightTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            int tileSize = size/3;
            final Bitmap bitmap = Bitmap.createBitmap(source, size*2/3,0, tileSize, tileSize);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square3()"; }
    }
    /*
    * 3*3에서 가운데 위 조각만 잘라내는 클래스
     * */
    private class CropTopCenterTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            int tileSize = size/3;
            final Bitmap bitmap = Bitmap.createBitmap(source, tileSize,0, tileSize, tileSize);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square2()"; }
    }
    /*
    * 3*3에서 맨 왼쪽 위 조각만 잘라내는 클래스
     * */
    private class CropTopLeftTransform implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = source.getHeight();
            // The top-left tile needs no offset. Only a height of 3 or more gives a nonzero side.
            final Bitmap bitmap = Bitmap.createBitmap(source, 0,0, size/3, size/3);
            if (bitmap != source) {
                source.recycle();
            }
            return bitmap;
        }

        @Override public String key() { return "square()"; }
    }
    /**
     * Called after every successful move. The solved test requires each cell's child 0 to be its
     * own tile, with iNine back in mNine.
     */
    private void Ending(){
        // 모든 조각이 제자리면 더 이상 움직이지 않게 하고 마지막 칸을 채운다.
        if(mOne.getChildAt(0)==iOne&&mTwo.getChildAt(0)==iTwo&&mThree.getChildAt(0)==iThree&&mFour.getChildAt(0)==iFour&&mFive.getChildAt(0)==iFive&&mSix.getChildAt(0)==iSix&&mSeven.getChildAt(0)==iSeven&&mEight.getChildAt(0)==iEight&&mNine.getChildAt(0)==iNine) {
            // onTouchEvent reads mDetector on every event, so reassigning the field is enough to
            // route all later touches to the new listener.
            mDetector = new GestureDetectorCompat(this, new DownOnlyGestureListener());
            // The bottom-right tile is loaded only here, turning the blank into the final piece of
            // the completed image.
            Picasso.with(this).load(mUri).transform(new CropBottomRightTransform()).fit().into(iNine);
        }
    }
}
