// Stand-in for the host platform's file service.
package kd.bos.fileservice;

public class FileService {
}
