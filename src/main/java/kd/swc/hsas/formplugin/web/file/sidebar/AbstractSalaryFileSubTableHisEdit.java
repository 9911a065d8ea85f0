/*
 * Base plugin for the sidebar entry-edit pages of salary file sub-tables, built around a "modify"
 * data lock on the record's bo id. On bind it embeds a person-file preview when both ids are
 * passed in, then tries to take the lock. If lock info already exists, it disables save and
 * reports who holds it; otherwise it remembers the bo id and takes the lock. It also caches the
 * entry row count and an isChanged flag, which a delete-entry click sets to true. Every operation
 * carries this page's id. After a successful save it refreshes a parent list, releases the lock,
 * and reloads itself with the new pk id read from the app cache.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *
 * 薪酬档案子表历史记录抽取基类-侧边栏分录修改页面
 *
 */
public abstract class AbstractSalaryFileSubTableHisEdit extends AbstractBasePlugIn {
	private static final Log LOGGER = LogFactory.getLog(AbstractSalaryFileSubTableHisEdit.class);
	private static final String ADVCONTOOLBARAP = "advcontoolbarap";
	private static final String DELETEENTRY = "deleteentry";

	/**
	 * Page-cache key for the bo id, written only when this page took the lock; pageRelease relies
	 * on its presence to decide whether to release.
	 */
	private static final String BOID = "boId";
	private static final String BAR_SAVE = "bar_save";

	protected static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Page-cache key holding the entry row count as it was at bind time.
	 */
	protected static final String ENTRY_ENTITY_SIZE = "entryentitysize";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the advanced container toolbar is what routes its items, including
		// deleteentry, to itemClick.
		this.addItemClickListeners(new String[]{ADVCONTOOLBARAP});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case DELETEENTRY:
				// 用于监听用户是否删除数据
				SWCPageCache pageCache = new SWCPageCache(this.getView());
				// Only a delete-entry click marks the page as changed; beforeBindData resets the
				// flag to false.
				pageCache.put("isChanged", true);
				break;
			default:
				break;
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		String entityId = this.getView().getEntityId();

		// The lock is keyed by the record's "bo" field value, not by its pk.
		String boId = this.getModel().getDataEntity().getString("bo");

		String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
		String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
		// The preview is embedded only when both salaryfileid and personid are non-empty custom
		// parameters.
		if (!SWCStringUtils.isEmpty(salaryFileId) && !SWCStringUtils.isEmpty(personId)) {
			embedSalaryFilePreview(personId, salaryFileId);
		}
		// The same entity mapping is applied in pageRelease, so the lock is taken and released
		// under the same entity id.
		String curEntityId = SalaryFileSubTableServiceHelper.getCurrEntity(entityId);

		addDataMutexLock(curEntityId, boId);
		// hsas_regularitem pages skip caching the row count and the isChanged flag.
		if (!SWCStringUtils.equals("hsas_regularitem", curEntityId)) {
			SWCPageCache pageCache = new SWCPageCache(getView());
			pageCache.put(ENTRY_ENTITY_SIZE, this.getModel().getEntryEntity(ENTRY_ENTITY).size());
			pageCache.put("isChanged", false);
		}
	}


	/**
	 * 添加数据互斥锁
	 * @param entityId
	 * @param boId
	 */
	private void addDataMutexLock(String entityId, String boId) {
		String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
		DataMutex dataMutex = DataMutex.create();
		Map<String, String> lockInfo = getMutexLockInfo(entityId, boId, groupId, dataMutex);
		// Any returned lock info means the record is already locked. No BOID is cached in that
		// case, so pageRelease later releases nothing for this page.
		if (null != lockInfo && !lockInfo.isEmpty()) {
			this.getView().setEnable(Boolean.FALSE, new String[]{BAR_SAVE});
			showMutexNotification(lockInfo);
		} else {
			// BOID is cached before the lock is requested so pageRelease can find it later.
			this.getPageCache().put(BOID, boId);
			addMutexLock(entityId, boId, groupId, dataMutex);
		}
		// This mutex handle is closed in both branches; a later release opens a fresh handle in
		// pageRelease.
		try {
			dataMutex.close();
		} catch (IOException er) {
			LOGGER.error(er);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		OperateOption option = source.getOption();
		// The page id sent with each operation is the same one refreshCurrentPage uses to build
		// its app-cache key.
		option.setVariableValue("pageId", this.getView().getPageId());
		source.setOption(option);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if("save".equals(operateKey)) {
			OperationResult operationResult = args.getOperationResult();
			if(operationResult != null && operationResult.isSuccess()) {
				// The steps run in order: refresh the parent list, release the lock (the event
				// argument is unused, so null is passed), then reload this page with the saved
				// record.
				refreshParentPage();
				pageRelease(null);
				refreshCurrentPage();
			}
		}else if("newentry".equals(operateKey)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
			int size = entryentity.size();
			// Currency is filled into the entry rows only when at least one row exists, using the
			// current row count.
			if(size > 0) {
				SWCSalaryFileServiceHelper.setCurrencyIntoEntryentity(this.getView(),size);
			}
		}
	}

	/**
	 * 子页签保存成功后，刷新当前的子页面
	 */
	private void refreshCurrentPage() {
		SWCAppCache appCache = new SWCAppCache();
		ISWCAppCache hsas = appCache.get("hsas");
		// The new pk id is read from the "hsas" app cache under pageId + "_newPkId".
		Long newPkId = hsas.get(this.getView().getPageId() + "_newPkId", Long.class);
		BaseView view = (BaseView) this.getView();

		//更新formShowParameter中pkId为新保存的记录pkId
		BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
		// The pk id is updated and the show parameter re-cached before load, so later reloads open
		// the newly saved record.
		showParameter.setPkId(newPkId);
		view.cacheFormShowParameter();

		//重新加载数据到前台
		view.load(newPkId);

	}

	/**
	 * 子页签保存成功后，刷新父页面
	 */
	private void refreshParentPage() {
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();

		//刷新父页面
		if(parentView instanceof ListView) {
			parentView.invokeOperation("refresh");
			view.sendFormAction(parentView);
		}
	}
	/**
	 * 提示互斥信息
	 * @param lockInfo
	 */
	private void showMutexNotification(Map<String, String> lockInfo) {
		String userId = lockInfo.get("userid");
		String operateKey = lockInfo.get("opkey");
		// Nothing is shown unless the lock info names a user and the lock's operation is "modify",
		// though save stays disabled either way.
		if (SWCStringUtils.isEmpty(userId) || !SWCStringUtils.equals(operateKey, "modify")) {
			return;
		}
		Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
		if (null == userInfo) {
			return;
		}
		String userName = (String) userInfo.get("name");
		// When the user's name is empty, a generic message replaces the named one.
		if (!SWCStringUtils.isEmpty(userName)) {
			this.getView().showErrorNotification(userName + ResManager.loadKDString("正在编辑该记录，当前无法进行修改。", "AbstractSalaryFileSubTableHisEdit_0", "swc-hsas-formplugin", new Object[0]));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。", "AbstractSalaryFileSubTableHisEdit_1", "swc-hsas-formplugin", new Object[0]));
		}
	}

	/**
	 * 添加薪酬档案预览界面
	 * @param personId
	 * @param salaryFileId
	 */
	private String embedSalaryFilePreview(String personId, String salaryFileId) {
		FormShowParameter showParameter = new FormShowParameter();
		// The preview form is opened inside this page's "infoflex" container rather than as a
		// separate window.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("infoflex");
		showParameter.setFormId("hsas_personfile_preview");
		showParameter.setCustomParam("personid", personId);
		showParameter.setCustomParam("salaryfileid", salaryFileId);
		showParameter.setSendToClient(true);
		this.getView().showForm(showParameter);

		return showParameter.getPageId();
	}


	/**
	 * 释放互斥锁
	 *
	 * @param e
	 */
	public void pageRelease(EventObject e) {
		String boId = this.getPageCache().get(BOID);
		// An empty BOID means this page never took the lock, so there is nothing to release.
		if (!SWCStringUtils.isEmpty(boId)) {
			String curEntityId = SalaryFileSubTableServiceHelper.getCurrEntity(this.getView().getEntityId());
			DataMutex dataMutex = DataMutex.create();
			try {
				dataMutex.release(boId, curEntityId, "modify");
			} finally {
				try {
					dataMutex.close();
				} catch (IOException ioException) {
					LOGGER.error(ioException);
				}
			}
		}
	}

	/**
	 * 获取数据互斥锁信息
	 * @param entityId
	 * @param pkId
	 * @param groupId
	 * @param dataMutex
	 * @return
	 */
	private Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId, DataMutex dataMutex) {
		return dataMutex.getLockInfo(pkId, groupId, entityId);
	}

	/**
	 * 添加数据互斥锁
	 * @param entityId
	 * @param pkId
	 * @param groupId
	 * @param dataMutex
	 */
	private void addMutexLock(String entityId, String pkId, String groupId, DataMutex dataMutex) {
		dataMutex.require(pkId, groupId, entityId, "modify");
	}
}
