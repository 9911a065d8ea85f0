// Stand-in for the host platform's FileService.
package kd.bos.fileservice;

public class FileService {
}
