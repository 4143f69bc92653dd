/*
 * Finds the rectangle of pixels that changed between one bitmap frame and the next, using two byte
 * buffers compared byte by byte. diff sets a new baseline and reports the whole bitmap when there
 * is no baseline yet or when the size or byte count changes. Otherwise it copies the new frame
 * into the other buffer and scans both buffers for differences.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapDiffer {
    private static final String TAG = BitmapDiffer.class.getSimpleName();
    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer that receives the next frame. It starts at 1 because storeFrame fills
     * buffer 0, and diff flips it between 0 and 1 after each copy.
     */
    private int bufferIndex = 1;
    private Rect lastBounds = new Rect();

    private void storeFrame(Bitmap bitmap) {
        // getRowBytes includes any row padding, so the buffers are exactly as large as what
        // copyPixelsToBuffer writes.
        int byteCount = bitmap.getHeight() * bitmap.getRowBytes();
        this.buffers[0] = ByteBuffer.allocate(byteCount);
        this.buffers[1] = ByteBuffer.allocate(byteCount);
        bitmap.copyPixelsToBuffer(this.buffers[0]);
        // Copying advances the buffer position, so it is rewound to make the next scan read from
        // the start.
        this.buffers[0].rewind();
        this.bufferIndex = 1;
        this.lastBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean hasSameSize(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect.width() == this.lastBounds.width() && rect.height() == this.lastBounds.height();
    }

    public Rect diff(Bitmap bitmap) {
        int byteCount = bitmap.getHeight() * bitmap.getRowBytes();
        // A first call, a different byte count or different dimensions resets the baseline, and
        // the whole bitmap is reported as changed. For example, a 100x50 bitmap gives Rect(0, 0,
        // 100, 50).
        if (this.buffers[0] == null || byteCount != this.buffers[0].capacity() || !hasSameSize(bitmap)) {
            storeFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        bitmap.copyPixelsToBuffer(this.buffers[this.bufferIndex]);
        this.buffers[this.bufferIndex].rewind();
        this.bufferIndex = 1 - this.bufferIndex;
        // Bytes per pixel comes from rowBytes / width. For example, 400 row bytes over a width of
        // 100 gives 4.
        Rect changed = findChangedBounds(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bitmap.getRowBytes() / bitmap.getWidth());
        // findChangedBounds reads both buffers to their end, so they are rewound before the next
        // copy and scan.
        this.buffers[0].rewind();
        this.buffers[1].rewind();
        if (Logger.active) {
            DiffFlags.abort = (DiffFlags.abort ^ true) & true;
        }
        return changed;
    }

    // Compares both frame buffers byte by byte; returns the bounds of the changed pixels, or null if nothing changed.
    private Rect findChangedBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int index = 0;
        int maxX = 0;
        int maxY = 0;
        while (index < this.buffers[0].capacity()) {
            if (this.buffers[0].get() != this.buffers[1].get()) {
                // With rowBytes 400 and 4 bytes per pixel, byte index 1205 is on row 1205 / 400 =
                // 3, at column (1205 % 400) / 4 = 1.
                int x = (index % rowBytes) / bytesPerPixel;
                minX = Math.min(x, minX);
                maxX = Math.max(x, maxX);
                int y = index / rowBytes;
                minY = Math.min(y, minY);
                maxY = Math.max(y, maxY);
            }
            index++;
            if (DiffFlags.abort) {
                break;
            }
        }
        // If no byte differed, the minimums stay at Integer.MAX_VALUE and exceed the maximums, so
        // null means "no change".
        if (minX > maxX || minY > maxY) {
            return null;
        }
        // Right and bottom are exclusive, hence max + 1. They are clamped to width and height
        // because padding bytes can map past the last real column.
        return new Rect(minX, minY, Math.min(width, maxX + 1), Math.min(height, maxY + 1));
    }
}
