/*
 * Shows a formula read-only: before data binding, the "content" custom parameter from the opening
 * request, if non-empty, is sent to the "formulaexample" custom control. It goes with method
 * setValue, an editor key derived from the parent view and readOnly "true".
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 算薪引擎：查看公式插件
 *
 */
public class FormulaShowExamplePlugin extends SWCDataBaseEdit {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.initEditor();
	}

	/**
	 * 初始化公式编辑器界面
	 */
	private void initEditor() {
		// 设置数据--展示
		String formulaExp = (String) this.getView().getFormShowParameter().getCustomParam("content");
		// An empty or absent parameter leaves the editor without data.
		if(SWCStringUtils.isEmpty(formulaExp)) {
			return;
		}
		CustomControl showEditor = this.getView().getControl("formulaexample");
		Map<String,Object> data =new HashMap<>();
		data.put("key",FormulaDataServiceHelper.getEditorKey(this.getView().getParentView(), null,null));
		data.put("method", "setValue");
		data.put("value",formulaExp);
		// A fresh timestamp makes each data map distinct, so the control applies it.
		data.put("date", String.valueOf(new Date().getTime()));
		// 设置编辑器为只读
		data.put("readOnly", "true");
		showEditor.setData(data);
	}
}
