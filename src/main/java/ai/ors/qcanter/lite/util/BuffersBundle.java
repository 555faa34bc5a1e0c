/*
 * Loads up to three configured files into byte arrays and pairs each with a weight on a 0 to 255
 * scale derived from a percentage volume setting. The static build method fills a fresh bundle in
 * fixed order, file 0, then 1, then 2, and each file goes through the same read loop over one
 * shared scratch buffer. A missing file leaves its array null and sets its weight to -1. Any
 * exception stops loading at that point and is printed, and the partly filled bundle is still
 * returned.
 */
package ai.ors.qcanter.lite.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class BuffersBundle {

    public byte[] fileBuffer0;
    /**
     * Zero until build sets it; -1 means the file was absent.
     */
    public int weight0 = 0;
    public byte[] fileBuffer1;
    public int weight1 = 0;
    public byte[] fileBuffer2;
    public int weight2 = 0;

    public static BuffersBundle build(Properties config){
        BuffersBundle ret = new BuffersBundle();
        // One 1,000,000-byte scratch array is reused by all three read loops, while each
        // ByteArrayOutputStream grows to hold a file of any size.
        byte[] temp = new byte[1000000];
        try {
            File repository = new File(config.getProperty("file.0.name", "file0"));
            if (repository.exists()){
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(repository));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = inputStream.read(temp);
                // read returns -1 only at end of stream, so the loop copies each chunk until then.
                while (count >= 0){
                    baos.write(temp, 0, count);
                    count = inputStream.read(temp);
                }
                inputStream.close();
                baos.close();
                ret.fileBuffer0 = baos.toByteArray();
                // Scales a 0 to 100 percentage to 0 to 255 with integer division: volume 50 gives
                // 255*50/100 = 127. A missing volume key makes parseInt throw, and the remaining
                // files are then skipped.
                ret.weight0 = 255 * Integer.parseInt(config.getProperty("file.0.volume")) / 100;
            }
            else {
                ret.weight0 = -1;
            }
            repository = new File(config.getProperty("file.1.name","file1"));
            if (repository.exists()) {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(repository));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = inputStream.read(temp);
                while (count >= 0) {
                    baos.write(temp, 0, count);
                    count = inputStream.read(temp);
                }
                inputStream.close();
                baos.close();
                ret.fileBuffer1 = baos.toByteArray();
                ret.weight1 = 255 * Integer.parseInt(config.getProperty("file.1.volume")) / 100;
            }
            else {
                ret.weight1 = -1;
            }
            repository = new File(config.getProperty("file.2.name", "file2"));
            if (repository.exists()) {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(repository));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = inputStream.read(temp);
                while (count >= 0) {
                    baos.write(temp, 0, count);
                    count = inputStream.read(temp);
                }
                inputStream.close();
                baos.close();
                ret.fileBuffer2 = baos.toByteArray();
                ret.weight2 = 255 * Integer.parseInt(config.getProperty("file.2.volume")) / 100;
            }
            else {
                ret.weight2 = -1;
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }
        return ret;
    }


}
