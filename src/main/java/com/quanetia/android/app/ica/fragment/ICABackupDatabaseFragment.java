/*
 * A tab page that lists the backup files from ICAFileIOUtils.getXmlFile in a RecyclerView through
 * ICABackupDatabaseAdapter. The adapter is given this fragment so its rows can call back into it.
 * refresh and setValue reload the list from disk. chooseFileFolder copies the file the adapter
 * reports as current into the USB disk root or one of its first-level folders, which the user
 * picks in a dialog.
 */
package com.quanetia.android.app.ica.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICABackupDatabaseAdapter;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.UsbStorageUtils;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup data: the events' backup files, newest first, to copy to a USB disk, rename or delete.
 */
public class ICABackupDatabaseFragment extends ZKFragment {
    private ICABackupDatabaseAdapter mAdapter;

    /**
     * The label and icon come from the caller's context, because the fragment has no activity yet
     * when it is created here.
     */
    public static ICABackupDatabaseFragment newInstance(Context context) {
        ICABackupDatabaseFragment fragment = new ICABackupDatabaseFragment();
        fragment.setLabel(context.getString(R.string.ica_tab_backup_data));
        fragment.setIcon(context.getResources().getDrawable(R.drawable.ica_tab_data_management_selector));
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ica_layout_backup_list, container, false);
        // The adapter exists only once the view has been created; refresh relies on this null
        // check, while setValue does not check.
        mAdapter = new ICABackupDatabaseAdapter(getActivity(), ICAFileIOUtils.getXmlFile(), this);
        ((RecyclerView) view.findViewById(R.id.rv_backup_list)).setAdapter(mAdapter);
        return view;
    }

    /**
     * Does nothing before onCreateView, when there is no adapter to reload.
     */
    public void refresh() {
        if (mAdapter != null) {
            setValue();
        }
    }

    /**
     * Reloads the backup files.
     */
    public void setValue() {
        mAdapter.refresh(ICAFileIOUtils.getXmlFile());
    }

    /**
     * Lets the user pick a folder of the USB disk and copies the chosen backup file there.
     *
     * @return false when there is no USB disk
     */
    public boolean chooseFileFolder() {
        // A null path means no USB disk is mounted, and the caller is told so through the false
        // return.
        String udiskPath = UsbStorageUtils.getUdiskPath();
        if (udiskPath == null) {
            return false;
        }
        final List<File> folders = new ArrayList<>();
        File root = new File(udiskPath);
        // The disk root is always offered first, followed by its direct subfolders only; deeper
        // folders are not listed.
        folders.add(root);
        File[] children = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles gives null when the root cannot be read, and then only the root is offered.
        if (children != null) {
            for (File child : children) {
                folders.add(child);
            }
        }
        // The names are built in the same order as folders, so a clicked position indexes folders
        // directly.
        List<String> names = new ArrayList<>();
        for (File folder : folders) {
            names.add(folder.getPath());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        final ICAAlertDialog dialog = new ICAAlertDialog.Builder(getActivity())
                .setTitle(R.string.ica_label_choose_folder)
                .setCustomView(listView)
                .setNegativeButton(R.string.str_cancle, null)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file to copy is read from the adapter at click time and keeps its name, so
                // copying events.xml to folder F writes F/events.xml.
                File file = mAdapter.getCurrentExportFile();
                boolean copied = ICAFileIOUtils.copyFile(file.getPath(), new File(folders.get(position), file.getName()).getPath());
                Toast.makeText(getActivity(), copied ? R.string.ica_message_copy_success : R.string.ica_message_copy_fail, Toast.LENGTH_SHORT).show();
                // The dialog closes after a single copy attempt, and the toast shows whether it
                // worked.
                dialog.dismiss();
            }
        });
        dialog.show();
        // True only means the dialog was shown, not that a file was copied.
        return true;
    }
}
