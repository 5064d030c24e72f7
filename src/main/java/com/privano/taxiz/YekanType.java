/*
 * Caches the regular and bold Yekan typefaces in static fields and falls back to the platform
 * default faces when loading an asset throws. Text helpers build an anti-aliased TextPaint sized
 * in sp from those faces, then render either one unwrapped line or a right-to-left wrapped block
 * into an ARGB_8888 bitmap. The class also holds a byte-level converter that rebuilds a TrueType
 * file from WOFF 1.0 data by inflating each table and writing a new table directory.
 */
package com.privano.taxiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.Inflater;

/**
 * Loads the Yekan typefaces from assets and renders text with them into bitmaps.
 */
public final class YekanType {
    /**
     * Filled on first request; load returns a face even on failure, so once set a field stays
     * non-null and the asset is not read again.
     */
    private static Typeface regular;
    private static Typeface bold;

    private YekanType() {}

    public static Typeface regular(Context context) {
        if (regular == null) {
            regular = load(context, "fonts/yekan.ttf", false);
        }
        return regular;
    }

    public static Typeface bold(Context context) {
        if (bold == null) {
            bold = load(context, "fonts/yekan-bold.ttf", true);
        }
        return bold;
    }

    /** True if the Yekan asset failed and a default typeface is being used. */
    public static boolean isFallback(Context context) {
        Typeface r = regular(context);
        // Only the regular face is checked; a failed bold asset alone does not make this return
        // true.
        return r == null || r == Typeface.DEFAULT || r == Typeface.DEFAULT_BOLD;
    }

    public static void apply(Context context, TextView view, boolean isBold) {
        if (view == null) return;
        Typeface face = isBold ? bold(context) : regular(context);
        // Style NORMAL is passed so boldness comes from the chosen face rather than from style
        // flags.
        view.setTypeface(face, Typeface.NORMAL);
    }

    /**
     * Draw a single text line with the Yekan typeface into a bitmap.
     */
    public static Bitmap line(Context context, String text, float spTextSize, int color, boolean bold) {
        if (text == null) text = "";
        TextPaint paint = paint(context, spTextSize, color, bold);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Dimensions are clamped to at least 1 because createBitmap rejects zero sizes, so empty
        // text yields a 1x1 bitmap.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Ascent is negative, so drawing at y = -ascent puts the glyph tops at row 0: ascent -30
        // and descent 8 give height 38 and baseline 30.
        canvas.drawText(text, 0, -fm.ascent, paint);
        return bitmap;
    }

    /**
     * Word-wrap right-to-left text inside a fixed width (pixels) and render a multi-line bitmap.
     */
    public static Bitmap block(
            Context context,
            String text,
            float spTextSize,
            int color,
            boolean bold,
            int maxWidthPx
    ) {
        if (text == null) text = "";
        // A non-positive maxWidthPx becomes 1, and the bitmap always takes the full wrap width
        // rather than the widest line.
        int width = Math.max(maxWidthPx, 1);
        TextPaint paint = paint(context, spTextSize, color, bold);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                text,
                0,
                text.length(),
                paint,
                width
        )
                .setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setIncludePad(false)
                .setLineSpacing(10f, 1f);
        StaticLayout layout = builder.build();
        // Height comes from the laid-out lines, with a floor of 1 for the same createBitmap reason
        // as in line.
        int height = Math.max(1, layout.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        return bitmap;
    }

    private static TextPaint paint(Context context, float spTextSize, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(bold ? bold(context) : regular(context));
        paint.setColor(color);
        // The sp size is scaled by the display's font scaling, e.g. 14 sp at a scaled density of 2
        // becomes 28 px.
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spTextSize,
                context.getResources().getDisplayMetrics()
        ));
        return paint;
    }

    private static Typeface load(Context context, String asset, boolean bold) {
        try {
            Typeface face = Typeface.createFromAsset(context.getAssets(), asset);
            boolean fallback = face == null || face == Typeface.DEFAULT || face == Typeface.DEFAULT_BOLD;
            AgentDebug.log("YekanType.java:load", "font loaded",
                    "{\"asset\":\"" + asset + "\",\"ok\":" + (face != null) + ",\"fallback\":" + fallback + "}");
            // A null face is turned into an exception so it takes the same default-face path as a
            // load failure.
            if (face == null) {
                throw new IllegalStateException("null typeface");
            }
            return face;
        } catch (Exception e) {
            // Double quotes are replaced because the message is spliced into a hand-built JSON
            // string.
            String err = e.getMessage() == null ? "" : e.getMessage().replace("\"", " ");
            AgentDebug.log("YekanType.java:load", "font failed",
                    "{\"asset\":\"" + asset + "\",\"ok\":false,\"fallback\":true,\"error\":\"" + err + "\"}");
            return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        }
    }

    private static byte[] readAsset(Context context, String asset) throws Exception {
        InputStream in = context.getAssets().open(asset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream; each chunk of up to 8192 bytes is appended.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Minimal WOFF 1.0 -> TTF decoder. */
    private static byte[] woffToTtf(byte[] data) throws Exception {
        // WOFF header fields are big-endian; after signature, flavor, length and numTables, the
        // position jumps to 44, where the table directory begins.
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte[] sig = new byte[4];
        b.get(sig);
        if (sig[0] != 'w' || sig[1] != 'O' || sig[2] != 'F' || sig[3] != 'F') {
            throw new IllegalArgumentException("not woff");
        }
        int flavor = b.getInt();
        b.getInt(); // length
        int numTables = b.getShort() & 0xffff;
        b.position(44);

        ArrayList<byte[]> tables = new ArrayList<>();
        ArrayList<byte[]> tags = new ArrayList<>();
        ArrayList<Integer> checksums = new ArrayList<>();
        for (int i = 0; i < numTables; i++) {
            byte[] tag = new byte[4];
            b.get(tag);
            int offset = b.getInt();
            int compLength = b.getInt();
            int origLength = b.getInt();
            int checksum = b.getInt();
            byte[] raw = new byte[origLength];
            // Equal lengths mean the table is stored raw; otherwise it is zlib data that must
            // inflate to exactly origLength bytes or the conversion throws.
            if (compLength == origLength) {
                System.arraycopy(data, offset, raw, 0, origLength);
            } else {
                Inflater inflater = new Inflater();
                inflater.setInput(data, offset, compLength);
                int written = inflater.inflate(raw);
                inflater.end();
                if (written != origLength) {
                    throw new IllegalArgumentException("woff inflate");
                }
            }
            tags.add(tag);
            checksums.add(checksum);
            tables.add(raw);
        }

        // The sfnt header is 12 bytes plus 16 per table record, e.g. 10 tables give 172 bytes.
        int headerSize = 12 + numTables * 16;
        int dataSize = 0;
        int[] paddedLengths = new int[numTables];
        for (int i = 0; i < numTables; i++) {
            int len = tables.get(i).length;
            // Each table is padded to a 4-byte boundary: 13 bytes becomes 16, while 16 stays 16.
            int padded = len + ((4 - (len % 4)) % 4);
            paddedLengths[i] = padded;
            dataSize += padded;
        }

        ByteBuffer out = ByteBuffer.allocate(headerSize + dataSize).order(ByteOrder.BIG_ENDIAN);
        out.putInt(flavor);
        out.putShort((short) numTables);
        // Finds the largest power of two not above numTables: for 10 tables maxPower is 8, log2 is
        // 3, searchRange is 128 and rangeShift is 160 - 128 = 32.
        int maxPower = 1;
        int log2 = 0;
        while (maxPower * 2 <= numTables) {
            maxPower *= 2;
            log2++;
        }
        int searchRange = maxPower * 16;
        out.putShort((short) searchRange);
        out.putShort((short) log2);
        out.putShort((short) (numTables * 16 - searchRange));

        int offset = headerSize;
        for (int i = 0; i < numTables; i++) {
            out.put(tags.get(i));
            out.putInt(checksums.get(i));
            // Offsets advance by padded lengths, while the record stores the unpadded length and
            // the checksum copied from the WOFF directory.
            out.putInt(offset);
            out.putInt(tables.get(i).length);
            offset += paddedLengths[i];
        }
        // Table data is written in directory order so each table lands at the offset recorded for
        // it.
        for (int i = 0; i < numTables; i++) {
            out.put(tables.get(i));
            int pad = paddedLengths[i] - tables.get(i).length;
            for (int p = 0; p < pad; p++) {
                out.put((byte) 0);
            }
        }
        return out.array();
    }
}
