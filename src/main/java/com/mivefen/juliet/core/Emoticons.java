/*
 * Turns emoticon characters inside a SpannableStringBuilder into inline images. Each emoticon is
 * keyed by an int that packs either one UTF-16 char or a surrogate pair, with the first char in
 * the upper 16 bits, and that key maps to a drawable resource. The static initializer fills the
 * lookup tables and creates an empty bitmap map. init then decodes and scales every drawable on a
 * low priority background thread and publishes the result in one step. stringToEmoticonString
 * scans a range of the text and attaches an ImageSpan per match, built either from the drawable id
 * or, in small mode, from the prepared bitmaps.
 */
package com.mivefen.juliet.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.LinkedHashMap;

public class Emoticons {
    /**
     * Holds the same key-to-drawable pairs as emoticonMapping, but iteration follows insertion
     * order, so it yields ze_1 through ze_40 in sequence. An emoticon added here must also go into
     * emoticonMapping and into the bitmap map built in init, or the tables disagree.
     */
    public static LinkedHashMap<Integer, Integer> emoticonMappingOrdered = new LinkedHashMap<Integer, Integer>();
    /**
     * Lookup table used by stringToEmoticonString. A missing key reads back as 0, which the scan
     * treats as no match.
     */
    public static SparseIntArray emoticonMapping;
    /**
     * Volatile so that the single reference swap at the end of init is seen by other threads.
     * Readers see either the empty map from the static initializer or the fully filled one, never
     * one still being filled.
     */
    private static volatile SparseArray<Bitmap> smallEmoticonBitmapMapping;

    static {
        //Need to check if the code point currently processing in SpannableStringBuilder is a real code point with a single index
        //or if it's the first one of a surrogate pair. The upper 16bits will be the codepoint, lower 16bits will be following point.
        emoticonMappingOrdered.put(0xd83dde04, R.drawable.ze_1);
        emoticonMappingOrdered.put(0xd83dde0a, R.drawable.ze_2);
        emoticonMappingOrdered.put(0xd83dde03, R.drawable.ze_3);
        emoticonMappingOrdered.put(0x263a, R.drawable.ze_4); //simple smiley (0x263a) has no surrogate
        emoticonMappingOrdered.put(0xd83dde09, R.drawable.ze_5);
        emoticonMappingOrdered.put(0xd83dde0d, R.drawable.ze_6);
        emoticonMappingOrdered.put(0xd83dde18, R.drawable.ze_7);
        emoticonMappingOrdered.put(0xd83dde1a, R.drawable.ze_8);
        emoticonMappingOrdered.put(0xd83dde33, R.drawable.ze_9);
        emoticonMappingOrdered.put(0xd83dde0c, R.drawable.ze_10);
        emoticonMappingOrdered.put(0xd83dde01, R.drawable.ze_11);
        emoticonMappingOrdered.put(0xd83dde1c, R.drawable.ze_12);
        emoticonMappingOrdered.put(0xd83dde1d, R.drawable.ze_13);
        emoticonMappingOrdered.put(0xd83dde12, R.drawable.ze_14);
        emoticonMappingOrdered.put(0xd83dde0f, R.drawable.ze_15);
        emoticonMappingOrdered.put(0xd83dde13, R.drawable.ze_16);
        emoticonMappingOrdered.put(0xd83dde14, R.drawable.ze_17);
        emoticonMappingOrdered.put(0xd83dde1e, R.drawable.ze_18);
        emoticonMappingOrdered.put(0xd83dde16, R.drawable.ze_19);
        emoticonMappingOrdered.put(0xd83dde25, R.drawable.ze_20);
        emoticonMappingOrdered.put(0xd83dde30, R.drawable.ze_21);
        emoticonMappingOrdered.put(0xd83dde28, R.drawable.ze_22);
        emoticonMappingOrdered.put(0xd83dde23, R.drawable.ze_23);
        emoticonMappingOrdered.put(0xd83dde22, R.drawable.ze_24);
        emoticonMappingOrdered.put(0xd83dde2d, R.drawable.ze_25);
        emoticonMappingOrdered.put(0xd83dde02, R.drawable.ze_26);
        emoticonMappingOrdered.put(0xd83dde32, R.drawable.ze_27);
        emoticonMappingOrdered.put(0xd83dde31, R.drawable.ze_28);
        emoticonMappingOrdered.put(0xd83dde20, R.drawable.ze_29);
        emoticonMappingOrdered.put(0xd83dde21, R.drawable.ze_30);
        emoticonMappingOrdered.put(0xd83dde2a, R.drawable.ze_31);
        emoticonMappingOrdered.put(0xd83dde37, R.drawable.ze_32);
        emoticonMappingOrdered.put(0xd83ddc7f, R.drawable.ze_33);
        emoticonMappingOrdered.put(0xd83dde08, R.drawable.ze_34);
        emoticonMappingOrdered.put(0xd83dde05, R.drawable.ze_35);
        emoticonMappingOrdered.put(0xd83dde07, R.drawable.ze_36);
        emoticonMappingOrdered.put(0xd83dde0e, R.drawable.ze_37);
        emoticonMappingOrdered.put(0xd83dde34, R.drawable.ze_38);
        emoticonMappingOrdered.put(0x2764, R.drawable.ze_39); //simple red heart (0x2764) has no surrogate
        emoticonMappingOrdered.put(0xd83ddc94, R.drawable.ze_40);
        // Every pair key here has 0xd83d in its upper half, which sets the sign bit, so those keys
        // are stored as negative ints. SparseIntArray accepts them like any other int.
        emoticonMapping = new SparseIntArray();
        emoticonMapping.put(0xd83dde04, R.drawable.ze_1);
        emoticonMapping.put(0xd83dde0a, R.drawable.ze_2);
        emoticonMapping.put(0xd83dde03, R.drawable.ze_3);
        emoticonMapping.put(0x263a, R.drawable.ze_4); //simple smiley (0x263a) has no surrogate
        emoticonMapping.put(0xd83dde09, R.drawable.ze_5);
        emoticonMapping.put(0xd83dde0d, R.drawable.ze_6);
        emoticonMapping.put(0xd83dde18, R.drawable.ze_7);
        emoticonMapping.put(0xd83dde1a, R.drawable.ze_8);
        emoticonMapping.put(0xd83dde33, R.drawable.ze_9);
        emoticonMapping.put(0xd83dde0c, R.drawable.ze_10);
        emoticonMapping.put(0xd83dde01, R.drawable.ze_11);
        emoticonMapping.put(0xd83dde1c, R.drawable.ze_12);
        emoticonMapping.put(0xd83dde1d, R.drawable.ze_13);
        emoticonMapping.put(0xd83dde12, R.drawable.ze_14);
        emoticonMapping.put(0xd83dde0f, R.drawable.ze_15);
        emoticonMapping.put(0xd83dde13, R.drawable.ze_16);
        emoticonMapping.put(0xd83dde14, R.drawable.ze_17);
        emoticonMapping.put(0xd83dde1e, R.drawable.ze_18);
        emoticonMapping.put(0xd83dde16, R.drawable.ze_19);
        emoticonMapping.put(0xd83dde25, R.drawable.ze_20);
        emoticonMapping.put(0xd83dde30, R.drawable.ze_21);
        emoticonMapping.put(0xd83dde28, R.drawable.ze_22);
        emoticonMapping.put(0xd83dde23, R.drawable.ze_23);
        emoticonMapping.put(0xd83dde22, R.drawable.ze_24);
        emoticonMapping.put(0xd83dde2d, R.drawable.ze_25);
        emoticonMapping.put(0xd83dde02, R.drawable.ze_26);
        emoticonMapping.put(0xd83dde32, R.drawable.ze_27);
        emoticonMapping.put(0xd83dde31, R.drawable.ze_28);
        emoticonMapping.put(0xd83dde20, R.drawable.ze_29);
        emoticonMapping.put(0xd83dde21, R.drawable.ze_30);
        emoticonMapping.put(0xd83dde2a, R.drawable.ze_31);
        emoticonMapping.put(0xd83dde37, R.drawable.ze_32);
        emoticonMapping.put(0xd83ddc7f, R.drawable.ze_33);
        emoticonMapping.put(0xd83dde08, R.drawable.ze_34);
        emoticonMapping.put(0xd83dde05, R.drawable.ze_35);
        emoticonMapping.put(0xd83dde07, R.drawable.ze_36);
        emoticonMapping.put(0xd83dde0e, R.drawable.ze_37);
        emoticonMapping.put(0xd83dde34, R.drawable.ze_38);
        emoticonMapping.put(0x2764, R.drawable.ze_39); //simple red heart (0x2764) has no surrogate
        emoticonMapping.put(0xd83ddc94, R.drawable.ze_40);

        // Created empty here and replaced by init with a fully filled array.
        smallEmoticonBitmapMapping = new SparseArray<Bitmap>();
    }

    /**
     * Returns at once because the work runs later on a low priority background thread, so
     * small-mode bitmaps exist only after that task has run. The given context is held by the task
     * until it finishes.
     */
    public static void init(final Context context) {
        GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                // Target edge in pixels for 20 density-independent pixels, truncated by the int
                // cast: density 1.5 gives 30, and density 2.625 gives 52.
                int size = (int) (20 * context.getResources().getDisplayMetrics().density);
                long now = System.currentTimeMillis();
                // Filled as a local first and published only at the end, so no reader ever sees a
                // partial map.
                SparseArray<Bitmap> smallEmoticonBitmapMapping = new SparseArray<Bitmap>();
                smallEmoticonBitmapMapping.put(0xd83dde04, bitmapForEmoticon(context, R.drawable.ze_1, size));
                smallEmoticonBitmapMapping.put(0xd83dde0a, bitmapForEmoticon(context, R.drawable.ze_2, size));
                smallEmoticonBitmapMapping.put(0xd83dde03, bitmapForEmoticon(context, R.drawable.ze_3, size));
                smallEmoticonBitmapMapping.put(0x263a, bitmapForEmoticon(context, R.drawable.ze_4, size)); //simple smiley (0x263a) has no surrogate
                smallEmoticonBitmapMapping.put(0xd83dde09, bitmapForEmoticon(context, R.drawable.ze_5, size));
                smallEmoticonBitmapMapping.put(0xd83dde0d, bitmapForEmoticon(context, R.drawable.ze_6, size));
                smallEmoticonBitmapMapping.put(0xd83dde18, bitmapForEmoticon(context, R.drawable.ze_7, size));
                smallEmoticonBitmapMapping.put(0xd83dde1a, bitmapForEmoticon(context, R.drawable.ze_8, size));
                smallEmoticonBitmapMapping.put(0xd83dde33, bitmapForEmoticon(context, R.drawable.ze_9, size));
                smallEmoticonBitmapMapping.put(0xd83dde0c, bitmapForEmoticon(context, R.drawable.ze_10, size));
                smallEmoticonBitmapMapping.put(0xd83dde01, bitmapForEmoticon(context, R.drawable.ze_11, size));
                smallEmoticonBitmapMapping.put(0xd83dde1c, bitmapForEmoticon(context, R.drawable.ze_12, size));
                smallEmoticonBitmapMapping.put(0xd83dde1d, bitmapForEmoticon(context, R.drawable.ze_13, size));
                smallEmoticonBitmapMapping.put(0xd83dde12, bitmapForEmoticon(context, R.drawable.ze_14, size));
                smallEmoticonBitmapMapping.put(0xd83dde0f, bitmapForEmoticon(context, R.drawable.ze_15, size));
                smallEmoticonBitmapMapping.put(0xd83dde13, bitmapForEmoticon(context, R.drawable.ze_16, size));
                smallEmoticonBitmapMapping.put(0xd83dde14, bitmapForEmoticon(context, R.drawable.ze_17, size));
                smallEmoticonBitmapMapping.put(0xd83dde1e, bitmapForEmoticon(context, R.drawable.ze_18, size));
                smallEmoticonBitmapMapping.put(0xd83dde16, bitmapForEmoticon(context, R.drawable.ze_19, size));
                smallEmoticonBitmapMapping.put(0xd83dde25, bitmapForEmoticon(context, R.drawable.ze_20, size));
                smallEmoticonBitmapMapping.put(0xd83dde30, bitmapForEmoticon(context, R.drawable.ze_21, size));
                smallEmoticonBitmapMapping.put(0xd83dde28, bitmapForEmoticon(context, R.drawable.ze_22, size));
                smallEmoticonBitmapMapping.put(0xd83dde23, bitmapForEmoticon(context, R.drawable.ze_23, size));
                smallEmoticonBitmapMapping.put(0xd83dde22, bitmapForEmoticon(context, R.drawable.ze_24, size));
                smallEmoticonBitmapMapping.put(0xd83dde2d, bitmapForEmoticon(context, R.drawable.ze_25, size));
                smallEmoticonBitmapMapping.put(0xd83dde02, bitmapForEmoticon(context, R.drawable.ze_26, size));
                smallEmoticonBitmapMapping.put(0xd83dde32, bitmapForEmoticon(context, R.drawable.ze_27, size));
                smallEmoticonBitmapMapping.put(0xd83dde31, bitmapForEmoticon(context, R.drawable.ze_28, size));
                smallEmoticonBitmapMapping.put(0xd83dde20, bitmapForEmoticon(context, R.drawable.ze_29, size));
                smallEmoticonBitmapMapping.put(0xd83dde21, bitmapForEmoticon(context, R.drawable.ze_30, size));
                smallEmoticonBitmapMapping.put(0xd83dde2a, bitmapForEmoticon(context, R.drawable.ze_31, size));
                smallEmoticonBitmapMapping.put(0xd83dde37, bitmapForEmoticon(context, R.drawable.ze_32, size));
                smallEmoticonBitmapMapping.put(0xd83ddc7f, bitmapForEmoticon(context, R.drawable.ze_33, size));
                smallEmoticonBitmapMapping.put(0xd83dde08, bitmapForEmoticon(context, R.drawable.ze_34, size));
                smallEmoticonBitmapMapping.put(0xd83dde05, bitmapForEmoticon(context, R.drawable.ze_35, size));
                smallEmoticonBitmapMapping.put(0xd83dde07, bitmapForEmoticon(context, R.drawable.ze_36, size));
                smallEmoticonBitmapMapping.put(0xd83dde0e, bitmapForEmoticon(context, R.drawable.ze_37, size));
                smallEmoticonBitmapMapping.put(0xd83dde34, bitmapForEmoticon(context, R.drawable.ze_38, size));
                smallEmoticonBitmapMapping.put(0x2764, bitmapForEmoticon(context, R.drawable.ze_39, size)); //simple red heart (0x2764) has no surrogate
                smallEmoticonBitmapMapping.put(0xd83ddc94, bitmapForEmoticon(context, R.drawable.ze_40, size));
                // Single volatile write that hands the finished map to readers on other threads.
                Emoticons.smallEmoticonBitmapMapping = smallEmoticonBitmapMapping;

                // The elapsed time covers decoding and scaling all 40 drawables.
                long end = System.currentTimeMillis();
                Trace.v(null, "Init emoticon bitmaps in: " + (end - now) + " millis.");
            }
        });
    }

    /**
     * Mutates str in place and returns it. For each index in the range it first tries the char
     * there together with the next one as a packed pair, then the char alone. start+length must
     * not exceed str.length(), since charAt is called on every index in the range.
     */
    public static SpannableStringBuilder stringToEmoticonString(Context context, SpannableStringBuilder str, int start, int length, boolean small) {
        int strlen;
        ImageSpan span;
        int emoji;
        strlen = str.length();
        // length becomes the exclusive end index, so start 3 and length 4 scan indices 3 to 6.
        length += start;
        int code;
        for (int i = start; i < length; i++) {
            // The last char of the builder has no follower, so the pair code is set to 0, which is
            // not a key, and the single-char lookup runs instead.
            if (i < strlen - 1) {
                // Packs char i into the upper 16 bits and char i+1 into the lower: chars 0xd83d
                // and 0xde04 give 0xd83dde04.
                code = (str.charAt(i) & 0xFFFF) << 16 | (str.charAt(i + 1) & 0xFFFF);
            } else {
                code = 0;
            }
            emoji = emoticonMapping.get(code);
            // 0 is the SparseIntArray default for a missing key, so any non-zero value here is a
            // drawable id.
            if (emoji != 0) {
                // Small mode takes the scaled bitmap stored under the same packed code and needs
                // init to have published the filled map. Otherwise the drawable id itself is
                // handed to ImageSpan.
                span = (small ? new ImageSpan(context, smallEmoticonBitmapMapping.get(code)) : new ImageSpan(context, emoji));
                // The span covers both chars of the pair. Exclusive bounds keep text inserted at
                // either edge outside the span.
                str.setSpan(span, i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Skips the second char so it is not tested again as the start of another pair.
                i++;
            } else {
                // Falls back to the char alone. Only 0x263a and 0x2764 are single-char keys in the
                // table.
                code = (str.charAt(i) & 0xFFFF);
                emoji = emoticonMapping.get(code);
                if (emoji != 0) {
                    span = (small ? new ImageSpan(context, smallEmoticonBitmapMapping.get(code)) : new ImageSpan(context, emoji));
                    str.setSpan(span, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return str;
    }

    private static Bitmap bitmapForEmoticon(Context context, int id, int size) {
        // Decodes the drawable at full size and scales it to a size-by-size square with filtering,
        // so a non-square source is stretched to fit.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), id), size, size, true);
    }
}
