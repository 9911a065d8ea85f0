package kd.swc.hsas.business.cal.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.RefObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;

/**
 * The period rules of one calculation frequency on a period type form (hsas_calperiodtype, entry
 * "entryentity"): which start rule it needs (month day, weekday, the two half-month days), and how periods
 * follow each other when they are generated in a batch.
 */
public class CalPeriodFrequencyService {
    private static final String ENTRY = "entryentity";
    private final CalFrequencyEnum frequency;
    private final AbstractFormPlugin plugin;
    private final IDataModel model;

    public CalPeriodFrequencyService(String frequency, AbstractFormPlugin plugin, IDataModel model) {
        CalFrequencyEnum value = null;
        for (CalFrequencyEnum e : CalFrequencyEnum.values()) {
            if (e.name().equals(frequency)) {
                value = e;
            }
        }
        this.frequency = value;
        this.plugin = plugin;
        this.model = model;
    }

    /** True when no frequency is set. */
    public boolean frequencyNotNull(String frequencyType) {
        return frequencyType == null || frequencyType.isEmpty() || frequency == null;
    }

    /** True when the frequency's start rule is not filled in. */
    public boolean parametersMandatory() {
        DynamicObject head = model.getDataEntity();
        switch (frequency) {
            case MONTH:
                return head.getInt("monthday") == 0;
            case WEEK:
            case BIWEEKLY:
                return head.getInt("weekday") == 0;
            case HALF_MONTH:
                return head.getInt("halfmonthfirstday") == 0 || head.getInt("halfmonthsecday") == 0;
            default:
                return false;
        }
    }

    /** Shows the start-rule panel of the frequency and hides the others. */
    public void setVisible(IDataModel dataModel) {
        IFormView view = plugin.getView();
        view.setVisible(frequency == CalFrequencyEnum.MONTH, "monthfrequencyrule");
        view.setVisible(frequency == CalFrequencyEnum.WEEK || frequency == CalFrequencyEnum.BIWEEKLY, "weekfrequencyrule");
        view.setVisible(frequency == CalFrequencyEnum.HALF_MONTH, "salfmonthfrequencyrule");
    }

    /** True when the frequency is one of the listed ones. */
    public boolean checkAllowOrNot(CalFrequencyEnum[] frequencies, String frequencyType) {
        for (CalFrequencyEnum e : frequencies) {
            if (e.name().equals(frequencyType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the start rule into the dialog parameters; false when it is incomplete, or (map "code") when the
     * half-month start days are not 13 to 16 days apart and the operation has not been confirmed.
     */
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        if (parametersMandatory()) {
            return false;
        }
        DynamicObject head = model.getDataEntity();
        map.put("monthday", head.getInt("monthday"));
        map.put("weekday", head.getInt("weekday"));
        map.put("halfmonthfirstday", head.getInt("halfmonthfirstday"));
        map.put("halfmonthsecday", head.getInt("halfmonthsecday"));
        if (frequency == CalFrequencyEnum.HALF_MONTH) {
            int gap = Math.abs(head.getInt("halfmonthsecday") - head.getInt("halfmonthfirstday"));
            boolean confirmed = ((AbstractOperate) args.getSource()).getOption().tryGetVariableValue("operation", new RefObject<>());
            if ((gap < 13 || gap > 16) && !confirmed) {
                map.put("code", "halfmonthgap");
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the generated periods to the entry: from the start date, each period starting the day after
     * the previous one ends (a day, one or two weeks, a month, or up to the other half-month start day).
     * The period year/month takes the start or end date as chosen; pay-out and payment dates take the
     * chosen date moved by their days (rule "2" earlier, otherwise later). Returns the new rows.
     */
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo info) {
        int count = info.getCreateRowCount();
        int[] rows = model.batchCreateNewEntryRow(ENTRY, count);
        LocalDate start = toLocal(info.getStartDate());
        model.beginInit();
        try {
            for (int i = 0; i < count; i++) {
                LocalDate next = nextStart(start, info);
                LocalDate end = next.minusDays(1);
                Date startDate = toDate(start);
                Date endDate = toDate(end);
                int row = rows[i];
                model.setValue("startdate", startDate, row);
                model.setValue("enddate", endDate, row);
                Date periodDate = "startdate".equals(info.getPeriodDateUseField()) ? startDate : endDate;
                model.setValue("periodyear", periodDate, row);
                model.setValue("perioddate", periodDate, row);
                model.setValue("ratedate", shift(start, end, info.getRateDateUseField(), info.getRateDateRule(), info.getRateDateDay()), row);
                model.setValue("paydate", shift(start, end, info.getPayDateUseField(), info.getPayDateRule(), info.getPayDateDay()), row);
                start = next;
            }
        } finally {
            model.endInit();
        }
        return rows;
    }

    private LocalDate nextStart(LocalDate start, BatchGenerateReturnInfo info) {
        switch (frequency) {
            case DAY:
                return start.plusDays(1);
            case WEEK:
                return start.plusWeeks(1);
            case BIWEEKLY:
                return start.plusWeeks(2);
            case HALF_MONTH:
                int first = Math.min(info.getHalfMonthFirstDay(), info.getHalfMonthSecDay());
                int second = Math.max(info.getHalfMonthFirstDay(), info.getHalfMonthSecDay());
                if (start.getDayOfMonth() < dayOf(start, second)) {
                    return start.withDayOfMonth(dayOf(start, second));
                }
                LocalDate nextMonth = start.plusMonths(1).withDayOfMonth(1);
                return nextMonth.withDayOfMonth(dayOf(nextMonth, first));
            default:
                LocalDate month = start.plusMonths(1);
                return info.getMonthDay() > 0 ? month.withDayOfMonth(dayOf(month, info.getMonthDay())) : month;
        }
    }

    /** Day 31 (or a day past the month's end) means the month's last day. */
    private static int dayOf(LocalDate month, int day) {
        return Math.min(day, month.lengthOfMonth());
    }

    private static Date shift(LocalDate start, LocalDate end, String useField, String rule, int days) {
        LocalDate base = "startdate".equals(useField) ? start : end;
        return toDate("2".equals(rule) ? base.minusDays(days) : base.plusDays(days));
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
