/*
 * Drives the salary file edit form, covering toolbar visibility by file status, the department and
 * escrow-staff fields, and a confirmation step before "saveafteraudit". On binding, buttons are
 * shown or hidden by status and the department is filled from the person's latest matching
 * position. Before "saveafteraudit", the file's current dates are compared with the stored record;
 * if the status would change, the save is cancelled and a confirm box shown, and a Yes re-runs the
 * save with an "afterconfirm" option that skips the prompt. Field changes between pay subject,
 * payroll group, administrative org and the escrow-staff checkbox are coordinated through the page
 * cache and a silent value setter.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 薪资档案编辑插件
 */
public class SalaryFileEdit extends SWCDataBaseEdit
{

    private static final String KEY_PAYSUBJECT = "paysubject";
    private static final String KEY_PAYROLLGROUP = "payrollgroup";
    /**
     * Holds the same text as KEY_PAYROLLGROUP and is read as the page-cache key that tells
     * changePaySubject the pay subject was filled from a payroll group.
     */
    private static final String KEY_PAYROLLGROUP_RELATION = "payrollgroup";
    private static final String ADVYOOLBAR = "advtoolbar";
    /**
     * Operation option variable set only on the re-invoked save, so the second pass through
     * showStatusChangeConfirm does not prompt again.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Callback id shared by showStatusChangeConfirm and confirmCallBack to recognise the
     * status-change confirm box.
     */
    private static final String CALL_BACK_ACTION = "statuschange";

    @Override
    public void beforeBindData( EventObject e ) {
        super.beforeBindData( e );
        // 控制按钮状态
        opButtonControl();
        // 根据人员岗位信息初始化部门
        String id = (String) this.getView( ).getFormShowParameter( ).getCustomParams( ).get( "salaryfileid" );
        // The department is derived only when a non-empty "salaryfileid" custom parameter came
        // with the form.
        if ( !SWCStringUtils.isEmpty( id ) ) {
            setAdminOrgNew( this.getModel( ).getDataEntity( ).getString( "emptype" ) );
        }
        // 未勾选isescrowstaff时不可编辑
        if ( !this.getModel( ).getDataEntity( ).getBoolean( "isescrowstaff" ) ) {
            this.getView( ).setEnable( Boolean.FALSE, "isescrowstaff" );
        }

    }

    /**
     * Fills "department" with the admin org name of the person's position whose posstartdate is
     * the latest, taking the person from the "personid" custom parameter.
     */
    private void setAdminOrgNew( String empType ) {
        // 当前人员主岗
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper( "hsas_empposinfo" );
        String personId = (String) this.getView( ).getFormShowParameter( ).getCustomParam( "personid" );
        QFilter qIdFilter = new QFilter( "person", "=", personId );
        int esCrowStaff = 0;
        // An emptype of "A" looks for positions with isprimary = 1; any other value, null
        // included, looks for isprimary = 0.
        if ( "A".equals( empType ) ) {
            esCrowStaff = 1;
        }
        QFilter qPrimaryFilter = new QFilter( "isprimary", "=", esCrowStaff );
        DynamicObject[] empDyobjs
            = serviceHelper.query( "adminorg.name,posstartdate", new QFilter[] { qIdFilter, qPrimaryFilter } );
        // Sorting is descending by posstartdate, so rows dated 2021 and 2023 come out as 2023
        // first, and index 0 below is the newest.
        empDyobjs = Arrays.stream( empDyobjs ).sorted( Comparator.comparing( ( DynamicObject scheme ) -> scheme.getDate( "posstartdate" ) )
            .reversed( ) ).toArray( DynamicObject[ ]::new );
        // 取任职开始日期最近的岗位组织
        if ( empDyobjs != null && empDyobjs.length > 0 ) {
            this.getModel( ).setValue( "department", empDyobjs[0].getString( "adminorg.name" ) );
        }
    }

    /**
     * Only statuses "C" and "E" change the toolbar, and any other status leaves the default
     * buttons. "C" keeps modify-after-audit and history visible, while "E" hides every edit button
     * and leaves only history.
     */
    private void opButtonControl(){
        String status = this.getModel( ).getDataEntity( ).getString( "status" );
        if(SWCStringUtils.equals( status,"C"  )){
            this.getView( ).setVisible( Boolean.FALSE, "advbar_modify", "advbar_save", "advbar_saveafteraudit", "advbar_cancel",
                "advbar_cancelafteraudit");
            this.getView( ).setVisible( Boolean.TRUE, "advbar_modifyafteraudit", "advbar_viewhis" );
        }
        if(SWCStringUtils.equals( status,"E"  )){
            this.getView( ).setVisible( Boolean.FALSE, "advbar_modifyafteraudit", "advbar_modify", "advbar_save",
                "advbar_saveafteraudit", "advbar_cancel", "advbar_cancelafteraudit" );
            this.getView( ).setVisible( Boolean.TRUE,"advbar_viewhis" );
        }

    }

    @Override
    public void registerListener( EventObject e ) {
        super.registerListener( e );
        addClickListeners( KEY_PAYSUBJECT, KEY_PAYROLLGROUP, ADVYOOLBAR );
    }

    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args ) {
        super.beforeDoOperation( args );
        // The operate key is read from the source cast to FormOperate, so only "saveafteraudit"
        // reaches the status check.
        FormOperate formOperate = (FormOperate) args.getSource( );
        // 保存并提交操作，如果有档案状态变化给出提示 校验是否已经弹出提示框
        if ( SWCStringUtils.equals( "saveafteraudit", formOperate.getOperateKey( ) ) ) {
            String statusChangeMsg = getShowStatusChangeConfirmMsg( );
            if ( !SWCStringUtils.isEmpty( statusChangeMsg ) ) {
                // The confirm is tried only when a status message was produced, and it cancels
                // this save unless the afterconfirm option is already set.
                showStatusChangeConfirm( args, statusChangeMsg, formOperate );
            }
            // 缓存数据库中当前的发薪状态
            SWCPageCache pageCache = new SWCPageCache( this.getView( ) );
            // Reads the stored record by the model's primary key, so the cached "oldPayStatus" is
            // the value before this save writes anything; it is cached even when the save was just
            // cancelled for confirmation.
            Long id = (Long) this.getModel( ).getDataEntity( ).getPkValue( );
            DynamicObject data = new SWCDataServiceHelper( "hsas_salaryfile" ).queryOne( id );
            if ( data != null ) {
                pageCache.put( "oldPayStatus", data.get( "paystatus" ) );
            }
        }
    }

    /**
     * Reads the "afterconfirm" variable with "" as default. An empty value means this is the first
     * attempt, so the operation is cancelled and an OK/Cancel box is opened with this plugin as
     * callback.
     */
    private void showStatusChangeConfirm( BeforeDoOperationEventArgs args, String statusChangeMsg,
        FormOperate formOperate ) {
        String confirmTag = formOperate.getOption( ).getVariableValue( OPPARAM_AFTERCONFIRM, "" );
        if ( SWCStringUtils.isEmpty( confirmTag ) ) {
            args.setCancel( true );
            this.getView( ).showConfirm( statusChangeMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener( CALL_BACK_ACTION, this ) );
        }
    }

    /**
     * Compares the form's values with the stored row to predict a status change. It returns "" for
     * no prompt, the expiry message when a status "C" file gets a past bsled, or the effective
     * message when a status "D" file gets no past bsled.
     */
    private String getShowStatusChangeConfirmMsg() {
        DynamicObject salaryFileDyobj = this.getModel( ).getDataEntity( );
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper( "hsas_salaryfile" );
        DynamicObject dbSalaryFileDyobj = serviceHelper.queryOne( salaryFileDyobj.get( "id" ) );
        String msg = "";
        // bsed 未早于数据库中的值时才提示状态变化
        Date currModifyBred = salaryFileDyobj.getDate( "bsed" );
        // No prompt when either bsed is missing or the edited bsed is earlier than the stored one.
        // For example, stored 2024-03-01 and edited 2024-02-01 returns "".
        if ( currModifyBred == null || dbSalaryFileDyobj.getDate( "bsed" ) == null
            || currModifyBred.before( dbSalaryFileDyobj.getDate( "bsed" ) ) ) {
            return msg;
        }
        // 失效日期小于当前日期
        Date bsled = salaryFileDyobj.getDate( "bsled" );
        // A bsled before the current moment counts as expired. A null bsled, or one in the future,
        // takes the "becomes effective" branch.
        if ( null != bsled && bsled.before( new Date( ) ) ) {
            if ( SWCStringUtils.equals( dbSalaryFileDyobj.getString( "status" ), "C" ) ) {
                msg = ResManager.loadKDString( "档案状态将更新为已失效，是否继续？", "SalaryFileEdit_0",
                    "swc-hsas-formplugin" );
            }
        } else {
            // 档案生效
            if ( SWCStringUtils.equals( dbSalaryFileDyobj.getString( "status" ), "D" ) ) {
                msg = ResManager.loadKDString( "档案状态将更新为已生效，是否继续？", "SalaryFileEdit_2",
                    "swc-hsas-formplugin" );
            }
        }
        return msg;
    }

    @Override
    public void confirmCallBack( MessageBoxClosedEvent messageBoxClosedEvent ) {
        super.confirmCallBack( messageBoxClosedEvent );
        // Other callback ids are left to the superclass, and only a Yes result on the
        // status-change box re-runs the save.
        if ( CALL_BACK_ACTION.equals( messageBoxClosedEvent.getCallBackId( ) ) ) {
            if ( messageBoxClosedEvent.getResult( ) == MessageBoxResult.Yes ) {
                OperateOption operateOption = OperateOption.create( );
                // Setting "afterconfirm" to "true" makes the re-invoked saveafteraudit skip the
                // prompt in showStatusChangeConfirm, so a Yes leads to exactly one retry.
                operateOption.setVariableValue( OPPARAM_AFTERCONFIRM, "true" );
                this.getView( ).invokeOperation( "saveafteraudit", operateOption );
            }
        }
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs afterDoOperationEventArgs ) {
        super.afterDoOperation( afterDoOperationEventArgs );
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult( );
        switch ( afterDoOperationEventArgs.getOperateKey( ) ) {
            case "save":
            case "saveafteraudit":
            case "formsave":
                // 刷新右侧预览面板
                updatePreview( );
                // The preview is refreshed for all three save keys even on failure. Refreshing the
                // right page, locking isescrowstaff, switching to VIEW and reloading happen only
                // when the result is non-null and successful.
                if ( null != operationResult && operationResult.isSuccess( ) ) {
                    SalaryFileUtils.refreshSalaryFileRightPage( this.getView( ).getParentView( ), this.getView( ),
                        afterDoOperationEventArgs.getOperateKey( ) );
                    this.getView( ).setEnable( Boolean.FALSE, "isescrowstaff" );
                    this.getView( ).setStatus( OperationStatus.VIEW );
                    // 刷新界面
                    this.getView( ).invokeOperation( "refresh" );
                }
                break;
            case "modifyafteraudit":
                // 变更后按isescrowstaff当前值控制其是否可编辑
                isEscrowStaffEnable( );
                break;
            default:
                break;
        }
    }

    /**
     * Enables the checkbox exactly when its current value is true, so after modify-after-audit an
     * unticked box stays locked.
     */
    private void isEscrowStaffEnable() {
        this.getView( ).setEnable( (Boolean) this.getModel( ).getValue( "isescrowstaff" ),
            new String[]{ "isescrowstaff" } );
    }

    private void updatePreview() {
        SalaryFileUtils.refreshSalaryFilePreview( this.getView( ).getParentView( ), this.getView( ) );
    }

    /**
     * Routes field changes. A payroll group change pushes its pay subject, which in turn comes
     * back through the pay-subject case; escrow-staff and admin-org changes keep those two fields
     * consistent.
     */
    @Override
    public void propertyChanged( PropertyChangedArgs e ) {
        String fieldKey = e.getProperty( ).getName( );
        switch ( fieldKey ) {
            case KEY_PAYSUBJECT:
                changePaySubject( e );
                break;
            case KEY_PAYROLLGROUP:
                DynamicObject groupObj = (DynamicObject) this.getModel( ).getValue( KEY_PAYROLLGROUP );
                if ( null != groupObj ) {
                    // The marker is written before setting the pay subject, because that setValue
                    // fires changePaySubject at once, which must see the marker and keep the
                    // payroll group.
                    this.getPageCache( ).put( "payrollgroup", "payrollgroup" );
                    this.getModel( ).setValue( KEY_PAYSUBJECT, groupObj.get( "paysubject.id" ) );
                }
                break;
            case "isescrowstaff":
                clickIsEscrowStaff( );
                break;
            case "adminorg":
                changeAdminOrg( e );
                break;
            default:
                break;
        }

    }

    /**
     * Clears the payroll group when the user changes an already filled pay subject directly. A
     * first fill (old value null) or a change carried over from a group keeps it.
     */
    private void changePaySubject( PropertyChangedArgs e ) {
        Object oldPaySubject = e.getChangeSet( )[0].getOldValue( );
        // 发薪主体不是由付薪组带出而变更时，清空付薪组
        String isRelation = this.getPageCache( ).get( KEY_PAYROLLGROUP_RELATION );
        if ( null != oldPaySubject && SWCStringUtils.isEmpty( isRelation ) ) {
            this.getModel( ).setValue( KEY_PAYROLLGROUP, null );
        }
        // The marker is cleared after every pay-subject change, so only the change that follows a
        // group selection is treated as carried over.
        this.getPageCache( ).put( "payrollgroup", null );
    }

    /**
     * Keeps isescrowstaff tied to the admin org. With the box ticked, choosing the org whose id
     * equals empposinfo.adminorg.id unticks and locks it. With it unticked, moving from one
     * non-null org to a different object ticks and unlocks it.
     */
    private void changeAdminOrg( PropertyChangedArgs e ) {
        Object newValue = e.getChangeSet( )[0].getNewValue( );
        Object oldValue = e.getChangeSet( )[0].getOldValue( );
        // 已勾选时，行政组织改回任职组织则取消勾选并置为不可用
        if ( this.getModel( ).getDataEntity( ).getBoolean( "isescrowstaff" ) ) {
            DynamicObject emp = (DynamicObject) newValue;
            if ( null != emp && emp.getLong( "id" ) == this.getModel( ).getDataEntity( )
                .getLong( "empposinfo.adminorg.id" ) ) {
                // Set silently so that propertyChanged does not run clickIsEscrowStaff and reset
                // the admin org again.
                setValueWithoutPropertyChanged( "isescrowstaff", Boolean.FALSE );

                this.getView( ).setEnable( Boolean.FALSE, new String[]{ "isescrowstaff" } );
            }
        } else {
            // 未勾选时，行政组织变更则置为可用并勾选
            if ( null != oldValue && ( null != newValue && oldValue != newValue ) ) {
                this.getView( ).setEnable( Boolean.TRUE, new String[]{ "isescrowstaff" } );
                setValueWithoutPropertyChanged( "isescrowstaff", Boolean.TRUE );
            }
        }
    }

    /**
     * Any user change to the checkbox, ticking or unticking, puts the admin org back to the
     * position's org id and locks the checkbox again.
     */
    private void clickIsEscrowStaff() {
        setValueWithoutPropertyChanged( "adminorg", this.getModel( ).getDataEntity( ).getLong( "empposinfo.adminorg.id" ) );
        // 设置注册的属性值不可用状态
        this.getView( ).setEnable( Boolean.FALSE, new String[]{ "isescrowstaff" } );
    }

    /**
     * 使用setValue，会触发PropertyChangedArgs，故使用如下方法透明设置值
     */
    private void setValueWithoutPropertyChanged( String fieldKey, Object value ) {
        // beginInit and endInit wrap the setValue so no PropertyChangedArgs reaches
        // propertyChanged. The explicit updateView is what sends the new value to the client.
        this.getModel( ).beginInit( );
        this.getModel( ).setValue( fieldKey, value );
        this.getModel( ).endInit( );
        this.getView( ).updateView( fieldKey );
    }

}
