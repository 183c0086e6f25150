/*
 * Shows a dialog with a fixed-size custom view for picking a color: a hue strip on top, a shade
 * area below it, and OK and Cancel buttons filled with the current and the original color. The
 * view takes its hue from the starting color and builds the shade row for that hue. Each tap does
 * one of three things: it moves the hue (rebuilding the shades and taking the pure hue as the
 * current color), samples the drawn pixel under the finger, or reports a color. The dialog passes
 * in a wrapper listener that forwards the reported color under the dialog's own tag and then
 * dismisses the dialog.
 */
package gmin.app.p2proadinfo.free;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
   /**
    * Receives the chosen color; the view always passes an empty tag, and the dialog's wrapper
    * replaces it with the tag the dialog was given.
    */
   public interface ColorPickedListener {
      public void onColorPicked(String tag, int color);
   }
   
   /**
    * onDraw writes the slider and shade rectangles, and onTouchEvent hit-tests against them, so
    * taps are matched against the layout of the last draw.
    */
   private static class ColorPickerView extends View {
      private Paint paint;
      private int currentColor, originalColor;
      private ColorPickedListener listener;
      private float hue=0, width,height, 
        stepX,cellHeight,gap, halfWidth,textSize, okLeft,okTop,okRight,okBottom, 
        cancelLeft,cancelTop,cancelRight,cancelBottom, 
        sliderLeft,sliderTop,sliderRight,sliderBottom, sliderWidth,
        shadeLeft,shadeTop,shadeRight,shadeBottom;
      /**
       * Six ramps of 43 steps each (sj = 0, 6, …, 252) fill exactly 258 entries; onDraw draws only
       * the first 256.
       */
      private int[] hueColors=new int[256+2];
      /**
       * A marker coordinate of 0 means no marker, because onDraw draws the ring only when both are
       * non-zero.
       */
      private int markerX=0, markerY=0;
      /**
       * Row-major, 256 rows by 256 columns (index = row*256 + column); only row 0 is read, by
       * onDraw and by the hue tap.
       */
      private int shadeColors[]=new int[256*256];
      
      ColorPickerView(Context context,ColorPickedListener onlistener,int current,
    		  int original) {
         super(context);
           width=getContext().getResources().getDimension(R.dimen.colorPicker_w);
           height=getContext().getResources().getDimension(R.dimen.colorPicker_h);
           // A 10 px margin sits on each side. For example, width 530 gives stepX 2 and halfWidth
           // 255, and height 420 gives cellHeight 50 and gap 21.
           stepX=(width-20.0F)/255.0F;
           cellHeight=(height-20.0F)/8.0F;gap=height/20.0F;halfWidth=(width-20.0F)/2.0F;
           textSize=cellHeight;
           // The buttons share one row from cellHeight*6+10+gap down one cellHeight: 331 to 381
           // with the numbers above. OK takes the left half and Cancel the right half.
           okLeft=10.0F;okTop=(cellHeight*6.0F)+10.0F+gap;okRight=halfWidth+10.0F;okBottom=(cellHeight*6.0F)+10.0F+cellHeight+gap;
           cancelLeft=halfWidth+10.0F+10.0F;cancelTop=(cellHeight*6.0F)+10.0F+gap;cancelRight=halfWidth+10.0F+halfWidth;cancelBottom=(cellHeight*6.0F)+10.0F+cellHeight+gap;
           // These slider and shade values are placeholders; onDraw overwrites them with the real
           // bounds of the strip and the shade area.
           sliderLeft=halfWidth+10.0F+10.0F;sliderTop=(cellHeight*6.0F)+10.0F+gap;sliderRight=halfWidth+10.0F+10.0F+halfWidth;sliderBottom=(cellHeight*6.0F)+10.0F+cellHeight+gap;
           sliderWidth=sliderRight-sliderLeft;
           shadeLeft=halfWidth+10.0F+10.0F;shadeTop=(cellHeight*6.0F)+10.0F+gap;shadeRight=halfWidth+10.0F+10.0F+halfWidth;shadeBottom=(cellHeight*6.0F)+10.0F+cellHeight+gap;
         listener=onlistener;
         originalColor=original;
         float[] hsv=new float[3];
         // colorToHSV gives hue in degrees from 0 to 360. It must be set before
         // buildShadeGradient, which reads it through getHueColor.
         Color.colorToHSV(current, hsv);
         hue=hsv[0];
         buildShadeGradient();
         currentColor=current;
         
         int k=0,sj;
         // Each ramp holds one channel fixed and moves another in steps of 6, so the six ramps
         // walk red, magenta, blue, cyan, green, yellow and back to red.
         for (sj=0;sj<256;sj+=6) {hueColors[k++]=Color.rgb(0xff,0,sj & 255);} // Red (#ff0000) --> (#ff00ff)
         for (sj=0;sj<256;sj+=6) {hueColors[k++]=Color.rgb(0xff-sj & 255,0,0xff);} // Magenta (#ff00ff) --> (#0000ff)
         for (sj=0;sj<256;sj+=6) {hueColors[k++]=Color.rgb(0,sj & 255,0xff);} // Blue (#0000ff) --> (#00ffff)
         for (sj=0;sj<256;sj+=6) {hueColors[k++]=Color.rgb(0,0xff,0xff-sj & 255);} // Cyan (#00ffff) --> (#00ff00)
         for (sj=0;sj<256;sj+=6) {hueColors[k++]=Color.rgb(sj & 255,0xff,0);} // (#00ff00) --> (#ffff00)
         for (sj=0;sj<256;sj+=6) {hueColors[k++]=Color.rgb(0xff,0xff-sj & 255,0);} // (#ffff00) --> Red (#ff0000)
         
         paint=new Paint(Paint.ANTI_ALIAS_FLAG);
         paint.setTextAlign(Paint.Align.CENTER);
         // Each column line is 2 px wider than the column spacing, so neighbouring lines overlap
         // and no background shows between them.
         paint.setStrokeWidth(stepX+2.0F);
         paint.setTextSize(getContext().getResources().getDimension(R.dimen.app_default_textSizeSp));
      }
      
      // Color of the hue strip at the current hue position
      private int getHueColor() {
         // Maps hue onto a strip index, reversed. For example, hue 180 gives 127 after truncation,
         // so k = 128 = 2*43 + 42, the last step of the blue-to-cyan ramp, rgb(0,252,255).
         int k=255-(int)(hue*255/360);
         int sj,sk=0;
         // Walks the same six ramps as the constructor, counting steps in sk, so the colour
         // returned equals hueColors[k].
         for (sj=0;sj<256;sj+=6) {if (sk==k) {return Color.rgb(0xff,0,sj & 255);} 
            ++sk;
         } // Red (#ff0000) --> (#ff00ff)
         for (sj=0;sj<256;sj+=6) {if (sk==k) {return Color.rgb(0xff-sj & 255,0,0xff);} 
            ++sk;
         } // Magenta (#ff00ff) --> (#0000ff)
         for (sj=0;sj<256;sj+=6) {if (sk==k) { return Color.rgb(0,sj & 255,0xff); } 
            ++sk;
         } // Blue (#0000ff) --> (#00ffff)
         for (sj=0;sj<256;sj+=6) {if (sk==k) { return Color.rgb(0,0xff,0xff-sj & 255);} 
            ++sk;
         } // Cyan (#00ffff) --> (#00ff00)
         for (sj=0;sj<256;sj+=6) {if (sk==k) { return Color.rgb(sj & 255,0xff,0);} 
            ++sk;
         } // (#00ff00) --> (#ffff00)
         for (sj=0;sj<256;sj+=6) {if (sk==k) { return Color.rgb(0xff,0xff-sj & 255,0);} 
            ++sk;
         } // (#ffff00) --> Red (#ff0000)
         // Reached only when k matches none of the 258 steps.
         return Color.RED;
      }
      
      // First row fades from white to the hue color, every further row darkens it towards black
      private void buildShadeGradient() {
         int hueColor=getHueColor();
         int hvred, hvgreen, hvblue;
         hvred=Color.red(hueColor);
         hvgreen=Color.green(hueColor);
         hvblue=Color.blue(hueColor);
         int[] line=new int[256];
         int sk,sj,sc=0;
         for (sk=0; sk<256; ++sk) {
            for (sj=0;sj<256;sj++) {
               // Row 0 fades each channel from 255 to the hue's value: column 0 is white and
               // column 255 equals the hue color exactly. Each later row scales row 0 by
               // (255-sk)/255, so row 255 is black.
               if (sk==0) { shadeColors[sc++]=Color.rgb(0xff-(0xff-hvred)*sj/0xff & 255,0xff-(0xff-hvgreen)*sj/0xff & 255,0xff-(0xff-hvblue)*sj/0xff & 255); line[sj]=shadeColors[sc-1]; }
               else  { shadeColors[sc++]=Color.rgb((0xff-sk)*Color.red(line[sj])/0xff & 255,(0xff-sk)*Color.green(line[sj])/0xff & 255,(0xff-sk)*Color.blue(line[sj])/0xff & 255); }
            }
         }
      }
      
      @Override
      protected void onDraw(Canvas canvas) {
        setDrawingCacheEnabled(true);
        int sj,sk;
         
        // Uses the same index as getHueColor, so the column painted black marks the selected hue.
        sk=255-(int)(hue*255/360);
        // Reset to -1, then set from the first and last columns, so sliderWidth becomes 255*stepX.
        sliderBottom=sliderTop=sliderRight=sliderLeft=-1.0F;
        for (sj=0;sj<256;sj++) {
            paint.setColor(sk != sj ? hueColors[sj] : Color.BLACK);
            canvas.drawLine(10.0F+(sj*stepX), 0.0F, 10.0F+(sj*stepX), cellHeight, paint);
            if (sj==0) {sliderLeft=0.0F+10.0F;sliderTop=0.0F;}
            if (sj==255) {sliderRight=(sj*stepX)+10.0F;sliderBottom=cellHeight;sliderWidth=sliderRight-sliderLeft;}
        }
         
        LinearGradient linearGradient;
        for (sj=0; sj<256; ++sj) {
           // Row 0 of the shades gives each column's top color, and a vertical gradient to black
           // supplies the darkening that the other rows would hold.
           int[] colors={shadeColors[sj], Color.BLACK};
           
           linearGradient=new LinearGradient(10.0F,cellHeight+10,10.0F,cellHeight*6,colors,null, android.graphics.Shader.TileMode.CLAMP);
           paint.setShader(linearGradient);
           
           canvas.drawLine(10.0F+(sj*stepX), cellHeight+10+gap, 10.0F+(sj*stepX), cellHeight*6, paint);
           
           if (sj==0) {shadeLeft=0.0F+10.0F;shadeTop=cellHeight+10+gap;}
           if (sj==255) {shadeRight=(sj*stepX)+10.0F;shadeBottom=cellHeight*6;}
        }
         
        paint.setShader(null);
         
        if (0 != markerX && 0 != markerY) {
           paint.setStyle(Paint.Style.STROKE);
           // Chooses a contrasting stroke: if the channel sum is under 384, white is used,
           // otherwise black; pure red sums to 255 and gets white.
           if (Color.red(currentColor)+Color.green(currentColor)+Color.blue(currentColor)<384/*128*3*/) {
              paint.setColor(Color.WHITE);
           }
           else { paint.setColor(Color.BLACK); }
           canvas.drawCircle(markerX, markerY, 10.0F, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(currentColor);
        // The OK button previews the color that OK will report.
        canvas.drawRect(okLeft,okTop,okRight,okBottom, paint);
        paint.setTextSize(getContext().getResources().getDimension(R.dimen.app_default_textSizeSp));
        if (Color.red(currentColor)+Color.green(currentColor)+Color.blue(currentColor)<384/*128*3*/) {
           paint.setColor(Color.WHITE);
        }
        else { paint.setColor(Color.BLACK); }
        // The baseline sits about 0.7 of cellHeight below the button's top, so the label lands
        // roughly centred vertically.
        canvas.drawText(getResources().getString(R.string.text_ok),halfWidth/2.0F,(cellHeight*6.0F)+10.0F+(int)(textSize*0.7)+gap,paint);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(originalColor);
        paint.setTextSize(getContext().getResources().getDimension(R.dimen.app_default_textSizeSp));
        // The Cancel button shows the original color, which Cancel reports.
        canvas.drawRect(cancelLeft,cancelTop,cancelRight,cancelBottom, paint);
        if (Color.red(originalColor)+Color.green(originalColor)+Color.blue(originalColor)<384/*128*3*/) {
           paint.setColor(Color.WHITE);
        }
        else { paint.setColor(Color.BLACK); }
        canvas.drawText(getResources().getString(R.string.text_Cancel),20.0F+halfWidth+(halfWidth/2.0F),(cellHeight*6.0F)+10.0F+(int)(textSize*0.7)+gap,paint);
      } 
      
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
        // Ignores the parent's measure specs and always takes the dimensions read from resources.
        setMeasuredDimension((int)width, (int)height);
      }
      
      @Override
      public boolean onTouchEvent(MotionEvent event) {
         // Only the initial press acts, so a drag does not fire OK or Cancel repeatedly; every
         // event is still consumed.
         if (event.getAction()!=MotionEvent.ACTION_DOWN) {return true;}
         float x=event.getX();
         float y=event.getY();
         if (x>sliderLeft+5.0F && x<sliderRight-5.0F && y>sliderTop+5.0F && y<sliderBottom-5.0F) {
            // Left edge maps to 360 and right edge to 0. For example, a tap at the strip's middle
            // gives (255 - 127.5)*360/255 = 180.
            hue=((255.0F-((x-sliderLeft)/sliderWidth)*255.0F)*360)/255.0F;
            markerX=(int)shadeRight-8;markerY=(int)shadeTop+8;
            buildShadeGradient();
            // Index 255 is row 0's last column, where the fade reaches the hue color itself.
            if (255<shadeColors.length) {currentColor=shadeColors[255];}
            invalidate();
            // Builds the drawing cache and switches it off again; onDraw turns caching back on at
            // each draw.
            setDrawingCacheEnabled(true);
            getDrawingCache();
            setDrawingCacheEnabled(false);
         }
         // The insets, 15 px on most sides, keep taps off the edges of the shade area.
         if (x>shadeLeft+15.0F && x<shadeRight-5.0F && y>shadeTop+15.0F && y<shadeBottom-15.0F) {
            // Pick the color straight from the rendered view
            Bitmap bitmap=getDrawingCache(true);
            // Sampling the rendered bitmap picks up the vertical fade to black, which shadeColors
            // row 0 alone does not hold.
            currentColor=bitmap.getPixel((int)x,(int)y);
            markerX=(int)x;markerY=(int)y;
            invalidate();
         }
         // OK reports the current color, and Cancel reports the original one unchanged.
         if (x>okLeft && x<okRight && y>okTop && y<okBottom) {listener.onColorPicked("", currentColor);}
         if (x>cancelLeft && x<cancelRight && y>cancelTop && y<cancelBottom) {listener.onColorPicked("", originalColor);}
         return true;
      }
   }

   private ColorPickedListener listener;
   private String tag;
   private int currentColor, originalColor;
   
   /**
    * Only stores the values; the view is built in onCreate.
    */
   public ColorPickerDialog(Context context, ColorPickedListener listener, String listenerTag, int current, int original) {
      super(context);
      this.listener=listener;
      this.tag=listenerTag;
      this.currentColor=current;
      this.originalColor=original;
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ColorPickedListener changeListener=new ColorPickedListener() {
         @Override
         public void onColorPicked(String sTag, int color) {
            listener.onColorPicked(tag, color);
            // Dismisses after forwarding, so either OK or Cancel ends the dialog.
            dismiss();
         }
      };
      ColorPickerView colorview=new ColorPickerView(getContext(), changeListener, currentColor, originalColor);
      setContentView(colorview);
      setTitle("?");
   }
}
