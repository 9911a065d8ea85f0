// Stand-in for the host platform's filter utilities.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterUtil {
    public static List<CompareTypeDto> getCompareTypeDtos(List<CompareType> types) {
        List<CompareTypeDto> dtos = new ArrayList<>();
        for (CompareType t : types) {
            dtos.add(new CompareTypeDto(t.getId(), t.getName()));
        }
        return dtos;
    }
}
