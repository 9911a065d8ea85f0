/*
 * Entry grid control built on TreeEntryGrid that turns entry rows into positional value arrays for
 * the client and guards paging against unsaved edits. It also pushes number, currency, unit and
 * time-zone formats and footer totals to the client. Binding fires one bind event to registered
 * listeners. Each row is then packed by getRowBindValue in exactly the column order that
 * getDataIndex caches, so the two must stay in step. Page moves and page-size changes first check
 * for unsaved changes; if there are any, a confirm dialog encodes the target page or size in its
 * callback id, and confirmCallBack parses it back and rebinds. endInit must run after the field
 * controls exist, because it hands the entry key down to each of them.
 */
package kd.swc.hsas.formplugin.web.control;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.log4j.Logger;

@KSObject
public class HSASEntryGrid extends TreeEntryGrid implements ISupportInitialize {

	private final static Logger log = Logger.getLogger(HSASEntryGrid.class);
	/**
	 * 分页继续取数（下一页）
	 */
	private final static String CONTINUE_FETCH_PAGE_DATA = "cppageindex";
	
	/**
	 * 分页继续取数（修改每页数量）
	 */
	private final static String CONTINUE_FETCH_PAGE_ROWS = "cppagerows";
	
	/**
	 * These keys name the sub-maps of fmtinfo used by setFmtInfo; COLFMT, UNITFMT and CURRENCYFMT
	 * also label the result of getFmtInfo, whose time-zone entry is stored under "timezonefmt"
	 * instead.
	 */
	private static final String COLFMT = "colfmt";
	private static final String UNITFMT = "unitfmt";
	private static final String CURRENCYFMT = "currencyfmt";
	private static final String TIMEZONE = "timezone";

	/**
	 * 分录标识
	 */
	private String entryKey;
	/**
	 * 拥有的字段规则数量
	 */
	private int ruleCount;
	/**
	 * 关联的子分录标识
	 */
	private List<String> subEntryGrids;

	/**
	 * 格式化信息（显示用）{"colfmt":分录列名格式化信息，"currencyfmt":分录金额类型格式化信息, "unitfmt":分录数量类型格式化信息,
	 * "timezone":分录时区格式化信息}
	 */
	private Map<String, Object> fmtinfo;
	
	/**
	 * Each listener is called once per control for every packed row and may change the event's
	 * format value, which is what gets written into the row for field edits.
	 */
	private List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
	
	/**
	 * Notified through fireBindEntryGridDataEvent on every bind, including page moves and
	 * confirmed page changes.
	 */
	private List<EntryGridBindDataListener>	bindDataListeners = new ArrayList<>();
	
	/**
	 * Read-only view; listeners are added only through addDataBindListener.
	 */
	public List<EntryGridBindDataListener> getBindDataListeners() {
		return Collections.unmodifiableList(bindDataListeners);
	}
	
	public void addPackageDataListener(Consumer<PackageDataEvent> packageDataListener) {
		packageDataListeners.add(packageDataListener);
	}

	/**
	 * Returns null until a non-null list has been set, otherwise a read-only view.
	 */
	@SimplePropertyAttribute
	public List<String> getSubEntryGrids() {
		if (subEntryGrids != null) {
			return Collections.unmodifiableList(subEntryGrids);
		} else {
			return null;
		}
	}

	/**
	 * A null argument is ignored and keeps the previous list; the stored list is a read-only view
	 * over the caller's list, so later changes the caller makes to that list still show through.
	 */
	public void setSubEntryGrids(List<String> subEntryGrids) {
		if (subEntryGrids != null) {
			this.subEntryGrids = Collections.unmodifiableList(subEntryGrids);
		}
	}

	public void setEntryKey(String key) {
		this.entryKey = key;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getEntryKey() {
		return this.entryKey;
	}

	@SimplePropertyAttribute
	public int getRuleCount() {
		return ruleCount;
	}

	public void setRuleCount(int ruleCount) {
		this.ruleCount = ruleCount;
	}

	@Override
	protected void focusedRowChanged(int newRow, int oldRow) {
		// The base class handles the focus change first; then each linked sub-entry grid is
		// redrawn through updateView so it reflects the newly focused row.
		super.focusedRowChanged(newRow, oldRow);

		// 更新当前分录关联的子分录
		if (getSubEntryGrids() != null) {
			for (String subEntryKey : getSubEntryGrids()) {
				getView().updateView(subEntryKey);
			}
		}
	}

	@Override
	public void bindData(BindingContext bctx) {
		// Only the bind itself is traced; if closing the span fails after a bind error, that
		// failure is attached as suppressed so the original error is what propagates.
		TraceSpan span = Tracer.create("EntryGrid", "bindData");
		Throwable error = null;
		try {
			hsasBindPageData(bctx);
		} catch (Throwable thrown) {
			error = thrown;
			throw thrown;
		} finally {
			if (span != null) {
				if (error != null) {
					try {
						span.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					span.close();
				}
			}

		}
		// Grid configuration is rendered only after a successful bind, since a thrown error leaves
		// the method before this point.
		GridConfigRenderUtils.renderGridConfig(getView(), entryKey);
	}

	/**
	 * 触发分录绑定数据事件（起始行固定为0），并清除选中行
	 * 
	 * @param bctx
	 */
	private void hsasBindPageData(BindingContext bctx) {
		// Listeners always receive an empty row list, an empty data map and start index 0, so any
		// rows must be supplied by the listeners themselves; the selection is cleared after every
		// bind.
		int startIndex = 0;

		List<RowDataEntity> objs = new ArrayList<>();
		Map<String, Object> data = new HashMap<>();
		fireBindEntryGridDataEvent(objs, data, startIndex);
		this.selectRows(-1);
	}

	/**
	 * 取得要初始化的行数量（固定值）
	 * 
	 * @return
	 */
	protected int getRowCount() {
		// A fixed count of 11 rows, regardless of model or page size.
		return 11;
	}

	protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
		// Reads the row range for this grid's entry key directly from the form model.
		IDataModel model =  (IDataModel) this.view.getService(IDataModel.class);
		return model.getEntryEntity(getEntryKey(), startIndex, endIndex);
	}

	public Map<String, Integer> getDataIndex() {
		// Built once and cached, so controls added later are not indexed. Slots 0 to 3 are fixed,
		// then one slot per field edit or operation column in getControls order, then four
		// trailing keys. With two field edits and one operation column, those three take 4, 5 and
		// 6, then l=7, s=8, vi=9 and cprop=10.
		if (this.dataIndex == null) {
			this.dataIndex = new HashMap();
			this.dataIndex.put("rk", 0);
			this.dataIndex.put("seq", 1);
			this.dataIndex.put("id", 2);
			this.dataIndex.put("pid", 3);
			int i = 4;

			// Controls of any other kind get no slot here and no value in getRowBindValue, which
			// keeps both layouts aligned.
			for (Control ctl : this.getControls()) {
				if (ctl instanceof FieldEdit) {
					FieldEdit edit = (FieldEdit) ctl;
					this.dataIndex.put(edit.getKey(), i);
					++i;
				} else if(ctl instanceof OperationColumn) {
					this.dataIndex.put(ctl.getKey(), i);
					++i;
				}
			}

			this.dataIndex.put("l", i);
			this.dataIndex.put("s", i + 1);
			this.dataIndex.put("vi", i + 2);
			this.dataIndex.put("cprop", i + 3);
		}

		return this.dataIndex;
	}

	public List<FieldEdit> getFieldEdits() {
		List<FieldEdit> fieldEdits = new ArrayList();
		// Walks nested containers recursively, so field edits inside layout containers are
		// included in document order.
		hsasAddFieldEditToList(fieldEdits, this.getItems());
		return fieldEdits;
	}

	private void hsasAddFieldEditToList(List<FieldEdit> fieldEdits, List<Control> items) {
		for (Control c : items) {
			if (c instanceof Container) {
				hsasAddFieldEditToList(fieldEdits, ((Container) c).getItems());
			} else if (c instanceof FieldEdit) {
				fieldEdits.add((FieldEdit) c);
			}
		}

	}

	public List<Control> getControls() {
		List<Control> controls = new ArrayList();
		// Like getFieldEdits, but an operation column is kept as one control rather than descended
		// into, and every non-container control is kept, whatever its kind.
		hsasAddControlsToList(controls, this.getItems());
		return controls;
	}

	private void hsasAddControlsToList(List<Control> controls, List<Control> items) {
		for (Control c : items) {
			if (c instanceof Container) {
				if(c instanceof OperationColumn) {
					controls.add(c);
				}else {
					hsasAddControlsToList(controls, ((Container) c).getItems());
				}
			} else if (c instanceof Control) {
				controls.add(c);
			}
		}

	}

	/**
	 * Produces one row in the getDataIndex layout: row index, sequence (row index plus 1), then id
	 * and parent id as text only when the entity type is a tree entry, otherwise two nulls.
	 */
	public List<Object> getRowBindValue(BindingContext bindingContext) {
		List<Object> entryRow = new ArrayList();
		entryRow.add(bindingContext.getRowIndex());
		entryRow.add(bindingContext.getRowIndex() + 1);
		if (bindingContext.getDataEntity() != null && bindingContext.getDataEntity() instanceof DynamicObject) {
			if (bindingContext.getEntityEntityType() != null
					&& bindingContext.getEntityEntityType() instanceof TreeEntryType) {
				DynamicObject obj = (DynamicObject) bindingContext.getDataEntity();
				entryRow.add("" + obj.getPkValue());
				entryRow.add("" + obj.get("pid"));
			} else {
				entryRow.add((Object) null);
				entryRow.add((Object) null);
			}
		} else {
			entryRow.add((Object) null);
			entryRow.add((Object) null);
		}

		for (Control ctl : this.getControls()) {
			Object formatVal = null;
			// A fresh list per control and row, filled with new item objects, so whatever
			// packageDataListeners change applies to this row's operation items only.
			List<OperationColItem> operationColItems = new ArrayList();
			if (ctl instanceof FieldEdit) {
				FieldEdit fldEdit = (FieldEdit) ctl;
				formatVal = fldEdit.getBindingValue(bindingContext);
			} else if (ctl instanceof OperationColumn) {
				for (OperationColItem operationColItem : ((OperationColumn) ctl).getOperationColItems()) {
					OperationColItem newOperationColItem = new OperationColItem(operationColItem);
					operationColItems.add(newOperationColItem);
				}
				formatVal = operationColItems;
			}
			// An event is raised for every control, including kinds that get no slot (their value
			// is null); the cast requires the bound entity to be a DynamicObject or null.
			PackageDataEvent packageDataEvent = new PackageDataEvent(ctl, (DynamicObject) bindingContext.getDataEntity(), formatVal);
			for (Consumer<PackageDataEvent> consumer : packageDataListeners) {
				consumer.accept(packageDataEvent);
			}
			// Only operation columns and field edits append a value, matching the slots counted in
			// getDataIndex.
			if (ctl instanceof OperationColumn) {
				entryRow.add(((OperationColumn) ctl).getBindingOperationColItems(operationColItems));
			} else if (ctl instanceof FieldEdit) {
				entryRow.add(packageDataEvent.getFormatValue());
			}
		}
		// These four empty maps fill the trailing l, s, vi and cprop slots.
		entryRow.add(new HashMap(0));
		entryRow.add(new HashMap(0));
		entryRow.add(new HashMap(0));
		entryRow.add(new HashMap(0));
		return entryRow;
	}

	public void updateColFmt(final String fieldKey) {
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.view.getService(IClientViewProxy.class);
		// Asks the client control to recompute the column format for one field.
		clientViewProxy.invokeControlMethod(this.getKey(), "updateColFmt", new Object[]{fieldKey});
	}

	public void updateCellFmt(final String fieldKey, int rowIndex) {
		this.updateCellFmt(Collections.singletonList(fieldKey), rowIndex);
	}

	public void updateCellFmt(List<String> fieldKeys, int rowIndex) {
		IClientViewProxy clientViewProxy = (IClientViewProxy)this.view.getService(IClientViewProxy.class);
		// The client receives a map from row index to field keys, here with a single row.
		Map<Integer, List<String>> fmt = new HashMap();
		fmt.put(rowIndex, fieldKeys);
		clientViewProxy.updateCellFmt(this.getKey(), fmt);
	}

	/**
	 * 根据分录行数据获取分录格式化信息
	 * 
	 * @return
	 */
	private Map<String, Object> getFmtInfo(DynamicObject[] dataEntitys) {
		// Builds a FmtField for each decimal, date-time and date-range edit, then lets
		// NumberFormatProvider derive column, currency, unit and time-zone formats over the given
		// rows, wrapped as a collection of this entry.
		IDataModel model = this.view.getModel();
		IDataEntityType entryType = ((ICollectionProperty) model.getProperty(this.getEntryKey())).getItemType();
		List<FmtField> fmtFields = new ArrayList<>();

		for (FieldEdit ctl : this.getFieldEdits()) {
			if (ctl instanceof DecimalEdit) {
				// Decimal edits are looked up by control key and carry their linked control
				// property name, which is where their currency or unit comes from.
				IDataEntityProperty prop = (IDataEntityProperty) entryType.getProperties().get(ctl.getKey());
				String propName = ((DecimalEdit) ctl).getControlPropName();
				FmtField fmtField = new FmtField(prop, ctl.getKey(), propName);
				fmtFields.add(fmtField);
			} else if (ctl instanceof DateTimeEdit) {
				// Date-time edits are looked up by field key; plain date edits get no related
				// organization, while the rest cast the property to DateTimeProp to obtain it.
				IDataEntityProperty prop = (IDataEntityProperty) entryType.getProperties().get(ctl.getFieldKey());
				FmtField fmtField = new FmtField(prop, ctl.getKey(),
						ctl instanceof DateEdit ? null : ((DateTimeProp) prop).getRelateOrg());
				fmtFields.add(fmtField);
			} else if (ctl instanceof DateRangeEdit) {
				// A date range is formatted from the property of its start-date field.
				IDataEntityProperty prop = (IDataEntityProperty) entryType.getProperties()
						.get(((DateRangeEdit) ctl).getStartDateFieldKey());
				FmtField fmtField = new FmtField(prop, ctl.getKey(), null);
				fmtFields.add(fmtField);
			}
		}

		DynamicCollectionProperty entryProp = (DynamicCollectionProperty) this.getModel()
				.getProperty(this.getEntryKey());
		// A null row array fails here with a NullPointerException.
		List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(
				entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(), dynamicObjects);
		NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, dynamicObjectCollection,
				this.getModel().getDataEntity());
		Map<String, Object> numFmtInfo = new HashMap<>();
		numFmtInfo.put(COLFMT, numberFormatProvider.getColfmt());
		numFmtInfo.put(CURRENCYFMT, numberFormatProvider.getCurrencyfmt());
		numFmtInfo.put(UNITFMT, numberFormatProvider.getUnitfmt());
		numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
		return numFmtInfo;
	}

	/**
	 * Returns null when fmtinfo is absent, so the caller pushes to the client; otherwise it
	 * returns the named sub-map, creating an empty one on first use.
	 */
	private Map<String, Object> hsasGetFmtInfo(String key) {
		if (fmtinfo == null) {
			return null;
		}
		Map<String, Object> numFmt = (Map) fmtinfo.get(key);
		if (numFmt == null) {
			numFmt = new HashMap<>();
			fmtinfo.put(key, numFmt);
		}
		return numFmt;
	}

	/**
	 * 设置格式化信息，已废弃，请使用setFmtInfo
	 * 
	 * @param prop
	 * @param value
	 */
	@Deprecated
	public void setNumFmtInfo(IDataEntityProperty prop, DynamicObject value) {
		// Delegates unchanged to setFmtInfo.
		setFmtInfo(prop, value);
	}

	/**
	 * Records the key of every format registered through setFmtInfo: "property.number" for this
	 * entry's own properties, the bare property name for all others.
	 */
	private Set<String> fmtinfoSet;

	/**
	 * 设置格式化信息（设置信息到缓存）
	 * 
	 * @param prop
	 * @param value
	 */
	public void setFmtInfo(IDataEntityProperty prop, DynamicObject value) {
		if (fmtinfoSet == null) {
			fmtinfoSet = new HashSet<>();
		}
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.view.getService(IClientViewProxy.class);
		// A property of this entry gets a per-value format keyed by the base data number, so rows
		// with different currencies or units each format correctly; e.g. property "curr" with
		// number "A01" records "curr.A01".
		if (this.getEntryKey().equals(prop.getParent().getName())) {
			// A null base data value for this entry's property is ignored entirely, and nothing is
			// recorded.
			if (value == null) {
				return;
			}
			String number = (String) value.get("number");
			String fmtkey = prop.getName() + "." + number;
			fmtinfoSet.add(fmtkey);

			// Without a local fmtinfo map, the format is queued for the client with
			// preInvokeControlMethod; with one, it is stored under the number instead.
			if (prop instanceof CurrencyProp) {
				Map<String, Object> currencyfmt = hsasGetFmtInfo(CURRENCYFMT);
				if (currencyfmt == null) {
					clientViewProxy.preInvokeControlMethod(this.getKey(), "setCurrencyFmtInfo",
							new Object[] { number, FmtInfoUtils.getCurrencyFmt(value) });
				} else {
					currencyfmt.put(number, FmtInfoUtils.getCurrencyFmt(value));
				}
			} else if (prop instanceof UnitProp) {
				Map<String, Object> unitfmt = hsasGetFmtInfo(UNITFMT);
				if (unitfmt == null) {
					clientViewProxy.preInvokeControlMethod(this.getKey(), "setUnitFmtInfo",
							new Object[] { number, FmtInfoUtils.getUnitFmt(value) });
				} else {
					unitfmt.put(number, FmtInfoUtils.getUnitFmt(value));
				}
			} else if (prop instanceof OrgProp) {
				Map<String, Object> timezone = hsasGetFmtInfo(TIMEZONE);
				if (timezone == null) {
					clientViewProxy.preInvokeControlMethod(this.getKey(), "setOrgTimeZone",
							new Object[] { number, FmtInfoUtils.getTimeZone(value) });
				} else {
					timezone.put(number, FmtInfoUtils.getTimeZone((value)));
				}
			}
		} else {
			// A property outside this entry, such as a header field, formats the whole column, so
			// all three kinds are written under COLFMT keyed by the property name.
			String fmtkey = prop.getName();
			fmtinfoSet.add(fmtkey);
			Map<String, Object> colfmt = hsasGetFmtInfo(COLFMT);
			if (prop instanceof CurrencyProp) {
				if (colfmt == null) {
					clientViewProxy.preInvokeControlMethod(this.getKey(), "setColFmtInfo",
							new Object[] { prop.getName(), FmtInfoUtils.getCurrencyFmt(value) });
				} else {
					colfmt.put(prop.getName(), FmtInfoUtils.getCurrencyFmt(value));
				}
			} else if (prop instanceof UnitProp) {
				if (colfmt == null) {
					clientViewProxy.preInvokeControlMethod(this.getKey(), "setColFmtInfo",
							new Object[] { prop.getName(), FmtInfoUtils.getUnitFmt(value) });
				} else {
					colfmt.put(prop.getName(), FmtInfoUtils.getUnitFmt(value));
				}
			} else if (prop instanceof OrgProp) {
				if (colfmt == null) {
					clientViewProxy.preInvokeControlMethod(this.getKey(), "setColFmtInfo",
							new Object[] { prop.getName(), FmtInfoUtils.getTimeZone(value) });
				} else {
					colfmt.put(prop.getName(), FmtInfoUtils.getTimeZone(value));
				}

			}
		}
	}

	@KSMethod
	public void previous() {
		AbstractGrid.GridState entryState = this.getEntryState();
		// The grid state changes and the page is rebound only when nothing is unsaved; otherwise
		// confirmCallBack completes the move after the user answers.
		int currentPageIndex = entryState.getCurrentPageIndex() - 1;
		if (hsasFetchPageData(currentPageIndex, entryState.getPageRows())) {
			entryState.setCurrentPageIndex(currentPageIndex);
			hsasBindPageData((BindingContext) null);
		}
	}

	@KSMethod
	public void next() {
		AbstractGrid.GridState entryState = this.getEntryState();
		int currentPageIndex = entryState.getCurrentPageIndex() + 1;
		if (hsasFetchPageData(currentPageIndex, entryState.getPageRows())) {
			entryState.setCurrentPageIndex(currentPageIndex);
			hsasBindPageData((BindingContext) null);
		}
	}

	@KSMethod
	public void setPageIndex(int pageIndex) {
		AbstractGrid.GridState entryState = this.getEntryState();
		// Same flow as next and previous, with the target page given directly.
		int currentPageIndex = pageIndex;
		if (hsasFetchPageData(currentPageIndex, entryState.getPageRows())) {
			entryState.setCurrentPageIndex(currentPageIndex);
			hsasBindPageData((BindingContext) null);
		}
	}

	/**
	 * 是否直接翻页，有未保存的更改时弹出确认框并返回false
	 */
	private boolean hsasFetchPageData(int pageIndex, int pageRows) {
		boolean dataChanged;
		String changeDesc;
		//获取当前数据状态
		this.getModel().getDataEntity(true);
		// When the form has a "getDataChanged" control, its click runs before "dataChanged" and
		// "changeDesc" are read from the page cache, so the click handling must store them there;
		// otherwise the model's own change flags are used.
		Button button = (Button) this.getView().getControl("getDataChanged");
		if (button != null) {
			button.click();
			SWCPageCache pageCache = new SWCPageCache(this.getView());
			// A missing "dataChanged" entry in the cache would fail when unboxed to the primitive.
			dataChanged = pageCache.get("dataChanged", Boolean.class);
			changeDesc = pageCache.get("changeDesc", String.class);
		} else {
			dataChanged = getModel().getDataChanged();
			changeDesc = getModel().getChangeDesc();
		}
		if (dataChanged) {
			// The callback id carries the target page, e.g. page 4 gives "cppageindex4".
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_FETCH_PAGE_DATA + pageIndex,
					this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "HSASEntryGrid_0", "bos-form-core", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("继续翻页", "HSASEntryGrid_1", "bos-form-core", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存翻页？\r\n" + "若不保存，将丢失这些更改。",
					"HSASEntryGrid_2", "bos-form-core", new Object[0]);
			getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			// Returning false leaves the page index unchanged until the confirm callback runs.
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void setPageRows(int rows) {
		// The new page size reaches the base class only when there are no unsaved changes;
		// otherwise the confirm callback applies it.
		if (fetchPageRows(rows)) {
			super.setPageRows(rows);
		}
	}

	/**
	 * 是否直接切换每页行数，有未保存的更改时弹出确认框并返回false
	 */
	private boolean fetchPageRows(int pageRows) {
		boolean dataChanged;
		String changeDesc;
		//获取当前数据状态
		this.getModel().getDataEntity(true);
		Button button = (Button) this.getView().getControl("getDataChanged");
		if (button != null) {
			button.click();
			SWCPageCache pageCache = new SWCPageCache(this.getView());
			dataChanged = pageCache.get("dataChanged", Boolean.class);
			changeDesc = pageCache.get("changeDesc", String.class);
		} else {
			dataChanged = getModel().getDataChanged();
			changeDesc = getModel().getChangeDesc();
		}
		if (dataChanged) {
			// The callback id carries the requested size, e.g. 50 rows gives "cppagerows50".
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_FETCH_PAGE_ROWS + pageRows,
					this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "HSASEntryGrid_0", "bos-form-core", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("继续切换", "HSASEntryGrid_3", "bos-form-core", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存继续切换？\r\n" + "若不保存，将丢失这些更改。",
					"HSASEntryGrid_4", "bos-form-core", new Object[0]);
			getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a Yes answer acts; any other result leaves the grid as it was. The two prefixes are
		// not prefixes of each other, so one callback id can never match both branches.
		if (e.getCallBackId().startsWith(CONTINUE_FETCH_PAGE_DATA) && e.getResult() == MessageBoxResult.Yes) {
			int pageIndex = Integer.parseInt(e.getCallBackId().replace(CONTINUE_FETCH_PAGE_DATA, ""));
			AbstractGrid.GridState entryState = this.getEntryState();
			entryState.setCurrentPageIndex(pageIndex);
			// Rebinds without checking for changes again, since the user has already agreed to
			// discard them.
			hsasBindPageData((BindingContext) null);
		} else if (e.getCallBackId().startsWith(CONTINUE_FETCH_PAGE_ROWS) && e.getResult() == MessageBoxResult.Yes) {
			int rows = Integer.parseInt(e.getCallBackId().replace(CONTINUE_FETCH_PAGE_ROWS, ""));
			AbstractGrid.GridState myEntryState = this.getEntryState();
			// A new page size always restarts at page 1. The pager click fires with the new size
			// before it is stored in the state, and the full bindData path then runs with tracing
			// and grid config rendering.
			myEntryState.setCurrentPageIndex(1);
			this.firePagerClick(myEntryState.getCurrentPageIndex(), rows);
			myEntryState.setPageRows(rows);
			bindData((BindingContext) null);
		}
	}

	@KSMethod
	public int[] getSelectRows() {
		AbstractGrid.GridState entryState = this.getEntryState();
		// Returns the selected rows held in the grid state.
		return entryState.getSelectedRows();
	}

	@Override
	public void beginInit() {

	}

	@Override
	public void endInit() {
		for (FieldEdit fieldEdit : getFieldEdits()) {
			fieldEdit.setEntryKey(getEntryKey());
		}
	}

	@Override
	public boolean isInitialized() {
		// Always reports itself as not initialized.
		return false;
	}

	/**
	 * 分录全屏
	 */
	public void fullScreen() {
		this.clientViewProxy.invokeControlMethod(this.getKey(), "gridFullScreen", new Object[0]);
	}

	public void setFloatButtomData(Map<String, String> floatButtomData) {
		this.clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", new Object[] { floatButtomData });
	}

	public void setFloatButtomData(List<Map<String, String>> floatButtomDatas) {
		// Each map in the list is passed as a separate argument to the client method, whereas the
		// single-map overload passes one argument.
		this.clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomDatas.toArray());
	}

	/**
	 * 合计字段值
	 *
	 * @param prop 合计字段
	 * @return 字段值之和
	 */
	public BigDecimal getSum(final String prop) {
		// Rows with a null value are skipped, and a property that is not a DecimalProp yields
		// zero; e.g. rows 1.5, null and 2 sum to 3.5.
		final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.getEntryKey());
		BigDecimal sum = BigDecimal.ZERO;
		final DynamicProperty property = entryEntity.getDynamicObjectType().getProperty(prop);
		if (property instanceof DecimalProp) {
			for (final DynamicObject row : entryEntity) {
				final BigDecimal value = row.getBigDecimal(prop);
				if (value != null) {
					sum = sum.add(value);
				}
			}
		}
		return sum;
	}
	
	public void addDataBindListener(EntryGridBindDataListener listener) {
		bindDataListeners.add(listener);
	}
	
	protected void fireBindEntryGridDataEvent(List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
		// One event instance is shared by all listeners, which are called in the order they were
		// added.
		EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows, data, startIndex);
		for (EntryGridBindDataListener listener : bindDataListeners) {
			listener.entryGridBindData(e);
		}
	}

	/**
	 * 汇总需要合计的金额字段，直接从模型取值，并把结果显示到分录底部
	 */
	public void summary() {
		// Only direct items are examined, not nested ones, and only amount edits whose summary
		// setting is 1. Each gets a formatted footer total, or an empty footer when no total can
		// be formed.
		for (Control control : getItems()) {
			if (control instanceof AmountEdit) {
				if (((AmountEdit) control).getSummary() != 1) {
					continue;
				}
				IDataModel model = control.getModel();
				// 获取对应的币别字段
				String controlPropName = ((AmountEdit) control).getControlPropName();
				Map<String, String> floatButtomDatas = new HashMap<>();
				if (StringUtils.isNotBlank(controlPropName)) {
					// 判断同一个entry中的金额字段是否属于多币别(控件下属性字段上带了币别)
					/*
					 * 示例金额及币别信息获取路径：model->entry的dynamicobject->property 
					 * 如：金额 item.Ak.10001.subentryentity.costamt, 币别 item.costcur
					 */
					if (((EntityType) model.getDataEntityType().getAllEntities().get(this.key)).getProperty(controlPropName) != null) {
							//1、如果是同一个单据体内的其他属性，在当前单据体的model直接可以取到，直接使用model获取金额
							BigDecimal value = hsasGetMultiCurrencyAmountSum(model, this.key, control.getKey(),controlPropName);
							if (value == null) {
								floatButtomDatas.put(control.getKey(), "");
								setFloatButtomData(floatButtomDatas);
								continue;
							} else {
								// Row 0 stands in for every row, because a non-null total means
								// all rows carry the same currency number.
								String currencySymbol = getModel().getEntryRowEntity(this.key, 0).getDynamicObject(controlPropName).getString("sign");
								int minimumFractionDigits = getModel().getEntryRowEntity(this.key, 0).getDynamicObject(controlPropName).getInt("amtprecision");
								floatButtomDatas.put(control.getKey(), getEntryGridCurrencySummaryFormat(currencySymbol, minimumFractionDigits).format(value));
								setFloatButtomData(floatButtomDatas);
								continue;
							}
					} else {
						// For a currency outside this entry, a footer is written only when the
						// grid is split into pages; otherwise this column's footer is left
						// untouched.
						if (isSplitPage()) {
							// 币别字段在单据头上
							if(model.getDataEntityType().getProperty(controlPropName) != null) {
									// The currency is a header field, so one currency applies to
									// all rows.
									BigDecimal value = hsasGetAmountSum(control.getKey(), controlPropName);
									if (value == null) {
										floatButtomDatas.put(control.getKey(), "");
										setFloatButtomData(floatButtomDatas);
										continue;
									}
									String currencySymbol = ((DynamicObject)model.getValue(controlPropName)).getString("sign");
									int minimumFractionDigits = ((DynamicObject)model.getValue(controlPropName)).getInt("amtprecision");
									floatButtomDatas.put(control.getKey(), getEntryGridCurrencySummaryFormat(currencySymbol, minimumFractionDigits).format(value));
									setFloatButtomData(floatButtomDatas);
									continue;
							}else if(model.getDataEntityType().findProperty(controlPropName) != null) {
								// 币别字段在父分录上
								String parentEntryKey = model.getDataEntityType().findProperty(controlPropName).getParent().getName();
									BigDecimal value = hsasGetAmountSum(control.getKey(), controlPropName, parentEntryKey);
									if (value == null) {
										floatButtomDatas.put(control.getKey(), "");
										setFloatButtomData(floatButtomDatas);
										continue;
									}
									//使用父级页面的选中行决定汇总显示币别对应的精度
									int selectRows = ((HSASEntryGrid)getView().getControl(parentEntryKey)).getEntryState().getFocusRow();
									String currencySymbol = getModel().getEntryRowEntity(parentEntryKey,(selectRows==-1)?0:selectRows).getDynamicObject(controlPropName).getString("sign");
									int minimumFractionDigits = getModel().getEntryRowEntity(parentEntryKey,(selectRows==-1)?0:selectRows).getDynamicObject(controlPropName).getInt("amtprecision");
									floatButtomDatas.put(control.getKey(), getEntryGridCurrencySummaryFormat(currencySymbol, minimumFractionDigits).format(value));
									setFloatButtomData(floatButtomDatas);
							}
						}
					}
				} else {
					// An amount edit without a linked currency field shows an empty footer.
					floatButtomDatas.put(control.getKey(), "");
					setFloatButtomData(floatButtomDatas);
					continue;
				}
			} else if(control instanceof QtyEdit){
				// 数量字段暂不支持汇总
			}
		}
	}

	/**
	 * Returns null when there are no rows, the header currency is empty, or any row's amount is
	 * null; otherwise it returns the plain total of the amounts.
	 */
	private BigDecimal hsasGetAmountSum(String amountKey, String currencyKey) {
		BigDecimal valueSum = BigDecimal.ZERO;
		int count = getModel().getEntryRowCount(this.key);
		if (count == 0 || (getModel().getValue(currencyKey) == null)) {
			return null;
		}
		for (int i = 0; i < count; i++) {
			BigDecimal value = (BigDecimal) getModel().getEntryRowEntity(this.key, i).get(amountKey);
			if (value == null) {
				return null;
			}
			valueSum = valueSum.add(value);
		}
		return valueSum;
	}

	/**
	 * Same totalling rule, but the currency is read from the parent entry row focused in the
	 * parent grid (-1 counts as 0), and null is returned when that parent control is not an
	 * HSASEntryGrid.
	 */
	private BigDecimal hsasGetAmountSum(String amountKey, String currencyKey, String parentEntryKey) {
		BigDecimal valueSum = BigDecimal.ZERO;
		int count = getModel().getEntryRowCount(this.key);

		if (!(getView().getControl(parentEntryKey) instanceof HSASEntryGrid)) {
			return null;
		}

		int selectRows = ((HSASEntryGrid) getView().getControl(parentEntryKey)).getEntryState().getFocusRow();
		selectRows = (selectRows == -1) ? 0 : selectRows;
		if (count == 0 || (getModel().getEntryRowEntity(parentEntryKey, selectRows)== null) ||
				(getModel().getEntryRowEntity(parentEntryKey, selectRows).get(currencyKey) == null)) {
			return null;
		}
		for (int i = 0; i < count; i++) {
			BigDecimal value = (BigDecimal) getModel().getEntryRowEntity(this.key, i).get(amountKey);
			if (value == null) {
				return null;
			}
			valueSum = valueSum.add(value);
		}
		return valueSum;
	}

	/**
	 * 获取单据体table汇总标签的格式化器
	 *
	 * @param currencySymbols
	 * @param minimumFractionDigits
	 * @return
	 */
	private Format getEntryGridCurrencySummaryFormat(String currencySymbols, int minimumFractionDigits) {
		// Starts from the default locale's currency format, then fixes the separators and replaces
		// the symbol. With symbol "$" and precision 2, the value -1234567.8 prints as
		// "-$1,234,567.80" and 1234.5 prints as "$1,234.50".
		DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance();
		// 设置数字分隔符
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		// 设置分隔位数
		df.setGroupingSize(3);
		// 设置保留最小位数（左对其小数位）
		df.setMinimumFractionDigits(minimumFractionDigits);
		df.setDecimalFormatSymbols(symbols);
		// 设置符号，处理负数，如-US$1,234,567.88
		df.setPositivePrefix(currencySymbols);
		df.setPositiveSuffix("");
		df.setNegativePrefix("-" + currencySymbols);
		df.setNegativeSuffix("");
		return df;
	}
	/**
	 * Returns null when there are no rows, when any row lacks an amount, currency or currency
	 * number, or as soon as a second distinct currency number appears. Rows A, A give their total,
	 * while A, B return null at the second row.
	 */
	private BigDecimal hsasGetMultiCurrencyAmountSum(IDataModel model, String entityKey, String amountKey, String currencyKey) {
		BigDecimal valueSum = BigDecimal.ZERO;
		int count = model.getEntryRowCount(entityKey);
		if (count == 0) {
			return null;
		}
		// Used as a set of the currency numbers seen so far.
		Map<String, String> currency = Maps.newHashMapWithExpectedSize(16);
		for (int i = 0; i < count; i++) {
			BigDecimal value = (BigDecimal)model.getEntryRowEntity(entityKey, i).get(amountKey);
			if(value == null || model.getEntryRowEntity(entityKey, i).get(currencyKey) == null ||
					((DynamicObject)model.getEntryRowEntity(entityKey, i).get(currencyKey)).get("number")==null) {
				return null;
			}
			// 获取同一分录中币别字段
			//样例：item.cur
			String number = ((DynamicObject)model.getEntryRowEntity(entityKey, i).get(currencyKey)).get("number").toString();
			//多币别，无法汇总，直接当做不支持处理
			currency.put(number, number);
			valueSum = valueSum.add(value);
			if(currency.size()>1) {
				return null;
			}
		}
		return valueSum;
	}

	public void entryRowClick(Integer row) {

		AbstractGrid.GridState state = getEntryState();
		int[] selectRows = state.getSelectedRows();

		Map<String, Object> selectedDataInfo = new HashMap<>();
		// Only the number of selected rows is sent to the client.
		selectedDataInfo.put("selectedRowsCount", selectRows.length);

		this.clientViewProxy.invokeControlMethod(this.getKey(), "setSelectedDataInfo", new Object[] { selectedDataInfo });
	}
	
	public void attachmentClick(Map<String,Object> params){
		// Params carry the control key under "c" and the row index under "r"; the cast requires
		// "r" to arrive as an Integer.
		String key = params.get("c").toString();
		int row = (int) params.get("r");
		AttachmentEdit attachmentEdit = (AttachmentEdit)getView().getControl(key);
		getModel().getEntryEntity(this.key);
		attachmentEdit.openEntryUploadView(row);
	}
}
