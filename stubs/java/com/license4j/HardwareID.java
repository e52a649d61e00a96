// Stand-in for license4j that always refuses: a hardware id computed from this machine's id
// (/etc/machine-id, else /etc/hostname).
package com.license4j;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class HardwareID {

    public static String getHardwareIDFromVolumeSerialNumber() {
        try {
            File source = new File("/etc/machine-id");
            if (!source.canRead()) {
                source = new File("/etc/hostname");
            }
            StringBuilder id = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source.toPath()))) {
                id.append(String.format("%02X", b));
            }
            return id.substring(0, 32);
        } catch (Exception e) {
            return null;
        }
    }
}
