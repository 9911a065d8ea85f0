/*
 * Builds a child form whose entry grid has one row per pay period, plus a start column and an end
 * column for every pay node taken from the parent page's group history; each of these columns is
 * either a date-time field or a text field. The parent page hands its data over through an app
 * cache keyed by its page id, and parseParentPageData reads that cache again in each lifecycle
 * hook. The entity type from getEntityType, the client column metadata from loadCustomControlMetas
 * and the runtime controls from beforeBindData all derive from the same cached maps, so their
 * field keys agree. Rows are filled in createNewData from the parent's period entries. Each date
 * edit or clear is written straight back into the parent model's subentryentity rows, after which
 * the parent view is refreshed.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.swc.hsas.business.cal.helper.CreateDynamicEntryHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * hsas_paynodedyent
 * <p>
 * 薪酬项日期分录动态页面
 */
public class PayNodeDynamicEntryPlugin extends SWCDataBaseEdit {

    public static final String PAY_NODE_DYNAMIC_ENTRY_PAGE = "hsas_paynodedyent";
    // 薪酬项分录标识
    private static final String PAY_NODE = "paynode";
    /**
     * Prefixes for the dynamic column keys, each followed by a pay node primary key:
     * starttime_1001 holds the start date for pay node 1001, and the suffix is recovered with
     * substring(prefix length). The time prefixes name date-time columns; the text prefixes name
     * the text columns used when a pay node's type map entry is false.
     */
    public static final String START_TIME_FIELD = "starttime_";
    private static final String START_TEXT_FIELD = "starttext_";
    public static final String END_TIME_FIELD = "endtime_";
    private static final String END_TEXT_FIELD = "endtext_";
    /**
     * Key of the allow-change combo column. A value of "1" leaves a row editable, while "0" makes
     * afterBindData disable the whole row and makes clearSelectValue skip it.
     */
    private static final String IS_CHANGE = "combofield";
    private static final String IMAGE_KEY = "/icons/pc/state/already_processed.png";

    /**
     * Cache key under which the parent stores its OperationStatus as an int; the same string is
     * the key in the map that parseParentPageData returns.
     */
    public static final String PARENT_STATUS = "parentStatus";
    /**
     * Starts as ADDNEW and is replaced by setOperationStatus, which both layout builders call
     * before createEntryTimeFieldAp reads this field to decide whether to lock date columns.
     */
    private OperationStatus parentStatus = OperationStatus.ADDNEW;

    /**
     * Builds the full entry layout for the client: the three period columns, then the allow-change
     * combo, then one field group per pay node.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // 获取父页面信息
        Map<String, Object> parentPageData = parseParentPageData(formShowParameter.getParentPageId());
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection) parentPageData.get("payNodeGrpHisEntries");

        // 设置父页面的操作状态
        setOperationStatus((Integer) parentPageData.get(PARENT_STATUS));
        // 创建动态分录
        EntryAp entryAp = createEntryAp();

        // 创建是否允许变更分录
        createComboField(formShowParameter.getParentFormId(), entryAp);

        // 创建日期列
        createEntryDynamicField(payNodeGrpHisEntries, entryAp.getItems(), (Map<String, Boolean>) parentPageData.get("startFieldTypeMap"), (Map<String, Boolean>) parentPageData.get("endFieldTypeMap"));

        // Only the columns part of the generated control is sent, under the id entryentity, so the
        // client grid takes its column set from this dynamic layout.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Registers the dynamic properties on a clone of the original entity type rather than on the
     * original itself.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // A failed clone is rethrown as a KDException carrying the cause and its message.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // 获取父页面信息
        Map<String, Object> parentPageData = parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection) parentPageData.get("payNodeGrpHisEntries");

        // 注册列绑定属性
        registerProperty(newMainType, payNodeGrpHisEntries, (Map<String, Boolean>) parentPageData.get("startFieldTypeMap"), (Map<String, Boolean>) parentPageData.get("endFieldTypeMap"));

        e.setNewEntityType(newMainType);
    }

    /**
     * Creates one entry row per period entry of the parent, in the parent's order. Each row gets
     * the period's base fields and, when the period has pay node details, a value for every
     * dynamic property registered on the row type.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // The row type comes from the model, so it already carries the properties added in
        // getEntityType.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection entityProperties = rows.getDynamicObjectType().getProperties();

        // 根据父页面的规则生成分录行数
        Map<String, Object> parentPageData = parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        DynamicObjectCollection payNodeScmEntries = (DynamicObjectCollection) parentPageData.get("payNodeScmEntries");

        // Text columns only show this localized label; they hold no date.
        String textFieldValue = ResManager.loadKDString("未启用", "PayNodeDynamicEntryPlugin_0", "swc-hsas-formplugin");
        for (DynamicObject payNodeScmEntry : payNodeScmEntries) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            Map<String, DynamicObject> map = buildPayNodeScmSubMap(payNodeScmEntry);
            DynamicObject calPeriod = payNodeScmEntry.getDynamicObject("calperiod");
            // 设置期间基础信息
            setBaseDataFieldValue(newRow, calPeriod);
            // A period with no pay node details keeps only its base period fields, and its date,
            // text and combo values stay unset.
            if (map.size() > 0) {
                for (IDataEntityProperty tempProperty : entityProperties) {
                    // 获取属性名称
                    String tempPropertyName = tempProperty.getName();
                    if (tempPropertyName.startsWith(START_TEXT_FIELD)) {
                        newRow.set(tempPropertyName, textFieldValue);
                    } else if (tempPropertyName.startsWith(START_TIME_FIELD)) {
                        // The suffix after the prefix is the pay node id looked up in the map from
                        // buildPayNodeScmSubMap. For example, starttime_1001 takes the starttime
                        // of the sub-entry whose pay node id is 1001.
                        newRow.set(tempPropertyName, map.get(tempPropertyName.substring(START_TIME_FIELD.length())).getDate("starttime"));
                    } else if (tempPropertyName.startsWith(END_TEXT_FIELD)) {
                        newRow.set(tempPropertyName, textFieldValue);
                    } else if (tempPropertyName.startsWith(END_TIME_FIELD)) {
                        newRow.set(tempPropertyName, map.get(tempPropertyName.substring(END_TIME_FIELD.length())).getDate("endtime"));
                    } else {
                        // The combo value depends on the parent form id and on the period end
                        // relative to the parent's bsed value, as worked out in setChangeStatus.
                        if (tempPropertyName.startsWith(IS_CHANGE)) {
                            setChangeStatus(payNodeScmEntry, newRow, tempPropertyName);
                        }
                    }
                }
            }
            rows.add(newRow);
        }
        e.setDataEntity(dataEntity);
    }

    /**
     * 设置是否允许变更
     *
     * @param payNodeScmEntry 薪酬期间
     * @param newRow          id:entryentity
     * @param tempPropertyName 属性名称
     */
    private void setChangeStatus(DynamicObject payNodeScmEntry, DynamicObject newRow, String tempPropertyName) {
        // Only when the parent form id ends with his can a period get "0", and then only if its
        // calperiod end date is earlier than the parent's bsed date; every other case gets "1".
        // With a parent form id not ending in his, even a period that ended well before bsed gets
        // "1".
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // 与分组历史中期间比较
        boolean flag = false;
        if (formId.endsWith("his")) {
            flag = true;
        }
        // 设置历史区间默认不可编辑
        long bredTime = this.getView().getParentView().getModel().getDataEntity().getDate("bsed").getTime();
        Date calPeriodEndDate = payNodeScmEntry.getDynamicObject("calperiod").getDate("enddate");
        if (calPeriodEndDate.getTime() < bredTime && flag) {
            newRow.set(tempPropertyName, "0");
        } else {
            newRow.set(tempPropertyName, "1");
        }
    }

    /**
     * Stores this page's id in the parent's page cache under subPageId, so the parent can reach
     * this child view once its data exists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 存放当前分录页面标识
        this.getView().getParentView().getPageCache().put("subPageId", this.getView().getPageId());
    }

    /**
     * Rebuilds the same layout as loadCustomControlMetas and turns it into server-side controls on
     * the grid. The status is set before the columns are built because createEntryTimeFieldAp
     * locks date columns according to it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取父页面信息
        Map<String, Object> parentPageData = parseParentPageData(formShowParameter.getParentPageId());
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection) parentPageData.get("payNodeGrpHisEntries");
        // 设置父页面的操作状态
        setOperationStatus((Integer) parentPageData.get(PARENT_STATUS));
        // 创建动态分录
        EntryAp entryAp = createEntryAp();

        // 创建是否允许变更字段
        createComboField(formShowParameter.getParentFormId(), entryAp);

        // 创建日期列
        createEntryDynamicField(payNodeGrpHisEntries, entryAp.getItems(), (Map<String, Boolean>) parentPageData.get("startFieldTypeMap"), (Map<String, Boolean>) parentPageData.get("endFieldTypeMap"));

        // Without this step the grid control would not hold controls for the dynamic keys on the
        // server side.
        buildRuntimeControl(entryAp);

        // In VIEW status the clear and move buttons are hidden, unless the parent form id ends
        // with his, in which case they stay visible.
        if (OperationStatus.VIEW.equals(parentStatus) && !formShowParameter.getParentFormId().endsWith("his")) {
            this.getView().setVisible(Boolean.FALSE, "clearselect", "moveentryup", "moveentrydown");
        }
    }

    /**
     * Applies the parent's status to this view, then disables every field of each row whose
     * allow-change value is "0".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setStatus(parentStatus);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        // Collects the keys of all entry properties, including the dynamic ones, so that a locked
        // row is disabled across every column.
        String[] fields = new String[properties.size()];
        for (int i = 0; i < properties.size(); i++) {
            fields[i] = properties.get(i).getName();
        }

        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(index);
            // Only the exact string "0" locks a row; an unset combo value leaves the row enabled.
            if (SWCStringUtils.equals("0", dynamicObject.getString("combofield"))) {
                this.getView().setEnable(Boolean.FALSE, index, fields);
            }
        }
    }

    /**
     * Supplies controls for keys that exist only at runtime: text edits for the text prefixes,
     * date-time edits for the time prefixes and a combo edit for the exact allow-change key. Each
     * is bound to entryentity and this view. Any other key is left to the framework.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith(END_TEXT_FIELD) || key.startsWith(START_TEXT_FIELD)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setEntryKey("entryentity");
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        } else if (key.startsWith(END_TIME_FIELD) || key.startsWith(START_TIME_FIELD)) {
            DateTimeEdit dateTimeEdit = new DateTimeEdit();
            dateTimeEdit.setKey(key);
            dateTimeEdit.setEntryKey("entryentity");
            dateTimeEdit.setView(this.getView());
            e.setControl(dateTimeEdit);
        } else if (SWCStringUtils.equals(key, IS_CHANGE)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(key);
            comboEdit.setEntryKey("entryentity");
            comboEdit.setView(this.getView());
            e.setControl(comboEdit);
        }
    }

    /**
     * Intercepts only donothing_clear. With no selected row it shows a tip and cancels the
     * operation; otherwise the selected rows are cleared through clearSelectValue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "donothing_clear")) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The selection is read from the client entry state of entryentity, not from the
            // model.
            int[] rowIndex = proxy.getEntryState("entryentity").getSelectedRows();
            // 没有选中分录行则提示
            if (rowIndex.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "PayNodeDynamicEntryPlugin_1", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }

            // 清除按钮
            clearSelectValue(rowIndex);
        }
    }

    /**
     * Handles edits of dynamic date columns: the new value is checked against the paired date of
     * the same pay node in the row and reset to null when it fails. The resulting value is then
     * written to the matching parent sub-entry, the parent grid is refreshed and its actions are
     * sent. Only the first change in the change set is used, and text or combo changes do nothing
     * here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        // 获取变更行索引
        int rowIndex = changeSet[0].getRowIndex();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // The row comes from this page's model, so validation compares against the other date
        // already stored in the same row.
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
        String propertyName = property.getName();
        if (propertyName.startsWith(START_TIME_FIELD)) {
            Date startTime = (Date) changeSet[0].getNewValue();
            // A start later than the row's end for the same pay node fails: the field is reset,
            // and null rather than the rejected date goes to the parent.
            if (validateStartTime(dynamicObject, propertyName, startTime)) {
                startTime = null;
                // 开始日期大于截止日期需要重置当前分录
                getModel().setValue(propertyName, null, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于截止日期", "PayNodeDynamicEntryPlugin_2", "swc-hsas-formplugin"));
            }
            // 开始日期发生改变需要反写主页面分录
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            // The pay node id is the key after the prefix, so starttime_1001 gives 1001 and
            // updates the starttime of that pay node's sub-entry in the parent.
            this.updateParentFieldValue(parentModel, "starttime", startTime, dynamicObject, Long.valueOf(propertyName.substring(START_TIME_FIELD.length())));

            // 刷新父页面
            parentView.updateView("entryentity");

            // 此行数据已变化需要回传到父页面
            this.getView().sendFormAction(parentView);
        } else if (propertyName.startsWith(END_TIME_FIELD)) {
            Date endTime = (Date) changeSet[0].getNewValue();
            // Mirrors the start branch: an end earlier than the row's start is rejected, the field
            // is cleared, and null is written to the parent's endtime.
            if (validateEndTime(dynamicObject, propertyName, endTime)) {
                endTime = null;
                // 开始日期大于截止日期需要重置当前分录
                getModel().setValue(propertyName, null, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("截止日期不能小于开始日期", "PayNodeDynamicEntryPlugin_3", "swc-hsas-formplugin"));
            }
            // 截止日期发生改变需要反写主页面分录
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            // The pay node id is taken from the key after the end prefix, so endtime_1001 gives
            // 1001 and updates the endtime of that pay node's sub-entry in the parent.
            this.updateParentFieldValue(parentModel, "endtime", endTime, dynamicObject, Long.valueOf(propertyName.substring(END_TIME_FIELD.length())));

            // 刷新父页面
            parentView.updateView("entryentity");

            // 此行数据已变化需要回传到父页面
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 获取父页面缓存过来的信息
     *
     * @param parentPageId 父级页面标识
     * @return 包含期间信息和薪酬项的对象
     */
    private Map<String, Object> parseParentPageData(String parentPageId) {
        // Reads what the parent left in the app cache named payNodeScm plus the parent page id.
        // That is two serialized entry collections decoded with PayNodeScmEdit.deserialize, the
        // parent status as an int, and two type maps in which a pay node id string maps to true
        // for a date column and false for a text column. The cache is read again on every call,
        // including each date validation.
        Map<String, Object> result = new HashMap(16);
        // 获取父页面薪酬项期间信息
        ISWCAppCache payNodeScmAppCache = SWCAppCache.get("payNodeScm" + parentPageId);
        byte[] payNodeScmEntryBytes = payNodeScmAppCache.get("payNodeScmEntries", byte[].class);
        DynamicObjectCollection payNodeScmEntries = (DynamicObjectCollection) PayNodeScmEdit.deserialize(payNodeScmEntryBytes);

        byte[] payNodeGrpHisEntryBytes = payNodeScmAppCache.get("payNodeGrpHisEntries", byte[].class);
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection) PayNodeScmEdit.deserialize(payNodeGrpHisEntryBytes);
        result.put("payNodeScmEntries", payNodeScmEntries);
        result.put("payNodeGrpHisEntries", payNodeGrpHisEntries);
        // 获取父页面的操作状态
        result.put("parentStatus", payNodeScmAppCache.get("parentStatus", int.class));
        // 获取开始日期字段类型
        result.put("startFieldTypeMap", payNodeScmAppCache.get("startFieldTypeMap", Map.class));
        // 获取结束日期字段类型
        result.put("endFieldTypeMap", payNodeScmAppCache.get("endFieldTypeMap", Map.class));
        return result;
    }

    /**
     * 截止日期校验
     *
     * @param dynamicObject 该分录行数据
     * @param propertyName  截止日期名称
     * @param endTime       截止日期
     * @return 校验结果
     */
    private boolean validateEndTime(DynamicObject dynamicObject, String propertyName, Date endTime) {
        // Returns true when the end date must be rejected, which happens only when the pay node's
        // start column is a date column holding a value later than endTime. A null endTime, a text
        // start column or an empty start date all return false.
        if (endTime == null) {
            return false;
        }
        Date startTime = null;
        String payNodePk = propertyName.substring(END_TIME_FIELD.length());
        Map<String, Object> parentPageData = parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        Map<String, Boolean> startFieldTypeMap = (Map<String, Boolean>) parentPageData.get("startFieldTypeMap");
        if (startFieldTypeMap.get(payNodePk)) {
            startTime = dynamicObject.getDate(START_TIME_FIELD + payNodePk);
        }

        if (startTime != null) {
            return startTime.getTime() > endTime.getTime();
        } else {
            return false;
        }

    }

    /**
     * 开始日期校验
     *
     * @param dynamicObject 该分录行数据
     * @param propertyName  开始日期名称
     * @param startTime     开始日期
     * @return 校验结果
     */
    private boolean validateStartTime(DynamicObject dynamicObject, String propertyName, Date startTime) {
        // Counterpart of validateEndTime: returns true only when the pay node's end column is a
        // date column holding a value earlier than startTime. A null startTime, a text end column
        // or an empty end date return false.
        if (startTime == null) {
            return false;
        }
        Date endTime = null;
        String payNodePk = propertyName.substring(START_TIME_FIELD.length());
        Map<String, Object> parentPageData = parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        Map<String, Boolean> endFieldTypeMap = (Map<String, Boolean>) parentPageData.get("endFieldTypeMap");
        if (endFieldTypeMap.get(payNodePk)) {
            endTime = dynamicObject.getDate(END_TIME_FIELD + payNodePk);
        }

        // Equal times pass; only a start strictly later than the end fails.
        if (endTime != null) {
            return startTime.getTime() > endTime.getTime();
        } else {
            return false;
        }
    }

    /**
     * 执行清除操作
     *
     * @param rowIndex 获取选中的行索引
     */
    private void clearSelectValue(int[] rowIndex) {
        // Clears the selected rows. Rows whose allow-change value is "0" are collected and left
        // untouched. Every other row has each dynamic date property set to null, both here and in
        // the parent's matching sub-entries. Text columns keep their label.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        Map<Integer, DynamicObject> notEnableRows = new HashMap(16);
        Arrays.stream(rowIndex).forEach(index -> {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", index);
            if (SWCStringUtils.equals("0", entryRowEntity.getString(IS_CHANGE))) {
                notEnableRows.put(index, entryRowEntity);
            } else {
                DataEntityPropertyCollection properties = entryRowEntity.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String propertyName = property.getName();
                    if (propertyName.startsWith(START_TIME_FIELD)) {
                        entryRowEntity.set(propertyName, null);
                        updateParentFieldValue(parentModel, "starttime", null, entryRowEntity, Long.valueOf(propertyName.substring(START_TIME_FIELD.length())));
                    } else {
                        if (propertyName.startsWith(END_TIME_FIELD)) {
                            entryRowEntity.set(propertyName, null);
                            updateParentFieldValue(parentModel, "endtime", null, entryRowEntity, Long.valueOf(propertyName.substring(END_TIME_FIELD.length())));
                        }
                    }
                }
            }
        });
        // The parent is refreshed only when at least one selected row was cleared, that is, when
        // there are fewer locked rows than selected rows. For example, 3 selected with 1 locked
        // still refreshes, but 2 selected that are both locked does not.
        if (notEnableRows.size() < rowIndex.length) {
            // 刷新主页面
            parentView.updateView("entryentity");

            // 调用主页面刷新事件，此行数据已变化需要回传到父页面
            parentView.invokeOperation("donothing_rebuild");
            this.getView().sendFormAction(parentView);

            // 标记发生变化
            IPageCache pageCache = parentView.getPageCache();
            // Flags in the parent's page cache that this page changed the parent data.
            pageCache.put("hasChange", "true");
        }

        // Locked rows are reported after the refresh, even when other rows were cleared.
        showConfirm(notEnableRows);
    }

    /**
     * 提示信息
     *
     * @param notEnableRows 不允许变更的期间
     */
    private void showConfirm(Map<Integer, DynamicObject> notEnableRows) {
        // Joins the period numbers of locked rows with '、' and shows them in one tip. The
        // substring drops the trailing separator, so P01、P02、 becomes P01、P02. The order follows
        // HashMap iteration, not row order.
        if (notEnableRows.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            Set<Map.Entry<Integer, DynamicObject>> entries = notEnableRows.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                DynamicObject value = entry.getValue();
                stringBuilder.append(value.getString("calperiodnumber"));
                stringBuilder.append('、');
            }
            // The joined period numbers fill the single %s in the localized message.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("期间%s不允许变更，无法清除。", "PayNodeDynamicEntryPlugin_14", "swc-hsas-formplugin"), stringBuilder.substring(0, stringBuilder.length() - 1)));
        }
    }

    /**
     * 更新主页面薪酬引用方案分录日期
     *
     * @param parentModel   主页面model
     * @param fieldName     日期字段
     * @param value         值
     * @param dynamicObject 该行数据
     * @param payNodePk     薪酬项主键
     */
    private void updateParentFieldValue(IDataModel parentModel, String fieldName, Object value, DynamicObject dynamicObject, Long payNodePk) {
        // 获取父页面entryentity
        DynamicObjectCollection payNodeScmEntries = parentModel.getEntryEntity("entryentity");
        // 获取当前行对应薪酬项方案中的分录
        int entryIndex = findParentPageEntryIndex(payNodeScmEntries, "calperiod", dynamicObject.getLong("calperiod.id"));
        // Finds the parent entry row whose calperiod matches this row's calperiod.id, then the
        // sub-entry for the pay node within it. The located row is made the current row of
        // entryentity before setValue, because the sub-entry is written by its index subIndex
        // inside that row's subentryentity. If either lookup finds nothing, nothing is written.
        if (entryIndex < 0) {
            return;
        }
        // 设置当前行
        parentModel.setEntryCurrentRowIndex("entryentity", entryIndex);
        DynamicObject payNodeScmEntry = (DynamicObject) payNodeScmEntries.get(entryIndex);
        DynamicObjectCollection subEntryEntities = payNodeScmEntry.getDynamicObjectCollection("subentryentity");
        int subIndex = findParentPageEntryIndex(subEntryEntities, PAY_NODE, payNodePk);
        if (subIndex < 0) {
            return;
        }
        // 设置父页面分录
        parentModel.setValue(fieldName, value, subIndex);
    }

    /**
     * 获取分录行索引
     *
     * @param dynamicObjectCollection 需要查询的分录集合
     * @param source                  查询类型
     * @param targetPk                主键
     * @return 分录行索引
     */
    private int findParentPageEntryIndex(DynamicObjectCollection dynamicObjectCollection, String source, Long targetPk) {
        // Linear search returning the first row whose referenced object in the source field has a
        // primary key equal to targetPk. Long.equals is used, so the key must be a Long of the
        // same value.
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(index);
            DynamicObject sourceDynamicObject = dynamicObject.getDynamicObject(source);
            if (targetPk.equals(sourceDynamicObject.getPkValue())) {
                return index;
            }
        }
        // When nothing matches, -1 is returned and the caller skips the write.
        return -1;
    }

    /**
     * 设置父页面的操作状态
     *
     * @param parentStatusCustom 父页面状态信息OperationStatus值
     */
    private void setOperationStatus(int parentStatusCustom) {
        // Turns the cached int back into an OperationStatus.
        this.parentStatus = OperationStatus.forValue(parentStatusCustom);
    }

    /**
     * 创建分录对象
     *
     * @return 动态分录
     */
    private EntryAp createEntryAp() {
        // 创建分录
        EntryAp entryAp = CreateDynamicEntryHelper.createEntryAp("entryentity");
        // Every layout starts with three fixed columns: period number, period name and a date
        // range. The combo and the pay node groups are appended afterwards by the callers.
        List<ControlAp<?>> entryApItems = entryAp.getItems();
        // 配置动态分录-期间编码
        entryApItems.add(CreateDynamicEntryHelper.createTextFieldAp(new LocaleString(ResManager.loadKDString("期间编码", "PayNodeDynamicEntryPlugin_5", "swc-hsas-formplugin")), "calperiodnumber"));
        // 配置动态分录-期间名称
        entryApItems.add(CreateDynamicEntryHelper.createTextFieldAp(new LocaleString(ResManager.loadKDString("期间名称", "PayNodeDynamicEntryPlugin_4", "swc-hsas-formplugin")), "calperiodname"));
        // 配置动态分录-期间
        entryApItems.add(CreateDynamicEntryHelper.createDateRangeField(new LocaleString(ResManager.loadKDString("期间", "PayNodeDynamicEntryPlugin_6", "swc-hsas-formplugin")), "daterange"));
        return entryAp;
    }

    /**
     * 创建动态分录列集合
     *
     * @param payNodeGrpHisEntries 薪酬项分组历史分录
     * @param entryApItems         需要扩展的分录列
     * @param startFieldTypeMap    开始日期map
     * @param endFieldTypeMap      结束日期map
     */
    private void createEntryDynamicField(DynamicObjectCollection payNodeGrpHisEntries, List<ControlAp<?>> entryApItems, Map<String, Boolean> startFieldTypeMap, Map<String, Boolean> endFieldTypeMap) {
        // Appends one field group per pay node in group history order, captioned with the pay node
        // name and holding its start column and then its end column. Each column's type comes from
        // the maps keyed by the pay node id.
        for (DynamicObject payNodeGrpHisEnt : payNodeGrpHisEntries) {
            DynamicObject payNode = payNodeGrpHisEnt.getDynamicObject(PAY_NODE);
            // 配置动态分录-薪酬项
            EntryFieldGroupAp entryFieldGroupAp = CreateDynamicEntryHelper.createEntryFieldGroupAp(payNode.getString("name"));
            LocaleString startFieldName = new LocaleString(ResManager.loadKDString("开始日期", "PayNodeDynamicEntryPlugin_8", "swc-hsas-formplugin"));
            entryFieldGroupAp.getItems().add(this.createEntryTimeFieldAp(startFieldTypeMap, (Long) payNode.getPkValue(), startFieldName, START_TIME_FIELD, START_TEXT_FIELD));

            LocaleString endFieldName = new LocaleString(ResManager.loadKDString("截止日期", "PayNodeDynamicEntryPlugin_9", "swc-hsas-formplugin"));
            entryFieldGroupAp.getItems().add(this.createEntryTimeFieldAp(endFieldTypeMap, (Long) payNode.getPkValue(), endFieldName, END_TIME_FIELD, END_TEXT_FIELD));

            entryApItems.add(entryFieldGroupAp);
        }
    }

    /**
     * 注册字段属性
     *
     * @param newMainType          新模型类型
     * @param payNodeGrpHisEntries 薪酬项分组历史分录
     * @param startFieldTypeMap    开始日期map
     * @param endFieldTypeMap      结束日期map
     */
    private void registerProperty(MainEntityType newMainType, DynamicObjectCollection payNodeGrpHisEntries, Map<String, Boolean> startFieldTypeMap, Map<String, Boolean> endFieldTypeMap) {
        // Registers on entryentity the simple properties the rows store: period number, name, end
        // and start dates, a start and an end property per pay node, and the allow-change combo.
        // The date or text choice per pay node uses the same maps and key pattern as
        // createEntryDynamicField, so property names equal column keys; for example, endtext_1001
        // is used for a pay node whose end type is false.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        // 期间编码
        entryType.registerSimpleProperty(CreateDynamicEntryHelper.createTextProp("calperiodnumber", new LocaleString(ResManager.loadKDString("期间编码", "PayNodeDynamicEntryPlugin_5", "swc-hsas-formplugin"))));
        // 期间名称
        entryType.registerSimpleProperty(CreateDynamicEntryHelper.createTextProp("calperiodname", new LocaleString(ResManager.loadKDString("期间名称", "PayNodeDynamicEntryPlugin_4", "swc-hsas-formplugin"))));
        // 期间结束日期
        entryType.registerSimpleProperty(CreateDynamicEntryHelper.createDateTimeProp("calperiodenddate", new LocaleString(ResManager.loadKDString("期间结束日期", "PayNodeDynamicEntryPlugin_15", "swc-hsas-formplugin"))));
        // 期间开始日期
        entryType.registerSimpleProperty(CreateDynamicEntryHelper.createDateTimeProp("calperiodstartdate", new LocaleString(ResManager.loadKDString("期间开始日期", "PayNodeDynamicEntryPlugin_16", "swc-hsas-formplugin"))));

        // 开始日期和结束日期
        LocaleString startFieldName = new LocaleString(ResManager.loadKDString("开始日期", "PayNodeDynamicEntryPlugin_8", "swc-hsas-formplugin"));
        LocaleString endFieldName = new LocaleString(ResManager.loadKDString("截止日期", "PayNodeDynamicEntryPlugin_9", "swc-hsas-formplugin"));
        for (DynamicObject payNodeGrpEnt : payNodeGrpHisEntries) {
            Long payNodePkValue = payNodeGrpEnt.getLong("paynode.id");
            entryType.registerSimpleProperty(this.createTimeFieldProp(startFieldTypeMap.get(String.valueOf(payNodePkValue)), START_TIME_FIELD + payNodePkValue, START_TEXT_FIELD + payNodePkValue, startFieldName));
            entryType.registerSimpleProperty(this.createTimeFieldProp(endFieldTypeMap.get(String.valueOf(payNodePkValue)), END_TIME_FIELD + payNodePkValue, END_TEXT_FIELD + payNodePkValue, endFieldName));
        }

        entryType.registerSimpleProperty(CreateDynamicEntryHelper.createComboProp(IS_CHANGE, new LocaleString(ResManager.loadKDString("允许变更", "PayNodeDynamicEntryPlugin_10", "swc-hsas-formplugin"))));
    }

    /**
     * 构建运行时控件
     *
     * @param entryAp 动态分录
     */
    private void buildRuntimeControl(EntryAp entryAp) {
        // Builds runtime controls from the layout and adds them to the grid flat. The children of
        // a container, such as a pay node field group, are added one by one, and other controls
        // are added directly; each is bound to this view first.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        Container runtimeControl = (Container) entryAp.buildRuntimeControl();
        List<Control> fieldEdits = runtimeControl.getItems();
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                List<Control> items = ((Container) fieldEdit).getItems();
                items.forEach(item -> {
                    item.setView(this.getView());
                    entryGrid.getItems().add(item);
                });
            } else {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }

        }
    }

    /**
     * 创建combo控件
     *
     * @param parentFormId 父页面标识
     * @param entryAp      分录控件
     */
    private void createComboField(String parentFormId, EntryAp entryAp) {
        // Builds the allow-change combo column with a single option, valued "1" and shown with the
        // image at IMAGE_KEY. The column is hidden unless the parent form id ends with his, and it
        // carries a text tip shown on hover.
        EntryFieldAp comboFieldAp = CreateDynamicEntryHelper.createComFieldAp(IS_CHANGE, new LocaleString(ResManager.loadKDString("允许变更", "PayNodeDynamicEntryPlugin_10", "swc-hsas-formplugin")));
        ComboField comboField = new ComboField();
        List<ComboItem> comboItems = new ArrayList();
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("是", "PayNodeDynamicEntryPlugin_11", "swc-hsas-formplugin")));
        comboItem.setImageKey(IMAGE_KEY);
        comboItem.setValue("1");
        comboItems.add(comboItem);
        comboField.setItems(comboItems);
        comboField.setId(IS_CHANGE);
        comboField.setKey(IS_CHANGE);
        comboFieldAp.setField(comboField);
        // 不是生效日期历史不显示
        if (!parentFormId.endsWith("his")) {
            comboFieldAp.setHidden(Boolean.TRUE);
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setContent(new LocaleString(ResManager.loadKDString("可变更的期间其截止日期须晚于等于该单据的生效日期", "PayNodeDynamicEntryPlugin_7", "swc-hsas-formplugin")));
        comboFieldAp.setCtlTips(tips);
        entryAp.getItems().add(comboFieldAp);
    }

    /**
     * 创建日期列或文本列
     *
     * @param endDateMap    日期字段类型map
     * @param payNodePkValue 薪酬项标识
     * @param fieldName     fieldName值
     * @param timeField     时间字段
     * @param textField     文本字段
     */
    private EntryFieldAp createEntryTimeFieldAp(Map<String, Boolean> endDateMap, Long payNodePkValue, LocaleString fieldName, String timeField, String textField) {
        EntryFieldAp endDateTimeAp;
        // A true entry gives a date-time column keyed by timeField plus the pay node id, locked in
        // all listed statuses when the parent is in VIEW. A false entry gives a text column keyed
        // by textField plus the id. Both are 230px wide, and the map parameter serves start and
        // end columns alike.
        if (endDateMap.get(payNodePkValue.toString())) {
            endDateTimeAp = CreateDynamicEntryHelper.createDateTimeAp(fieldName, timeField + payNodePkValue);
            if (OperationStatus.VIEW.equals(parentStatus)) {
                endDateTimeAp.setLock("new,edit,view,submit,audit");
            }
        } else {
            endDateTimeAp = CreateDynamicEntryHelper.createTextFieldAp(fieldName, textField + payNodePkValue);
        }
        endDateTimeAp.setWidth(new LocaleString("230px"));
        return endDateTimeAp;
    }

    /**
     * 创建字段属性
     *
     * @param fieldFlag   字段判断构建标识
     * @param timeField   时间字段
     * @param textField   文本标识
     * @param displayName 字段名
     * @return 字段属性
     */
    private FieldProp createTimeFieldProp(Boolean fieldFlag, String timeField, String textField, LocaleString displayName) {
        DynamicSimpleProperty property;
        // Applies the same rule as createEntryTimeFieldAp to the entity property: true gives a
        // date-time property under timeField, false a text property under textField.
        if (fieldFlag) {
            property = CreateDynamicEntryHelper.createDateTimeProp(timeField, displayName);
        } else {
            property = CreateDynamicEntryHelper.createTextProp(textField, displayName);
        }
        return (FieldProp) property;
    }

    /**
     * 设置期间基础信息
     *
     * @param newRow    newRow
     * @param calPeriod 期间对象
     */
    private void setBaseDataFieldValue(DynamicObject newRow, DynamicObject calPeriod) {
        // Copies the period reference and its name, number, start and end dates into the row. The
        // reference supplies the calperiod.id that updateParentFieldValue uses to find the parent
        // row.
        newRow.set("calperiod", calPeriod);
        newRow.set("calperiodname", calPeriod.getString("name"));
        newRow.set("calperiodnumber", calPeriod.getString("number"));
        newRow.set("calperiodstartdate", calPeriod.getDate("startdate"));
        newRow.set("calperiodenddate", calPeriod.getDate("enddate"));
    }

    /**
     * 构建配置方案期间薪酬项分录对象map
     *
     * @param payNodeScmEnt 期间分录
     * @return 薪酬项id到薪酬项分录的映射
     */
    private Map<String, DynamicObject> buildPayNodeScmSubMap(DynamicObject payNodeScmEnt) {
        // Maps each sub-entry by its pay node id string, which is the same string that follows a
        // column prefix. If two sub-entries share a pay node, the later one replaces the earlier.
        DynamicObjectCollection payNodeScmSub = payNodeScmEnt.getDynamicObjectCollection("subentryentity");
        Map<String, DynamicObject> map = new HashMap(16);
        for (DynamicObject payNodeScmDtl : payNodeScmSub) {
            DynamicObject payNode = payNodeScmDtl.getDynamicObject(PAY_NODE);
            map.put(payNode.getString("id"), payNodeScmDtl);
        }
        return map;
    }
}
