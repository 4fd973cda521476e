/*
 * Wraps an Android Bitmap so that it can be carried through Java serialization, writing it as
 * length-prefixed PNG bytes in a custom writeObject/readObject pair. blur swaps the held bitmap
 * for a RenderScript Gaussian-blurred copy. Equality and hashCode look only at width, height and
 * density, never at pixels.
 */
package com.tibco.spotfireframework.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * A bitmap object that can be serialized and blurred.
 */
public class SFBitmap implements Serializable {

    private static final String TAG = SFBitmap.class.getName();

    /**
     * writeObject never calls defaultWriteObject, so this field is carried only through the PNG
     * bytes written there.
     */
    private Bitmap actualBitmap = null;

    public SFBitmap(Bitmap bitmap) {
        // A mutable copy is kept, so later changes to the caller's bitmap don't reach this one.
        actualBitmap = bitmap.copy(bitmap.getConfig(), true);
    }

    public SFBitmap(InputStream inputStream) {
        // decodeStream returns null for data it can't decode, which leaves the held bitmap null.
        actualBitmap = BitmapFactory.decodeStream(inputStream);
    }

    public Bitmap getActualBitmap() {
        return actualBitmap;
    }

    public void blur(Context context, float radius) {
        // Check if the arguments are valid.
        if (context == null) {
            return;
        }
        if (actualBitmap == null) {
            return;
        }

        // ScriptIntrinsicBlur accepts radii in (0, 25], so 40 becomes 25, while 0 or -3 becomes
        // 0.1.
        if (radius > 25f) {
            radius = 25f;
        } else if (radius <= 0) {
            radius = 0.1f;
        }

        // A copy with the same size and config receives the blur output, so the source stays
        // unchanged until the end.
        Bitmap blurredBitmap = actualBitmap.copy(actualBitmap.getConfig(), true);

        RenderScript renderScript = RenderScript.create(context);
        // U8_4 means four unsigned bytes per pixel, which matches ARGB_8888 bitmaps.
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        Allocation originalAllocation = Allocation.createFromBitmap(renderScript, actualBitmap);
        Allocation blurredAllocation = Allocation.createFromBitmap(renderScript, blurredBitmap);

        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(originalAllocation);
        scriptIntrinsicBlur.forEach(blurredAllocation);

        // The result is copied from the output allocation into blurredBitmap.
        blurredAllocation.copyTo(blurredBitmap);

        // The allocations, script and context hold native resources, so each one is destroyed.
        originalAllocation.destroy();
        blurredAllocation.destroy();
        scriptIntrinsicBlur.destroy();
        renderScript.destroy();

        actualBitmap = blurredBitmap;
    }

    /**
     * The layout is an int length followed by exactly that many bytes; a null bitmap writes length
     * 0, and readObject must read the same layout.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (actualBitmap != null) {
            // PNG is lossless, so the quality value of 100 has no effect.
            actualBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        }
        final byte[] bytes = byteArrayOutputStream.toByteArray();
        objectOutputStream.writeInt(bytes.length);
        objectOutputStream.write(bytes);
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        int totalBytesRead = 0;
        final int count = objectInputStream.readInt();
        byte[] bitmapData = new byte[count];
        // read may return fewer bytes than asked for, so the loop runs until count bytes arrive or
        // the stream ends.
        do {
            int bytesRead = objectInputStream.read(bitmapData, totalBytesRead, count - totalBytesRead);
            if (bytesRead == -1) {
                break;
            }
            totalBytesRead += bytesRead;
        } while (totalBytesRead < count);
        // With a count of 0, decodeByteArray returns null, so a null bitmap comes back as null.
        actualBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    }

    @Override
    public boolean equals(Object object) {
        // Check for null value passed.
        if (object == null) {
            return false;
        }
        // Check that both objects are of the same class.
        if (object.getClass() != getClass()) {
            return false;
        }

        SFBitmap bitmap = (SFBitmap) object;
        // Two null bitmaps are equal, and a null bitmap never equals a non-null one.
        if (getActualBitmap() == null || bitmap.getActualBitmap() == null) {
            return getActualBitmap() == bitmap.getActualBitmap();
        }
        boolean bitmapEquals = getActualBitmap().getWidth() == bitmap.getActualBitmap().getWidth();
        bitmapEquals &= getActualBitmap().getHeight() == bitmap.getActualBitmap().getHeight();
        bitmapEquals &= getActualBitmap().getDensity() == bitmap.getActualBitmap().getDensity();
        return bitmapEquals;
    }

    @Override
    public int hashCode() {
        Bitmap bitmap = getActualBitmap();
        // For 100 x 50 at density 160, the hash is (100*31+50)*31+160 = 97810.
        return bitmap == null ? 0 : (bitmap.getWidth() * 31 + bitmap.getHeight()) * 31 + bitmap.getDensity();
    }

    @Override
    public String toString() {
        Bitmap bitmap = getActualBitmap();
        return String.format(Locale.US, "{bitmap: %d x %d x %d}", bitmap.getWidth(), bitmap.getHeight(), bitmap.getDensity());
    }
}
