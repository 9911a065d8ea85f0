/*
 * Keeps each person's bank cards to one main account while a card is edited, and checks its end
 * date. Changing "mainaccount" runs validateMainAccount, which turns the flag back on when
 * unticking would leave no main account; changing "enddate" clears dates before today. On save,
 * validateSaveMainAccount cancels and asks to replace when another active main card exists. The
 * Yes callback sets the "reSetMainAccount" flag, re-invokes save with the "ischangemainaccount"
 * option and then removes the flag.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * @Description 新建银行卡插件
 */
public class PerBankCardFieldControlEdit extends AbstractFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(PerBankCardFieldControlEdit.class);
	
	/**
	 * One helper per plugin instance, bound to the bank card entity and shared by both
	 * main-account checks.
	 */
	private SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_perbankcard");
	
	/**人员id*/
	private static final String PERSONID = "person.id";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
		// 保存按钮
		case "save":
			SWCPageCache pageCache = new SWCPageCache(this.getView());
			String reSetMainAccount = pageCache.get("reSetMainAccount", String.class);
			// The flag exists only while confirmCallBack re-invokes save, so that save skips the
			// check and is not asked about again.
			if (null == reSetMainAccount) {
				args.setCancel(validateSaveMainAccount());
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		switch (args.getProperty().getName()) {
		// 主账户变化
		case "mainaccount":
			this.validateMainAccount();
			break;
		// 失效日期
		case "enddate":
			this.validateBankCardDate();
			break;
		default:
			break;
		}
	}

	/**
	 * @Description 校验失效日期
	 */
	private void validateBankCardDate() {
		Date endDate = (Date) this.getModel().getValue("enddate");
		if (endDate == null) {
			return;
		}
		try {
			// Formatting today as "yyyy-MM-dd" and parsing it back drops the time of day, so an
			// end date of today is kept and only earlier dates are cleared.
			String format = SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd");
			Date currentDate = SWCDateTimeUtils.parseDate(format);
			if (endDate.before(currentDate)) {
				this.getModel().setValue("enddate", null);
				String tipNotification = ResManager.loadKDString("银行卡的有效期应晚于当前日期",
						"PerBankCardFieldControlEdit_2", "swc-hsas-formplugin", new Object[0]);
				this.getView().showTipNotification(tipNotification);
			}
		} catch (ParseException e) {
			LOGGER.error("日志日期解析错误");
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * @Description 校验保存数据
	 * @return 是否取消保存
	 */
	private boolean validateSaveMainAccount() {
		boolean isItSelf = false;
		QFilter qMainAccountFilter = new QFilter("mainaccount", "=", 1);
		QFilter qPersonIdFilter = new QFilter("person",
				"=", this.getModel().getDataEntity().getLong("person.id"));
		QFilter statusFilter = new QFilter("status", "=", "A");
		DynamicObject obj = this.serviceHelper.queryOne("mainaccount", new QFilter[] { qPersonIdFilter, qMainAccountFilter, statusFilter });
		// isItSelf covers the case where the stored active main card is this card, e.g. re-saving
		// the current main card, which needs no confirm.
		if (null != obj && obj.getLong("id") == this.getModel().getDataEntity().getLong("id")) {
			isItSelf = true;
		}
		
		boolean isExists = this.serviceHelper.isExists(new QFilter[] {
				qPersonIdFilter, qMainAccountFilter, statusFilter });
		boolean mainAccount = this.getModel().getDataEntity().getBoolean("mainaccount");
		// Confirm only when the person has another active main card and this card is set as main;
		// returning true cancels this save, which a Yes repeats.
		if (isExists && mainAccount && !isItSelf) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);
			String confirmTip = ResManager.loadKDString("只能有一个主账户，是否替换已有主账户？",
					"PerBankCardFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]);
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			return true;
		}
		return false;
	}

	/**
	 * @Description 校验主账户
	 */
	private void validateMainAccount() {
		QFilter qMainAccountFilter = new QFilter("mainaccount", "=",
				1);
		QFilter qPersonFilter = new QFilter(PERSONID, "=",
				this.getModel().getDataEntity().getLong("person.id"));
		// Unlike the save check, these lookups do not filter on status, so main cards of any
		// status count.
		boolean isExists = this.serviceHelper.isExists(new QFilter[] { qMainAccountFilter, qPersonFilter });
		QFilter qIdFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
		boolean idEqual = this.serviceHelper.isExists(new QFilter[] { qIdFilter, qMainAccountFilter, qPersonFilter });
		// Unticking is refused when the person has no stored main card, or when this stored card
		// is that main card; e.g. unticking the only main card turns it back on.
		if (!this.getModel().getDataEntity().getBoolean("mainaccount") && (!isExists || idEqual)) {
			this.getView().showErrorNotification(ResManager.loadKDString("须有且只有一个主账户！",
					"PerBankCardFieldControlEdit_1", "swc-hsas-formplugin", new Object[0]));
			// Setting the value between beginInit and endInit keeps propertyChanged from firing
			// again; updateView then shows the restored value.
			this.getModel().beginInit();
			this.getModel().setValue("mainaccount", Boolean.TRUE);
			this.getModel().endInit();
			this.getView().updateView("mainaccount");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if ("save".equals(messageBoxClosedEvent.getCallBackId())) {
			switch (messageBoxClosedEvent.getResult()) {
			// 确定保存
			case Yes:
				SWCPageCache pageCache = new SWCPageCache(this.getView());
				pageCache.put("reSetMainAccount", "1");
				this.getView().invokeOperation("save", this.updateMainAccountSetLog());
				// Removed right after the re-invoked save so that later saves are checked again.
				pageCache.remove("reSetMainAccount");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @Description 构造更换主账户的操作参数
	 * @return
	 */
	private OperateOption updateMainAccountSetLog() {
		OperateOption op = OperateOption.create();
		op.setVariableValue("ischangemainaccount", "true");
		return op;
	}
}
