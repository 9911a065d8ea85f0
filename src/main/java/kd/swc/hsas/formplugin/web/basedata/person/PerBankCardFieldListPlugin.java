/*
 * Adjusts the bank card list. beforeBindData hides the add button when a "baraddnew" parameter is
 * passed, and hides the row-operation column when the parent form is the person side bar view.
 * packageData replaces the display text of the opening-address column with the full name of the
 * card's administrative division.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

 /**银行卡列表界面插件
 */

public class PerBankCardFieldListPlugin extends SWCDataBaseList {
   //开户行地址
   private static final String OPEN_ADRES_TXT = "openadresstxt";
 
   @Override
   public void beforeBindData(EventObject evt) {
       //传入了baraddnew参数时隐藏新增按钮
       Boolean addView = (Boolean) this.getView().getFormShowParameter().getCustomParam("baraddnew");
       // Only presence is tested, so even a FALSE value hides the button.
       if (addView != null) {
           this.getView().setVisible(Boolean.FALSE, new String[] {"baraddnew"});
       }
       // 从人员侧边栏打开时隐藏行操作列
       if ("hsas_personsidebarview".equals(getView().getFormShowParameter().getParentFormId())) {
           this.getView().setVisible(Boolean.FALSE, new String[] {"listoperationcolumnap"});
       }
   }

   @Override
   public void packageData(PackageDataEvent e) {
       super.packageData(e);
       
       ColumnDesc columnDesc = (ColumnDesc) e.getSource();
       String fieldKey = columnDesc.getFieldKey();
       switch (fieldKey) {
           //开户行地址
           case OPEN_ADRES_TXT:
               this.insertOpenAdressTxt(e);
               break;
           default :
               break;
       }
   }
   
    /**
     * @Description 银行卡开户行地址
     * @param e
     */
   private void insertOpenAdressTxt(PackageDataEvent e) {
       // Each displayed row costs two queries: the card's "openadress" id, then that division's
       // "fullname".
       SWCDataServiceHelper bankServiceHelper = new SWCDataServiceHelper("hsas_perbankcard");  
       Long id = e.getRowData().getLong("id");
       QFilter qBankFilter = new QFilter("id", "=", id);
       DynamicObject dyobj =  bankServiceHelper.queryOne("openadress", new QFilter[] {qBankFilter});
     
       SWCDataServiceHelper adressServiceHelper = new SWCDataServiceHelper("bd_admindivision");
       QFilter qAdressFilter = new QFilter("id", "=", dyobj.getLong("openadress"));
       DynamicObject adressDyobj =  adressServiceHelper.queryOne("fullname", new QFilter[] {qAdressFilter});
       
       if (adressDyobj != null) {
           // Underscores in the full name are shown as spaces, e.g. "A_B" becomes "A B".
           String openadress = adressDyobj.getString("fullname").replaceAll("_", " ");
           e.setFormatValue(openadress);
       } else {
           e.setFormatValue(ResManager.loadKDString("无", "PerBankCardFieldListPlugin_1", "swc-hsas-formplugin", new Object[0]));
       }
   }
}
