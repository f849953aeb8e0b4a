/*
 * Renders text as an image by cutting glyphs from a single horizontal strip bitmap (an atlas) and
 * pasting them side by side. A glyph's slot in the strip is its char code minus firstChar, and
 * each slot is charWidth wide; listed special characters are cut at specialCharWidth instead.
 * loadAtlas must run before setText, since it decodes the strip and stores the metrics that
 * setText needs. setText then builds a bitmap of the exact width, scales it by the screen scale
 * and shows it in the inner ImageView.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class LabelAtlasText extends RelativeLayout {

    private ImageView imageView = null;

    /**
     * Holds the decoded atlas strip; it is recycled and replaced on each loadAtlas.
     */
    private Bitmap digitBitmap = null;

    private int charWidth = 0;
    private int charHeight = 0;
    private int specialCharWidth = 0;
    private char firstChar = '.';
    private String text = "";

    /**
     * Characters listed here are cut and advanced by specialCharWidth instead of charWidth.
     */
    private char[] specialChars = new char[]{};

    //region lifecycle

    public LabelAtlasText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.common_label_atlas, this);
        imageView = findViewById(R.id.labelAtlas_iv_title);
    }

    //endregion


    public void setAtlas(String stringMap, int refMapResId
            , int charWidth, int charHeight
            , char firstChar) {
        this.loadAtlas(stringMap, refMapResId
                , charWidth, charHeight
                , firstChar, charWidth, new char[]{});
    }
    public void setAtlasWithSpecialChar(String stringMap, int refMapResId
            , int charWidth, int charHeight
            , char firstChar, int specialCharWidth) {
        // Makes firstChar itself the only special character, so the glyph in slot 0 uses
        // specialCharWidth.
        this.loadAtlas(stringMap, refMapResId, charWidth, charHeight
                , firstChar, specialCharWidth, new char[]{firstChar});
    }

    // specialChars 內的字元以 specialCharWidth 作為字寬
    public void loadAtlas(String stringMap, int refMapResId
            , int charWidth, int charHeight
            , char firstChar, int specialCharWidth, char[] specialChars) {
        // Frees the previous atlas before a new one is decoded.
        if (digitBitmap != null && !digitBitmap.isRecycled()) {
            digitBitmap.recycle();
        }
        this.specialCharWidth = specialCharWidth;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.firstChar = firstChar;
        this.specialChars = specialChars;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the atlas at its pixel size, so the charWidth offsets hit the right
        // pixels on any screen density.
        options.inScaled = false;
        digitBitmap = BitmapFactory.decodeResource(getResources(), refMapResId, options);

        // Redraws the stringMap text right away with the new atlas.
        text = stringMap;
        this.setText(this.text);
    }

    //region public task

    public void setSignText(String text) {
        // Expects a whole number that fits in an int; it is redrawn with grouping, e.g. "1234567"
        // becomes "1,234,567" where the locale groups with commas, so the atlas needs that
        // separator glyph.
        if(text.length() <= 0) {
            imageView.setImageBitmap(null);
            return;
        }
        DecimalFormat myFormatter = new DecimalFormat("#,###");
        setText(myFormatter.format(Integer.parseInt(text)));
    }

    public void setText(String text) {
        if(text.length() <= 0) {
            imageView.setImageBitmap(null);
            return;
        }

        // Counts the special characters so the output bitmap can be sized exactly.
        int specExoectedLength = 0;
        for(char spec:specialChars) {
            int count = StringUtils.countMatches(text, ""+spec);
            specExoectedLength += count;
        }
        // Example: charWidth 20, specialCharWidth 8, specialChars {','} and text "1,234" give 8*1
        // + 20*4 = 88 pixels wide.
        int allCharWidth = specialCharWidth*specExoectedLength + charWidth*(text.length() - specExoectedLength);

        Bitmap finalBitmap = Bitmap.createBitmap(allCharWidth, charHeight, Bitmap.Config.ARGB_8888);

        finalBitmap.setDensity(digitBitmap.getDensity());
        Canvas finalCanvas = new Canvas(finalBitmap);
        int xPos = 0;



        for (int i = 0; i < text.length(); i++) {

            // Slot index: with firstChar ',' (code 44), '5' (code 53) is slot 9, cut from x =
            // 9*charWidth.
            int digitNumber = ((int) text.charAt(i)) - firstChar;

            // A character before firstChar or past the strip's end is reported and skipped without
            // advancing xPos, so its reserved width stays blank at the right edge.
            if ((digitNumber*charWidth + charWidth) <= digitBitmap.getWidth()
                    && (digitNumber >= 0) ) {

                int currentCharWidth = charWidth;
                for(char spec:specialChars) {
                    if(text.charAt(i) == spec){
                        currentCharWidth = specialCharWidth;
                        break;
                    }
                }

                // Special characters still start at slot*charWidth; only the cut width differs.
                Bitmap currentDigitBitmap = Bitmap.createBitmap(digitBitmap,
                        digitNumber*charWidth, 0, currentCharWidth, charHeight);
                /**draw螢幕密度不用縮*/
                finalCanvas.drawBitmap(currentDigitBitmap, xPos, 0, null);
                xPos += currentCharWidth;

            } else {
                Logger.report("LabelAtlasText setText error",
                        "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                        + " mWidth: " + charWidth
                        + " mBitmapSource: " + digitBitmap.getWidth()
                        + " charAt: " + i + " mFirstChar: " + firstChar + " text: " + text);
            }

        }

        finalCanvas.save();


        final Matrix matrix = new Matrix();
        // The whole rendered string is scaled by the screen scale in one pass rather than glyph by
        // glyph.
        matrix.postScale((float) ScreenScale.getScale(), (float) ScreenScale.getScale());
        final Bitmap resized = Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight(), matrix, false);
        imageView.setImageBitmap(resized);

        // With scale exactly 1, createBitmap may hand back finalBitmap itself, which the ImageView
        // is now showing, so it is recycled only when the scale differs.
        if(ScreenScale.getScale() != 1) {
            finalBitmap.recycle();
        }
        // Saved only after a render; empty input clears the image but keeps the previous text.
        this.text = text;
    }

    public String getText() {
        return text;
    }

    //endregion

}
