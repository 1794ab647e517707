/*
 * Lists the saved record groups, one row (item_date) per day and device: the day as yyyy-MM-dd,
 * the device name, an export button and a button that opens the group's records. The adapter
 * reads the list it was given, so the caller changes that list and calls notifyDataSetChanged.
 */
package com.ot.apapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gw.util.android.date.DateUtils;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.oem.iletx.R;

import java.util.Date;
import java.util.List;

public class DataRecordAdapter extends DataRecyclerViewAdapter<DataRecordAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<DeviceDataModel> dataList;

    public DataRecordAdapter(Context context, List<DeviceDataModel> dataList) {
        this.inflater = LayoutInflater.from(context);
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_date, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // Each press reports the row's current position, so rows moved by a data change report
        // where they are now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        holder.exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onExportClick(position);
                }
            }
        });
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onShareClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceDataModel model = dataList.get(position);
        // dayTime counts whole days since the epoch; formatted the same way as the export's date,
        // so the row and the exported file name show the same day.
        holder.dateTextView.setText(DateUtils.date2String(new Date(model.getDayTime() * 86400000L), "yyyy-MM-dd"));
        holder.nameTextView.setText(model.getName());
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateTextView;
        final TextView nameTextView;
        final Button exportButton;
        final Button infoButton;

        ViewHolder(View itemView) {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.tv_date);
            nameTextView = itemView.findViewById(R.id.tv_name);
            exportButton = itemView.findViewById(R.id.bt_export);
            infoButton = itemView.findViewById(R.id.bt_info);
        }
    }
}
