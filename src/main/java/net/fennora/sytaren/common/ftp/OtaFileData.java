/*
 * Plain holder for one entry of the car's OTA file list, filled through setters. Fields stay null
 * or 0 until they are set, and toString shows only the name, the binary file name and the length,
 * leaving out the path and the MD5.
 */
package net.fennora.sytaren.common.ftp;

/**
 * One OTA file of the car's file list (ftp notify type 1): request file name, path, binary file
 * name, MD5 and length.
 */
public class OtaFileData {
    private String fileName;
    private String filePath;
    private String binFile;
    private String fileMd5;
    /**
     * Held as an int, so values above 2147483647 cannot be stored.
     */
    private int fileLength;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getBinFile() {
        return binFile;
    }

    public void setBinFile(String binFile) {
        this.binFile = binFile;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    @Override
    public String toString() {
        return "OtaFileData{" + fileName + ", " + binFile + ", " + fileLength + "}";
    }
}
