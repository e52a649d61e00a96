// Stand-in for license4j that always refuses: a hardware id computed from this machine's id
// (/etc/machine-id, else the host name).
package com.license4j;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class HardwareID {

    public static String getHardwareIDFromVolumeSerialNumber() {
        try {
            File machineId = new File("/etc/machine-id");
            String source = machineId.canRead()
                    ? new String(Files.readAllBytes(machineId.toPath()), StandardCharsets.UTF_8).trim()
                    : InetAddress.getLocalHost().getHostName();
            StringBuilder id = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
                id.append(String.format("%02X", b));
            }
            return id.substring(0, 32);
        } catch (Exception e) {
            return null;
        }
    }
}
