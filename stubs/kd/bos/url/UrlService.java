// Stand-in for the host platform's URL service: the full download URL of a stored attachment path.
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return "attachment:" + path;
    }
}
