/*
 * Lists formulas and can limit and order them by formula ids that the opener passes as
 * "formulaBaseIdList". beforeCreateListDataProvider installs the inner provider, which filters
 * each page returned by the standard provider; with no id list a page passes through unchanged.
 * The viewformula operation opens the formula setting page for the current row.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 查看全部常用公式的插件类。
 */
public class ViewAllFormulaList  extends AbstractListPlugin{
	/**
	 * 日志对象。
	 */
	private static Log logger = LogFactory.getLog(ViewAllFormulaList.class);

	//查看公式的按钮key
	private static final String VIEW_KEY = "viewformula";
	
	/**
	 * 使用自定义的ListDataProvider，按传入的公式ID集合过滤并排列列表数据。
	 * */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new TempFieldDataProvider());
	}

	/**
	 * 操作事件方法：查看公式时打开公式设置页面。
	 * */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operKey = formOperate.getOperateKey();
		if(SWCStringUtils.equals(operKey, VIEW_KEY)){
			IListView listView = (IListView) this.getView();
			ListSelectedRow row = listView.getCurrentSelectedRowInfo();
			// The current row's primary key is cast to Long and passed as the formula id to open.
			CalItemGroupHelper.openFormulaSettingPage(getView(), (Long)row.getPrimaryKeyValue(), null);
		}
	}

	/**
	 * 自定义的DataProvider：若传入了公式ID集合，只返回集合内的数据，并按集合的顺序排列。
	 * */
	class TempFieldDataProvider extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int size) {
			DynamicObjectCollection rows = super.getData(start, size);
			// An empty page is returned as is, before the parameter is read.
			if(rows.size() == 0)
				return rows;
			
			logger.info("data size = " + rows.size());
			//获取前面传递过来的参数
			ListShowParameter showParameter = (ListShowParameter) ViewAllFormulaList.this.getView().getFormShowParameter();
			//获取公式字段ID的集合
			@SuppressWarnings("unchecked")
			List<Long> formulaBaseIdList = (List<Long>) showParameter.getCustomParam("formulaBaseIdList");
			// Without an id list, or with an empty one, the page is returned unfiltered.
			if(formulaBaseIdList == null || formulaBaseIdList.size() == 0)
				return rows;

			logger.info("formulaBaseIdList =" + formulaBaseIdList);
			// Page rows are indexed by id, and result is then built in id-list order.
			Map<Long,DynamicObject> map = new HashMap<Long,DynamicObject>(rows.size());
			for(DynamicObject temp : rows)
				map.put(temp.getLong("id"), temp);
			
			DynamicObjectCollection result = new DynamicObjectCollection();
			DynamicObject formula =null;
			// With page rows 5, 7, 9 and list [9, 3, 5] the result is 9, 5: ids not on this page
			// are skipped, and rows not in the list are dropped, so a page can hold fewer rows
			// than size.
			for(Long pkId : formulaBaseIdList){
				formula = map.get(pkId);
				if(formula != null){
					result.add(formula);
				}
			}
			return result;
		}
	}
}
