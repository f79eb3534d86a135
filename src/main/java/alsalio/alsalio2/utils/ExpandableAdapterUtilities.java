package alsalio.alsalio2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for lists that sit inside other scrolling lists.
 */
public class ExpandableAdapterUtilities {

    /**
     * Returns a new drawable holding the given one turned by the given degrees (clockwise for a
     * positive value). The given drawable is drawn at its intrinsic size and left as it was, so
     * one shared drawable can be turned to several angles.
     */
    public static Drawable rotate(Context context, Drawable drawable, int degrees) {
        // Needs a drawable with an intrinsic size: one without reports -1 here, and createBitmap
        // then throws.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are saved and put back after drawing, so the caller's drawable stays where it
        // was placed.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With a matrix, createBitmap sizes the result to the turned bounds, so a 40x20 drawable
        // turned 90 degrees gives a 20x40 bitmap. Filtering smooths angles that are not right
        // angles.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(context.getResources(), rotated);
    }

    /**
     * Sets the list's height to the sum of its rows' heights, so it shows all its rows inside
     * another scrolling view. Every row is inflated fresh (no recycled view) and measured with no
     * constraint, so padding and divider heights are not counted. Does nothing if no adapter is
     * set. An ExpandableListView counts its group rows and the child rows of its expanded groups.
     */
    public static void changeListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row, so the rows the list shows are
            // not resized by measuring.
            View row = adapter.getView(i, null, listView);
            row.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += row.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // getLayoutParams is null until the list has layout params, usually from being added to a
        // parent, so this must run after that.
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
