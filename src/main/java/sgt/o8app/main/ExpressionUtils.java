/*
 * Maps bracketed expression codes such as "[expre_01]" to drawable resources and back. It turns
 * text into a SpannableString in which each code is shown as an ImageSpan of its drawable. It also
 * keeps a static page layout for an expression picker.
 */
package sgt.o8app.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.sgt.apk.R;

public class ExpressionUtils {
	
	public static class PageInfo {
		public int pages;
		public int count;
		public int pageSize = 20;
	}

	private static PageInfo current;
	
	/**
	 * Index i here pairs with expressionIds[i]. The last four codes (20, 23, 24, 30) sit at the
	 * end because initPageInfo leaves the final four out of the paged count.
	 */
	private static final String[] expressionCodes = {
		"[expre_01]", "[expre_02]", "[expre_03]", "[expre_04]", "[expre_05]", "[expre_06]", "[expre_07]",
		"[expre_08]", "[expre_09]", "[expre_10]", "[expre_11]", "[expre_12]", "[expre_13]", "[expre_14]",
		"[expre_15]", "[expre_16]", "[expre_17]", "[expre_18]", "[expre_19]",
		"[expre_21]", "[expre_22]", "[expre_25]", "[expre_26]", "[expre_27]", "[expre_28]", "[expre_29]",
		"[expre_31]", 
		"[expre_20]", "[expre_23]", "[expre_24]", "[expre_30]"
		
	};

	private static final int[] expressionIds = {
		// the drawable of each code above, in the same order
		R.drawable.expre_01, R.drawable.expre_02, R.drawable.expre_03, R.drawable.expre_04, R.drawable.expre_05,
		R.drawable.expre_06, R.drawable.expre_07, R.drawable.expre_08, R.drawable.expre_09, R.drawable.expre_10,
		R.drawable.expre_11, R.drawable.expre_12, R.drawable.expre_13, R.drawable.expre_14, R.drawable.expre_15,
		R.drawable.expre_16, R.drawable.expre_17, R.drawable.expre_18, R.drawable.expre_19, R.drawable.expre_21,
		R.drawable.expre_22, R.drawable.expre_25, R.drawable.expre_26, R.drawable.expre_27, R.drawable.expre_28,
		R.drawable.expre_29, R.drawable.expre_31, R.drawable.expre_20, R.drawable.expre_23, R.drawable.expre_24,
		R.drawable.expre_30
	};
	
	public static int getExpressionId(int index) {
		// An index out of range falls back to the first drawable and never throws.
		if(index >= 0 && index < expressionIds.length) {
			return expressionIds[index];
		}
		return expressionIds[0];
	}
	
	/**
	 * Does a linear reverse lookup and returns null when resId is not in the table.
	 */
	public static String getExpressionCode(int resId) {
		String result = null;
		
		for(int i = 0; i < expressionIds.length; i++) {
			if(expressionIds[i] == resId) {
				result = expressionCodes[i];
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Spans are set on the unchanged input text, while searching runs on a working copy. This
	 * works because masking keeps every offset in the copy the same as in the input.
	 */
	public static SpannableString toSpannableText(Context context, String inputText, double scale) {
		if(inputText == null) return new SpannableString("");
		
		SpannableString spannableText = new SpannableString(inputText);
		String fixedString = inputText;
		
		for(int i = 0; i < expressionCodes.length; i++) {
			int start = fixedString.indexOf(expressionCodes[i]);
			// replace every occurrence; matched codes are masked so the next search finds the following one
			while(start != -1) {	
				Drawable expDrawable = context.getResources().getDrawable(expressionIds[i]);
				// Bounds are the intrinsic size times scale and truncated to int; for example, 40
				// px at scale 1.5 gives 60 px.
				expDrawable.setBounds(0, 0, (int) ((double) expDrawable.getIntrinsicWidth() * scale), (int) ((double) expDrawable.getIntrinsicHeight() * scale));
				spannableText.setSpan(new ImageSpan(expDrawable), start, start + expressionCodes[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// Each code is 10 characters and the mask is taken from a 26-character run of
				// zeros. The mask keeps the length equal and has no brackets, so it can never
				// match a code again.
				String padding = "00000000000000000000000000".substring(0, expressionCodes[i].length());
				fixedString = fixedString.substring(0, start) + padding + fixedString.substring(start + expressionCodes[i].length());
				start = fixedString.indexOf(expressionCodes[i]);
			}
		}
		
		return spannableText;
	}
	
	public static void initPageInfo() {
		current = new PageInfo();
		
		// With 31 codes, count is 27 and pages is ceil(27 / 20), which is 2.
		current.count = expressionCodes.length - 4;
		current.pages = (int) Math.ceil((double) current.count / current.pageSize);
	}

	public static PageInfo getPageInfo() {
		// Returns null until initPageInfo has run.
		return current;
	}

	public static int getIconResId() {
		return R.drawable.sticker_icon_expression;
	}
}
