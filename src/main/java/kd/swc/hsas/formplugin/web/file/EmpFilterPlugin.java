/*
 * List plugin that presets the default of the datastatus filter column from a datastatus custom
 * parameter passed when the list opens. Without that parameter the column keeps its own default.
 */
package kd.swc.hsas.formplugin.web.file;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class EmpFilterPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //获取param
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 设置数据状态过滤默认值
        if (formShowParameter.getCustomParam("datastatus") != null) {
            FilterColumn column = args.getFilterColumn("datastatus");
            // The parameter value is converted with toString before it is set as the column
            // default.
            column.setDefaultValue(formShowParameter.getCustomParam("datastatus").toString());
        }
    }
}
