/*
 * Binds a list of FileChooseBean rows to a RecyclerView with two row layouts: a header showing a
 * category name, and a file row with icon, name, size and a selection mark. getItemViewType passes
 * each bean's group type to onCreateViewHolder, which inflates the matching layout and looks up
 * only that layout's views. Taps on file rows go, with the holder and position, to the listener
 * the activity sets, which toggles selection and repaints the mark. The adapter keeps the caller's
 * list object, so the caller's later edits show after notifyDataSetChanged.
 */
package com.zalrevio.ydgcxt.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.ListUtil;
import com.zalrevio.ydgcxt.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 手机上文件选择适配器
 *
 */
public class FileChooseAdapter extends RecyclerView.Adapter<FileChooseAdapter.MyViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FileChooseBean> datas;

    public FileChooseAdapter(Context context, ArrayList<FileChooseBean> myData) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // A null list becomes an empty one, so getItemCount and the bounds checks always have a
        // list to read.
        datas = myData == null ? new ArrayList<FileChooseBean>() : myData;
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list is treated as a category row.
        return ListUtil.isNotOutOfBounds(datas, position) ? datas.get(position).getGroupType()
                : GroupType.CATOGRY.value();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = null;

        if (viewType == GroupType.CATOGRY.value()) {
            View view = inflater.inflate(ResourceUtils.layout(context, "view_file_choose_catogry"), parent, false);
            holder = new MyViewHolder(view);
            holder.catogry = (TextView) view.findViewById(ResourceUtils.id(context, "catogry"));
        } else if (viewType == GroupType.FILE.value()) {
            View view = inflater.inflate(ResourceUtils.layout(context, "view_file_choose_item"), parent, false);
            holder = new MyViewHolder(view);
            holder.fileIcon = (ImageView) view.findViewById(ResourceUtils.id(context, "fileIcon"));
            holder.fileName = (TextView) view.findViewById(ResourceUtils.id(context, "fileName"));
            holder.fileSize = (TextView) view.findViewById(ResourceUtils.id(context, "fileSize"));
            holder.select = (ImageView) view.findViewById(ResourceUtils.id(context, "select"));
        }
        return holder;
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // A position outside the list binds nothing.
        final FileChooseBean bean = ListUtil.isNotOutOfBounds(datas, position) ? datas.get(position) : null;
        if (bean != null) {
            if (bean.getGroupType() == GroupType.CATOGRY.value()) {
                holder.catogry.setText(bean.getCatogryName());
            } else if (bean.getGroupType() == GroupType.FILE.value()) {
                File f = bean.getFile();
                if (f != null) {
                    holder.fileName.setText(f.getName());
                    if (bean.isSelect()) {
                        holder.select.setBackgroundResource(ResourceUtils.drawable(context, "icon_file_choose_press"));
                    } else {
                        holder.select.setBackgroundResource(ResourceUtils.drawable(context, "icon_file_choose_normal"));
                    }
                    // The size text comes from FileUtil.FormetFileSize applied to the length in
                    // bytes; the icon comes from the bean's stored type key, not from the file
                    // name.
                    holder.fileSize.setText(FileUtil.FormetFileSize(f.length()));
                    setFileTypeIcon(holder.fileIcon, bean.getFileType());
                    // A new listener is set on every bind so the captured holder and position
                    // match the row now shown; with no listener set, taps do nothing.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemClick(holder, position);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 设置文件类型图标
     *
     * @param fileIcon 图片view
     * @param fileType 文件类型
     */
    private void setFileTypeIcon(ImageView fileIcon, String fileType) {
        // Starts from the text icon, so a key matching none of the cases below shows it; keys
        // compare ignoring case, so PDF gets the pdf icon.
        int src = ResourceUtils.drawable(context, "icon_txt");
        if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("cad")) {
            src = ResourceUtils.drawable(context, "icon_cad");
        } else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("xls")) {
            src = ResourceUtils.drawable(context, "icon_excel");
        } else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("pdf")) {
            src = ResourceUtils.drawable(context, "icon_pdf");
        } else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("ppt")) {
            src = ResourceUtils.drawable(context, "icon_ppt");
        } else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("txt")) {
            src = ResourceUtils.drawable(context, "icon_txt");
        } else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("doc")) {
            src = ResourceUtils.drawable(context, "icon_word");
        } else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("zip")) {
            src = ResourceUtils.drawable(context, "icon_zip");
        }
        fileIcon.setImageResource(src);
    }

    /**
     * Implemented by the activity; it receives the holder so the tapped row can be redrawn without
     * rebinding.
     */
    public interface OnItemClickListener {
        void onItemClick(MyViewHolder holder, int position);
    }

    /**
     * Holds the views of either row layout; only the fields for the layout it was built from are
     * set, and the rest stay null.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView catogry;
        TextView fileName;
        TextView fileSize;
        ImageView fileIcon;
        ImageView select;

        public MyViewHolder(View item) {
            super(item);
        }
    }

    @Override
    public int getItemCount() {
        return ListUtil.isEmpty(datas) ? 0 : datas.size();
    }

    /**
     * The int values are what beans store as their group type and what getItemViewType returns as
     * the view type.
     */
    public enum GroupType {
        CATOGRY(0), FILE(1);
        public int value = 0;

        private GroupType(int value) {
            this.value = value;
        }

        /**
         * Any number other than 1 maps to CATOGRY, in line with the fallback in getItemViewType.
         */
        public static GroupType valueOf(int value) {
            switch (value) {
                case 0:
                    return CATOGRY;
                case 1:
                    return FILE;
                default:
                    return CATOGRY;
            }
        }

        public int value() {
            return this.value;
        }
    }

}
