package kd.swc.hsas.business.paysalarysetting;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * PaySalarySettingHelper
 */
public class PaySalarySettingHelper {

    /** The audited ("C") and enabled pay-account configuration (hsas_paysalarysetting) of an org, or null. */
    public static DynamicObject getAuditAndEnableData(long orgId) {
        return new SWCDataServiceHelper("hsas_paysalarysetting").queryOne(null,
            new QFilter[] {new QFilter("org.id", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }

    /** The admin org and employee group of a person's salary file, or null when the file is not found. */
    public static PersonRangeDTO getPersonFileInfo(String personId, String salaryFileId) {
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne(Long.valueOf(salaryFileId));
        if (file == null) {
            return null;
        }
        PersonRangeDTO range = new PersonRangeDTO();
        range.setPersonId(personId == null ? null : Long.valueOf(personId));
        range.setSalaryFileId(Long.valueOf(salaryFileId));
        range.setAdminOrgId(file.get("adminorg") == null ? null : file.getLong("adminorg.id"));
        range.setEmpGroupId(file.get("empgroup") == null ? null : file.getLong("empgroup.id"));
        return range;
    }

    /**
     * The rules of a configuration that apply to a person: a rule limited to an admin org or an
     * employee group applies only to files there. Null when none applies.
     */
    public static DynamicObjectCollection getPersonRuleInfo(DynamicObjectCollection rules, PersonRangeDTO range) {
        DynamicObjectCollection matched = new DynamicObjectCollection();
        for (DynamicObject rule : rules) {
            boolean orgOk = rule.get("adminorg") == null || Long.valueOf(rule.getLong("adminorg.id")).equals(range.getAdminOrgId());
            boolean groupOk = rule.get("empgroup") == null || Long.valueOf(rule.getLong("empgroup.id")).equals(range.getEmpGroupId());
            if (orgOk && groupOk) {
                matched.add(rule);
            }
        }
        return matched.isEmpty() ? null : matched;
    }

    /** A person's usable bank cards (hsas_perbankcard, status "A"), main card first. */
    public static DynamicObject[] queryBankCardAllInfoById(String personId) {
        return new SWCDataServiceHelper("hsas_perbankcard").query(null,
            new QFilter[] {new QFilter("person.id", "=", Long.valueOf(personId)), new QFilter("status", "=", "A")}, "ismain desc");
    }

    /** The main card among a person's cards, or null. */
    public static DynamicObject getMainCardInfo(DynamicObject[] cards) {
        for (DynamicObject card : cards) {
            if (card.getBoolean("ismain")) {
                return card;
            }
        }
        return null;
    }

    /** The cards a bank rule asks for: those of the rule's account usage (none when the rule names none). */
    public static List<DynamicObject> getMatchBankCardInfo(DynamicObject[] cards, DynamicObject rule) {
        List<DynamicObject> matched = new ArrayList<>();
        String usage = rule.getString("accountusage");
        if (usage == null || usage.isEmpty()) {
            return matched;
        }
        for (DynamicObject card : cards) {
            if (usage.equals(card.getString("accountusage"))) {
                matched.add(card);
            }
        }
        return matched;
    }

    /** The name shown for a salary item mark without an item record: "0" is the net pay. */
    public static String getSalaryItem(String salaryItemMark) {
        if ("0".equals(salaryItemMark)) {
            return ResManager.loadKDString("实发工资", "PaySalarySettingHelper_0", "swc-hsas-business");
        }
        return "";
    }

    /** The salary items of a pay setting's rows, joined with commas. */
    public static String getSalaryItemName(DynamicObject paySetting) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : paySetting.getDynamicObjectCollection("entryentity")) {
            String name = row.get("salaryitem") != null && row.getLong("salaryitem.id") != 0L ? row.getString("salaryitem.name")
                : getSalaryItem(row.getString("salaryitemmark"));
            if (name != null && !name.isEmpty() && !names.contains(name)) {
                names.add(name);
            }
        }
        return String.join(",", names);
    }

    /** Renumbers the pay setting rows after rows were added, removed or changed. */
    public static void rebuildData(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        view.updateView("entryentity");
    }
}
