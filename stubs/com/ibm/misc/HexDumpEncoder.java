/*
 * Stand-in for the platform's hex dump encoder (outside code that cannot be had):
 * written from its callers, it prints a buffer as a hex dump.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    /**
     * Returns the bytes as a hex dump: per line the offset, up to sixteen bytes
     * in hex and the same bytes as printable characters ('.' for the others).
     */
    public String encodeBuffer(byte[] buffer) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, buffer.length);
            out.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                out.append(i < end ? String.format("%02X ", buffer[i] & 0xff) : "   ");
            }
            out.append(' ');
            for (int i = offset; i < end; i++) {
                char c = (char) (buffer[i] & 0xff);
                out.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            out.append(System.lineSeparator());
        }
        return out.toString();
    }
}
