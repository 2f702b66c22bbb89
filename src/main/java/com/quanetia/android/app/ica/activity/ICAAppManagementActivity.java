/*
 * Shows the app and face-algorithm versions and offers two actions, each confirmed first:
 * restoring stored preferences to defaults, and wiping events, persons and operators. onCreate
 * binds the views, fills the version labels and binds to ICACoreService through the application
 * context. The ServiceConnection keeps the service in backgroundService, which deleteAll reads for
 * its auto-backup check and onDestroy uses to close biometric devices. Each action runs only after
 * the positive button of an ICAAlertDialog and first checks the stored operator type. The wipe
 * runs on an RxJava io thread and reports on the main thread; its subscription is kept so
 * onDestroy can stop delivery.
 */
package com.quanetia.android.app.ica.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Operator;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.app.ica.db.dao.PersonDao;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ICAAppManagementActivity extends ZKActivity{

    @BindView(R.id.app_version)
    TextView tvAppVer;
    @BindView(R.id.algorithm_version)
    TextView tvAlgorithmVer;

    /**
     * Null until onServiceConnected runs, and again after a disconnect or onDestroy; both places
     * that use it check for null first.
     */
    private ICACoreService backgroundService = null;
    /**
     * Subscriptions of started wipes: each confirmed deleteAll adds one, and onDestroy
     * unsubscribes those still active and empties the list.
     */
    private List<Subscription> mSubscription = new ArrayList<>();
    /**
     * Views must be bound before setValue writes to them. bindService is asynchronous, so
     * backgroundService can still be null when the user first taps an action.
     */
    @Override
    public void onCreate(Bundle savedInsanceState){
        super.onCreate(savedInsanceState);
        setContentView(R.layout.ica_activity_app_management);
        ButterKnife.bind(this);
        setValue();
        connectService();
    }

    /**
     * Both buttons only open a confirmation dialog. The negative button has an empty listener, so
     * cancelling just closes it, and the work runs only from the positive button.
     */
    @OnClick({R.id.reset_factory_defaults, R.id.delete_all_data})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.reset_factory_defaults:
                ICAAlertDialog.Builder dlg = new ICAAlertDialog.Builder(this);
                dlg.setTitle(R.string.ica_confirm_reset_factory_defaults_title);
                dlg.setMessage(R.string.ica_confirm_reset_factory_defaults_message);
                dlg.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetFactoryDefaults(ICAAppManagementActivity.this);
                    }
                });
                dlg.setNegativeButton(R.string.str_cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlg.create().show();
                break;
            case R.id.delete_all_data:
                ICAAlertDialog.Builder delete = new ICAAlertDialog.Builder(this);
                delete.setTitle(R.string.operation_delete);
                delete.setMessage(R.string.ica_confirm_delete_all_data_message);
                delete.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAll();
                    }
                });
                delete.setNegativeButton(R.string.str_cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                delete.create().show();
                break;
        }
    }

    /**
     * Unsubscribing stops a pending wipe result from reaching onNext once this screen is gone,
     * where it would show a toast and start another activity.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mSubscription != null && !mSubscription.isEmpty()){
            for (Subscription subscription : mSubscription) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
            mSubscription.clear();
        }
        // This closes the service's biometric devices only if the service had connected, and
        // unbinds.
        disconnectService();
    }

    /**
     * Takes the service from its binder, which is cast to ICACoreService.IServiceBinder, and
     * clears it when Android reports the connection lost.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            backgroundService = ((ICACoreService.IServiceBinder)service).getIService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Without an application context
     * nothing is bound and backgroundService stays null.
     */
    private void connectService(){
        Context context = ICAApplication.getContext();
        if(context != null){
            Intent intent = new Intent();
            intent.setClass(context, ICACoreService.class);
            context.bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clearing backgroundService before unbinding stops later code in this activity from calling
     * the closed service.
     */
    private void disconnectService(){
        if(backgroundService != null){
            backgroundService.closeBiometricDevices();
            backgroundService = null;
        }
        // connectService bound only when the application context was there.
        Context context = ICAApplication.getContext();
        if(context != null){
            context.unbindService(serviceConnection);
        }
    }

    /**
     * 设置显示
     */
    private void setValue(){
        // The app version is a fixed literal, while the algorithm version is read from the
        // LiveFaceEngine singleton each time the screen is created.
        tvAppVer.setText("0.0.6.alpha5");
        tvAlgorithmVer.setText(LiveFaceEngine.getInstance().version());
    }

    /**
     * 恢复默认设置
     */
    private void resetFactoryDefaults(Context context){
        // Any stored operator type other than 2 is refused with a toast. The context parameter is
        // not used; both toasts use this activity.
        if(ICASharedPreferenceUtil.getOperatorType() != 2){
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        ICASharedPreferenceUtil.recovery();
        Toast.makeText(this, R.string.ica_reset_factory_defaults_success, Toast.LENGTH_LONG).show();
    }

    /**
     * 清除当前数据
     */
    private void deleteAll(){
        // Same gate as resetFactoryDefaults: only operator type 2 goes on.
        if(ICASharedPreferenceUtil.getOperatorType() != 2){
            Toast.makeText(this, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        // The wipe is refused while isAutoBackupEvents returns true. If the service has not
        // connected yet, this check is skipped and the wipe goes ahead.
        if(backgroundService != null && backgroundService.isAutoBackupEvents()){
            Toast.makeText(this, R.string.str_db_auto_backup_trigger, Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog opened here is closed only in onNext or onError, so every way out of
        // the observable has to end in one of them.
        ZKCustomDialogUtils.show(this, 0);
        // The database work runs on Schedulers.io, and the result is observed on the main thread,
        // where the toasts, the dialog and startActivity are used.
        Subscription aSubscription  = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean b = true;
                try {
                    // Order: events, persons and operators are deleted, a default operator with
                    // role 0 is created, then backup files are removed. A SQLException is printed
                    // and skips the remaining steps, and the deletion reports failure, as do events
                    // left behind and a default operator not created.
                    EventsDao  eventsDao = new EventsDao(ICAAppManagementActivity.this);
                    // A false return from deleteAll still counts as success when the table is
                    // empty afterwards. For example, false with count 0 gives b true, and false
                    // with count 3 gives b false.
                    b = eventsDao.deleteAll() || eventsDao.count() == 0;
                    PersonDao personDao = new PersonDao(ICAAppManagementActivity.this);
                    // The results of these two deletions are not kept, so they never change b.
                    personDao.deleteAll();
                    OperatorDao operatorDao = new OperatorDao(ICAAppManagementActivity.this);
                    operatorDao.deleteAll();
                    // Recreate the default operator account
                    Operator op = new Operator();
                    op.setName(ICAApplication.getContext().getString(R.string.ica_operator_user));
                    op.setPasswd("quanetia");
                    op.setRole(0);
                    // With &=, a failure in either the event deletion or this creation makes the
                    // result false: b true and create false gives false.
                    b &= operatorDao.create(op);
                    ICAFileIOUtils.deleteAllBackupFiles();
                } catch (SQLException e) {
                    e.printStackTrace();
                    b = false;
                }
                // One value is emitted and then completion, both for success and after a
                // SQLException.
                subscriber.onNext(b);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Reached when an unchecked exception escapes the work. Only the dialog is
                    // closed; no message is shown and the screen stays open.
                    @Override
                    public void onError(Throwable e) {
                        ZKCustomDialogUtils.cancel();
                    }

                    @Override
                    public void onNext(Boolean b) {
                        ZKCustomDialogUtils.cancel();
                        if(b){
                            Toast.makeText(ICAAppManagementActivity.this, R.string.str_clear_current_data_success, Toast.LENGTH_SHORT).show();
                            // On success the user returns to ICAMainActivity with relogon set to
                            // true. CLEAR_TOP with SINGLE_TOP removes the activities above an
                            // existing ICAMainActivity and hands it this intent instead of
                            // creating a new one, and then this screen finishes.
                            Intent intent = new Intent(ICAAppManagementActivity.this, ICAMainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("relogon", true);
                            startActivity(intent);
                            ICAAppManagementActivity.this.finish();
                        }else{
                            // On failure the screen stays open, so the user can try again.
                            Toast.makeText(ICAAppManagementActivity.this, R.string.str_clear_current_data_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Kept so onDestroy can unsubscribe. The list is not pruned while the screen is open, so
        // repeated wipes add entries.
        mSubscription.add(aSubscription);
   }
}
