/*
 * Tree-list plugin for choosing employment records when adding people to salary files; an
 * admin-org tree filters the list. setFilter always limits rows to the requested employment type
 * (primary when custom parameter "emptype" is "A", otherwise part-time), status "C" and enable
 * "1". A node click becomes an admin-org filter, widened to sub-orgs by "chkincludechild" and cut
 * to each person's latest record by SQL when "isshowallemp" is off. A true "treefiltertag"
 * parameter ignores the node and filters by the passed "personid". Toggling either checkbox
 * refreshes the list behind a loading mask, and a filter-bar search turns both on and locks them.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeList;

/**
 * 薪酬档案选人树形界面
 *
 */
public class SalaryFileAddPersonTreeList extends SWCAdminOrgTreeList {

    private static final String IS_SHOW_ALL_EMP = "isshowallemp";

    private static final String LONG_NUMBER = "longnumber";

    /**
     * 主任职
     */
    private static final int MAIN_TYPE_CODE = 1;

    /**
     * 兼职
     */
    private static final int PART_TIME_TYPE_CODE = 0;

    private static final Log  LOG = LogFactory.getLog(SalaryFileAddPersonTreeList.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the two checkbox changes reload the list; other fields are ignored.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case IS_SHOW_ALL_EMP:
            case "chkincludechild":
                setMaskLoadDate();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 过滤主任职或兼职
        e.addCustomQFilter(getEmpTypeFilter());
        // 仅筛选已生效的、启用薪酬档案的人员
        e.addCustomQFilter(new QFilter("status", "=", "C"));
        e.addCustomQFilter(new QFilter("enable", "=", "1"));
    }

    /**
     * 过滤框点击搜索
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 1、过滤搜索后设置为包含下级整体检索
        this.setValueWithoutPropertyChanged("chkincludechild", true);
        // Set through setValueWithoutPropertyChanged, so this does not fire propertyChanged and
        // does not start an extra refresh.
        this.getView().setEnable(false, "chkincludechild");
        // 2、过滤搜索后设置为显示所有任职经历
        this.setValueWithoutPropertyChanged(IS_SHOW_ALL_EMP, true);
        this.getView().setEnable(false, IS_SHOW_ALL_EMP);
    }

    private void setMaskLoadDate() {
        // The mask spans the "refresh" operation, which reloads the list with the current checkbox
        // values.
        this.getView().showLoading(new LocaleString(
            ResManager.loadKDString("正在加载...", "SalaryFileAddPersonTreeList_0", "swc-hsas-formplugin", new Object[0])));
        this.getView().invokeOperation("refresh");
        this.getView().hideLoading();
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        Boolean treeFilterTag = (Boolean)this.getView().getFormShowParameter().getCustomParam("treefiltertag");
        // A null tag counts as false; a true tag ignores the clicked node and filters by person.
        if (null != treeFilterTag && treeFilterTag) {
            return getPersonFilter();
        }

        // The node id must parse as a long further down.
        String nodeId = e.getNodeId().toString();
        List<Long> adminOrgIdList = getAdminOrgIdList(nodeId);
        // With "isshowallemp" off, each person in the chosen orgs contributes only their latest
        // record; with it on, every record in those orgs matches.
        if (!this.getModel().getDataEntity().getBoolean(IS_SHOW_ALL_EMP)) {
            // 不显示所有任职经历时，每人只取最新的一条任职经历
            return showOneEmp(adminOrgIdList);
        }
        return new QFilter("adminorg", "in", adminOrgIdList);
    }

    private QFilter showOneEmp(List<Long> adminOrgIdList) {
        int isPrimary = 0;// 兼职
        // Uses the same "emptype" test as getEmpTypeFilter so the SQL selects the same employment
        // type that setFilter applies.
        if (SWCStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam("emptype"), "A")) {
            isPrimary = 1;// 主任职
        }
        List<Long> empIds = queryPkIds(adminOrgIdList, isPrimary);
        return new QFilter("id", "in", empIds);
    }

    private List<Long> getAdminOrgIdList(String nodeId) {
        QFilter focusNodeFilter = new QFilter("adminorg.id", "=", Long.valueOf(nodeId));
        List<Long> adminOrgIds = new ArrayList<>();
        // With "chkincludechild" off the list holds only the clicked node's id.
        if (this.getModel().getDataEntity().getBoolean("chkincludechild")) {
            // 包含下级
            DynamicObject focusNodeDy =
                HRBaseDaoFactory.getInstance(getEntityName()).queryOne(LONG_NUMBER, focusNodeFilter);
            // 获取当前节点的长编码
            String focusNodeLongNumber = focusNodeDy.getString(LONG_NUMBER);
            // 获取当前节点组织与所有下级组织
            QFilter filter = new QFilter(LONG_NUMBER, "like", focusNodeLongNumber + "!%");
            // The "like" matches every org whose long number starts with the node's long number
            // followed by "!", and the OR adds the node itself. For node "01" this matches "01!02"
            // and "01!02!05" but not "012".
            filter.or(focusNodeFilter);
            QFilter[] filters = new QFilter[] {filter};
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName())
                .queryColl("adminorg.id adminorg", filters, null);
            adminOrgIds = Lists.newArrayListWithExpectedSize(dyColl.size());
            for (DynamicObject dyObj : dyColl) {
                adminOrgIds.add(dyObj.getLong("adminorg"));
            }
        } else {
            // 不包含下级
            adminOrgIds.add(Long.valueOf(nodeId));
        }
        return adminOrgIds;
    }

    /**
     * 根据人员ID获取过滤条件
     *
     * @return
     */
    private QFilter getPersonFilter() {
        // 包含下级
        this.getModel().setValue("chkincludechild", true);
        this.getView().setEnable(false, "chkincludechild");
        // 显示所有任职经历
        this.getModel().setValue(IS_SHOW_ALL_EMP, true);
        this.getView().setEnable(false, IS_SHOW_ALL_EMP);
        // The person id is taken as passed in the show parameters.
        return new QFilter("person.id", "=", this.getView().getFormShowParameter().getCustomParam("personid"));
    }

    private QFilter getEmpTypeFilter() {
        QFilter mainEmpFilter;
        if (SWCStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam("emptype"), "A")) {
            mainEmpFilter = new QFilter("isprimary", "=", MAIN_TYPE_CODE);
        } else {
            mainEmpFilter = new QFilter("isprimary", "=", PART_TIME_TYPE_CODE);
        }
        return mainEmpFilter;
    }

    private List<Long> queryPkIds(List<Long> ids, int isPrimary) {
        // Turns List.toString output such as "[101, 102]" into "(101, 102)" for the two IN clauses
        // below.
        String idsListString = ids.toString().replace('[', '(').replace(']', ')');
        // The inner query finds each person's latest FPOSSTARTDATE within the orgs and employment
        // type. The outer join returns the record ids matching that person and date, so two
        // records sharing the latest date both come back.
        String sql =
            "SELECT A.FID FROM T_HSAS_EMPPOSINFO A INNER JOIN (SELECT T.FPERSONID FPERSONID,max(T.FPOSSTARTDATE) FPOSSTARTDATE "
                + " FROM T_HSAS_EMPPOSINFO T "
                + " WHERE T.FADMINORGID IN " + idsListString + " AND T.FISPRIMARY=? GROUP BY T.FPERSONID) B "
                + "ON A.FPERSONID=B.FPERSONID AND A.FPOSSTARTDATE=B.FPOSSTARTDATE WHERE A.FADMINORGID IN "
                + idsListString
                + " AND A.FISPRIMARY=?;";
        // Both placeholders are bound to isPrimary, in order: first the inner query, then the
        // outer one.
        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql, new Object[] {isPrimary, isPrimary},
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws Exception {
                    List<Long> result = new ArrayList<>();
                    while (rs.next()) {
                        try {
                            // A NULL FID is skipped, since getLong would return 0 for it. An
                            // SQLException on a row is logged and only that row is lost.
                            if (null != rs.getObject("FID")) {
                                result.add(rs.getLong("FID"));
                            }
                        } catch (SQLException e) {
                            LOG.error(e);
                        }
                    }
                    return result;
                }
            });
    }

    private void setValueWithoutPropertyChanged(String propertyName, Object value) {
        // beginInit/endInit keep the change from firing propertyChanged, which would otherwise
        // trigger a refresh; updateView then repaints the control.
        this.getModel().beginInit();
        this.getModel().setValue(propertyName, value);
        this.getModel().endInit();
        this.getView().updateView(propertyName);
    }

}
