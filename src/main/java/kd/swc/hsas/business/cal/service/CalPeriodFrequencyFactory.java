package kd.swc.hsas.business.cal.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Hands out the period rules of a calculation frequency.
 */
public class CalPeriodFrequencyFactory {
    public static CalPeriodFrequencyService getCalPeriodFrequencyService(String frequency, AbstractFormPlugin plugin, IDataModel model) {
        return new CalPeriodFrequencyService(frequency, plugin, model);
    }
}
