package kd.swc.hsas.business.person;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.PersonConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * PersonHelper: the payroll person's page (hsas_person_add) and the rules its cards share. The
 * person page embeds its cards in flex panels and keeps each card's page id in its page cache
 * under the flex key (personflex, personalinfoflex, empposinfoflex and empposinfoentflex for the
 * primary employment record, educationexpflex, perbankcardflex, personpreviewflex); the cards find
 * each other through those keys.
 */
public class PersonHelper {
    private static final Log logger = LogFactory.getLog(PersonHelper.class);
    private static final String PERSON_ADD_PAGE = "hsas_person_add";
    private static final String PERSON_PLUGIN = "kd.swc.hsas.formplugin.web.basedata.person.PersonAddNewPlugin";
    private static final int MIN_AGE = 16;
    /** The flex of the person's employment list (the primary record's cards are in empposinfoflex / empposinfoentflex). */
    private static final String EMP_LIST_FLEX = "empposinfolistflex";

    /** A notice on the parent view (the person page) when there is one, else on the view itself. */
    public static void showNotification(IFormView parentView, IFormView view, String message) {
        if (parentView != null) {
            parentView.showTipNotification(message);
            view.sendFormAction(parentView);
        } else {
            view.showTipNotification(message);
        }
    }

    /** The birthday of a person (a reference that may hold only its id), read from hsas_person when absent. */
    public static Date getPersonBirthDay(DynamicObject person) {
        if (person == null) {
            return null;
        }
        if (person.get("birthday") != null) {
            return person.getDate("birthday");
        }
        DynamicObject stored = new SWCDataServiceHelper("hsas_person").queryOne("birthday", person.getPkValue());
        return stored == null ? null : stored.getDate("birthday");
    }

    /** True when the person is older than 16 full years today (or no birthday is given). */
    public static boolean isAgeValidatePass(Date birthDay) {
        if (birthDay == null) {
            return true;
        }
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, -MIN_AGE);
        return birthDay.before(limit.getTime());
    }

    /** The birthday in an 18-digit ID number (digits 7 to 14, yyyyMMdd); null when it holds none. */
    public static Date getBirthDayByCredentialsNumber(String credentialsNumber) {
        if (credentialsNumber == null || credentialsNumber.length() != 18) {
            return null;
        }
        String digits = credentialsNumber.substring(6, 14);
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            return format.parse(digits);
        } catch (java.text.ParseException e) {
            logger.info("no birthday in credentials number " + credentialsNumber);
            return null;
        }
    }

    /** The card embedded in the parent page under a flex key; null when it is not open. */
    public static IFormView getChildFormView(SWCPageCache pageCache, IFormView parentView, String flexKey) {
        String pageId = pageCache.get(flexKey, String.class);
        return pageId == null ? null : parentView.getView(pageId);
    }

    /** Pushes a value to the employment card of the person page that holds this card. */
    public static void setEmpPosInfoPageValue(IFormView view, String fieldKey, Object value) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        IFormView empPosInfoView = getChildFormView(new SWCPageCache(parentView), parentView, "empposinfoflex");
        if (empPosInfoView != null) {
            empPosInfoView.getModel().setValue(fieldKey, value);
            view.sendFormAction(empPosInfoView);
        }
    }

    /** Adds an operation's outcome to another: a failure fails the whole, errors and saved ids are merged. */
    public static void assembleOperationResult(OperationResult target, OperationResult source) {
        if (source == null) {
            return;
        }
        if (!source.isSuccess()) {
            target.setSuccess(false);
        }
        for (IOperateInfo info : source.getAllErrorOrValidateInfo()) {
            target.addErrorInfo(info);
        }
        for (Object pk : source.getSuccessPkIds()) {
            if (!target.getSuccessPkIds().contains(pk)) {
                target.getSuccessPkIds().add(pk);
            }
        }
    }

    /** Whether the person holds a part-time (not primary) employment record. */
    public static boolean existPartTimeJob(String personId) {
        return new SWCDataServiceHelper("hsas_empposinfo").isExists(new QFilter[] {
            new QFilter("person", "=", Long.valueOf(personId)), new QFilter("isprimary", "=", 0)});
    }

    /** The user who holds the person page's data lock (editing the person in a process), or null. */
    public static String getPersonDataMutexLockUserId(DynamicObject person) {
        Map<String, String> lock = DataMutex.create().getLockInfo(String.valueOf(person.getPkValue()), PERSON_ADD_PAGE, "view");
        return lock == null ? null : lock.get("userid");
    }

    /**
     * Embeds the person page's cards: the person card, personal info, the primary employment record
     * and its detail, education experience (VIEW on the stored record, ADDNEW when there is none),
     * the employment list, the bank cards,
     * the other related lists of the person that hold rows, and the preview card.
     */
    public static void embedFormViewInPersonAddPage(DynamicObject person, IFormView view, String userId) {
        String personId = String.valueOf(person.getPkValue());
        SWCPageCache pageCache = new SWCPageCache(view);
        view.getPageCache().put("datasource", person.getString("datasource"));
        embedCard(view, pageCache, "personflex", "hsas_person", person.getPkValue(), personId, userId);
        embedCard(view, pageCache, "personalinfoflex", "hsas_personalinfo", firstId("hsas_personalinfo", personId), personId, userId);
        embedCard(view, pageCache, "educationexpflex", "hsas_educationexp", firstId("hsas_educationexp", personId), personId, userId);
        DynamicObject primary = primaryEmpPosInfo(personId);
        embedCard(view, pageCache, "empposinfoflex", "hsas_empposinfo", primary == null ? null : primary.getPkValue(), personId, userId);
        Object entId = primary == null ? null : firstId("hsas_empposinfoent", "empposinfo.id", primary.getPkValue());
        embedCard(view, pageCache, "empposinfoentflex", "hsas_empposinfoent", entId, personId, userId);
        ListShowParameter empList = listParameter(EMP_LIST_FLEX, "hsas_empposinfo", personId, userId);
        empList.setCustomParam("status", person.getString("status"));
        empList.getListFilterParameter().setFilter(new QFilter("person.id", "=", person.getPkValue()));
        pageCache.put(EMP_LIST_FLEX, empList.getPageId());
        view.showForm(empList);
        for (Map.Entry<String, String> page : PersonConstants.PERSON_RELATED_LIST_PAGES.entrySet()) {
            if (!"educationexpflex".equals(page.getKey())) {
                embedRelatedPage(page.getKey(), page.getValue(), person, view, userId);
            }
        }
        FormShowParameter preview = new FormShowParameter();
        preview.setFormId("hsas_personpreview");
        preview.getOpenStyle().setShowType(ShowType.InContainer);
        preview.getOpenStyle().setTargetKey("personpreviewflex");
        preview.setCustomParam("personid", personId);
        pageCache.put("personpreviewflex", preview.getPageId());
        view.showForm(preview);
    }

    private static void embedRelatedPage(String flexKey, String entity, DynamicObject person, IFormView view, String userId) {
        QFilter filter = new QFilter("person.id", "=", person.getPkValue());
        if ("hsas_perbankcard".equals(entity)) {
            filter.and(new QFilter("status", "=", "A"));
        }
        if (new SWCDataServiceHelper(entity).isExists(new QFilter[] {filter})) {
            syncEmbedListView(flexKey, entity, person, view, userId);
        } else {
            embedNullPage(flexKey, entity, person, view, userId);
        }
    }

    private static Object firstId(String entity, String personId) {
        return firstId(entity, "person.id", Long.valueOf(personId));
    }

    private static Object firstId(String entity, String field, Object value) {
        DynamicObject row = new SWCDataServiceHelper(entity).queryOne("id", new QFilter[] {new QFilter(field, "=", value)});
        return row == null ? null : row.getPkValue();
    }

    /** The person's primary employment record that started last. */
    private static DynamicObject primaryEmpPosInfo(String personId) {
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_empposinfo").query("id, posstartdate", new QFilter[] {
            new QFilter("person.id", "=", Long.valueOf(personId)), new QFilter("isprimary", "=", 1)}, "posstartdate desc");
        return rows.length == 0 ? null : rows[0];
    }

    private static void embedCard(IFormView view, SWCPageCache pageCache, String flexKey, String entity, Object pkId,
        String personId, String userId) {
        kd.bos.base.BaseShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        if (pkId != null) {
            parameter.setPkId(pkId);
        }
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        parameter.setCustomParam("personid", personId);
        if (!SWCStringUtils.isEmpty(userId)) {
            parameter.setCustomParam("userid", userId);
        }
        pageCache.put(flexKey, parameter.getPageId());
        // the cards by entity (page number), as the salary-file page keeps its sub-pages
        @SuppressWarnings("unchecked")
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        pageIds = pageIds == null ? new HashMap<>(8) : pageIds;
        pageIds.put(entity, parameter.getPageId());
        pageCache.put("pageids", pageIds);
        view.showForm(parameter);
    }

    private static ListShowParameter listParameter(String flexKey, String entity, String personId, String userId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsbp_noline_list");
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        parameter.setCustomParam("personid", personId);
        if (!SWCStringUtils.isEmpty(userId)) {
            parameter.setCustomParam("userid", userId);
        }
        parameter.setCloseCallBack(new CloseCallBack(PERSON_PLUGIN, flexKey));
        return parameter;
    }

    /** An empty page in the flex of a related list that has no rows; it offers to add the first one. */
    public static void embedNullPage(String flexKey, String entity, DynamicObject person, IFormView view, String userId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_nullpage");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        parameter.setCustomParam("personid", String.valueOf(person.getPkValue()));
        parameter.setCustomParam("pageNumber", entity);
        parameter.setCustomParam("targetFlex", flexKey);
        if (!SWCStringUtils.isEmpty(userId)) {
            parameter.setCustomParam("userid", userId);
        }
        parameter.setCloseCallBack(new CloseCallBack(PERSON_PLUGIN, flexKey));
        new SWCPageCache(view).put(flexKey, parameter.getPageId());
        view.showForm(parameter);
    }

    /** The person's rows of a related entity as a list in its flex (bank cards: the active ones). */
    public static void syncEmbedListView(String flexKey, String entity, DynamicObject person, IFormView view, String userId) {
        String personId = String.valueOf(person.getPkValue());
        ListShowParameter parameter = listParameter(flexKey, entity, personId, userId);
        parameter.setCustomParam("status", person.getString("status"));
        QFilter filter = new QFilter("person.id", "=", person.getPkValue());
        if ("hsas_perbankcard".equals(entity)) {
            filter.and(new QFilter("status", "=", "A"));
        }
        parameter.getListFilterParameter().setFilter(filter);
        new SWCPageCache(view).put(flexKey, parameter.getPageId());
        view.showForm(parameter);
    }

    /** Hides keys (buttons or fields) on a page embedded in the view. */
    public static void setEmbedFormViewBtnVisible(IFormView view, String pageId, String[] keys) {
        IFormView embedded = pageId == null ? null : view.getView(pageId);
        if (embedded != null) {
            embedded.setVisible(Boolean.FALSE, keys);
            view.sendFormAction(embedded);
        }
    }

    /** Collapses the view's advanced panel container before it closes. */
    public static void setAdvConCollapse(IFormView view) {
        Map<String, Object> collapse = new HashMap<>(1);
        collapse.put("collapse", Boolean.TRUE);
        view.updateControlMetadata("advconap", collapse);
    }

    /** Embeds the detail page of an assignment into a flex of the view; its page id is kept under the flex key. */
    public static void asyncEmbedEmpPosinfoentFormView(String flexKey, String formId, Object pkId, IFormView view, String personId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        parameter.setCustomParam("personid", personId);
        if (pkId != null) {
            parameter.setCustomParam("pkId", pkId);
        }
        new kd.swc.hsbp.common.cache.SWCPageCache(view).put(flexKey, parameter.getPageId());
        view.showForm(parameter);
    }
}
