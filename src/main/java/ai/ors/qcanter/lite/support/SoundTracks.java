/*
 * Loads up to three audio tracks into memory from files named in a Properties object, each with a
 * volume. For slot N the file name comes from file.N.name (default fileN) and the volume from
 * file.N.volume, scaled by 255/100. Slots are read in order 0, 1, 2 through one shared
 * 1,000,000-byte buffer. The caller always gets an object back, even when loading stops early.
 */
package ai.ors.qcanter.lite.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SoundTracks {
    public byte[] data0, data1, data2;
    /**
     * A volume of -1 marks a missing file. A slot left at 0 with null data was never reached,
     * because an earlier step threw.
     */
    public int volume0 = 0, volume1 = 0, volume2 = 0;
    public static SoundTracks load(Properties prop) {
        SoundTracks ret = new SoundTracks();
        byte[] temp = new byte[1000000];
        try {
            File repository = new File(prop.getProperty("file.0.name", "file0"));
            if (repository.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(repository));

                int cnt;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies until read returns -1 at end of file. The whole file ends up in memory;
                // the buffer only sets the chunk size.
                cnt = bis.read(temp);
                while (cnt >= 0) {
                    baos.write(temp, 0, cnt);
                    cnt = bis.read(temp);
                }
                bis.close();
                baos.close();
                ret.data0 = baos.toByteArray();
                // Integer math: 50 gives 50*255/100 = 127. A missing or non-numeric volume throws
                // and is caught below, leaving this slot's data loaded with volume 0 and the later
                // slots unread.
                ret.volume0 = Integer.parseInt(prop.getProperty("file.0.volume")) * 255 / 100;
            } else {
                ret.volume0 = -1;
            }

            repository = new File(prop.getProperty("file.1.name", "file1"));
            if (repository.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(repository));
                int cnt;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                cnt = bis.read(temp);
                while (cnt >= 0) {
                    baos.write(temp, 0, cnt);
                    cnt = bis.read(temp);
                }
                bis.close();
                baos.close();
                ret.data1 = baos.toByteArray();
                ret.volume1 = Integer.parseInt(prop.getProperty("file.1.volume")) * 255 / 100;
            } else {
                ret.volume1 = -1;
            }

            repository = new File(prop.getProperty("file.2.name", "file2"));
            if (repository.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(repository));
                int cnt;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                cnt = bis.read(temp);
                while (cnt >= 0) {
                    baos.write(temp, 0, cnt);
                    cnt = bis.read(temp);
                }
                bis.close();
                baos.close();
                ret.data2 = baos.toByteArray();
                ret.volume2 = Integer.parseInt(prop.getProperty("file.2.volume")) * 255 / 100;
            } else {
                ret.volume2 = -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
