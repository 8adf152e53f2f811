/*
 * Backs a RecyclerView of files for one category. setData replaces the whole list and addData
 * appends a page. Each bound row opens FileDetailActivityNew with the file's ID, the adapter's
 * category and the file name. The adapter holds its own list and copies items in rather than
 * keeping the caller's list.
 */
package com.myapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.FileDetailActivityNew;
import com.myapp.R;
import com.myapp.model.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类文件列表适配器，行布局与软件列表相同，点击进入文件详情
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
    private final Context context;
    /**
     * Passed to every detail screen as the fallback category for when the file itself reports 0.
     */
    private final int categoryId;
    private final List<FileItem> files = new ArrayList<>();

    public FileAdapter(Context context, int categoryId) {
        this.context = context;
        this.categoryId = categoryId;
    }

    public void setData(List<FileItem> data) {
        files.clear();
        files.addAll(data);
        // Full refresh, since any row may have changed.
        notifyDataSetChanged();
    }

    public void addData(List<FileItem> data) {
        // Example: with 50 rows held and 50 more added, rows 50 to 99 are reported as inserted, so
        // the existing rows are not rebound.
        int start = files.size();
        files.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_software, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileItem item = files.get(position);
        holder.tvName.setText(item.getName());
        holder.tvSize.setText(item.getFormattedSize());
        holder.tvTime.setText(item.getTime() != null ? item.getTime() : "");
        // The row and its button share one listener, so tapping either one opens the detail
        // screen; the button does not start a download itself.
        View.OnClickListener openDetail = v -> {
            Intent intent = new Intent(context, FileDetailActivityNew.class);
            intent.putExtra("file_id", item.getId());
            intent.putExtra("category_id", categoryId);
            intent.putExtra("file_name", item.getName());
            context.startActivity(intent);
        };
        holder.itemView.setOnClickListener(openDetail);
        holder.btnDownload.setOnClickListener(openDetail);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * btnDownload is held as a TextView, so the layout's view with that ID must be a TextView
         * or a subclass such as Button.
         */
        TextView tvName, tvSize, tvTime, btnDownload;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSize = itemView.findViewById(R.id.tv_size);
            tvTime = itemView.findViewById(R.id.tv_time);
            btnDownload = itemView.findViewById(R.id.btn_download);
        }
    }
}
