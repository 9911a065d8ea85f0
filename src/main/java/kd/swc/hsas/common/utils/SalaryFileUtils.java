package kd.swc.hsas.common.utils;

/**
 * SalaryFileUtils
 */
public class SalaryFileUtils {
    /** The flex a page of an entity is embedded in: the entity id without its app prefix, plus "flex" (hsas_educationexp -> educationexpflex). */
    public static String getFlexByPageNumber(String pageNumber) {
        if (pageNumber == null) {
            return null;
        }
        return pageNumber.substring(pageNumber.indexOf('_') + 1) + "flex";
    }
}
