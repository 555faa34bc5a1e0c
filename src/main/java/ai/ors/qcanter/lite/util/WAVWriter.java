/*
 * Wraps 16-bit mono PCM samples in an in-memory MediaDataSource that a media player can read as an
 * endless WAV stream. write builds a 44-byte header that declares a large fixed data size and
 * serialises the samples little-endian. It returns a data source whose readAt serves the header
 * first and then repeats the samples from offset 44 onward. Any failure is printed, and null is
 * returned.
 */
package ai.ors.qcanter.lite.util;

import android.media.MediaDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WAVWriter {

    public static MediaDataSource write(short[] shortBuffer, int frequency){
        try{
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            // declared data size; the samples are looped by the data source
            int audioLength = 882000000;
            writeString(wav, "RIFF"); // chunk id
            // The RIFF size counts everything after these first 8 bytes: the 36 remaining header
            // bytes plus the data.
            writeNum(wav, 36 + audioLength, 4); // chunk size
            writeString(wav, "WAVE"); // format
            writeString(wav, "fmt "); // subchunk 1 id
            writeNum(wav, 16, 4); // subchunk 1 size
            writeNum(wav, 1, 2); // audio format (1 = PCM)
            writeNum(wav, 1, 2); // number of channels
            writeNum(wav, frequency, 4); // sample rate
            // Mono 16-bit audio takes 2 bytes per sample, so 44100 Hz gives 88200 bytes per
            // second.
            writeNum(wav, frequency * 2, 4); // byte rate
            writeNum(wav, 2, 2); // block align
            writeNum(wav, 16, 2); // bitsPerSample
            writeString(wav, "data"); // subchunk 2 id
            writeNum(wav, audioLength, 4); // subchunk 2 size
            wav.close();
            ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
            for (short s: shortBuffer){
                // Each short is widened to int and only its low two bytes are written, so -2
                // becomes FE FF.
                writeNum(audioBuffer, s, 2);
            }
            audioBuffer.close();
            class DataSource extends MediaDataSource {
                byte[] header;
                byte[] samples;
                public DataSource(byte[] header, byte[] samples){
                    this.header = header;
                    this.samples = samples;
                }

                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    int count = -1;
                    System.err.print(position);
                    // 44 is the length of the header built above: 4+4+4+4+4+2+2+4+4+2+2+4+4 bytes.
                    if (position < 44){
                        // A read stops at the end of the header, like one at the end of the samples.
                        count = Math.min(size, this.header.length - (int)position);
                        System.arraycopy(this.header, (int)position, buffer, offset, count);
                    }
                    else{
                        // Wraps the stream position onto the sample array: with 1000 sample bytes,
                        // position 1044 reads from index 0 and position 2543 from index 499.
                        position = (position - 44) % this.samples.length;
                        count = Math.min(size, this.samples.length - (int)position);
                        System.arraycopy(this.samples, (int)position, buffer, offset, count);
                    }
                    return count;
                }

                @Override
                public long getSize() {
                    // -1 tells the player that the size is unknown, which matches the looped,
                    // unbounded stream.
                    return -1;
                }

                @Override
                public void close() {

                }
            }
            return new DataSource(wav.toByteArray(), audioBuffer.toByteArray());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Write four ASCII characters, padded with spaces
     */
    private static void writeString(OutputStream output, String s) throws IOException {
        for (int i = 0; i < 4; i++) {
            if (i < s.length()) {
                output.write((byte) s.charAt(i));
            } else {
                output.write((byte) ' ');
            }
        }
    }

    /**
     * Write Little Endian Number
     */
    private static void writeNum(OutputStream output, int number, int len) throws IOException {
        // Low byte first: 16 with len 4 writes 10 00 00 00.
        for (int i = 0; i < len; i++) {
            output.write(number & 0xFF);
            number >>= 8;
        }
    }

}
