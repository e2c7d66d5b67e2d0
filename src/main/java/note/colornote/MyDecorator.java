/*
 * Gives each item of a grid offsets so that every column gets the same share of the horizontal
 * gutter.
 */
package note.colornote;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing around the items of a grid with the given number of columns.
 */
public class MyDecorator extends RecyclerView.ItemDecoration {

    int mColumns, mSpacing;

    public MyDecorator(int columns, int spacing) {
        mColumns = columns;
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mColumns;
        // With 2 columns and spacing 16, column 0 gets left 16 and right 8, and column 1 gets left
        // 8 and right 16, so the outer edges and the gap between columns all come to 16.
        outRect.left = mSpacing - column * mSpacing / mColumns;
        outRect.right = (column + 1) * mSpacing / mColumns;
        outRect.top = position < mColumns ? mSpacing : 0;
        outRect.bottom = mSpacing;
    }
}
