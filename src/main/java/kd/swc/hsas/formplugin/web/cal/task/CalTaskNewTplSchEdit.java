/*
 * Edits one schedule plan for a calculation task and hands it back to the calling form instead of
 * saving it itself. When the form opens, afterCreateNewData fills the model either from a
 * serialized plan passed in the "schPlan" custom parameter or with defaults. On the "donothing"
 * operation, beforeDoOperation runs checkData (required fields, time order, cron expression) and,
 * for a new record, checks that the number is not already used in sch_schedule. Once that
 * operation succeeds, afterDoOperation returns the data entity to the parent and closes the form.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.quartz.Calendar;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * job功能页面
 */
public class CalTaskNewTplSchEdit extends SWCDataBaseEdit {
	/**
	 * Toolbar key of the save button, hidden only when an existing plan is opened for viewing.
	 */
	private static final String BAR_SAVE = "btnsave";
	/**
	 * Operation key that acts as save here: both the validation in beforeDoOperation and the
	 * return to the parent in afterDoOperation run only for this key.
	 */
	private static final String OP_SAVE = "donothing";
	// CronTrigger表达式校验器（QUARTZ格式）
	private static CronParser parser;
	// 任务计时器配置信息serializer
	private DcJsonSerializer schDcSerializer = new DcJsonSerializer(
			new DynamicObjectSerializationBinder(new DynamicObjectType("hsas_caltasknewtplsch2")));

	private static Log logger = LogFactory.getLog(CalTaskNewTplSchEdit.class);

	static {
		// One Quartz-dialect parser is built once and shared by all instances; checkData and
		// checkCron both use it to reject malformed expressions.
		parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 标记为业务调用
		formShowParameter.setCustomParam("frombiz", "true");
		// The plan arrives as a string in the format schDcSerializer reads, typed as
		// hsas_caltasknewtplsch2.
		String schPlanStr = (String) formShowParameter.getCustomParam("schPlan");
		// 如果有计划表达式，则赋值
		if (schPlanStr != null) {
			// 反序列化module数据
			DynamicObject schPlan = (DynamicObject) schDcSerializer.deserializeFromString(schPlanStr,
					new SWCDataServiceHelper("hsas_caltasknewtplsch2").generateEmptyDynamicObject());
			// 将计划的数据赋值到模型上
			for (IDataEntityProperty property : schPlan.getDataEntityType().getProperties()) {
				// Copies each property of the plan onto the model field with the same name, so the
				// model must have a field for every property of the plan type.
				this.getView().getModel().setValue(property.getName(), schPlan.get(property.getName()));
			}
			// 查看时隐藏保存按钮
			if ("true".equals(formShowParameter.getCustomParam("isview"))) {
				// View mode is set only when a plan was passed in and "isview" is exactly "true".
				formShowParameter.setStatus(OperationStatus.VIEW);
				this.getView().setVisible(false, BAR_SAVE);
			}
		} else {
			// 初始化默认信息：编码为 hsas_atpytk_ + 时间戳
			this.getModel().setValue("number", "hsas_atpytk_" + System.currentTimeMillis());
			this.getModel().setValue("txthost", getHostIpAddress());
			this.getModel().setValue("starttime", new Date());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only operations raised by an AbstractOperate are checked; other sources pass through
		// unchanged.
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			if (OP_SAVE.equals(oper.getOperateKey())) {
				// checkData has already shown its own message, so cancelling is enough to stop the
				// save.
				if (!this.checkData()) {
					args.setCancel(true);
					return;
				}

				// 编码不可重复
                Object id = this.getModel().getValue("id");
                // A blank id means a new plan; plans that already have an id skip the
                // duplicate-number lookup.
                if (StringUtils.isBlank(id)) {
                	Object number = this.getModel().getValue("number");
					QFilter q1 = new QFilter("number", "=", number);
					QFilter[] filters = new QFilter[] { q1 };
					boolean exists = QueryServiceHelper.exists("sch_schedule", filters);
					if (exists) {
						this.getView().showErrorNotification(ResManager.loadKDString("\"编码\"已经存在",
								"CalTaskNewTplSchPlugin_0", "swc-hsas-formplugin"));
						args.setCancel(true);
						return;
					}
                }
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// The parent gets the data only after a successful save operation; a cancelled or failed
		// one keeps the form open.
		if (OP_SAVE.equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
			// 将数据返回上层，进行处理
			this.getView().returnDataToParent(this.getModel().getDataEntity());
			this.getView().close();
		}
	}

	/**
	 * Checks run in order and the first failure shows a message and returns false: required
	 * fields, then start not after end, then the cron expression.
	 */
	private boolean checkData() {
		if (isBlank()) {
			this.getView().showMessage(ResManager.loadKDString("请按要求填写必填项",
					"CalTaskNewTplSchPlugin_12", "swc-hsas-formplugin"));
			return false;
		}
		// 开始时间，结束时间校验
		Date startTime = (Date) this.getView().getModel().getValue("starttime");
		Date endTime = (Date) this.getView().getModel().getValue("endtime");
		String repeatmode = (String) this.getView().getModel().getValue("repeatmode");
		// Both dates are non-null here because isBlank rejected blank start and end times; equal
		// times pass.
		if (startTime.after(endTime)) {
			this.getView().showMessage(ResManager.loadKDString("执行时间不能晚于失效时间", "CalTaskNewTplSchPlugin_13",
					"swc-hsas-formplugin"));
			return false;
		}
		// 判断计划时间正确性
		String plan = this.getModel().getValue("plan").toString();
		try {
			// For "def" mode checkCron also enforces at least one minute between fire times and
			// reports its own errors. Any other mode only needs the expression to parse, and a
			// parse error lands in the catch below.
			if ("def".equalsIgnoreCase(repeatmode)) {
				// 自定义情况下判断cron设置是否正确，cron设置错误会抛出异常
				return checkCron(plan);
			} else {
				// job类型作业，判断cron设置是否正确
				parser.parse(plan);
			}
		} catch (Exception e) {
			this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误",
					"CalTaskNewTplSchPlugin_14", "swc-hsas-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Returns true when number, name, start time, end time or cycle count is blank; a cycle count
	 * of 0 also counts as missing.
	 */
	private boolean isBlank() {
		DynamicObject obj = this.getView().getModel().getDataEntity();
		if (StringUtils.isBlank(obj.getString("number"))) {
			return true;
		}
		if (StringUtils.isBlank(obj.getString("name"))) {
			return true;
		}
		if (StringUtils.isBlank(obj.getString("starttime"))) {
			return true;
		}
		if (StringUtils.isBlank(obj.getString("endtime"))) {
			return true;
		}
		if (StringUtils.isBlank(obj.getString("cyclenum")) || 0 == obj.getInt("cyclenum")) {
			return true;
		}
		return false;
	}

	/**
	 * 校验cron表达式是否正确，如果正确，则校验两次执行的间隔是否不小于一分钟
	 */
	private boolean checkCron(String cron) {
		// 获得接下来两次执行时间
		try {
			parser.parse(cron);
			CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
			cronTriggerImpl.setCronExpression(cron);
			List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
			long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
			if (leadTime >= 60000) {
				return true;
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"的周期设置有误，只支持分钟级别的周期",
						"CalTaskNewTplSchPlugin_18", "swc-hsas-formplugin"));
				return false;
			}
		} catch (Exception e) {
			this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"设置错误，请修改",
					"CalTaskNewTplSchPlugin_19", "swc-hsas-formplugin"));
			return false;
		}
	}

	/**
	 * 获取当前服务器ip地址
	 */
	private String getHostIpAddress() {
		Enumeration allNetInterfaces = null;
		try {
			allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			logger.error(e);
			return "127.0.0.1";
		}
		InetAddress ip = null;
		boolean hasGet = false;
		String ipStr = null;
		while (allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = (NetworkInterface) allNetInterfaces.nextElement();
			Enumeration addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				ip = (InetAddress) addresses.nextElement();
				if (ip instanceof Inet4Address) {
					ipStr = ip.getHostAddress();
					if (!"127.0.0.1".equals(ipStr)) {
						hasGet = true;
						break;
					}
				}
			}
			// The inner break leaves only the address loop, so this flag stops the interface loop
			// as well.
			if (hasGet) {
				return ipStr;
			}
		}
		return ipStr;
	}
}
