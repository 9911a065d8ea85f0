// Stand-in for the host platform's file service factory: every kind of file goes to the run's temp folder.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }

    public static FileService getImageFileService() {
        return new FileService();
    }
}
