/*
 * Stand-in for the vendor's native ID-card photo decoder, which can't be had: it decodes nothing
 * and checks no licence. unpack() writes the plain placeholder photo stubs/zp.bmp (one solid
 * colour) to <external storage>/wltlib/zp.bmp, the path the readers store, and returns 1.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class IDCReaderSDK {

    public static int Init() {
        return 0;
    }

    public static int unpack(byte[] wltData, byte[] licData) {
        File photo = new File(Environment.getExternalStorageDirectory(), "wltlib/zp.bmp");
        photo.getParentFile().mkdirs();
        try {
            Files.copy(Paths.get("stubs", "zp.bmp"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }
}
