package net.fennora.sytaren.sdk_communication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import net.fennora.sytaren.utils.L;

/**
 * Finds the IPv4 address of the peer on a network interface (the car on a Wi-Fi Direct group)
 * from the kernel's neighbour table, /proc/net/arp: the first complete entry on that interface.
 */
public class RarpImpl {
    private static final String ARP_TABLE = "/proc/net/arp";

    /**
     * Returns the address, or "" when the interface has no complete neighbour entry.
     */
    public String execRarp(String intf) {
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            // The first line holds the column titles and is skipped.
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                // Shorter lines are ignored. Flags 0x0 or an all-zero hardware address mark an
                // entry that is not resolved.
                if (fields.length >= 6 && fields[5].equals(intf) && !"0x0".equals(fields[2])
                        && !"00:00:00:00:00:00".equals(fields[3])) {
                    // The first match wins; with several peers on the interface, later ones are
                    // never returned.
                    return fields[0];
                }
            }
        } catch (IOException e) {
            // A read failure returns "", the same as finding no entry.
            L.e("RarpImpl", e);
        }
        return "";
    }
}
