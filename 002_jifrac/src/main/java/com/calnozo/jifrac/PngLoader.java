package com.calnozo.jifrac;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 * Loads a png resource and can tint the grey entries of its palette.
 */
class PngLoader {
    // The buffer in which to keep the png data
    private byte[] buffer;
    // and the stored image resource path
    private String resourcePath;
    // The current read position during loading
    private int readPos;
    // The crc table for checksum computation
    private int[] crcTable;
    /**
     * Set once the table is built, so decodePng builds the table only on its first call.
     */
    boolean crcReady;
    // The number of bytes loaded into the buffer
    int length;

    /*
     * Builds a PNG loader with the supplied buffer size.
     * @param size the size of the loader buffer.
     */
    public PngLoader(int size) {
        buffer= new byte[size];
        crcReady= false;
    }

    /* Builds the table of cyclic redundancy checks.
     * (The ints encode standard 32-bit crc polynomial)
     */
    private void buildCrcTable() {
        crcTable= new int[256];
        for (int crcIndex= 0; crcIndex < 256; crcIndex++) {
            int crcValue= crcIndex;
            for (int crcBit= 0; crcBit < 8; crcBit++) {
                if ((crcValue & 1) != 0) {
                    // Reflected CRC-32 polynomial, as PNG chunk checksums use; processing starts
                    // from the low bit.
                    crcValue= (0xedb88320 ^ (crcValue >>> 1));
                } else {
                    crcValue= (crcValue >>> 1);
                }
            }
            crcTable[crcIndex]= crcValue;
        }
        crcReady= true;

    }

    /*
     * Updates the supplied crc value and returns the new value.
     * @param crc the initial crc value.
     * @param crcBuf the bytes over which to perform the crc update.
     * @param crcOff the offset of the first byte to include.
     * @param len the number of bytes to include in the update.
     */
    private int updateCrc(int crc, byte[] crcBuf, int crcOff, int len){
        int c= crc;
        for (int n= 0; n < len; n++){
            // Works one byte at a time from the table; & 0xFF keeps the index within 0..255 for
            // negative bytes.
            c= crcTable[(c ^ crcBuf[crcOff + n]) & 0xFF] ^ (c >>> 8);
        }
        return c;
    }

    /*
     * Load a png resource of the supplied name from the internal resource store.
     * @param resourceName the name of the resource, starting with a '/'.
     */
    public boolean loadResource(String resourceName) {
        InputStream iStream= getClass().getResourceAsStream(resourceName);
        if (iStream != null) {
            try {
                // Reads until the stream ends or the buffer is full; a resource larger than the
                // buffer is cut short.
                length= 0;
                for (int n; length < buffer.length
                        && (n= iStream.read(buffer, length, buffer.length - length)) > 0; ) {
                    length+= n;
                }
                // Set only after a read succeeds, so reload uses the last resource that loaded.
                resourcePath= resourceName;
                return true;
            } catch (IOException ioe) {
                return false;
            } finally {
                try { iStream.close(); } catch (IOException ioe) {}
            }
        }
        return false;
    }

    /*
     * Reloads the last image resource from the repository into the buffer.
     */
    public boolean reload() {
        return loadResource(resourcePath);
    }

    /*
     * Builds an image out of the loaded buffer content.
     * @return the decoded image.
     */
    public Image toImage() {
        // Demand a garbage cleanup to free up as much memory as possible
        System.gc();
        return Image.createImage(buffer, 0, length);
    }

    /*
     * Reads and returns the big endian integer at the current read position.
     */
    private int readInt() {
        int intValue= 0;
        for (int i= 0; i < 4; i++) {
            // Masks each byte to 0..255 before shifting so sign extension cannot set high bits;
            // for example bytes 00 00 00 0D give 13.
            intValue= (intValue << 8) | ((int)buffer[readPos++] & 0xff) ;
        }
        return intValue;
    }

    /*
     * Write the supplied big endian integer into the buffer at the current read
     * position.
     */
    private void writeInt(int intValue){
        int shift= 32;
        for (int i= 0; i < 4; i++) {
            // Shifts are 24, 16, 8 then 0, giving most significant byte first, the reverse of
            // readInt.
            buffer[readPos++]= (byte)(intValue >>> (shift-=8));
        }
    }

    /**
     * Tint the grey entries of a png image palette with the supplied colour.
     * @param paletteSize the length of the palette.
     * @param rgbColor the tint colour.
     */
    public void tintPalette(int paletteSize, byte[] rgbColor) {
        int[] tint= new int[3];
        for (int i= 0; i < 3; i++) {
            int b= rgbColor[i];
            tint[i]= (int)b & 0xff;
        }
        // A palette length that is not a multiple of 3 is left untouched with readPos unmoved;
        // decodePng still recomputes the chunk CRC.
        if (paletteSize % 3 != 0) return;

        int numColours= paletteSize/3;
        for (int i= 0; i < numColours; i++) {
            int r= (int)buffer[readPos] & 0xff;
            int g= (int)buffer[readPos+1] & 0xff;
            int b= (int)buffer[readPos+2] & 0xff;

            // Only grey entries, where r, g and b are equal, are tinted; a coloured entry keeps
            // its values.
            if (r == g && r == b) {
                for (int j= 0; j < 3; j++) {
                    // Scales grey by tint over 256, so grey 255 with tint 255 gives 254, and grey
                    // 128 with tint 0 gives 0.
                    buffer[readPos++]= (byte)((r * tint[j]) >> 8);
                }
            } else {
                readPos+= 3;
            }
        }
    }

    /*
     * Decodes the buffer png, tinting its palette before creating the image.
     * @param rgbPalette the tint colour to apply to the grey palette entries.
     */
    public Image decodePng(byte[] rgbPalette) {
        // Start from the beginning of the image resource (skipping 8-byte
        // signature)
        readPos= 8;

        // Get the crc algo ready to use, if not already so
        if (!crcReady) {
            // The table is built lazily, before the first CRC is needed.
            buildCrcTable();
        }

        // Search for the PLTE and transform
        while (readPos < length) {
            // Read chunk length and type code
            int chunkLength= readInt();
            // off marks the start of the type field; the CRC covers the type and the data, hence
            // chunkLength plus 4.
            int off= readPos;
            String chunkType= new String(buffer, readPos, 4);
            readPos+= 4;
            // Check for palette chunk found
            if (chunkType.equals("PLTE"))  {
                // Decode the palette, tinting the colours
                tintPalette(chunkLength, rgbPalette);
                // Write the new crc
                int crcValue= ~updateCrc(0xffffffff, buffer, off, chunkLength+4);
                // tintPalette leaves readPos just after the palette data, so the new CRC
                // overwrites the stored CRC in place.
                writeInt(crcValue);
            }
            // Next chunk, skipping type, data and crc
            readPos= off + chunkLength + 8;
        }
        // Demand a garbage cleanup to free up as much memory as possible
        System.gc();
        // Decodes from the buffer changed in place, so calling again without reload would tint the
        // tinted palette a second time.
        return Image.createImage(buffer, 0, length);
    }
}
