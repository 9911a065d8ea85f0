package kd.swc.hsas.business.salaryfile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Links between salary files and tax files (hsas_salarytaxfilerel): save, replace, delete.
 */
public class SalaryTaxFileRelServiceHelper {
    private static final String REL = "hsas_salarytaxfilerel";

    /**
     * Links a tax file to a salary file (status C); with oldRelId the old link is replaced. A link
     * that already exists between the two is refused.
     */
    public static BaseResult<Object> saveOrUpdateSalaryTaxFileRel(DynamicObject taxFile, DynamicObject salaryFile, DynamicObject person,
        Long oldRelId) {
        if (taxFile == null || salaryFile == null) {
            return BaseResult.fail(ResManager.loadKDString("发薪档案或个税档案不存在。", "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(REL);
        QFilter[] same = {new QFilter("salaryfile.id", "=", salaryFile.getPkValue()), new QFilter("taxfile.id", "=", taxFile.getPkValue()),
            new QFilter("status", "=", "C")};
        if (helper.isExists(same)) {
            return BaseResult.fail(ResManager.loadKDString("该发薪档案已关联此个税档案。", "SalaryTaxFileRelServiceHelper_1", "swc-hsas-business"));
        }
        if (oldRelId != null) {
            helper.deleteOne(oldRelId);
        }
        DynamicObject rel = helper.generateEmptyDynamicObject();
        rel.set("salaryfile", salaryFile);
        rel.set("taxfile", taxFile);
        rel.set("person", person != null ? person : taxFile.getDynamicObject("person"));
        rel.set("status", "C");
        helper.saveOne(rel);
        return BaseResult.success(rel.getPkValue());
    }

    /** The same from a map: salaryFile and taxFile ids, and oldRelId (may be null). */
    public static Map<String, Object> saveOrUpdateSalaryTaxFileRel(Map<String, Object> params) {
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne(Long.valueOf(String.valueOf(params.get("salaryFile"))));
        DynamicObject taxFile = new SWCDataServiceHelper("itc_taxfile").queryOne(Long.valueOf(String.valueOf(params.get("taxFile"))));
        Object oldRelId = params.get("oldRelId");
        return saveOrUpdateSalaryTaxFileRel(taxFile, salaryFile, salaryFile == null ? null : salaryFile.getDynamicObject("person"),
            oldRelId == null ? null : Long.valueOf(String.valueOf(oldRelId))).toMap(true);
    }

    /** Deletes links by id. */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> relIds) {
        if (relIds == null || relIds.isEmpty()) {
            return BaseResult.fail(ResManager.loadKDString("请选择要删除的关联。", "SalaryTaxFileRelServiceHelper_2", "swc-hsas-business"));
        }
        new SWCDataServiceHelper(REL).delete(relIds.toArray());
        return BaseResult.success(relIds.size());
    }
}
