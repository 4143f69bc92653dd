package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    private boolean breakLines;
    private int lineLength; // how much we've written on the current line
    private int bufferPos; // the next byte in the buffer to be written to
    private int bufferSize; // how many bytes to process at a time (3 or 4)
    private boolean encoding;
    private int options;
    private byte alphabet[];

    private byte[] inputBuffer; // bytes collected until a full block is available
    private byte[] outputBuffer; // where processed bytes are written to
    private boolean passThrough;

    /**
     * Construct a new Base64 output stream.
     *
     * @param out     the OutputStream to which data will be written
     * @param options option flags
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean flag = BuildFlags.flag;
        this.breakLines = (options & 8) != 0;
        this.encoding = (options & 1) != 0;
        this.bufferSize = encoding ? 3 : 4;
        this.inputBuffer = new byte[bufferSize];
        this.bufferPos = 0;
        this.lineLength = 0;
        this.passThrough = false;
        outputBuffer = new byte[4];
        this.options = options;
        this.alphabet = Base64Encoder.alphabetFor(options);
        if (Logger.flag) {
            BuildFlags.flag = !flag;
        }
    }

    private static final String[] messages;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                chars[pos] ^= "r\u0001\bl_".charAt(pos % 5);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }

    /**
     * Writes a single byte, processing the buffer once it is full.
     *
     * @param theByte the byte to write
     * @throws java.io.IOException if the byte is not valid input
     */
    @Override
    public void write(int theByte)
            throws java.io.IOException {
        boolean flag = BuildFlags.flag;
        if (passThrough) {
            this.out.write(theByte);
            return;
        }

        if (encoding) {
            // 3-byte blocks
            this.inputBuffer[bufferPos++] = (byte) theByte;
            if (bufferPos < bufferSize) {
                return;
            }

            this.out.write(Base64Encoder.encode3to4(outputBuffer, inputBuffer, bufferSize, options));

            this.lineLength += 4;
            if (breakLines && lineLength >= 76) {
                this.out.write(10);
                this.lineLength = 0;
            }

            this.bufferPos = 0;
            if (!flag) {
                return;
            }
        }

        // 4-byte blocks
        if (this.alphabet[(theByte & 0x7f)] > Base64Encoder.WHITE_SPACE) {
            this.inputBuffer[bufferPos++] = (byte) theByte;
            if (bufferPos < bufferSize) {
                return;
            }

            int len = Base64Encoder.decode4to3(this.inputBuffer, 0, this.outputBuffer, 0,
                    options);
            this.out.write(this.outputBuffer, 0, len);

            this.bufferPos = 0;
            if (!flag) {
                return;
            }
        }

        if (this.alphabet[(theByte & 0x7f)] != Base64Encoder.WHITE_SPACE) {
            throw new java.io.IOException(messages[0]);
        }
    }

    /**
     * Writes the given range of bytes one at a time.
     *
     * @param theBytes the byte array to be written
     * @param off      the start offset
     * @param len      the length
     * @throws java.io.IOException for errors
     */
    @Override
    public void write(byte[] theBytes, int off, int len)
            throws java.io.IOException {
        boolean flag = BuildFlags.flag;
        if (passThrough) {
            this.out.write(theBytes, off, len);
            return;
        }

        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Writes out any pending bytes left in the buffer.
     *
     * @throws java.io.IOException if pending bytes cannot be written
     */
    public void flushBuffer()
            throws java.io.IOException {
        if (this.bufferPos > 0) {
            if (encoding) {
                this.out.write(Base64Encoder.encode3to4(this.outputBuffer, this.inputBuffer,
                        this.bufferPos, options));

                this.bufferPos = 0;
                if (!BuildFlags.flag) {
                    return;
                }
            }

            throw new java.io.IOException(messages[1]);
        }
    }

    /**
     * Flushes pending bytes and closes the stream.
     *
     * @throws java.io.IOException for errors
     */
    @Override
    public void close()
            throws java.io.IOException {
        if (out == null) {
            return; // already closed
        }
        try {
            // 1. Ensure that pending characters are written
            flushBuffer();
        } finally {
            // 2. Actually close the stream
            super.close();

            // 3. Release the buffer and stream
            this.inputBuffer = null;
            out = null;
        }
    }
}
