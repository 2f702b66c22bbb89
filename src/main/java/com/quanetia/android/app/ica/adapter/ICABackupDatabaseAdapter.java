/*
 * Lists backup database files and handles three buttons on each row: import, edit (rename) and
 * delete. The adapter is its own item-click listener and works with the owning
 * ICABackupDatabaseFragment. After a rename attempt or a delete it calls fragment.setValue(). For
 * import it records the chosen file in exportFile and then calls the fragment's
 * chooseFileFolder(). getCurrentExportFile exposes the last file chosen for import. The operator
 * type stored in shared preferences gates edit and delete.
 */
package com.quanetia.android.app.ica.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.ZKRecyclerBaseAdapter;
import com.quanetia.android.app.ica.fragment.ICABackupDatabaseFragment;
import com.quanetia.android.app.ica.holder.BackupDatabaseItemHolder;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.UsbStorageUtils;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;

import java.io.File;
import java.util.List;

public class ICABackupDatabaseAdapter extends ZKRecyclerBaseAdapter<File> implements ZKRecyclerBaseAdapter.OnRecyclerViewItemClickListener<File> {
    public ICABackupDatabaseAdapter(Context mContext, List<File> infos, ICABackupDatabaseFragment fragment) {
        super(mContext, infos);
        // The adapter registers itself, so every row button click arrives in onItemClick with the
        // clicked view, the file and the position.
        setOnItemClickListener(this);
        this.fragment = fragment;
    }

    /**
     * This is set only by an import click. It is null before the first one and keeps the last
     * chosen file until the next.
     */
    private File exportFile;

    private ICABackupDatabaseFragment fragment;

    @Override
    public ZKBaseHolder<File> getHolder(View v) {
        return new BackupDatabaseItemHolder(mContext, v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ica_layout_backup_db_item;
    }

    @Override
    public void onItemClick(View view, final File file, final int position) {
        switch (view.getId()) {
            // The file is stored before doCopy so that getCurrentExportFile returns it while the
            // folder choice runs.
            case R.id.tv_db_import:
                //导入
                exportFile = file;
                doCopy();
                break;
            case R.id.tv_db_edit:
                //编辑
                if (ICASharedPreferenceUtil.getOperatorType() == 0) {
                    Toast.makeText(mContext, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                ZKCustomDialogUtils.cancelTry();
                ICAAlertDialog.Builder alertDialog = new ICAAlertDialog.Builder(mContext);
                //去除文件名中的后缀
                final String[] fileSplit = ICACommonUtil.splitFileName(file.getName(), "-");

                final EditText et = new EditText(mContext);
                et.setText(fileSplit[0]);
                // The text is preselected so that typing replaces the old name at once.
                et.selectAll();
                alertDialog.setTitle(R.string.str_action_edit);
                alertDialog.setCustomView(et);
                alertDialog.setPositiveButton(mContext.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence fileName = et.getEditableText();
                        // Empty input skips the rename and shows a toast instead.
                        if (TextUtils.isEmpty(fileName)) {
                            Toast.makeText(mContext, R.string.str_db_name_no_null, Toast.LENGTH_SHORT).show();
                        } else {
                            // The file stays in the same parent directory and parts 1 and 2 are
                            // added back with "-" separators, so only the leading part of the name
                            // changes.
                            final String newPath = file.getParent() + File.separator + fileName + "-" + fileSplit[1] + "-" + fileSplit[2];
                            Log.v(newPath, "newPath:" + newPath);
                            // renameTo returns false when the rename does not happen, which shows
                            // a toast, and the fragment is still called below either way.
                            if (!file.renameTo(new File(newPath))) {
                                Toast.makeText(mContext, R.string.str_rename_fail, Toast.LENGTH_SHORT).show();
                            }
                            fragment.setValue();
                        }
                    }
                });
                alertDialog.setNegativeButton(mContext.getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.create().show();
                break;
            case R.id.tv_db_del:
                //删除
                if (ICASharedPreferenceUtil.getOperatorType() != 2) {
                    Toast.makeText(mContext, R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The fragment is called next whatever the outcome of delete().
                file.delete();
                fragment.setValue();
                break;
        }
    }

    /**
     * This returns the file from the latest import click, or null if there has been none.
     */
    public File getCurrentExportFile() {
        return exportFile;
    }

    /**
     * The import starts here: it first needs a USB disk path and then passes control to the
     * fragment's folder chooser, doing no copying itself.
     */
    public void doCopy() {
        // A null or empty path from UsbStorageUtils stops the import with a prompt toast.
        if (TextUtils.isEmpty(UsbStorageUtils.getUdiskPath())) {
            Toast.makeText(mContext, R.string.str_input_u_pan, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!fragment.chooseFileFolder()) {
            return;
        }
    }
}
