/*
 * Stand-in for the TEG util library's server settings, which no registry serves. The addresses
 * come from Java system properties that point at this machine by default:
 *   im.server.host, im.server.port   the IM server (TCP)           127.0.0.1:9900
 *   im.upload.url                    the upload server             http://127.0.0.1:9901/upload
 *   im.download.url                  prefix of downloaded files    http://127.0.0.1:9901
 *   im.upload.fragment.wifi|2g|3g    slice size in KB; 0 leaves it to the SDK
 */
package com.tencent.teg.util;

public enum ConstantUtil {
    INSTANTCE;

    public String getImServerHost() {
        return System.getProperty("im.server.host", "127.0.0.1");
    }

    public int getImServerPort() {
        return Integer.getInteger("im.server.port", 9900);
    }

    public String getUpPicUrl() {
        return System.getProperty("im.upload.url", "http://127.0.0.1:9901/upload");
    }

    public String getDownPicUrl() {
        return System.getProperty("im.download.url", "http://127.0.0.1:9901");
    }

    public int getUploadWifiFragment() {
        return Integer.getInteger("im.upload.fragment.wifi", 0);
    }

    public int getUpload2gFragment() {
        return Integer.getInteger("im.upload.fragment.2g", 0);
    }

    public int getUpload3gFragment() {
        return Integer.getInteger("im.upload.fragment.3g", 0);
    }
}
