/*
 * Cancels a "save" on this history edit form when nothing has changed, after the superclass has
 * handled the operation. Nothing counts as changed when the model reports no data change, the
 * "isChanged" flag in the page cache is false, and the current "entryentity" row count equals the
 * count cached under "entryentitysize".
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 历史编辑插件：保存时若未做任何修改则提示并取消保存
 */
public class SalaryPaySettingHisEdit extends AbstractSalaryFileSubTableHisEdit {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("save".equals(operateKey)) {
			this.getView().getPageId();
			SWCPageCache pageCache = new SWCPageCache(this.getView());
			boolean isEntryChanged =pageCache.get("isChanged", Boolean.class);//分录内容是否做了修改
			int modifyBeforeEntryEntitySize =pageCache.get("entryentitysize", Integer.class);//修改前的分录行数
			int modifyAfterEntryEntitySize = this.getModel().getEntryEntity("entryentity").size();//保存时的分录行数
			boolean isChanged = this.getModel().getDataChanged();//主单据是否做了修改
			// All three conditions must hold to cancel. For example, with no header change, an
			// entry flag of false, and 3 cached rows against 3 current rows, the save is
			// cancelled. With 4 current rows, the save goes ahead.
			if(!isChanged && !isEntryChanged && modifyBeforeEntryEntitySize == modifyAfterEntryEntitySize) {
				this.getView().showTipNotification(ResManager.loadKDString("您当前未做任何修改，保存无效。", "SalaryPaySettingHisEdit_1", "swc-hsas-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}	
	}
}
