/*
 * Draws a map scale bar as a bitmap for the current view of a GoogleMap. getScalebarBitmap first
 * records a fresh Picture through recordScaleBarPicture. That method measures the ground distance
 * across the top edge of the screen, picks a round length that fits in half the screen width, and
 * draws a bar with end ticks and a label. The recorded Picture is then rendered into a new ARGB
 * bitmap sized to the recording.
 */
package nl.selriro.wrnpro.locatie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.domein.Coordinate;

public class ScaleBarPicture {
    /**
     * Rewritten on every getScalebarBitmap call; the last recording stays here afterwards.
     */
    protected final Picture scaleBarPicture = new Picture();
    private final GoogleMap gMap;
    private final Activity act;

    public ScaleBarPicture(Activity act,
                           GoogleMap gMap) {
        this.act = act;
        this.gMap = gMap;
    }

    /** Generate a picture containing the scale bar */
    private void recordScaleBarPicture() {
        int textSize = 18; // sp
        textSize = F.spToPx(act, textSize);
        double distBetween = -1;
        double maxLengthInPixels;

        // get distance between the far left and far right on the screen
        Point p = new Point(0, 0);
        // Both sample points lie on the top screen row, so the scale reflects the distance along
        // that edge.
        LatLng mapPos = gMap.getProjection().fromScreenLocation(p);
        Coordinate leftSideLocation = new Coordinate(mapPos.latitude, mapPos.longitude);

        p = new Point(F.screenWidth(act) - 1, 0);
        mapPos = gMap.getProjection().fromScreenLocation(p);
        Coordinate rightSideLocation = new Coordinate(mapPos.latitude, mapPos.longitude);

        // distance between the points in meters
        distBetween = F.distanceInMeters(leftSideLocation,
                rightSideLocation);

        // half the screen width in pixels for now
        maxLengthInPixels = F.screenWidth(act) / 2.0;
        // Half the edge distance maps onto half the screen width, so their ratio is the screen's
        // pixels per meter.
        double maxLengthInMeters = distBetween / 2.0;

        // Get a 'nice' round number for the label
        int i = 9;
        double scaleLength = 5 * Math.pow(10, i);
        // Loop through the powers of ten from the highest to the lowest and take the first
        // 5, 2 or 1 times that power which is less than or equal to the max length
        for (i = 9; i >= 0; i--) {
            scaleLength = 5 * Math.pow(10, i);
            if (scaleLength <= maxLengthInMeters) {
                break;
            }
            scaleLength = 2 * Math.pow(10, i);
            if (scaleLength <= maxLengthInMeters) {
                break;
            }
            scaleLength = Math.pow(10, i);
            if (scaleLength <= maxLengthInMeters) {
                break;
            }

        }
        // calculate the ratio of the distance in m to the distance in pixels
        double ratio = scaleLength / maxLengthInMeters;

        double dScaleLengthInPixels = maxLengthInPixels * ratio;

        Paint wh = new Paint();
        wh.setColor(Color.WHITE);
        wh.setAntiAlias(true);
        wh.setStyle(Paint.Style.FILL);
        wh.setAlpha(255);

        Paint bl = new Paint();
        bl.setColor(Color.BLACK);
        bl.setAntiAlias(true);
        bl.setStyle(Paint.Style.FILL);
        bl.setAlpha(255);

        Paint text = new Paint();
        text.setColor(Color.BLACK);
        text.setAntiAlias(true);
        text.setStyle(Paint.Style.FILL);
        text.setAlpha(255);
        text.setTextSize(textSize);

        // The bar starts at x=5 and its right tick is 2 px wide, so 5 + length + 3 covers it. The
        // recording height is fixed at 40 dp.
        int width = 5 + (int) dScaleLengthInPixels + 3;

        Canvas c = scaleBarPicture.beginRecording(width, F.dpToPx(act, 40));

        String strScaleLabel = scaleBarLengthText(scaleLength);
        Rect textBounds = new Rect();
        text.getTextBounds(strScaleLabel, 0, strScaleLabel.length(), textBounds);

        // The end ticks reach below the label baseline by a fifth of the label height.
        int tickHeight = (int) (textBounds.height() / 5.0);

        // The white backing is drawn first so the black bar and label stay readable over the map.
        // The label is centred over the bar, with its baseline 3 px above the tick ends.
        c.drawRect(3, 3,
                5 + (int) dScaleLengthInPixels + 4,
                5 + 2 + textBounds.height() + 4, wh);

        // main black horizontal bar
        c.drawRect(5, 5,
                5 + (int) dScaleLengthInPixels, 5 + 2, bl);
        // right vertical black bar
        c.drawRect(5 + (int) dScaleLengthInPixels, 5,
                5 + (int) dScaleLengthInPixels + 2,
                5 + textBounds.height() + 2 + tickHeight, bl);
        // left vertical black bar
        c.drawRect(5, 5,
                5 + 2,
                5 + textBounds.height() + 2 + tickHeight, bl);
        // text
        c.drawText(strScaleLabel,
                5 + (int) (dScaleLengthInPixels / 2.0 - textBounds.width() / 2.0),
                5 + textBounds.height() + 2 + tickHeight - 3,
                text);
        scaleBarPicture.endRecording();
    }

    public Bitmap getScalebarBitmap() {
        recordScaleBarPicture();
        PictureDrawable pd = new PictureDrawable(scaleBarPicture);
        // The bitmap takes the width and height of the recording.
        Bitmap bitmap = Bitmap.createBitmap(pd.getIntrinsicWidth(), pd.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pd.getPicture());
        return bitmap;
    }

    /**
     * Return a string representation of the scale bar length
     *
     * @param meters The scale bar length in metres
     * @return String representation of the scale bar length
     */
    private String scaleBarLengthText(double meters) {
        // Lengths of 1000 m and up show in whole kilometres, e.g. 2000 gives "2km"; shorter ones
        // show in whole metres.
        return meters >= 1000 ? ((int) (meters / 1000)) + "km" : ((int) meters) + "m";
    }
}
