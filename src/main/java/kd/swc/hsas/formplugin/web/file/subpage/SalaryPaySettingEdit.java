package kd.swc.hsas.formplugin.web.file.subpage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SalaryPaySettingEdit extends SWCDataBaseEdit implements HyperLinkClickListener {
	/**
	 * Written to only by getDeleteRowIndex, which logs the row count and each row's datasource at
	 * error level.
	 */
	private Log log = LogFactory.getLog(SalaryPaySettingEdit.class);
	private static final String PERSON_NAME = "personName";
	private static final String SOCAIRELTYPE = "socialreltypeid";
	private static final String RECEIVER_NAME = "receivername";
	private static final String PAY_TYPE = "paytype";
	private static final String BANK_ACCOUNT = "bankaccount";
	private static final String BEBANK = "bebank";
	private static final String SALARY_ITEM_SHOW = "salaryitemshow";
	/**
	 * Datasource codes: "1" marks a row generated from the usage config, "0" a row the user added;
	 * both decide locking, colouring and deletability.
	 */
	private static final String AUTOMATICALLY = "1";
	private static final String CUSTOMIZE = "0";
	private static final String UNLIMITED = "0";
	/**
	 * Pay type code that means payment to a bank card; only such rows get card matching, bank
	 * fields and the link text.
	 */
	private static final String PAY_TYPE_BY_BANK = "1";
	private static final String IS_MAIN_ACCOUNT = "1";
	private static final String ALL = "0";
	private static final String OTHER = "2";
	/**
	 * Currency codes read from a rule's "paycurrency": "0" takes the form's "currency" custom
	 * param, "1" the rule's designated currency, "2" the matched card's currency.
	 */
	private static final String CHECK_CURRENCY = "0";
	private static final String ACCOUNT_CURRENCY = "2";
	private static final String DESIGNATED_CURRENCY = "1";
	/**
	 * Operation keys checked in afterDoOperation to restore row enablement after the platform has
	 * run them.
	 */
	private static final String MODIFY_AFTER_AUDIT = "modifyafteraudit";
	private static final String DELETE_ENTRY = "deleteentry";
    /**
     * Toolbar item key that triggers regeneration, and the permission item id passed with it to
     * hasPerm.
     */
    private static final String RED_RAW = "redraw";
    private static final String RED_RAW_ID = "0ZCPQTAXK3F7";
    /**
     * Column that holds the "select bank card" link text; clicks on it reach hyperLinkClick.
     */
    private static final String OPERATION = "operation";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both advanced-container toolbars are registered so that a "redraw" click from either
        // reaches itemClick.
        this.addItemClickListeners(new String[] { "advcontoolbarap1" });
        this.addItemClickListeners(new String[] { "advcontoolbarap" });
        // Registers this plugin on the grid so clicks on the operation column call hyperLinkClick.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
        Label label = (Label) this.getControl("labelap");
        // The label is optional; without it binding goes on. Its text says custom settings are
        // matched first and the rest of the amount is handled by the generated ones.
        if (label != null) {
            label.setText(
                    ResManager.loadKDString("生成发放明细时，系统会优先匹配自定义设置，剩余款项再按照自动生成的设置进行处理。", "SalaryPaySettingEdit_5",
                            "swc-hsas-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
        DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        IClientViewProxy clientService = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        for (int index = 0; index < entryentity.size(); index++) {
            DynamicObject rule = (DynamicObject) entryentity.get(index);
            String salaryItemMark = rule.getString("salaryitemmark");
            // A row with no linked salary item (id 0) shows a name derived from its mark by the
            // helper; otherwise the item's own name is shown.
            String salaryItemShow = ((Long) rule.getLong("salaryitem.id") == 0) ? PaySalarySettingHelper.getSalaryItem(salaryItemMark)
                    : rule.getString("salaryitem.name");
            // The display value is written inside init mode so it does not fire propertyChanged.
            this.getModel().beginInit();
            this.getModel().setValue("salaryitemshow", salaryItemShow, index);
            this.getModel().endInit();
            String payType = rule.getString("paytype");
            // Generated rows get all eight editable columns locked; only custom rows stay
            // editable.
            if ((AUTOMATICALLY).equals(rule.getString("datasource"))) {
                this.getView().setEnable(Boolean.FALSE, index,
                        new String[] { "salaryitemshow", "paytype", "payrate", "currency", "socialreltypeid", "receivername",
                                "bankaccount", "bebank" });
            } else {
                // Custom rows have their datasource cell coloured, and bank-paid ones get the link
                // text.
                SWCGridUtils.setGridStyle(clientService, "entryentity", index, "datasource", "#16B8B1");
                if ((PAY_TYPE_BY_BANK).equals(payType)) {
                    this.getModel().setValue(OPERATION, ResManager.loadKDString("选择银行卡", "SalaryPaySettingEdit_10",
                            "swc-hsas-formplugin", new Object[0]), index);
                    // Clears the changed flag after the link-text write, so loading the form does
                    // not count as an edit.
                    this.getModel().setDataChanged(false);
                }
            }
        }
        // A single refresh after the loop pushes all styles and values to the client.
        getView().updateView("entryentity");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only "redraw" is handled; other items are left to the base class.
        switch (evt.getItemKey()) {
            case RED_RAW:
                // The user id string is parsed to a long; without the permission the click does
                // nothing and shows no message.
                long userId = Long.parseLong(RequestContext.get().getUserId());
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", this.getView().getEntityId(),RED_RAW_ID);
                if (permFlag) {
                    selectPaySettingConfig();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // A new entry is the last row (size - 1): it is coloured as custom, gets the link text and
        // a tip to pick a card, and takes the salary file's currency as default.
        if (SWCStringUtils.equals(opKey, "newentry")) {
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
            IClientViewProxy clientService = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            int size = entryEntity.size();
            if (size > 0) {
                SWCGridUtils.setGridStyle(clientService, "entryentity", size - 1, "datasource", "#16B8B1");
                this.getModel().setValue(OPERATION, ResManager.loadKDString("选择银行卡", "SalaryPaySettingEdit_10",
                        "swc-hsas-formplugin", new Object[0]), size - 1);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择银行卡。", "SalaryPaySettingEdit_11",
                                "swc-hsas-formplugin", new Object[0]));
                // The salary file id is read from the form's custom params on every new row, so
                // the currency lookup runs once per added row.
                String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
                Long defaultCurrencyId = SWCSalaryFileServiceHelper.getCurrencyId(salaryFileId);
                getModel().setValue("currency", defaultCurrencyId, size-1);
            }
        }
        // After modify-after-audit the lock on generated rows is applied again, row by row.
        if (SWCStringUtils.equals(opKey, MODIFY_AFTER_AUDIT)) {
            DynamicObjectCollection entryentities = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryentities.size(); index++) {
                if ((AUTOMATICALLY).equals(((DynamicObject) entryentities.get(index)).getString("datasource"))) {
                    this.getView().setEnable(Boolean.FALSE, index,
                            new String[] { "salaryitemshow", "paytype", "payrate", "currency", "socialreltypeid", "receivername",
                                    "bankaccount", "bebank" });
                }
            }
        }
        // After deleteentry, custom rows are made editable again and non-bank custom rows lose
        // their link text.
        if (SWCStringUtils.equals(opKey, DELETE_ENTRY)) {
            DynamicObjectCollection entryentities = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryentities.size(); index++) {
                DynamicObject salaryData = (DynamicObject) entryentities.get(index);
                if ((CUSTOMIZE).equals(salaryData.getString("datasource"))) {
                    this.getView().setEnable(Boolean.TRUE, index,
                            new String[] { "salaryitemshow", "paytype", "payrate", "currency", "socialreltypeid", "receivername",
                                    "bankaccount", "bebank" });
                    if (!(PAY_TYPE_BY_BANK).equals(salaryData.getString(PAY_TYPE))) {
                        this.getModel().setValue(OPERATION, null, index);
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // The action id matches the one set in showPersonBankForm; a null return leaves the
            // row unchanged.
            case "hsas_perbankcard":
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
                if (selectedRows != null) {
                    setRowValue(selectedRows);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Every change in the set is handled, so several rows changing at once are all updated.
        switch (fieldKey) {
            // Only pay-type changes are handled; bank fields cleared in setEntryFieldEnable also
            // raise this event but fall into default.
            case PAY_TYPE:
                for (ChangeData changeData : e.getChangeSet()) {
                    setEntryFieldEnable(changeData);
                }
                break;
            default:
                break;
        }
    }
    @Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Only the operation column opens the card list; other hyperlinks are ignored.
		if (OPERATION.equals(hyperLinkClickEvent.getFieldName())) {
		    this.showPersonBankForm();
        }
	}
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletes on the settings grid are checked; other entries pass through.
        if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            int[] arrays = e.getRowIndexs();
            List<Integer> deleteArrays = new ArrayList<>(arrays.length);
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            // Collects the selected rows that are custom. Example: rows 0, 2, 3 selected with row
            // 2 generated gives deleteArrays [0, 3].
            for (int index: arrays) {
                DynamicObject dyObj = (DynamicObject) collection.get(index);
                if (CUSTOMIZE.equals(dyObj.getString("datasource"))) {
                    deleteArrays.add(index);
                }
            }
            // Some selected rows are generated, so an error is shown and the platform delete is
            // cancelled; in the example the custom rows 0 and 3 are still removed below.
            if (arrays.length > 0 && arrays.length > deleteArrays.size()) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("通过发薪账户使用配置自动生成的数据不允许删除。", "SalaryPaySettingEdit_9",
                                "swc-hsas-formplugin", new Object[0]));
                e.setCancel(true);
            }
            // The platform delete is always cancelled here and the custom rows are removed inside
            // init mode, after which the grid is refreshed and the view is handed to rebuildData.
            if (deleteArrays.size() > 0) {
                e.setCancel(true);
                this.getModel().beginInit();
                this.getModel().deleteEntryRows("entryentity", deleteArrays.stream().mapToInt(Integer::intValue).toArray());
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                PaySalarySettingHelper.rebuildData(this.getView());
            }
        }
    }
    private void showPersonBankForm() {
        // Lists records of hsas_perbankcard; the close callback id must match the case in
        // closedCallBack.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_perbankcard", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_perbankcard"));
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        // The person filter (person = personid param, status "A") is added to the list's existing
        // filters, then the whole list is set back as a new filter parameter.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter = new QFilter("person", "=", personId);
        qFilter.and(new QFilter("status", "=", "A"));
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setCustomParam("personid", personId);
        this.getView().showForm(showParameter);
    }

    private void setRowValue(ListSelectedRowCollection selectedRows) {
        // Only the first selected row is used; any further selection is ignored.
        ListSelectedRow selectedRow = selectedRows.get(0);
        if (selectedRow != null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbankcard");
            // Reloads the chosen card by its primary key with only the fields needed for the row
            // and the expiry check.
            DynamicObject bankInfo = helper.queryOne(
                    "id,bankdeposit,username,bankcardnum,cardpurpose,enddate,currency,accountrelation,mainaccount",
                    selectedRow.getPrimaryKeyValue());
            if (bankInfo != null) {
                Date endDate = bankInfo.getDate("enddate");
                // An expired card (end date before now) only raises a tip; its values are still
                // copied.
                if ((endDate != null) && (new Date().after(endDate))) {
                    String errMsg = ResManager.loadKDString("您选择的银行卡已到期，可能造成支付异常，请及时更新。", "SalaryPaySettingEdit_13",
                            "swc-hsas-formplugin", new Object[0]);
                    this.getView().showTipNotification(errMsg);
                }
                // The four bank fields are set without a row index inside init mode, so no
                // propertyChanged fires, then the grid is refreshed and rebuildData runs.
                this.getModel().beginInit();
                this.getModel().setValue("socialreltypeid", bankInfo.getLong("accountrelation.id"));
                this.getModel().setValue("receivername", bankInfo.getString("username"));
                this.getModel().setValue("bankaccount", bankInfo.getString("bankcardnum"));
                this.getModel().setValue(BEBANK, bankInfo.getLong("bankdeposit.id"));
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                PaySalarySettingHelper.rebuildData(this.getView());
            }
        }
    }
    private void selectPaySettingConfig() {
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        // Parses the salary file id param as a long and loads the file only to get its org.
        DynamicObject salaryFile = querySalaryFileInfoById(Long.parseLong(salaryFileId));
        DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(salaryFile.getLong("org.id"));
        // A missing config or one with id 0 stops generation; the org name fills the %s in the
        // message.
        if ((auditData == null) || ((Long) auditData.getLong("id") == 0)) {
            String errMsg = ResManager.loadKDString("档案所属薪资业务单元（%s）下无已审核可用的发薪账户使用配置，自动生成发放设置失败。",
                    "SalaryPaySettingEdit_0", "swc-hsas-formplugin", new Object[0]);
            errMsg = String.format(errMsg, salaryFile.get("org.name"));
            getView().showErrorNotification(errMsg);
            return;
        }

        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        // Generation reads the person id from the form's custom params and uses the matched
        // config's entry rows as rules.
        setPaySettingBills(auditData, personId, salaryFileId);
    }

    private void setPaySettingBills(DynamicObject dataConfig, String personId, String salaryFileId) {
        // Without person file info the method returns with no message and the grid is left as it
        // was.
        PersonRangeDTO personFileInfo = PaySalarySettingHelper.getPersonFileInfo(personId, salaryFileId);
        if (personFileInfo != null) {
            DynamicObjectCollection settingCollection = dataConfig.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection ruleCollection = PaySalarySettingHelper.getPersonRuleInfo(settingCollection,
                    personFileInfo);
            // A null rule collection means no single rule matched; an error is shown and nothing
            // changes.
            if (ruleCollection == null) {
                String errMsg = ResManager.loadKDString("发薪账户使用配置中未匹配到唯一的规则设置，自动生成发放设置失败。", "SalaryPaySettingEdit_12",
                        "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errMsg);
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The setter gets its twelve columns from createTableSetter; rows are added in the
            // same column order.
            TableValueSetter setter = new TableValueSetter(new String[0]);
            createTableSetter(setter);
            int num = 0;
            IClientViewProxy clientService = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // Set to false when a currency check fails, which skips the rebuild so rows already
            // added to the setter are discarded.
            boolean deleteSign = true;
            // Init mode is opened here and closed after batchCreateNewEntryRow or when generation
            // stops early, so the row deletes and inserts below do not fire propertyChanged per field.
            model.beginInit();
            Date now = new Date();
            DynamicObject[] cardInfoArray = PaySalarySettingHelper.queryBankCardAllInfoById(personId);
            // A person with no cards stops generation before any row is touched; init mode is
            // closed first.
            if (cardInfoArray.length == 0) {
                String errMsg = ResManager.loadKDString("根据发薪账户使用配置匹配不到银行卡，自动生成发放设置失败。", "SalaryPaySettingEdit_1",
                        "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errMsg);
                model.endInit();
                return;
            }

            // The main card is used when a bank rule matches no card.
            DynamicObject mainBank = PaySalarySettingHelper.getMainCardInfo(cardInfoArray);
            for (DynamicObject rule: ruleCollection) {
                String payType = rule.getString("paytype");
                String currencyType = rule.getString("paycurrency");
                Long payCurrencyId = 0L;
                if ((PAY_TYPE_BY_BANK).equals(payType)) {
                    // no matching card falls back to the main card; more than one match is an error
                    List<DynamicObject> cardList = PaySalarySettingHelper.getMatchBankCardInfo(cardInfoArray, rule);
                    DynamicObject bankAccount;
                    if (cardList.size() == 0) {
                        if (mainBank == null) {
                        	String errMsg = ResManager.loadKDString("根据发薪账户使用配置匹配不到银行卡，自动生成发放设置失败。", "SalaryPaySettingEdit_1",
        							"swc-hsas-formplugin", new Object[0]);
            		        this.getView().showErrorNotification(errMsg);
            		        model.endInit();
            		        return;
                        } else {
                            bankAccount = mainBank;
                        }
                    } else if (cardList.size() > 1) {
                        String errMsg = ResManager.loadKDString("根据发薪账户使用配置未匹配到唯一的银行卡，自动生成发放设置失败。", "SalaryPaySettingEdit_8",
                                "swc-hsas-formplugin", new Object[0]);
                        this.getView().showErrorNotification(errMsg);
                        model.endInit();
                        return;
                    } else {
                        bankAccount = cardList.get(0);
                    }
                    Date cardDate = bankAccount.getDate("enddate");
                    // An expired chosen card only raises a tip; generation goes on.
                    if ((cardDate != null) && (now.after(cardDate))) {
                        String errMsg = ResManager.loadKDString("自动生成的数据中包含已到期的银行卡信息，可能造成支付异常，请及时更新。", "SalaryPaySettingEdit_7",
                                "swc-hsas-formplugin", new Object[0]);
                        this.getView().showTipNotification(errMsg);
                    }
                    // Currency code "2" needs a card currency; without one, generation ends
                    // through break with deleteSign false, so the grid is not rebuilt.
                    if ((ACCOUNT_CURRENCY).equals(currencyType) && (bankAccount.get("currency") == null)) {
                        String errMsg = ResManager.loadKDString("发薪账户使用配置中未匹配到对应的收款币别，自动生成发放设置失败。",
                                "SalaryPaySettingEdit_4", "swc-hsas-formplugin", new Object[0]);
                        this.getView().showErrorNotification(errMsg);
                        deleteSign = false;
                        model.endInit();
                        break;
                    }
                    if ((CHECK_CURRENCY).equals(currencyType)) {
                        // Currency code "0" parses the form's "currency" param; if it is missing,
                        // Long.parseLong(null) throws NumberFormatException.
                        payCurrencyId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currency"));
                    } else if ((DESIGNATED_CURRENCY).equals(currencyType)) {
                        payCurrencyId = rule.getLong("paycurrencydata.id");
                    } else {
                        payCurrencyId = (Long) bankAccount.getLong("currency.id");
                    }
                    String salaryItemMark = rule.getString("salaryitem");
                    Long salaryItem = rule.getLong("salaryitemdata.id");
                    // Same naming rule as afterBindData, but read through the rule's
                    // salaryitemdata reference.
                    String salaryItemShow = ((Long) rule.getLong("salaryitemdata.id") == 0) ? PaySalarySettingHelper.getSalaryItem(salaryItemMark)
                            : rule.getString("salaryitemdata.name");
                    BigDecimal payRate = rule.getBigDecimal("payscale");
                    // Account relation, holder name, card number and deposit bank are all copied
                    // from the chosen card.
                    Long socialReltypeId = (Long) bankAccount.getLong("accountrelation.id");
                    String receiverName = bankAccount.getString("username");
                    String bankAccountNum = bankAccount.getString("bankcardnum");
                    Long beBank = (Long) bankAccount.getLong("bankdeposit.id");
                    // Eleven values fill the columns up to bebank; the operation column is left
                    // empty, so generated rows show no link.
                    setter.addRow(
                            new Object[] { AUTOMATICALLY, salaryItemMark, salaryItemShow, salaryItem, payType, payRate,
                                    payCurrencyId, socialReltypeId, receiverName, bankAccountNum, beBank });

                } else {
                    String salaryItemMark = rule.getString("salaryitem");
                    Long salaryItem = rule.getLong("salaryitemdata.id");
                    String salaryItemShow = ((Long) rule.getLong("salaryitemdata.id") == 0) ? PaySalarySettingHelper.getSalaryItem(salaryItemMark)
                            : rule.getString("salaryitemdata.name");
                    BigDecimal payRate = rule.getBigDecimal("payscale");
                    // Non-bank rules fill only the first seven columns; with currency code "2" the
                    // currency stays 0 because there is no card.
                    if ((CHECK_CURRENCY).equals(currencyType)) {
                        payCurrencyId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currency"));
                    } else if ((DESIGNATED_CURRENCY).equals(currencyType)) {
                        payCurrencyId = rule.getLong("paycurrencydata.id");
                    }
                    setter.addRow(new Object[] { AUTOMATICALLY, salaryItemMark, salaryItemShow, salaryItem, payType,
                            payRate, payCurrencyId });
                }
                // num counts the generated rows, which take positions 0 to n-1 once the grid is
                // emptied and rebuilt.
                num++;
            }
            if (deleteSign) {
                // Style and lock are applied by position before the rows exist. This works because
                // the grid is emptied and rebuilt with generated rows at positions 0 to n-1.
                for (int i = 0; i < num; i++) {
                    // Generated rows are drawn in a separate colour from custom rows and have the
                    // same eight columns locked.
                    SWCGridUtils.setGridStyle(clientService, "entryentity", i, "datasource", "#000000");
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { "salaryitemshow", "paytype", "payrate",
                            "currency", "socialreltypeid", "receivername", "bankaccount", "bebank" });
                }
                // clear all rows, then append the generated rows followed by the kept custom rows
                List<DynamicObject> saveList = new ArrayList<>(10);
                // Every row is deleted, including old generated ones; saveList now holds every row
                // whose datasource is not "1".
                this.getModel().deleteEntryRows("entryentity", this.getDeleteRowIndex(saveList));
                for (DynamicObject oldData: saveList) {
                    // The kept rows' values are read from the saved objects and re-added as custom
                    // rows, with a null salary item mark.
                    String salaryItemShow = oldData.getString(SALARY_ITEM_SHOW);
                    Long salaryItem = oldData.getLong("salaryitem.id");
                    String payType = oldData.getString(PAY_TYPE);
                    BigDecimal payRate = oldData.getBigDecimal("payrate");
                    Long currency = oldData.getLong("currency.id");
                    Long socialReltypeId = oldData.getLong("socialreltypeid.id");
                    String receiverName = oldData.getString(RECEIVER_NAME);
                    String bankAccountNum = oldData.getString(BANK_ACCOUNT);
                    Long beBank = oldData.getLong("bebank.id");
                    // Bank-paid custom rows get their link text back; other kept rows get none.
                    String operation = (PAY_TYPE_BY_BANK).equals(payType) ? ResManager.loadKDString("选择银行卡", "SalaryPaySettingEdit_10",
                            "swc-hsas-formplugin", new Object[0]) : null;
                    setter.addRow(new Object[] { CUSTOMIZE, null, salaryItemShow, salaryItem, payType, payRate, currency,
                            socialReltypeId, receiverName, bankAccountNum, beBank, operation });
                    // num continues after the generated count, so with 3 generated and 2 kept
                    // rows, rows 0–2 are locked and rows 3–4 get the custom colour.
                    SWCGridUtils.setGridStyle(clientService, "entryentity", num, "datasource", "#16B8B1");
                    num++;
                }
                // One batch insert writes all rows, then init mode closes, the grid refreshes and
                // success is shown.
                model.batchCreateNewEntryRow("entryentity", setter);
                model.endInit();
                this.getView().updateView("entryentity");
                String msg = ResManager.loadKDString("生成成功。", "SalaryPaySettingEdit_6", "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showSuccessNotification(msg);
            }
        }
    }

    private void createTableSetter(TableValueSetter setter) {
        // Column order must match the addRow arrays: generated bank rows fill the first eleven,
        // generated non-bank rows the first seven, kept custom rows all twelve.
        setter.addField("datasource", new Object[0]);
        setter.addField("salaryitemmark", new Object[0]);
        setter.addField(SALARY_ITEM_SHOW, new Object[0]);
        setter.addField("salaryitem", new Object[0]);
        setter.addField(PAY_TYPE, new Object[0]);
        setter.addField("payrate", new Object[0]);
        setter.addField("currency", new Object[0]);
        setter.addField(SOCAIRELTYPE, new Object[0]);
        setter.addField(RECEIVER_NAME, new Object[0]);
        setter.addField(BANK_ACCOUNT, new Object[0]);
        setter.addField(BEBANK, new Object[0]);
        setter.addField(OPERATION, new Object[0]);
    }

    /**
     * Collects the non-generated rows into saveList and returns the indexes of all rows.
     */
    private int[] getDeleteRowIndex(List<DynamicObject> saveList) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        // Logs the row count and then each row's datasource at error level before deletion.
        log.error("重新自动生成数目:" + collection.size());
        int[] deleteIndex = new int[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            log.error("重新自动生成数据来源:" + ((DynamicObject) collection.get(i)).getString("datasource"));
            // Any datasource other than "1", including null, counts as a row to keep.
            if (!(AUTOMATICALLY).equals(((DynamicObject) collection.get(i)).getString("datasource"))) {
                saveList.add(collection.get(i));
            }
            deleteIndex[i] = i;
        }
        return deleteIndex;
    }

    private void setEntryFieldEnable(ChangeData changeData) {
        Object payTypeObj = changeData.getNewValue();
        // A null new pay type changes nothing.
        if (null != payTypeObj) {
            // This acts on the row index carried by the change data.
            int index = changeData.getRowIndex();
            // Any non-bank pay type locks the four bank columns and clears them and the link text;
            // these writes run outside init mode.
            if (!SWCStringUtils.equals((String) payTypeObj, PAY_TYPE_BY_BANK)) {
                this.getView().setEnable(Boolean.FALSE, index,
                        new String[] { "socialreltypeid", "receivername", "bankaccount", "bebank" });
                this.getModel().setValue("socialreltypeid", null, index);
                this.getModel().setValue("receivername", null, index);
                this.getModel().setValue("bankaccount", null, index);
                this.getModel().setValue(BEBANK, null, index);
                this.getModel().setValue(OPERATION, null, index);
            } else {
                // Choosing bank pay sets the link text and tells the user to pick a card; the bank
                // columns are not re-enabled here.
                this.getModel().setValue(OPERATION, ResManager.loadKDString("选择银行卡", "SalaryPaySettingEdit_10",
                        "swc-hsas-formplugin", new Object[0]), index);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择银行卡。", "SalaryPaySettingEdit_11",
                                "swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    private DynamicObject querySalaryFileInfoById(long salaryFileId) {
        // Selects only the org of the salary file with that id, which is all
        // selectPaySettingConfig reads (org.id and org.name).
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("id", "=", salaryFileId);
        DynamicObject dynamicObject = serviceHelper.queryOne("org", new QFilter[] { qFilter });
        return dynamicObject;
    }
}
