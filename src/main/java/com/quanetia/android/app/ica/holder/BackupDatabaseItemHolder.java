/*
 * Fills one row of the backup database list from a backup file. Divider lines are hidden above the
 * first row and below the last. The file name is split on dashes into a label, a count and a time,
 * and the row shows the count and the label joined with the formatted time. Taps on the import,
 * edit and delete views are handed to the base holder's click handling.
 */
package com.quanetia.android.app.ica.holder;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.ZKBaseHolder;
import com.quanetia.android.app.ica.utils.ICACommonUtil;

import java.io.File;
import java.util.List;

/**
 * Backup database list item holder
 */
public class BackupDatabaseItemHolder extends ZKBaseHolder<File> {

    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_count)
    TextView tvCount;
    @BindView(R.id.rly_circle)
    RelativeLayout rlyCircle;
    @BindView(R.id.view_circle)
    View viewCircle;
    @BindView(R.id.view_diver_top)
    View viewDiverTop;
    @BindView(R.id.view_diver_bottom)
    View viewDiverBottom;

    public BackupDatabaseItemHolder(Context mContext,
                                    View itemView) {
        super(mContext, itemView);
    }

    @Override
    public void setData(List<File> datas, int position) {
        File file = datas.get(position);
        // The top divider is shown on every row but the first, so two rows never show a doubled
        // line between them.
        viewDiverTop.setVisibility(getPosition() == 0 ? View.GONE : View.VISIBLE);
        // The bottom divider is hidden only on the last row, for example on position 4 of a
        // five-file list.
        viewDiverBottom.setVisibility(position != datas.size() - 1 ? View.VISIBLE : View.GONE);
        // File name format: name-count-time.ext
        String[] fileInfo = ICACommonUtil.splitFileName(file.getName(), "-");
        // The texts are set only when the name splits into exactly three parts; any other name
        // leaves both text views as they were.
        if (fileInfo != null && fileInfo.length == 3) {
            tvCount.setText(fileInfo[1]);
            // The time part must contain a dot: for "db-12-1500000000000.bak" the third part
            // "1500000000000.bak" is cut before the dot and parsed as a long. With no dot, indexOf
            // gives -1 and substring throws, and a non-numeric part makes Long.valueOf throw.
            long currTime = Long.valueOf(fileInfo[2].substring(0, fileInfo[2].indexOf(".")));
            // For that name the row shows the count "12" and the label "db-" followed by the time
            // formatted with the app's second date pattern.
            tvName.setText(fileInfo[0] + "-" +
                    ICACommonUtil.converTimeToDate(mContext.getString(R.string.str_date_format2), currTime));
        }
    }

    /**
     * The ButterKnife annotation sends taps on the import, edit and delete views here, and they
     * are passed on unchanged to the base holder.
     */
    @Override
    @OnClick({R.id.tv_db_import, R.id.tv_db_edit, R.id.tv_db_del})
    public void onClick(View view) {
        super.onClick(view);
    }
}
