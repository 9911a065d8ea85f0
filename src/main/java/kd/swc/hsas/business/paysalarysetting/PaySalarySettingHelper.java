/*
 * Moves pay-account rule data between three places: the main bill's entry rows, the main view's
 * page cache and the embedded rule sub-pages. `showPageConfigRuleForm` opens sub-page n and
 * records its page id and data. `getChildFormView` then reads every open sub-page back into DTOs
 * sorted by n. `editRuleDataRow` resizes the entry to the DTO count, and `setRuleDataToBaseData`
 * writes the DTOs in that sorted order, so row k holds the sub-page with the k-th smallest number.
 * The remaining methods run change and confirm prompts, replay an operation with "ignoreValidate"
 * set, and look up salary files, matching rules, bank cards and salary item names.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.swc.hsas.common.dto.PersonRangeDTO;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 发放账户使用配置：主页面（含历史版本页面）与其规则子页面之间的数据传递
 *
 * 每条规则是一个嵌入 flexpanelap{n} 的子页面（hsas_payaccountrule）；子页面序号 n 与页面 id 记在主页面缓存
 * formNum / pageIds 中，规则数据以 formData{n} 交给子页面。主单据的 entryentity 每行对应一条规则：
 * rangetype（人员范围）、rulecontent（条件 json）、accountdata（账户分录 json）。
 */
public class PaySalarySettingHelper {

    /**
     * Form id of each embedded rule sub-page; also the id by which its show parameter is built.
     */
    public static final String RULE_FORM = "hsas_payaccountrule";
    private static final String ENTRY = "entryentity";
    /**
     * Page-cache counter behind the sub-page numbers. `showPageConfigRuleForm` only ever
     * increments it, so the number of a closed sub-page is not handed out again.
     */
    private static final String FORM_NUM = "formNum";
    /**
     * Page-cache list of every sub-page id opened, in opening order. Nothing here removes entries;
     * readers skip ids whose view lookup yields null.
     */
    private static final String PAGE_IDS = "pageIds";
    /** 子页面账户分录的字段：基础资料字段（xxxdata）存 id */
    private static final String[] ACCOUNT_FIELDS = {"salaryitem", "salaryitemdata", "salaryitemtext", "paycurrency",
        "paycurrencydata", "paycurrencytext", "bankpurpose", "bankpurposedata", "acccurrency", "acccurrencydata",
        "payrollacrelation", "payrollacrelationdata", "paytype"};

    /** 主单据第 index 行规则 */
    public static PaySalAccountConfigDTO setFormDataToChildPage(int index, IDataModel model) {
        // `index` is 0-based. Each element of the `accountdata` JSON array must be an object; it
        // is copied into a `LinkedHashMap` to keep its key order. When `accountdata` is null or
        // empty, the DTO's accounts are left untouched.
        DynamicObject row = model.getEntryRowEntity(ENTRY, index);
        PaySalAccountConfigDTO dto = new PaySalAccountConfigDTO();
        dto.setRangeType(row.getString("rangetype"));
        dto.setRuleContent(row.getString("rulecontent"));
        String accounts = row.getString("accountdata");
        if (accounts != null && !accounts.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            JSON.parseArray(accounts).forEach(o -> list.add(new LinkedHashMap<>((Map<String, Object>) o)));
            dto.setAccounts(list);
        }
        return dto;
    }

    /** 打开一条规则的子页面：编号递增，规则数据放入主页面缓存 formData{n} */
    public static void showPageConfigRuleForm(IFormView view, PaySalAccountConfigDTO dto) throws IOException {
        SWCPageCache cache = new SWCPageCache(view);
        Integer num = cache.get(FORM_NUM, Integer.class);
        // The counter is bumped before use, so the first sub-page is 1; a stored 3 gives 4.
        num = num == null ? 1 : num + 1;
        cache.put(FORM_NUM, num);
        // A null dto clears any leftover formData{n} so the new sub-page starts blank.
        if (dto != null) {
            cache.put("formData" + num, dto);
        } else {
            cache.remove("formData" + num);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RULE_FORM);
        // The number travels as custom param "num". `getChildFormView`, `updateFormData` and
        // `getChildFormChangeDesc` read it back to identify the sub-page.
        parameter.setCustomParam("num", num);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap" + num);
        // `pageIds` returns a copy, so the grown list has to be put back into the cache.
        List<String> pageIds = pageIds(view);
        pageIds.add(parameter.getPageId());
        cache.put(PAGE_IDS, pageIds);
        // The main form needs a panel flexpanelap{n} for every n handed out; it is made visible
        // before the sub-page is shown in it.
        view.setVisible(Boolean.TRUE, "flexpanelap" + num);
        view.showForm(parameter);
    }

    private static List<String> pageIds(IFormView view) {
        List<String> ids = new SWCPageCache(view).get(PAGE_IDS, List.class);
        // A copy is returned so callers can add to it freely; a missing entry gives an empty list.
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    /** 0..rowCount-1：全部行 */
    public static int[] getDeleteRowIndexes(int rowCount) {
        // For example, 3 gives {0, 1, 2} and 0 gives an empty array.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        return rows;
    }

    /** 各规则子页面的当前数据，按子页面编号 */
    public static Map<Integer, PaySalAccountConfigDTO> getChildFormView(IFormView view) {
        // A `TreeMap` keeps the sub-page numbers ascending. Numbers 1, 2 and 4 (with 3 closed)
        // become keys 1, 2, 4, which later map to rows 0, 1, 2.
        Map<Integer, PaySalAccountConfigDTO> map = new TreeMap<>();
        for (String pageId : pageIds(view)) {
            IFormView child = view.getView(pageId);
            if (child == null) {
                continue;
            }
            Object num = child.getFormShowParameter().getCustomParams().get("num");
            // Every open sub-page must carry the custom param "num"; it is parsed through
            // `toString`.
            map.put(Integer.valueOf(num.toString()), readChild(child));
        }
        return map;
    }

    private static PaySalAccountConfigDTO readChild(IFormView child) {
        IDataModel model = child.getModel();
        PaySalAccountConfigDTO dto = new PaySalAccountConfigDTO();
        Object range = model.getValue("radiogroupfield");
        // A null range counts as "1". Rule content is kept only for range "2" and is "" otherwise,
        // so leaving range "2" drops the conditions.
        dto.setRangeType(range == null ? "1" : range.toString());
        dto.setRuleContent("2".equals(dto.getRangeType()) ? getFilterGridap(child) : "");
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            Map<String, Object> account = new LinkedHashMap<>();
            for (String field : ACCOUNT_FIELDS) {
                Object v = row.get(field);
                // Base-data references are reduced to their primary keys; other values are stored
                // as they are. `setDataFromObject` sets these back by field key.
                account.put(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            dto.getAccounts().add(account);
        }
        return dto;
    }

    /** 过滤条件 json；没有条件行时为空串（代表全体） */
    public static String getFilterGridap(IFormView view) {
        // Reads the control "filtergridap" of the given view; a null condition and a condition
        // with no rows both give "".
        FilterGrid grid = view.getControl("filtergridap");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        return condition == null || condition.getFilterRow().isEmpty() ? "" : SerializationUtils.toJsonString(condition);
    }

    /** 主单据行数与规则子页面一致：第 k 个子页面对应第 k 行；返回 子页面编号 -> 行号 */
    public static Map<Integer, Integer> editRuleDataRow(IDataModel model, IFormView view, Map<Integer, PaySalAccountConfigDTO> map) {
        // Rows are added or removed only at the end until the count matches the map. Remaining
        // rows are overwritten later by `setRuleDataToBaseData`. For keys 1, 2, 4 the result is
        // {1→0, 2→1, 4→2}.
        while (model.getEntryRowCount(ENTRY) < map.size()) {
            model.createNewEntryRow(ENTRY);
        }
        while (model.getEntryRowCount(ENTRY) > map.size()) {
            model.deleteEntryRow(ENTRY, model.getEntryRowCount(ENTRY) - 1);
        }
        Map<Integer, Integer> rows = new LinkedHashMap<>();
        int row = 0;
        for (Integer num : map.keySet()) {
            rows.put(num, row++);
        }
        return rows;
    }

    /** 规则数据写回主单据分录 */
    public static void setRuleDataToBaseData(IDataModel model, Map<Integer, PaySalAccountConfigDTO> map) {
        // Expects the entry to hold at least `map.size()` rows, as `editRuleDataRow` ensures.
        // Accounts are stored as the JSON that `setFormDataToChildPage` parses back.
        int row = 0;
        for (PaySalAccountConfigDTO dto : map.values()) {
            DynamicObject entryRow = model.getEntryRowEntity(ENTRY, row++);
            entryRow.set("rangetype", dto.getRangeType());
            entryRow.set("rulecontent", dto.getRuleContent());
            entryRow.set("accountdata", JSON.toJSONString(dto.getAccounts()));
        }
    }

    /** 规则数据填入子页面：账户分录行、人员范围与条件 */
    public static void setDataFromObject(AbstractFormDataModel model, PaySalAccountConfigDTO dto, IFormView view) {
        // Each account map's keys are used as entry field keys, so they must be sub-page fields
        // such as those in `ACCOUNT_FIELDS`. The rows and the range are set between `beginInit`
        // and `endInit`.
        model.beginInit();
        for (Map<String, Object> account : dto.getAccounts()) {
            int row = model.createNewEntryRow(ENTRY);
            account.forEach((field, value) -> model.setValue(field, value, row));
        }
        model.setValue("radiogroupfield", dto.getRangeType());
        model.endInit();
        FilterGrid grid = view.getControl("filtergridap");
        // The filter grid is filled only when rule content is non-empty, and it is shown only for
        // range "2".
        if (dto.getRuleContent() != null && !dto.getRuleContent().isEmpty()) {
            grid.SetValue(SerializationUtils.fromJsonString(dto.getRuleContent(), FilterCondition.class));
        }
        view.setVisible("2".equals(dto.getRangeType()), "filtergridap");
    }

    /** 子页面触发 updatedata：把该子页面的当前数据写回主页面缓存 */
    public static void updateFormData(IFormView view) {
        // The view's return data is taken as the id of the sub-page to save; when it is missing or
        // no view is found, nothing happens.
        Object pageId = view.getReturnData();
        IFormView child = pageId == null ? null : view.getView(pageId.toString());
        if (child == null) {
            return;
        }
        Object num = child.getFormShowParameter().getCustomParams().get("num");
        // Stored under the same formData{n} key that `showPageConfigRuleForm` fills, keyed by the
        // sub-page's "num".
        new SWCPageCache(view).put("formData" + num, readChild(child));
    }

    /** 规则子页面加锁或解锁 */
    public static void sendLockInfoToChildPage(Boolean lock, IFormView view) {
        // Each sub-page whose view is still found gets the operation "donothing_lock" or
        // "donothing_unlock".
        for (String pageId : pageIds(view)) {
            IFormView child = view.getView(pageId);
            if (child != null) {
                child.invokeOperation(lock ? "donothing_lock" : "donothing_unlock");
            }
        }
    }

    /** 主页面与规则子页面的变更：isChange 为任一子页面有改动，desc 为合并的说明 */
    public static Map<String, Object> getChildFormChangeDesc(String desc, IFormView view) {
        // A null desc starts as "". Each changed sub-page appends its message, separated by "; "
        // once the text is non-empty. The main page's own changes are not checked here; they
        // arrive only through desc.
        StringBuilder text = new StringBuilder(desc == null ? "" : desc);
        boolean isChange = false;
        for (String pageId : pageIds(view)) {
            IFormView child = view.getView(pageId);
            if (child != null && child.getModel().getDataChanged()) {
                isChange = true;
                Object num = child.getFormShowParameter().getCustomParams().get("num");
                text.append(text.length() == 0 ? "" : "; ").append(String.format(
                    ResManager.loadKDString("规则%s已修改", "PaySalarySettingHelper_0", "swc-hsas-business"), num));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("isChange", isChange);
        result.put("desc", text.toString());
        return result;
    }

    /** 关闭前的修改提示：是 -> continue_close */
    public static void showChangeForm(IFormView view, AbstractFormPlugin plugin, String desc) {
        view.showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "PaySalarySettingHelper_1", "swc-hsas-business"),
            desc, MessageBoxOptions.YesNo, kd.bos.form.ConfirmTypes.Default, new ConfirmCallBackListener("continue_close", plugin));
    }

    /**
     * 操作失败时：只有可确认的提示（校验警告）才询问是否继续；保存 -> continue_save，其它 -> continue_audit
     */
    public static void replayOperation(OperationResult result, String operateKey, IFormView view, AbstractFormPlugin plugin) {
        // Does nothing when the result is null or holds no messages; otherwise every message is
        // listed, one per line, ahead of the question.
        if (result == null || result.getAllErrorOrValidateInfo().isEmpty()) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            msg.append(info.getMessage()).append('\n');
        }
        // Only "save" maps to "continue_save"; any other key, such as "submit", maps to
        // "continue_audit".
        String callBackId = "save".equals(operateKey) ? "continue_save" : "continue_audit";
        view.showConfirm(msg.toString().trim() + "\n" + ResManager.loadKDString("是否继续？", "PaySalarySettingHelper_2", "swc-hsas-business"),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /** 确认后重做操作：忽略可确认的校验 */
    public static void replayOperation(String operateKey, IFormView view) {
        OperateOption option = OperateOption.create();
        // The option "ignoreValidate" = "1" rides along with the operation; what it skips is up to
        // that operation.
        option.setVariableValue("ignoreValidate", "1");
        view.invokeOperation(operateKey, option);
    }

    /** 业务单元下已审核且可用的配置（没有时为 null） */
    public static DynamicObject getAuditAndEnableData(Long orgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payaccountcfg");
        // All three filters must hold: the given use org, status "C" and enable "1".
        return helper.queryOne("id,name,number,useorg,status,enable", new QFilter[] {new QFilter("useorg.id", "=", orgId),
            new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }

    /** The admin org and employee group of a person's salary file, or null when the file is not found. */
    public static PersonRangeDTO getPersonFileInfo(String personId, String salaryFileId) {
        // `salaryFileId` must be a numeric string, or `Long.valueOf` throws; `personId` may be
        // null.
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne(Long.valueOf(salaryFileId));
        if (file == null) {
            return null;
        }
        PersonRangeDTO range = new PersonRangeDTO();
        range.setPersonId(personId == null ? null : Long.valueOf(personId));
        range.setSalaryFileId(Long.valueOf(salaryFileId));
        // A file without an admin org or an employee group leaves that id null.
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
            // A rule with no org or no group passes that test. Otherwise its id must equal the
            // file's, and a null file id never matches. For example, rule org 10 with file org 10
            // and no rule group matches.
            boolean orgOk = rule.get("adminorg") == null || Long.valueOf(rule.getLong("adminorg.id")).equals(range.getAdminOrgId());
            boolean groupOk = rule.get("empgroup") == null || Long.valueOf(rule.getLong("empgroup.id")).equals(range.getEmpGroupId());
            if (orgOk && groupOk) {
                matched.add(rule);
            }
        }
        // Yields null rather than an empty collection, so callers must check for null.
        return matched.isEmpty() ? null : matched;
    }

    /** A person's usable bank cards (hsas_perbankcard, status "A"), main card first. */
    public static DynamicObject[] queryBankCardAllInfoById(String personId) {
        // `personId` must be numeric. Sorting by "ismain desc" puts the main card first.
        return new SWCDataServiceHelper("hsas_perbankcard").query(null,
            new QFilter[] {new QFilter("person.id", "=", Long.valueOf(personId)), new QFilter("status", "=", "A")}, "ismain desc");
    }

    /** The main card among a person's cards, or null. */
    public static DynamicObject getMainCardInfo(DynamicObject[] cards) {
        // Returns the first card flagged main; an empty array gives null.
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
        // Account usage is compared by exact string equality.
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
        // Only mark "0" has a name; any other mark gives "".
        if ("0".equals(salaryItemMark)) {
            return ResManager.loadKDString("实发工资", "PaySalarySettingHelper_3", "swc-hsas-business");
        }
        return "";
    }

    /** The salary items of a pay setting's rows, joined with commas. */
    public static String getSalaryItemName(DynamicObject paySetting) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : paySetting.getDynamicObjectCollection("entryentity")) {
            // An item reference with a non-zero id gives that item's name; otherwise the mark
            // decides. Empty names are dropped and duplicates kept once, in first-seen order:
            // items A, mark "0", A give "A," followed by the net-pay name.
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
        // seq becomes 1-based in the current row order, and the entry is then refreshed on the
        // view.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        view.updateView("entryentity");
    }
}
