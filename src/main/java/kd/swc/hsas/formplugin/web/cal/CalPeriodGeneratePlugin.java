/*
 * Backs a dialog that collects the settings for generating several calculation periods at once and
 * hands them back to the form that opened it. The opener passes the frequency, its type, default
 * start days and the list of existing periods as custom parameters, and afterCreateNewData uses
 * the type to show only the matching start-rule panel. When batchgenerate runs, three checks run
 * in order: row count, then the start date against the frequency's rule, then overlap with
 * existing periods. The first check that fails cancels the operation. When all pass, the fields
 * are packed into a BatchGenerateReturnInfo, returned to the parent view, and the dialog closes.
 * Each validator returns true to mean invalid.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 周期批量生成插件
 */
public class CalPeriodGeneratePlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(CalPeriodGeneratePlugin.class);
    /**
     * The field key of the frequency reference; appending ".type" reads the frequency's type
     * property, which selects a CalFrequencyEnum constant by name.
     */
    private static final String CAL_FREQUENCY = "calfrequency";
    private static final String RATE_RULE = "raterule"; // 发放规则
    private static final String RATE_DAY = "rateday"; // 发放天数
    private static final String PAY_RULE = "payrule"; // 支付规则
    private static final String PAY_DAY = "payday"; // 支付天数

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getFormShowPamarter();
        // CalFrequencyEnum.valueOf needs the exact constant name here; a null or unknown type
        // throws before the switch runs.
        String frequency = (String) parameter.getCustomParam(CAL_FREQUENCY + ".type");
        this.getModel().setValue(CAL_FREQUENCY, parameter.getCustomParam(CAL_FREQUENCY));
        // The row count starts empty, so the user must enter one before generating.
        this.getModel().setValue("rowcount", "");
        IFormView view = this.getView();
        // 按频率
        switch (CalFrequencyEnum.valueOf(frequency)) {
            // 按月
            case MONTH:
                // The parameter is cast to Integer and then unboxed into the int argument, so the
                // opener must supply monthday for monthly frequencies.
                this.initMonthFlex((Integer) parameter.getCustomParam("monthday"), view);
                break;
            // 按周、双周
            case WEEK:
            case BIWEEKLY:
                this.initWeekFlex((Integer) parameter.getCustomParam("weekday"), view);
                break;
            // 半月
            case HALF_MONTH:
                this.initHalfMonthFlex((Integer) parameter.getCustomParam("halfmonthfirstday"),
                        (Integer) parameter.getCustomParam("halfmonthsecday"), view);
                break;
            // 按天
            case DAY:
                // Daily periods have no start-day rule, so all three rule panels are hidden.
                view.setVisible(Boolean.FALSE,
                        new String[] {"monthfrequencyrule", "weekfrequencyrule", "salfmonthfrequencyrule"});
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "batchgenerate":
                // Each validator shows its own error except the overlap check, whose message is
                // raised here; the else-if chain stops at the first failure.
                if (this.validateRowCount()) {// 校验生成行数
                    args.setCancel(true);
                } else if (this.validateStartDate()) {// 校验起始日期是否符合规则
                    args.setCancel(true);
                } else if (this.validateStartDateOverlap()) {// 校验起始日期是否在已存在的期间范围内重叠
                    this.showErrorNotification(ResManager.loadKDString("填入的日期与分录已存在的期间起止日期重叠，请重新填写！",
                            "CalPeriodGeneratePlugin_0", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }  else {
                    // The operation is left uncancelled on this path; the data goes back to the
                    // parent.
                    this.returnDataToParent();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验生成行数，周期频率为按天的时候，生成行数不能大于31，其他频率不能大于24
     */
    private boolean validateRowCount() {
        String frequency = getModel().getDataEntity().getString(CAL_FREQUENCY + ".type");
        int rowCount = getModel().getDataEntity().getInt("rowcount");
        boolean flag = false;
        if (CalFrequencyEnum.DAY.equals(CalFrequencyEnum.valueOf(frequency))) {
            // Daily frequency allows 1 to 31 rows. For example, 40 fails here, while a monthly
            // frequency with 24 passes and 25 fails.
            if (rowCount <= 0 || rowCount > 31) {
                this.showErrorNotification(ResManager.loadKDString("请填写大于0且小于等于31的整数。",
                        "CalPeriodGeneratePlugin_4", "swc-hsas-formplugin"));
                flag = true;
            }
        } else {
            if (rowCount <= 0 || rowCount > 24) {
                this.showErrorNotification(ResManager.loadKDString("请填写大于0且小于等于24的整数。",
                        "CalPeriodGeneratePlugin_5", "swc-hsas-formplugin"));
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();

        // 行数为文本或0时清空
        if ("rowcount".equals(fieldKey)) {
            IDataModel model = this.getModel();
            // The reset is made between beginInit and endInit, so clearing the field is done as
            // initialization rather than as a new user edit.
            model.beginInit();
            ChangeData changeData = e.getChangeSet()[0];
            // Text input is replaced by an empty value; endInit is called before the early return
            // so that beginInit and endInit stay paired.
            if (changeData.getNewValue() instanceof String) {
                model.setValue("rowcount", "");
                model.endInit();
                return;
            }
            else if (0 == (Integer) changeData.getNewValue()) {
                model.setValue("rowcount", "");
            }
            model.endInit();
        }
        // 发放日期天数
        else if (RATE_DAY.equals(fieldKey)) {
            this.largeZero(e, RATE_DAY);
        }
        // 支付日期天数
        else if (PAY_DAY.equals(fieldKey)) {
            this.largeZero(e, PAY_DAY);
        }
    }

    // 不小于0
    private void largeZero(PropertyChangedArgs e, String payday) {
        // The second argument is the field key to reset. A negative day count such as -3 becomes
        // 0, while null and non-negative values are left alone. The caller passes either RATE_DAY
        // or PAY_DAY.
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        if (newValue != null && BigDecimal.ZERO.compareTo(newValue) > 0) {
            getModel().beginInit();
            getModel().setValue(payday, BigDecimal.ZERO);
            getModel().endInit();
        }

    }

    /**
     * 关闭自己，并将数据返回给主界面。
     */
    private void returnDataToParent() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Without a parent view, nothing is returned and the dialog stays open.
        if (parentView == null) {
            return;
        }
        // The data must be set before sendFormAction pushes it to the parent, and the dialog
        // closes only after that.
        view.returnDataToParent(this.getDataToParent());
        view.sendFormAction(parentView);
        view.close();
    }

    /**
     * 获取期间信息
     */
    private BatchGenerateReturnInfo getDataToParent() {
        // Copies the current field values one by one into the transfer object. The parent reads
        // the frequency type and row count together with whichever start-day fields that frequency
        // uses.
        DynamicObject dataEntity = getModel().getDataEntity();
        BatchGenerateReturnInfo batchGenerateReturnInfo = new BatchGenerateReturnInfo();
        //设置日期类型
        batchGenerateReturnInfo.setCalFrequencyType(dataEntity.getString("calfrequency.type"));
        //设置要生成的周期的总条数
        batchGenerateReturnInfo.setCreateRowCount(dataEntity.getInt("rowcount"));
        //设置月
        batchGenerateReturnInfo.setMonthDay(dataEntity.getInt("monthday"));
        //设置半月首起始日
        batchGenerateReturnInfo.setHalfMonthFirstDay(dataEntity.getInt("halfmonthfirstday"));
        //设置半月次起始日
        batchGenerateReturnInfo.setHalfMonthSecDay(dataEntity.getInt("halfmonthsecday"));
        //设置起始日期
        batchGenerateReturnInfo.setStartDate(dataEntity.getDate("startdate"));
        //设置期间日期使用字段
        batchGenerateReturnInfo.setPeriodDateUseField(dataEntity.getString("perioddate"));
        //设置发放日期使用字段
        batchGenerateReturnInfo.setRateDateUseField(dataEntity.getString("ratedate"));
        //设置发放日期规则
        batchGenerateReturnInfo.setRateDateRule(dataEntity.getString("raterule"));
        //设置发放日期天数
        batchGenerateReturnInfo.setRateDateDay(dataEntity.getInt("rateday"));
        //设置支付日期使用字段
        batchGenerateReturnInfo.setPayDateUseField(dataEntity.getString("paydate"));
        //设置支付日期规则
        batchGenerateReturnInfo.setPayDateRule(dataEntity.getString("payrule"));
        //设置支付日期天数
        batchGenerateReturnInfo.setPayDateDay(dataEntity.getInt("payday"));
        return batchGenerateReturnInfo;
    }

    /**
     * 校验填入的起始日期是否在已存在的期间范围内重叠
     */
    private boolean validateStartDateOverlap() {
        FormShowParameter parameter = this.getFormShowPamarter();
        // 输入的起始日期
        Date sourceDate = this.getStartDate();
        // 已有的期间集合
        List<Map<String, String>> result = (List)parameter.getCustomParam("calPeriod");
        if (result == null) {
            return false;
        }
        // 遍历重叠期间
        for (Map<String, String> period : result) {
            Date startDate = null;
            Date endDate = null;
            try {
                startDate = SWCDateTimeUtils.parseDate(period.get("startdate"));
                endDate = SWCDateTimeUtils.parseDate(period.get("enddate"));
                // Both ends are inclusive, so a start date equal to an existing period's start or
                // end date counts as an overlap.
                if (sourceDate.getTime() >= startDate.getTime() && sourceDate.getTime() <= endDate.getTime()) {
                    return true;
                }
            }
            catch (ParseException e) {
                // A period whose dates fail to parse is logged and skipped, and the loop moves on
                // to the next one.
                LOGGER.error("日期转换出错：" + e.getMessage());
            }
        }

        return false;

    }

    /**
     * 校验填入的起始日期是否符合规则
     */
    private boolean validateStartDate() {
        // 周期频率
        String frequency = getModel().getDataEntity().getString(CAL_FREQUENCY + ".type");

        // 按频率
        switch (CalFrequencyEnum.valueOf(frequency)) {
            // 按月
            case MONTH:
                return this.validateMonthStartDate(getModel().getDataEntity().getInt("monthday"));
            // 按周、双周
            case WEEK:
            case BIWEEKLY:
                return this.validateWeekStartDate(getModel().getDataEntity().getString("weekday"));
            // 半月
            case HALF_MONTH:
                return this.validateHalfMonthStartDate(getModel().getDataEntity().getInt("halfmonthfirstday"),
                        getModel().getDataEntity().getInt("halfmonthsecday"));
            // 按天
            case DAY:
                // Any start date is accepted for a daily frequency.
                return false;
            default:
                break;
        }
        // A frequency type outside the listed cases counts as invalid, with no notification shown.
        return true;

    }

    /**
     * 校验填入的起始日期是否符合半月规则
     */
    private boolean validateHalfMonthStartDate(Integer firstDay, Integer secDay) {
        // 输入的起始日期
        String startDate = SWCDateTimeUtils.format(this.getStartDate(), "dd");
        // Both rule days are padded to two digits so they compare with the "dd" format; for
        // example, 5 becomes "05".
        String halfmonthsecday = String.format("%02d", secDay);
        String halfmonthfirstday = String.format("%02d", firstDay);
        // A rule day of 31 means the last day of the start date's month: 30 for a 30-day month,
        // and 28 or 29 for February. So a start on the 30th of a 30-day month passes.
        if ("31".equals(halfmonthfirstday)) {
            // 获取当月最后一天
            Date lastDayOfMonth = getLastDayOfMonth(this.getStartDate());
            halfmonthfirstday = SWCDateTimeUtils.format(lastDayOfMonth, "dd");
        }
        if ("31".equals(halfmonthsecday)) {
            // 获取当月最后一天
            Date lastDayOfMonth = getLastDayOfMonth(this.getStartDate());
            halfmonthsecday = SWCDateTimeUtils.format(lastDayOfMonth, "dd");
        }
        // 如果输入的起始日期跟第一次起始日期和第二次起始日期都不一样
        if (!SWCStringUtils.equals(startDate, halfmonthfirstday)
                && !SWCStringUtils.equals(startDate, halfmonthsecday)) {
            this.showErrorNotification(ResManager.loadKDString("填入的日期应与“期间起始规则”的首起始日或次起始日一致，请重新填写。",
                    "CalPeriodGeneratePlugin_1", "swc-hsas-formplugin"));
            return true;
        }
        return false;

    }

    /**
     * 校验填入的起始日期是否符合周规则
     */
    private boolean validateWeekStartDate(String weekday) {
        // 根据输入的起始日期获取所属星期
        String week = SWCDateTimeUtils.getWeekDay(this.getStartDate()) + "";
        boolean result;
        // The result is assigned inside the condition, so the same flag decides both the
        // notification and the return value.
        if (result = !SWCStringUtils.equals(week, weekday)) {
            this.showErrorNotification(ResManager.loadKDString("填入的日期所属星期，与所属期间起始规则的星期不符，请重新填写！",
                    "CalPeriodGeneratePlugin_2", "swc-hsas-formplugin"));
        }
        return result;
    }

    /**
     * 校验填入的起始日期是否符合月规则
     */
    private boolean validateMonthStartDate(Integer parameter) {
        // 输入的起始日期
        String startDate = SWCDateTimeUtils.format(this.getStartDate(), "dd");
        // A single-digit day is padded, for example 7 to "07", to match the "dd" day of the start
        // date.
        String monthday = String.format("%02d", parameter);
        // A rule day of 31 is replaced by the real last day of the start month, so a month-end
        // rule works in shorter months.
        if ("31".equals(monthday)) {
            // 获取当月最后一天
            Date lastDayOfMonth = getLastDayOfMonth(this.getStartDate());
            monthday = SWCDateTimeUtils.format(lastDayOfMonth, "dd");
        }
        boolean result;
        if (result = !SWCStringUtils.equals(startDate, monthday)) {
            this.showErrorNotification(ResManager.loadKDString("填入的日期与所属期间起始规则的起始日不符，请重新填写！",
                    "CalPeriodGeneratePlugin_3", "swc-hsas-formplugin"));
        }
        return result;
    }

    /**
     * Presets both half-month start days from the opener and leaves only the half-month rule panel
     * visible.
     */
    private void initHalfMonthFlex(int halfMonthFirstDay, int halfMonthSecDay, IFormView view) {
        this.getModel().setValue("halfmonthfirstday", halfMonthFirstDay);
        this.getModel().setValue("halfmonthsecday", halfMonthSecDay);
        view.setVisible(Boolean.TRUE, new String[] {"salfmonthfrequencyrule"});
        view.setVisible(Boolean.FALSE, new String[] {"monthfrequencyrule", "weekfrequencyrule"});
    }

    /**
     * Presets the weekday from the opener and leaves only the weekly rule panel visible; this
     * serves both weekly and biweekly frequencies.
     */
    private void initWeekFlex(int weekday, IFormView view) {
        this.getModel().setValue("weekday", weekday);
        view.setVisible(Boolean.TRUE, new String[] {"weekfrequencyrule"});
        view.setVisible(Boolean.FALSE, new String[] {"monthfrequencyrule", "salfmonthfrequencyrule"});
    }

    /**
     * Presets the month start day from the opener and leaves only the monthly rule panel visible.
     */
    private void initMonthFlex(int monthDay, IFormView view) {
        this.getModel().setValue("monthday", monthDay);
        view.setVisible(Boolean.TRUE, new String[] {"monthfrequencyrule"});
        view.setVisible(Boolean.FALSE, new String[] {"salfmonthfrequencyrule", "weekfrequencyrule"});
    }

    private FormShowParameter getFormShowPamarter() {
        return this.getView().getFormShowParameter();
    }

    private Date getStartDate() {
        return this.getModel().getDataEntity().getDate("startdate");
    }

    private void showErrorNotification(String message) {
        this.getView().showErrorNotification(message);
    }

    /**
     * 获取指定日期，所在月的最后一天Date
     */
    public static Date getLastDayOfMonth(Date date) {
        // Uses a Calendar in the default time zone; only the day of month changes, so the time of
        // day of the input is kept.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // getActualMaximum gives the real length of that month, from 28 to 31.
        int last = cal.getActualMaximum(Calendar.DATE);
        cal.set(Calendar.DAY_OF_MONTH, last);
        return cal.getTime();
    }

}
