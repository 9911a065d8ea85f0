/*
 * Hides the columns of the allocation bill entry list that carry no data, and rounds the amount
 * columns. Before binding, every field key of the entry entity goes into listKeySet. As each cell
 * is packaged, any key whose value is non-null in that row is removed. After binding, the three
 * currency and salary item keys are also dropped, each remaining key's "_name" and "_number"
 * columns are hidden, and the set is emptied. Packaging also rewrites the two amount cells to the
 * decimal places of their row's currency.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AllotBillEntryList extends AbstractListPlugin {
	
	// 用来存放需要隐藏是哪些字段
	private Set<String> listKeySet = new HashSet<>();

	private String KEY_CALTABLECURRENCY = "caltablecurrency";
	private String KEY_ASSUCURRENCY = "assucurrency";
	private String KEY_SALARYITEM = "salaryitem";
	
	@Override
	public void beforeBindData(EventObject e) {
		// 获取所有的字段
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_allotbillentry");
        Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();
        for (String key : allFieldsMap.keySet()) {
        	listKeySet.add(key);
		}
		
	}

	@Override
	public void afterBindData(EventObject e) {
		// 去除需要覆盖的字段
		listKeySet.remove(KEY_CALTABLECURRENCY);
		listKeySet.remove(KEY_ASSUCURRENCY);
		listKeySet.remove(KEY_SALARYITEM);
		// 隐藏字段
		for (String listKey : listKeySet) {
			getView().setVisible(Boolean.FALSE, new String[] {listKey+"_name"});
			getView().setVisible(Boolean.FALSE, new String[] {listKey+"_number"});
		}
		// Emptied so the next bind starts again from the full field list that beforeBindData
		// fills.
		listKeySet.clear();
	}

	@Override
	public void packageData(PackageDataEvent e) {
		DataEntityPropertyCollection properties = e.getRowData().getDataEntityType().getProperties();
        if (properties == null) {
            return;
        }
        for (Iterator<String> iterator = listKeySet.iterator();iterator.hasNext();){
			String listKey = iterator.next();
			for (IDataEntityProperty prop : properties) {
				// A key counts as filled whether the row exposes it directly or under the
				// entryentity prefix. Removing through the iterator avoids a
				// ConcurrentModificationException on the set being scanned.
				if ((prop.getName().equals(listKey) && e.getRowData().get(listKey) != null) 
						|| (prop.getName().equals("entryentity."+listKey) && e.getRowData().get("entryentity."+ listKey) != null)) {
					iterator.remove();
				}
			}
			
		}
        // 取caltablecurrencyid的金额精度
        int calCurrencyAmtPrecision = 2;
        int assuCurrencyAmtPrecision = 2;
        if (properties.containsKey("entryentity.caltablecurrency")) {
        	// 当前数据行的计算币别
		    DynamicObject calCurrency = e.getRowData().getDynamicObject("entryentity.caltablecurrency");
		    calCurrencyAmtPrecision = calCurrency == null ? 2 : calCurrency.getInt("amtprecision");
        }
        if (properties.containsKey("entryentity.assucurrency")) {
        	// 当前数据行的本位币
        	DynamicObject assuCurrency = e.getRowData().getDynamicObject("entryentity.assucurrency");
        	assuCurrencyAmtPrecision = assuCurrency == null ? 2 : assuCurrency.getInt("amtprecision");
        }
        setGridScaleField(e, "entryentity.calamount", calCurrencyAmtPrecision);
        setGridScaleField(e, "entryentity.assuamount", assuCurrencyAmtPrecision);
	}
	
	/**
	 * 获取列精度处理数据
	 *
	 * @param e
	 * @param decimalFldKey
	 * @param scale
	 */
	private void setGridScaleField(PackageDataEvent e, String decimalFldKey, int scale) {
		// 按精度设置金额字段的显示值
		if (SWCStringUtils.equals(((ColumnDesc)e.getSource()).getFieldProp().getName(), decimalFldKey)) {
			BigDecimal decimal = e.getRowData().getBigDecimal(decimalFldKey);
			BigDecimal formatValue = getScaleFormatValue(decimal, scale);
			e.setFormatValue(formatValue.toString());
		}
	}
	
	/**
	 * @param value
	 * @param scale 精度
	 * @return
	 */
	private BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
		// 设置BigDecimal的scale位数精度，采用ROUND_HALF_UP舍入模式。
		return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

}
