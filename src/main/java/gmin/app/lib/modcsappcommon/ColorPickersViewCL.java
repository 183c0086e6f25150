/*
 * Draws a filled preview plus three strips, from the top brightness, saturation and hue, and lets
 * a drag pick a value on each. The hue strip holds 258 fixed colors. A drag there takes a window
 * one third of the strip wide, copies that slice into the saturation palette and rebuilds 192
 * brightness shades from the current saturation entry. Drags on saturation or brightness change
 * only what derives from them. onDraw recomputes all geometry before painting, and onTouch and
 * setSelection use that geometry to map between pixel columns and palette indices. Each accepted
 * move posts the chosen colors to the change callback.
 */
package gmin.app.lib.modcsappcommon;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gmin.app.p2proadinfo.free.R;

/**
 * H-S-B colors picker
 *
 */
public class ColorPickersViewCL extends View implements View.OnTouchListener {

    /**
     * Pixel insets for computeLayout; topMargin also insets the hue selection outline from the top
     * and bottom of its row.
     */
    private static int sideMargin = 10;
    private static int topMargin = 10;

    // hue, saturation, brightness arrays
    // Six ramps of 43 steps each give 258 hue colors
    private static int[] hueColors = new int[258];
    /**
     * The palettes are static, so every instance of this view shares them; rebuilding them in one
     * picker changes what another draws and indexes.
     */
    private static int[] saturationColors;
    private static int[] brightnessColors;

    // offset position in the parent View
    private int hueLeft;
    /**
     * hueLeft, hueTop, hueBarWidth and hueBarHeight bound the preview rectangle filled with the
     * chosen brightness color at the end of onDraw.
     */
    private int hueTop;
    private int hueBarWidth;
    private int hueBarHeight;

    /**
     * barTop, barHeight, hueStartX and hueSpan place the 258-color hue strip, which is the bottom
     * row, below the saturation row.
     */
    private int barTop;
    private int barHeight;
    private int hueStartX;
    private int hueSpan;

    private int satTop;
    private int satStartX;
    private int satWidth;
    private int satHeight;

    /**
     * The brightness row is the top one of the three; all three rows share one height, valHeight.
     */
    private int valTop;
    private int valStartX;
    private int valWidth;
    private int valHeight;

    /**
     * Selected entries: hueIndex in hueColors, satIndex in saturationColors, brightnessIndex in
     * brightnessColors. satIndex must be clamped after each saturation rebuild, because the new
     * palette can be shorter.
     */
    private int hueIndex;
    private int satIndex;
    private int brightnessIndex;

    /**
     * Inclusive bounds of the hue window copied into saturationColors; onDraw draws the entries
     * strictly between them taller and outlines the span. Both start at 0, so no entry is drawn
     * taller until a hue drag or setSelection.
     */
    private int hueSelStart;
    private int hueSelEnd;

    /**
     * Each is wrapped in a new Handler on the calling thread, so the message is delivered later
     * through that thread's queue, not inside the call.
     */
    private Handler.Callback changeCallback = null;
    private Handler.Callback layoutCallback = null;

    // Outline color -- WHITE for app theme index below 4, BLACK otherwise
    private int outlineColor = Color.WHITE;
    // Default app theme index value
    private int appThemeIdx = 0;

    // Set once the layout has been computed for the first time
    private boolean layoutDone = false;

    public ColorPickersViewCL(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order matters: saturation is a slice of the hue sequence and brightness derives from one
        // saturation entry, so buildBrightnessPalette would fail on a null saturationColors if
        // called first. The initial slice is hue entries 60 to 120 (61 colors), and brightness
        // starts from the 11th of them.
        buildHuePalette();
        buildSaturationPalette(60, 120);
        buildBrightnessPalette(10);

        setOnTouchListener(this);
    }

    /**
     * Fills the 258 entries with six ramps of 43 steps each (channel value 0, 6, ..., 252), going
     * red to magenta to blue to cyan to green to yellow and back toward red. In each ramp only one
     * channel moves, and the other two stay at 0 or 255.
     */
    private void buildHuePalette() {

        int i = 0;

        // i runs on across all six loops; 43 steps per loop fill indices 0 to 257 exactly.
        for (float j = 0; j < 256; j += 6, i++) {
            hueColors[i] = Color.rgb(0xff, 0, (int) j);
        }
        for (float j = 0; j < 256; j += 6, i++) {
            hueColors[i] = Color.rgb(0xff - (int) j, 0, 0xff);
        }
        for (float j = 0; j < 256; j += 6, i++) {
            hueColors[i] = Color.rgb(0, (int) j, 0xff);
        }
        for (float j = 0; j < 256; j += 6, i++) {
            hueColors[i] = Color.rgb(0, 0xff, 0xff - (int) j);
        }
        for (float j = 0; j < 256; j += 6, i++) {
            hueColors[i] = Color.rgb((int) j, 0xff, 0);
        }
        for (float j = 0; j < 256; j += 6, i++) {
            hueColors[i] = Color.rgb(0xff, 0xff - (int) j, 0);
        }
    }

    /**
     * Builds 192 shades of one saturation entry, from dark to light. The first loop subtracts j =
     * 192, 190, ..., 0 from each channel, clamped at 0: that gives 97 entries, with the unchanged
     * color at index 96. The second loop adds j = 0, 2, ..., clamped at 255, until the array is
     * full, so index 97 repeats the base and index 191 is base plus 188. Example: base (255,0,0)
     * gives index 0 = (63,0,0) and index 191 = (255,188,188).
     */
    private void buildBrightnessPalette(int indSaturationColors) {
        // An index past the palette leaves brightnessColors as it was.
        if (indSaturationColors >= saturationColors.length) return;
        brightnessColors = new int[192];

        int r = Color.red(saturationColors[indSaturationColors]);
        int g = Color.green(saturationColors[indSaturationColors]);
        int b = Color.blue(saturationColors[indSaturationColors]);

        int i, j;
        for (i = 0, j = brightnessColors.length; j >= 0 && i < brightnessColors.length; j -= 2) {

            int r1 = r - j < 0 ? 0 : r - j;
            int g1 = g - j < 0 ? 0 : g - j;
            int b1 = b - j < 0 ? 0 : b - j;

            brightnessColors[i++] = Color.rgb(r1, g1, b1);
        }
        for (j = 0; j < brightnessColors.length; j += 2) {
            if (i < brightnessColors.length) {
                int r1 = r + j >= 0xff ? 0xff : r + j;
                int g1 = g + j >= 0xff ? 0xff : g + j;
                int b1 = b + j >= 0xff ? 0xff : b + j;
                brightnessColors[i++] = Color.rgb(r1, g1, b1);
            }
        }
    }

    /**
     * Rebuilds saturationColors as the inclusive slice from..to of the same ramp sequence
     * buildHuePalette makes. It regenerates every color and keeps those whose running index falls
     * in range. Example: from 86 to 172 gives 87 entries equal to hueColors[86..172]. If to is not
     * above from, the method returns and the previous palette stays, so a collapsed hue window
     * keeps the old saturation row.
     */
    private void buildSaturationPalette(int from, int to) {
        if (to <= from) return;
        saturationColors = new int[to - from + 1];

        int indSaturationColors = 0;

        int i = 0;

        for (float j = 0; j < 256; j += 6, i++) {
            if (i >= from && i <= to) {
                saturationColors[indSaturationColors++] = Color.rgb(0xff, 0, (int) j);
            }
        }
        for (float j = 0; j < 256; j += 6, i++) {
            if (i >= from && i <= to) {
                saturationColors[indSaturationColors++] = Color.rgb(0xff - (int) j, 0, 0xff);
            }
        }
        for (float j = 0; j < 256; j += 6, i++) {
            if (i >= from && i <= to) {
                saturationColors[indSaturationColors++] = Color.rgb(0, (int) j, 0xff);
            }
        }
        for (float j = 0; j < 256; j += 6, i++) {
            if (i >= from && i <= to) {
                saturationColors[indSaturationColors++] = Color.rgb(0, 0xff, 0xff - (int) j);
            }
        }
        for (float j = 0; j < 256; j += 6, i++) {
            if (i >= from && i <= to) {
                saturationColors[indSaturationColors++] = Color.rgb((int) j, 0xff, 0);
            }
        }
        for (float j = 0; j < 256; j += 6, i++) {
            if (i >= from && i <= to) {
                saturationColors[indSaturationColors++] = Color.rgb(0xff, 0xff - (int) j, 0);
            }
        }
    }

    /**
     * Return the currently selected hue, saturation and brightness colors
     *
     * @return ContentValues, stored a current selection data
     *
     */
    public ContentValues getCurrentSelection() {
        // Values are packed ARGB ints under "h", "s" and "b", the same keys setSelection reads and
        // the change callback receives.
        ContentValues contentValues = new ContentValues();

        contentValues.put("h", hueColors[hueIndex]);
        contentValues.put("s", saturationColors[satIndex]);
        contentValues.put("b", brightnessColors[brightnessIndex]);

        return contentValues;
    }

    /**
     * True once onDraw has run computeLayout; setSelection needs that geometry to map colors to
     * pixel columns.
     */
    public boolean getInitLayoutStatus() {
        return layoutDone;
    }

    /**
     * Recomputes every position from the canvas size on each draw, after reducing the usable
     * height by 60% of the summary height resource. If the width exceeds that height, the preview
     * takes about 60% of the width and the three rows stack on its right. Otherwise the preview
     * takes 60% of the height and the rows stack beneath it at full width.
     */
    private void computeLayout(Canvas canvas) {
        // Outline color -- WHITE for app theme index below 4, BLACK otherwise
        outlineColor = appThemeIdx >= 4 ? Color.BLACK : Color.WHITE;

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        canvasHeight -= (int)(getContext().getResources().getDimensionPixelSize(R.dimen.clc_summary_height) * 0.6);

        if (canvasWidth > canvasHeight) {
            // If horizontal orientation
            int l = (canvas.getWidth() - getContext().getResources().getDimensionPixelSize(R.dimen.clc_summary_margin_left) * 2);
            hueLeft = sideMargin;
            hueTop = topMargin;
            hueBarWidth = (int) (l * 0.6 - 2 * topMargin);
            hueBarHeight = canvasHeight - 2 * sideMargin;

            valStartX = hueLeft + hueBarWidth;
            valTop = hueTop;
            valWidth = l - hueBarWidth - sideMargin;
            valHeight = canvasHeight / 3;

            satStartX = valStartX;
            satTop = valTop + valHeight;
            satWidth = valWidth;
            satHeight = valHeight;

            hueStartX = valStartX;
            barTop = satTop + valHeight;
            hueSpan = valWidth;
        } else {
            // else vertical orientation
            hueLeft = sideMargin;
            hueTop = topMargin;
            hueBarWidth = canvasWidth - 2 * topMargin;
            hueBarHeight = (int) (canvasHeight * 0.6 - 2 * sideMargin);

            valStartX = hueLeft;
            valTop = hueTop + hueBarHeight;
            valWidth = hueBarWidth;
            // Example: a reduced height of 1000 gives a preview 580 px tall and three rows of 140
            // px each.
            valHeight = (canvasHeight - hueBarHeight) / 3;

            satStartX = hueLeft;
            satTop = valTop + valHeight;
            satWidth = hueBarWidth;
            satHeight = valHeight;

            hueStartX = hueLeft;
            barTop = satTop + valHeight;
            hueSpan = hueBarWidth;
        }
        barHeight = valHeight;

        // Callback: notify once that the layout has been computed
        if (!layoutDone) {
            // The message is queued, so the listener runs after this draw returns; setting
            // layoutDone below limits the notice to the first draw.
            Handler handler = new Handler(layoutCallback);
            Message message = new Message();
            handler.sendMessage(message);
        }
        layoutDone = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        computeLayout(canvas);

        // Covers a palette left null because its first build returned early.
        if (hueColors == null) return;
        if (saturationColors == null) return;
        if (brightnessColors == null) return;

        // Pixel width per palette entry; for example, hueSpan 600 over 258 entries gives about
        // 2.33.
        float d = (float) hueSpan / hueColors.length;
        float dS = (float) satWidth / saturationColors.length;
        float dV = (float) valWidth / brightnessColors.length;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);

        // Each line is 2 px wider than its spacing, so neighbours overlap and the strip shows no
        // gaps.
        p.setStrokeWidth(d + 2);

        // Hue colors
        int x = 0;
        int xS = -1;
        int xS2 = -1;
        for (int i = 0; i < hueColors.length; i++) {

            // Each line is centred half a stroke in from its entry's left edge.
            x = (int) (hueStartX + i * d + p.getStrokeWidth() / 2);

            p.setColor(hueColors[i]);

            // Keeps the x of both window ends for the outline drawn after the loop.
            if (i == hueSelStart) {
                xS = x;
            }
            if (i == hueSelEnd) {
                xS2 = x;
            }

            // Entries strictly inside the window span 1/5 to 4/5 of the row height; the rest span
            // 1/3 to 2/3.
            if (i > hueSelStart && i < hueSelEnd) {
                canvas.drawLine(x, barTop + barHeight / 5, x, barTop + barHeight - barHeight / 5, p);
            } else {
                canvas.drawLine(x, barTop + barHeight / 3, x, barTop + barHeight - barHeight / 3, p);
            }
        }

        // Rounded-corner outline from the first to the last entry of the hue window.
        CornerPathEffect effect = new CornerPathEffect(getResources()
                .getDimensionPixelSize(R.dimen.clc_summary_corner_effect_value_unit));
        //  Outline around the selected hue range
        Paint sP = new Paint(Paint.ANTI_ALIAS_FLAG);
        sP.setColor(outlineColor);
        sP.setStyle(Paint.Style.STROKE);
        sP.setStrokeCap(Paint.Cap.ROUND);
        sP.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.clc_summary_outline_width_px));
        sP.setStrokeJoin(Paint.Join.ROUND);
        sP.setStrokeCap(Paint.Cap.ROUND);
        sP.setPathEffect(effect);
        sP.setAntiAlias(true);
        canvas.drawRect(xS, barTop + topMargin, xS2, barTop + barHeight - topMargin, sP);

        // The saturation palette's length changes with every hue drag, so dS changes too.
        p.setStrokeWidth(dS + 1);
        for (int i = 0; i < saturationColors.length; i++) {
            p.setColor(saturationColors[i]);
            canvas.drawLine((float) (satStartX + dS * i + p.getStrokeWidth() / 2),
                    satTop + satHeight / 3, (float) satStartX + dS * i + p.getStrokeWidth() / 2,
                    satTop + satHeight - satHeight / 3, p);
        }

        // Marker on the selected saturation value
        Paint satP = new Paint(Paint.ANTI_ALIAS_FLAG);
        satP.setColor(outlineColor);
        satP.setStrokeCap(Paint.Cap.ROUND);
        satP.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.clc_summary_outline_width_px) * 2);
        xS = -1;
        // Finds the first pixel column that maps to satIndex with the same scaling onTouch uses,
        // so the marker sits at the left edge of that entry's span.
        for (int xx = satStartX; xx < satStartX + satWidth; xx++) {
            int i = (int) (((double) (xx - satStartX) / (double) satWidth) * (double) saturationColors.length);
            if (i == satIndex) {
                xS = xx;
                break;
            }
        }
        // When no column maps to satIndex, or the column is near the right end, the marker is
        // pinned two stroke widths in from the end; the circle of radius two strokes then stays
        // inside the strip.
        if (xS == -1 || xS > (satStartX + satWidth) - satP.getStrokeWidth() * 2) {
            xS = (int) ((satStartX + satWidth) - satP.getStrokeWidth() * 2);
        }
        canvas.drawLine(xS - satP.getStrokeWidth() / 2, satTop + satHeight / 5, xS - satP.getStrokeWidth() / 2, satTop + satHeight - satHeight / 5, satP);
        canvas.drawCircle(xS - satP.getStrokeWidth() / 2, satTop + satHeight - satHeight / 5, satP.getStrokeWidth() * 2, satP);

        p.setStrokeWidth(dV + 1);
        for (int i = 0; i < brightnessColors.length; i++) {
            p.setColor(brightnessColors[i]);
            canvas.drawLine((float) (valStartX + dV * i + p.getStrokeWidth() / 2),
                    valTop + valHeight / 3, (float) valStartX + dV * i + p.getStrokeWidth() / 2,
                    valTop + valHeight - valHeight / 3, p);
        }

        // Marker on the selected brightness value
        Paint valP = new Paint(Paint.ANTI_ALIAS_FLAG);
        valP.setColor(outlineColor);
        valP.setStrokeCap(Paint.Cap.ROUND);
        valP.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.clc_summary_outline_width_px) * 2);
        xS = -1;
        for (int xx = valStartX; xx < valStartX + valWidth; xx++) {
            int i = (int) (((double) (xx - valStartX) / (double) valWidth) * (double) brightnessColors.length);
            if (i == brightnessIndex) {
                xS = xx;
                break;
            }
        }
        // The brightness marker is left out when no column maps to brightnessIndex.
        if (xS != -1) {
            canvas.drawLine(xS - valP.getStrokeWidth() / 2, valTop + valHeight / 5, xS - valP.getStrokeWidth() / 2, valTop + valHeight - valHeight / 5, valP);
            canvas.drawCircle(xS - valP.getStrokeWidth() / 2, valTop + valHeight - valHeight / 5, valP.getStrokeWidth() * 2, valP);
        }

        // H-S-B selected color rectangle
        p.setColor(brightnessColors[brightnessIndex]);
        // The preview shows the brightness entry, which already combines hue window, saturation
        // entry and shade. In landscape its right edge pulls in by valHeight/3; in portrait its
        // bottom pulls in by valHeight/2.
        if (canvas.getWidth() > canvas.getHeight()) {
            // Horizontal view
            canvas.drawRect(
                    hueLeft, hueTop, hueLeft + hueBarWidth - valHeight / 3,
                    hueTop + hueBarHeight, p);
        } else {
            // Vertical view
            canvas.drawRect(
                    hueLeft, hueTop, hueLeft + hueBarWidth,
                    hueTop + hueBarHeight - valHeight / 2, p);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only ACTION_MOVE is handled, so a tap without movement selects nothing. The row is chosen by
     * Y with strict bounds, so a touch on a row edge matches no row; the current selection is
     * still sent to the change callback and the view redrawn.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            if ((int) event.getY() > barTop && (int) event.getY() < barTop + barHeight) {

                // Hue bar selection
                int rawXSelectionStart = (int) (event.getX() - hueSpan / 6);
                int rawXSelectionEnd = (int) (event.getX() + hueSpan / 6);

                if (rawXSelectionStart <= hueStartX) return false;
                if (rawXSelectionEnd >= hueStartX + hueSpan) return false;

                hueIndex = (int) ((((double) (event.getX() - hueStartX) / (double) hueSpan)) * (double) hueColors.length);

                hueSelStart = (int) ((((double) (rawXSelectionStart - hueStartX) / (double) hueSpan)) * (double) hueColors.length);
                hueSelEnd = (int) ((((double) (rawXSelectionEnd - hueStartX) / (double) hueSpan)) * (double) hueColors.length);

                if (hueSelStart >= hueColors.length) hueSelStart = hueColors.length - 1;
                if (hueSelStart < 0) hueSelStart = 0;
                if (hueSelEnd >= hueColors.length) hueSelEnd = hueColors.length - 1;
                if (hueSelEnd < 0) hueSelEnd = 0;

                // The new slice must exist and satIndex be clamped to it before brightness is
                // derived from that entry.
                buildSaturationPalette(hueSelStart, hueSelEnd);
                if (satIndex >= saturationColors.length) satIndex = saturationColors.length - 1;
                buildBrightnessPalette(satIndex);

            } else if ((int) event.getY() > satTop && (int) event.getY() < satTop + satHeight) {

                // Saturation palette selection
                satIndex = (int) (((double) (event.getX() - satStartX) / (double) satWidth) * (double) saturationColors.length);

                // A drag can leave the strip, so the index is clamped at both ends.
                if (satIndex >= saturationColors.length) satIndex = saturationColors.length - 1;
                if (satIndex < 0) satIndex = 0;

                buildBrightnessPalette(satIndex);
            } else if ((int) event.getY() > valTop && (int) event.getY() < valTop + valHeight) {

                // Brightness palette selection
                brightnessIndex = (int) (((double) ((int) event.getX() - valStartX) / (double) valWidth) * (double) brightnessColors.length);

                if (brightnessIndex >= brightnessColors.length)
                    brightnessIndex = brightnessColors.length - 1;
                if (brightnessIndex < 0) brightnessIndex = 0;
            }
            // Callback: send selected color as ContentValues
            ContentValues contentValues = new ContentValues();
            // The message carries the three packed colors; the callback receives them when the
            // queue delivers it.
            contentValues.put("h", hueColors[hueIndex]);
            contentValues.put("s", saturationColors[satIndex]);
            contentValues.put("b", brightnessColors[brightnessIndex]);

            Handler handler = new Handler(changeCallback);
            Message message = new Message();
            message.obj = contentValues;
            handler.sendMessage(message);

            v.invalidate();

        }
        return true; // keeps the gesture: the moves after ACTION_DOWN come here
    }

    /** Sets the current app theme index, which selects the outline color
     * @param appThemeIndex current app theme value
     */
    public void setAppThemeIdx(int appThemeIndex) { this.appThemeIdx = appThemeIndex; }

    /**
     * Set appropriate colors from input ContentValues object for palettes
     *
     * @param contentValues hue, saturation and brightness colors stored under "h", "s" and "b"
     *
     */
    public void setSelection(ContentValues contentValues) {
        // Convert to int all input ContentValues elements
        int selectedHue = contentValues.getAsInteger("h");
        // getAsInteger returns null for a missing key, and unboxing that into int throws, so all
        // three keys are required.
        int selectedSaturation = contentValues.getAsInteger("s");
        int selectedBrightness = contentValues.getAsInteger("b");

        // Each color is found by exact ARGB match, testing only indices that some pixel column
        // maps to, so a strip narrower than its palette can miss entries; a miss falls back to the
        // middle entry. Before the first layout the loops do not run: hueIndex becomes 129, the
        // window collapses to index 0, and the saturation palette stays as it was.
        hueIndex = -1;
        int xx;
        for (xx = hueStartX; xx < hueStartX + hueSpan; xx++) {
            int i = (int) (((double) (xx - hueStartX) / (double) hueSpan) * (double) hueColors.length);
            if (hueColors[i] == selectedHue) {
                hueIndex = i;
                break;
            }
        }
        // xx keeps the matched column, or the strip centre on a miss, and the hue window is
        // centred on it.
        if (hueIndex < 0 || hueIndex > hueColors.length) { hueIndex =  hueColors.length / 2; xx = hueStartX + hueSpan / 2; }

        int rawXSelectionStart = xx - hueSpan / 6;
        int rawXSelectionEnd = xx + hueSpan / 6;

        // Unlike onTouch, a window past an end is clamped, not rejected; a match at the left end
        // gives a narrower window of about 0 to 43.
        if (rawXSelectionStart < hueStartX) rawXSelectionStart = hueStartX;
        if (rawXSelectionEnd > hueStartX + hueSpan) rawXSelectionEnd = hueStartX + hueSpan;

        hueSelStart = (int) ((((double) (rawXSelectionStart - hueStartX) / (double) hueSpan)) * (double) hueColors.length);
        hueSelEnd = (int) ((((double) (rawXSelectionEnd - hueStartX) / (double) hueSpan)) * (double) hueColors.length);

        if (hueSelStart >= hueColors.length) hueSelStart = hueColors.length - 1;
        if (hueSelStart < 0) hueSelStart = 0;
        if (hueSelEnd >= hueColors.length) hueSelEnd = hueColors.length - 1;
        if (hueSelEnd < 0) hueSelEnd = 0;

        // As in onTouch, each search runs on the palette just rebuilt from the previous stage's
        // result.
        buildSaturationPalette(hueSelStart, hueSelEnd);

        satIndex = -1;
        for (xx = satStartX; xx < satStartX + satWidth; xx++) {
            int i = (int) (((double) (xx - satStartX) / (double) satWidth) * (double) saturationColors.length);
            if (saturationColors[i] == selectedSaturation) {
                satIndex = i;
                break;
            }
        }
        if (satIndex < 0 || satIndex > saturationColors.length) satIndex = saturationColors.length / 2;

        buildBrightnessPalette(satIndex);

        brightnessIndex = -1;
        for (xx = valStartX; xx < valStartX + valWidth; xx++) {
            int i = (int) (((double) (xx - valStartX) / (double) valWidth) * (double) brightnessColors.length);
            if (brightnessColors[i] == selectedBrightness) {
                brightnessIndex = i;
                break;
            }
        }
        if (brightnessIndex < 0 || brightnessIndex >= brightnessColors.length) brightnessIndex = brightnessColors.length / 2;

        // onDraw then recomputes the layout and moves the markers to the new indices.
        invalidate();
    }

}
