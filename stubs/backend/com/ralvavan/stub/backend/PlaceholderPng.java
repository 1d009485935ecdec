/*
 * Stand-in for the publisher's backend (part of PublisherBackend): the placeholder art its media URLs answer,
 * one plain solid rectangle per image, encoded as a PNG without any imaging library.
 */
package com.ralvavan.stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a solid-colour RGB PNG.
 */
final class PlaceholderPng
{
    private static final int MAX_SIDE = 1024;

    private PlaceholderPng()
    {
    }

    /**
     * @param rgb    the colour, 0xRRGGBB
     * @param width  the width in pixels, clamped to 1..1024
     * @param height the height in pixels, clamped to 1..1024
     * @return the PNG file
     */
    static byte[] solid(int rgb, int width, int height)
    {
        int w = Math.max(1, Math.min(MAX_SIDE, width));
        int h = Math.max(1, Math.min(MAX_SIDE, height));
        try
        {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++)
            {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++)
            {
                deflater.write(row);
            }
            deflater.finish();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(w);
            headerData.writeInt(h);
            headerData.write(new byte[] { 8, 2, 0, 0, 0 });

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param colour "#RRGGBB" or "RRGGBB"
     * @return the colour as 0xRRGGBB, mid grey when it cannot be read
     */
    static int parseColour(String colour)
    {
        try
        {
            return Integer.parseInt(colour.startsWith("#") ? colour.substring(1) : colour, 16) & 0xFFFFFF;
        }
        catch (RuntimeException e)
        {
            return 0x808080;
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
