/*
 * Shows a filter grid over the hsas_payaccountpersonquery entity, preloaded with the filter its
 * parent form currently holds, and hands the edited filter back when the OK button is clicked.
 * Field keys and captions come from PayAccountUseConfigPlugin, so its fileds list decides both
 * which fields appear and their order. The binding steps depend on each other: beforeBindData sets
 * the entity and fields, afterBindData relabels and reorders the columns and copies the parent's
 * condition, and only then does confirming return data.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;

/**
 * 账户人员查询
 */
public class AccountConfigPersonRange extends AbstractFormPlugin {
    
    private static final String BTN_OK = "btnyes";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
      FilterGrid filterGrid = this.getView().getControl("filtergridap");
      filterGrid.setEntityNumber("hsas_payaccountpersonquery");
      filterGrid.setFilterFieldKeys(PayAccountUseConfigPlugin.fileds);
      
    }
    
    
    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
      super.afterBindData(e);
      FilterGrid filterGrid = this.getView().getControl("filtergridap");
      List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
      // Each column is placed by its field's index in fileds, not in the order the grid returns
      // it; for example, with fileds [a, b] and returned columns b then a, the grid shows a then
      // b. Columns without a caption in the map are left out, and a listed field with no returned
      // column leaves its slot null.
      Map<String, Object>[] sortFilterColumns = new Map[filterColumns.size()];
      Map<String, String> filedNameLangMap = PayAccountUseConfigPlugin.getMap();
      for(Map<String, Object> column : filterColumns){
        String fieldName = (String) column.get("fieldName");
        String name = filedNameLangMap.get(fieldName);
        if (name!=null) {
          column.put("fieldCaption", name);
          int index = PayAccountUseConfigPlugin.fileds.indexOf(fieldName);
          sortFilterColumns[index] = column;
        }
      }
      filterGrid.setFilterColumns(Arrays.asList(sortFilterColumns));
      
      // The parent view must have a filtergridap control; its current condition becomes this
      // grid's starting value.
      FilterGrid filterGridParent = this.getView().getParentView().getControl("filtergridap");
      FilterGrid.FilterGridState filterGridState = filterGridParent.getFilterGridState();
      FilterCondition condition = filterGridState.getFilterCondition();

      filterGrid.SetValue(condition);
      this.getView().updateView("filtergridap");
      
      
    }
    

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case BTN_OK:
                doYes();
                break;
            default:
                break;
        }
    }
    private void doYes() {
        // The result is handed to the parent before the view is closed, with isOk marking a
        // confirmed choice.
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("data", PaySalarySettingHelper.getFilterGridap(this.getView()));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
